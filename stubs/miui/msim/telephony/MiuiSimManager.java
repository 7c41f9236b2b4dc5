/*
 * Stand-in for the phone maker's multi-SIM manager: hands on to Android's SubscriptionManager,
 * taking the SIM id as the subscription id.
 */
package miui.msim.telephony;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public class MiuiSimManager {

    private final SubscriptionManager mSubscriptionManager;

    private MiuiSimManager(Context context) {
        mSubscriptionManager = SubscriptionManager.from(context);
    }

    public static MiuiSimManager getInstance(Context context) {
        return new MiuiSimManager(context);
    }

    /** The slot that holds the SIM, or -1 when no SIM has that id. */
    public int getSlotIdBySimId(int simId) {
        SubscriptionInfo info = mSubscriptionManager.getActiveSubscriptionInfo(simId);
        return info == null ? -1 : info.getSimSlotIndex();
    }
}
