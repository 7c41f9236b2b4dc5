/*
 * Static messaging helpers; the class is never instantiated. getLocalNumberGemini turns a SIM id
 * into a slot through the SIM manager and returns that slot's own line number. It reads the number
 * from the telephony manager and caches it in one of two static fields, one per slot.
 * insertUniqueMessage checks the SMS inbox for a row with the same address, body and date, and
 * inserts the values only when none exists, holding one static lock across both the check and the
 * insert. The other fields are report-query projections with their column indexes, and a set of
 * dialing punctuation characters filled by the static initializer.
 */
package com.android.mms.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Environment;
import android.provider.Telephony;
import android.util.Log;

import com.google.android.mms.pdu.PduPart;
import com.syvaria.family.miui.mms.MyApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import miui.msim.telephony.IMiuiTelephonyManager;
import miui.msim.telephony.MiuiSimManager;
import miui.msim.telephony.MiuiTelephonyManager;

public class MessageUtils {

    private MessageUtils() {
    }

    /**
     * Cached number for slot 0. It is assigned only while still null, so a null reply from the
     * telephony manager is requested again on the next call.
     */
    private static String sLocalNumber;
    private static String sLocalNumber2;
    
    public static final String UTIL_ORIG_MSG_IS_PRIVATE = "orig_message_is_private";

    public static final String ELLIPSIS = "\u2026";
    
    /**
     * Column indexes are positions in the two projections below: 0 is the address in both, and 1
     * and 2 pick the delivery and read columns of whichever projection the cursor was queried
     * with.
     */
    private static final int COLUMN_RECIPIENT = 0;
    private static final int COLUMN_DELIVERY_STATUS = 1;
    private static final String[]
    	MMS_REPORT_REQUEST_PROJECTION = new String[] {
    						"address",	// COLUMN_RECIPIENT = 0
    							"d_rpt",	// COLUMN_DELIVERY_REPORT = 1
    							"rr"	};	// COLUMN_READ_REPORT = 2
    private static final int COLUMN_DELIVERY_REPORT = 1;
    private static final int COLUMN_READ_REPORT = 2;
    
    private static final String[]
    	MMS_REPORT_STATUS_PROJECTION = new String[] {
    						"address",	// COLUMN_RECIPIENT = 0
    							"delivery_status",	// COLUMN_DELIVERY_STATUS = 1
    							"read_status"	};	// COLUMN_READ_STATUS = 2
    private static final int COLUMN_READ_STATUS = 2;
    /**
     * Half a day in milliseconds: 24 * 60 * 60 * 1000 / 2 = 43,200,000.
     */
    private static final int SAFE_TIME = 24 * 60 * 60 * 1000 / 2;
    private static final String TAG = "Mms";

	private static final Map<String, String> sRecipientAddress = new ConcurrentHashMap<String, String>(20);
    // characters used for numeric punctuation or gross 'dialable text'
    private static final char NUMERIC_CHARS_SUGAR[] = {
        '-', '.', ',', '(', ')', ' ', '/', '\\', '*', '#', '+'
    };

    /**
     * Raw map from each punctuation character to itself, so a lookup by character doubles as a
     * membership test; the static block below fills it once.
     */
    private static HashMap numericSugarMap = new HashMap<Character, Character>(NUMERIC_CHARS_SUGAR.length);

    private static final String 	PHONE_CHARS = "0123456789+. -#*()";
    
    static {
        for (int i = 0; i < NUMERIC_CHARS_SUGAR.length; i++) {
            numericSugarMap.put(NUMERIC_CHARS_SUGAR[i], NUMERIC_CHARS_SUGAR[i]);
        }
    }
    private static final Uri MX_SMS_STATUS_URI = Uri.parse("content://sms/mx_status");
    /**
     * Held across the duplicate query and the insert, so two calls in this process with the same
     * message cannot both find no match and both insert.
     */
    private static final Object INSERT_SMS_LOCK = new Object();
    private static final String SAVE_ATTACHMENT_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;
    
    /**
     * Slots 0 and 1 each have their own cache. Any other slot logs an error and returns null
     * without touching either cache.
     */
    public static String getLocalNumberGemini(int simId) {
        int slotId = MiuiSimManager.getInstance(MyApplication.getCurrent()).getSlotIdBySimId(simId);
        IMiuiTelephonyManager phoneManager = MiuiTelephonyManager.getInstance(MyApplication.getCurrent());
        if (slotId == 0) {
            if (sLocalNumber == null) {
                sLocalNumber = phoneManager.getLine1Number(slotId);
            }
            Log.d(TAG, "getLocalNumberGemini, Sim ID=" + simId + ", slot ID=" + slotId + ", lineNumber=" + sLocalNumber);
            return sLocalNumber;
        } else if (1 == slotId) {
            if (sLocalNumber2 == null) {
                sLocalNumber2 = phoneManager.getLine1Number(slotId);
            }
            Log.d(TAG, "getLocalNumberGemini, Sim ID=" + simId + ", slot ID=" + slotId + ", lineNumber2=" + sLocalNumber2);
            return sLocalNumber2;
        } else {
            Log.e(TAG, "getLocalNumberGemini, illegal slot ID");
            return null;
        }
    }

    interface ResizeImageResultCallback {
        void onResizeResult(PduPart part, boolean append);
    }
    /**
     * Returns null when a matching inbox row exists, otherwise the URI from the insert. The values
     * must carry a date, because the Long from getAsLong is unboxed and a missing value throws
     * NullPointerException.
     */
    public static Uri insertUniqueMessage(Context context, ContentValues values) {
        ContentResolver resolver = context.getContentResolver();
        final String address = values.getAsString("address");
        final String body = values.getAsString("body");
        final long date = values.getAsLong("date");

        Uri insertedUri;
        synchronized(INSERT_SMS_LOCK) {
            // The same address, body and date already in the inbox: nothing is inserted.
            Cursor cursor = SqliteWrapper.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,
                    new String[] {"_id"}, "address=? AND body=? AND date=?",
                    new String[] {address, body, String.valueOf(date)}, null);
            // A null cursor skips the duplicate check, so the insert still goes ahead.
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        return null;
                    }
                } finally {
                    // The finally block also closes the cursor on the early duplicate return.
                    cursor.close();
                }
            }
            insertedUri = SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);
        }
        return insertedUri;
    }
}
