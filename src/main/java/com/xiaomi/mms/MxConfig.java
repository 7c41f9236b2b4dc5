/*
 * Holds fixed settings for the messaging layer: an authentication method name, a token retry
 * limit, timeouts in milliseconds, and identifier strings.
 */
package com.xiaomi.mms;

import android.text.format.DateUtils;

public class MxConfig {
    public static final String AUTH_METHOD = "XIAOMI-PASS";
    public static final int MAX_TOKEN_TRY_TIME = 3;
    /**
     * Five minutes is 5 × 60000 = 300000 ms, longer than the 120000 ms used when unactivated.
     */
    public static final long MID_ACTIVATED_CACHE_TIMEOUT = DateUtils.MINUTE_IN_MILLIS * 5;
    public static final long MID_UNACTIVATED_CACHE_TIMEOUT = DateUtils.MINUTE_IN_MILLIS * 2;
    public static final String CH_ID = "3";
    /**
     * Eight minutes, that is 8 × 60000 = 480000 ms.
     */
    public static final long MSG_TIMEOUT = DateUtils.MINUTE_IN_MILLIS * 8;
    public static final int MX_TYPE_SWITCH_WARNING_THRESHOLD = 3000;
    public static final String RESOURCE = "MIUI";
    public static final String DOMAIN = "@mx.example";
    public static final int RECIPIENTS_SIZE_FOR_PDU = 4;
}
