/*
 * Runs the MMS retrieve path end to end under Robolectric, against an in-process HTTP server that
 * answers every path with the current status and body fields. Each test inserts a notification row
 * and broadcasts a retrieve request through StartApp.requestDownload, which also runs the started
 * TransactionService until it stops. The success test checks the stored inbox message, the logged
 * download broadcast, the User-Agent sent and the removal of the row. The failure test checks the
 * failure status and notification, then a connectivity broadcast that retries both failed rows.
 */
package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.android.mms.util.DownloadManager;
import com.android.providers.telephony.TelephonyProvider;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.sun.net.httpserver.HttpServer;
import com.syvaria.family.miui.mms.MainActivity;
import com.syvaria.family.miui.mms.StartApp;
import com.syvaria.mms.MmsDoor;
import com.test.mymms.NotificationCenter.NotificationType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransactionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads status and body and
     * writes userAgent, while the test thread changes them.
     */
    private volatile int status = 200;
    private volatile byte[] body;
    private volatile String userAgent;

    @Before
    public void setUp() throws Exception {
        // Binds the telephony provider to the sms, mms and mms-sms authorities, so the content
        // uris used by the app reach a working provider.
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        // Port 0 lets the system pick a free loopback port, which requestDownload reads back
        // through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every test starts with a valid retrieve-conf. The failure test swaps the body out and
        // restores it.
        body = retrieveConf();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Composes a retrieve-conf with one UTF-8 text part. After the round trip,
     * downloadsIntoTheInbox reads back its sender, subject and text. The date is given in seconds.
     */
    private byte[] retrieveConf() throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId("T1".getBytes());
        conf.setFrom(new EncodedStringValue("+15550001"));
        conf.addTo(new EncodedStringValue("+15550002"));
        conf.setSubject(new EncodedStringValue("Hello"));
        conf.setDate(System.currentTimeMillis() / 1000);
        conf.setContentType("application/vnd.wap.multipart.mixed".getBytes());
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setContentLocation("text.txt".getBytes());
        part.setData("See you at noon".getBytes(StandardCharsets.UTF_8));
        PduBody pduBody = new PduBody();
        pduBody.addPart(part);
        conf.setBody(pduBody);
        return new PduComposer(app, conf).make();
    }

    private long requestDownload() {
        // Any path works because the context at / handles every request.
        return StartApp.requestDownload(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/mms/1");
    }

    private Cursor rows(String selection) {
        return app.getContentResolver().query(Mms.CONTENT_URI, new String[] {Mms._ID, Mms.STATUS},
                selection, null, null);
    }

    @Test
    public void downloadsIntoTheInbox() throws Exception {
        // MainActivity is set up so that its receiver logs the download broadcast under its tag.
        Robolectric.buildActivity(MainActivity.class).setup();
        long id = requestDownload();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).msg.contains(MmsDoor.ACTION_SYVARIA_MMS_DOWNLOADED));
        // Index 1 is used because index 0 is the retrieve request that requestDownload broadcast
        // first.
        Intent downloaded = shadowOf(app).getBroadcastIntents().get(1);
        Uri stored = downloaded.getParcelableExtra(MmsDoor.EXTRA_MMS_URI);
        RetrieveConf conf = (RetrieveConf) PduPersister.getPduPersister(app).load(stored);
        assertEquals("+15550001", conf.getFrom().getString());
        assertEquals("Hello", conf.getSubject().getString());
        assertEquals("See you at noon", new String(conf.getBody().getPart(0).getData(), StandardCharsets.UTF_8));
        assertEquals("Android-Mms/2.0", userAgent);
        // A successful retrieve deletes the notification row.
        try (Cursor c = rows(Mms._ID + "=" + id)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * The row survives with the failure status and a notification is posted. cancelAll clears it
     * so the next check cannot pass on a leftover notification.
     */
    private void assertFailed(long id) {
        try (Cursor c = rows(Mms._ID + "=" + id)) {
            assertTrue(c.moveToFirst());
            assertEquals(DownloadManager.STATE_TRANSIENT_FAILURE, c.getInt(1));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NotificationType.SmsNotification.ordinal()));
        nm.cancelAll();
    }

    @Test
    public void failedDownloadsAreMarkedAndTriedAgainOnReconnect() throws Exception {
        // A 404 makes fetch throw IOException.
        status = 404;
        long notFound = requestDownload();
        assertFailed(notFound);

        status = 200;
        byte[] conf = body;
        // The HTTP exchange succeeds but the body does not parse into a retrieve-conf, so this
        // failure goes through MmsException instead.
        body = "not a pdu".getBytes();
        long notConf = requestDownload();
        assertFailed(notConf);

        body = conf;
        // The broadcast makes MmsSystemEventReceiver ask for both failed rows again, and
        // runStartedServices runs the resulting retrieves.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartApp.runStartedServices(app);
        try (Cursor c = rows(Mms.MESSAGE_TYPE + "=" + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = app.getContentResolver().query(Mms.Inbox.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
