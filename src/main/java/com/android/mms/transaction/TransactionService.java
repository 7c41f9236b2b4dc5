/*
 * Handles retrieve requests started with type 1 and a uri extra naming an MMS notification row. On
 * a background executor it reads the row's content location, downloads the PDU over HTTP, stores
 * the parsed retrieve-conf in the inbox and deletes the notification row. The outcome is posted
 * back to the main handler, which reports a stored message to MmsDoor and stops the service for
 * that start id. A failure marks the row STATE_TRANSIENT_FAILURE through DownloadManager, and
 * MmsSystemEventReceiver later asks for it again.
 */
package com.android.mms.transaction;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Telephony.Mms;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.android.mms.util.DownloadManager;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.syvaria.family.miui.mms.MyApplication;
import com.syvaria.mms.MmsDoor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs MMS transactions off the main thread. Type 1 retrieves the message that an MMS
 * notification row points at, stores it in the inbox and drops the notification.
 */
public class TransactionService extends Service {

    private static final String TAG = "TransactionService";

    public static final int RETRIEVE_TRANSACTION = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Any other type, or a start with no intent, is stopped at once and not kept for
        // redelivery.
        if (intent == null || intent.getIntExtra("type", -1) != RETRIEVE_TRANSACTION) {
            Log.w(TAG, "unsupported transaction: " + intent);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Uri uri = Uri.parse(intent.getStringExtra("uri"));
        MyApplication.CORE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Uri stored = retrieve(uri);
                // Returns to the main thread so that MmsDoor and stopSelf(startId) run there.
                // stopSelf with a start id stops the service only if no later start has arrived
                // meanwhile.
                MyApplication.MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (stored != null) {
                            MmsDoor.onMmsDownloaded(stored);
                        }
                        // Runs on failure too, so every accepted start ends in a stop.
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    /** Returns the stored message's uri, or null when the download failed. */
    private Uri retrieve(Uri uri) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.markState(uri, DownloadManager.STATE_DOWNLOADING);
        try {
            GenericPdu pdu = new PduParser(fetch(contentLocation(uri)), true).parse();
            if (!(pdu instanceof RetrieveConf)) {
                throw new MmsException("not an m-retrieve-conf: " + uri);
            }
            // The message is persisted before the notification row is deleted, so the row is
            // removed only once the message is stored.
            Uri stored = PduPersister.getPduPersister(this).persist(pdu, Mms.Inbox.CONTENT_URI, true, true, null);
            SqliteWrapper.delete(this, getContentResolver(), uri, null, null);
            return stored;
        } catch (IOException | MmsException e) {
            Log.e(TAG, "retrieve failed: " + uri, e);
            downloadManager.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
            return null;
        }
    }

    /**
     * A null cursor, an empty result or a null column value all end in MmsException, which
     * retrieve treats as a transient failure.
     */
    private String contentLocation(Uri uri) throws MmsException {
        Cursor cursor = SqliteWrapper.query(this, getContentResolver(), uri,
                new String[] {Mms.CONTENT_LOCATION}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        throw new MmsException("no content location: " + uri);
    }

    /**
     * Reads the whole response into memory before it is parsed.
     */
    private static byte[] fetch(String location) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        try {
            connection.setRequestProperty("User-Agent", MmsConfig.getUserAgent());
            // Any status other than 200 becomes an IOException, so a 404 is recorded as a
            // transient failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Releases the connection whether the download succeeded or threw.
            connection.disconnect();
        }
    }
}
