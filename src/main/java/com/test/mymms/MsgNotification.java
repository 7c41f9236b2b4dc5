/*
 * Provides a notification hook whose only method has an empty body.
 */
package com.test.mymms;

public class MsgNotification {

    public static void showNotification(boolean bNeedLights) {
    }

}
