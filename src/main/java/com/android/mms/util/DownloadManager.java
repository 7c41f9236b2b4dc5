/*
 * Holds one process-wide instance, set by init with a context, that writes a download state into
 * the status column of an MMS row. Entering STATE_TRANSIENT_FAILURE also posts an SMS-type
 * notification that opens MainActivity. getInstance returns null until init has run, and a later
 * init replaces the instance.
 */
package com.android.mms.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.syvaria.family.miui.mms.MainActivity;
import com.syvaria.family.miui.mms.R;
import com.test.mymms.NotificationCenter;

/**
 * Keeps the download state of MMS notification rows in their status column, and tells the user
 * when a download fails.
 */
public class DownloadManager {

    /**
     * These values are stored in Mms.STATUS. MmsSystemEventReceiver retries only rows holding
     * STATE_TRANSIENT_FAILURE.
     */
    public static final int STATE_DOWNLOADING = 0x81;
    public static final int STATE_TRANSIENT_FAILURE = 0x82;

    private static DownloadManager sInstance;

    private final Context mContext;

    private DownloadManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new DownloadManager(context);
    }

    public static DownloadManager getInstance() {
        return sInstance;
    }

    public void markState(Uri uri, int state) {
        ContentValues values = new ContentValues(1);
        values.put(Mms.STATUS, state);
        SqliteWrapper.update(mContext, mContext.getContentResolver(), uri, values, null, null);
        if (state == STATE_TRANSIENT_FAILURE) {
            NotificationCenter.getInstance(NotificationCenter.NotificationType.SmsNotification).notify(
                    mContext.getString(R.string.app_name), R.drawable.ic_launcher,
                    mContext.getString(R.string.dl_failure_notification),
                    new Intent(mContext, MainActivity.class), 0, System.currentTimeMillis());
        }
    }
}
