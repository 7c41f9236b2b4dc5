/*
 * Stand-in for the phone maker's miui.os.Build: only the device flag the app reads. A plain
 * static that is false, as on a device that compresses UCS-2 text; a test may set it.
 */
package miui.os;

public class Build {
    public static boolean IS_NEED_UNCOMPRESSED_UCS2_SMS_DEVICE = false;
}
