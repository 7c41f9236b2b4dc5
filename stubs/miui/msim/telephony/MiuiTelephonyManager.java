/*
 * Stand-in for the phone maker's multi-SIM telephony manager: hands on to Android's
 * SubscriptionManager and TelephonyManager for the SIM in a slot.
 */
package miui.msim.telephony;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class MiuiTelephonyManager implements IMiuiTelephonyManager {

    private final Context mContext;

    private MiuiTelephonyManager(Context context) {
        mContext = context;
    }

    public static IMiuiTelephonyManager getInstance(Context context) {
        return new MiuiTelephonyManager(context);
    }

    @Override
    public String getLine1Number(int slotId) {
        SubscriptionInfo info = SubscriptionManager.from(mContext)
                .getActiveSubscriptionInfoForSimSlotIndex(slotId);
        if (info == null) {
            return null;
        }
        TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
        return tm.createForSubscriptionId(info.getSubscriptionId()).getLine1Number();
    }
}
