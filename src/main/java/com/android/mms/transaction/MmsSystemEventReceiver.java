/*
 * Listens for connectivity broadcasts. Once a network is connected, it finds every MMS
 * notification row whose status marks a transient download failure and asks MmsDoor to retrieve
 * each row by its id. TransactionService and DownloadManager write that failure status. Each call
 * to init registers one more receiver, so two calls would retry each row twice.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Telephony.Mms;

import com.android.mms.util.DownloadManager;
import com.google.android.mms.pdu.PduHeaders;
import com.syvaria.mms.MmsDoor;

/**
 * When the network is connected again, asks again for every MMS whose download failed.
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {

    public static void init(Context context) {
        context.registerReceiver(new MmsSystemEventReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Disconnect events arrive on the same action. With no active or connected network,
        // nothing is retried.
        if (info == null || !info.isConnected()) {
            return;
        }
        // Matches only notification rows, not retrieved messages, whose status is
        // STATE_TRANSIENT_FAILURE. Rows still marked as downloading are left alone.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), Mms.CONTENT_URI,
                new String[] {Mms._ID}, Mms.MESSAGE_TYPE + "=? AND " + Mms.STATUS + "=?",
                new String[] {String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND),
                        String.valueOf(DownloadManager.STATE_TRANSIENT_FAILURE)}, null);
        if (cursor == null) {
            return;
        }
        try {
            // Column 0 is _ID, the only column projected.
            while (cursor.moveToNext()) {
                MmsDoor.retrieveMms(context, cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
    }
}
