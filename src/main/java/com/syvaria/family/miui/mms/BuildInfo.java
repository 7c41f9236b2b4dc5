/*
 * Holds a single compile-time switch, ENABLE_MMS, fixed to true.
 */
package com.syvaria.family.miui.mms;

public class BuildInfo {
    public final static boolean ENABLE_MMS = true;
}
