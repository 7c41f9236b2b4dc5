/*
 * Shared telephony constants: intent extra key names, a data-failure reason string, a broadcast
 * action name, two result codes, and SIM indexes where -1 means the default and 0 to 3 name four
 * SIM positions.
 */
package com.android.internal.telephony;

public class WrappedPhoneConstants {

    public static final String DATA_APN_TYPE_KEY = "apnType";

    public static final String REASON_NO_SUCH_PDP = "noSuchPdp";
    
    public static final String INTENT_KEY_ICC_SLOT = "slotId";
    public static final String GEMINI_SIM_ID_KEY = "simId";

    public static final int GEMINI_SIM_DEFAULT = -1;
    public static final int GEMINI_SIM_1 = 0;
    public static final int GEMINI_SIM_2 = 1;
    public static final int GEMINI_SIM_3 = 2;
    public static final int GEMINI_SIM_4 = 3;
    
    public static final String ACTION_SIM_INDICATOR_STATE_CHANGED
    = "android.intent.action.SIM_INDICATOR_STATE_CHANGED";
    
    /**
     * Result code 0 means success, and 7 marks a full SIM message store.
     */
    public final static int RESULT_ERROR_SUCCESS = 0;
    public final static int RESULT_ERROR_SIM_MEM_FULL = 7;
    private static final boolean DEBUG = true;
    private static final String TAG = "WrappedPhoneConstants";
}
