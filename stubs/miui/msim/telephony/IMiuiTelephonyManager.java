/*
 * Stand-in for the phone maker's multi-SIM telephony interface: only the member the app calls.
 */
package miui.msim.telephony;

public interface IMiuiTelephonyManager {
    String getLine1Number(int slotId);
}
