package com.syvaria.family.miui.mms;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
