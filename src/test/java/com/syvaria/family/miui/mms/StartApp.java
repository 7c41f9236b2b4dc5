/*
 * Provides the test-scope start and helpers that TransactionServiceTest also uses. Each requested
 * location becomes an MMS notification row plus a retrieve broadcast. Each service the app then
 * starts is built and run as TransactionService until it stops itself. Results are seen only
 * through the log sent to standard output.
 */
package com.syvaria.family.miui.mms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony.Mms;

import com.android.mms.transaction.TransactionService;
import com.android.providers.telephony.TelephonyProvider;
import com.google.android.mms.pdu.PduHeaders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: runs the app under Robolectric and downloads the MMS at each content
 * location given as -Dmms.locations=URL[,URL...], printing the log. Robolectric only records
 * started services; running them is the host's part, done here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Sends every log line, including download failures, to the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Without the property, split yields one empty string, which the isEmpty check skips, so
        // only the setup runs.
        for (String location : System.getProperty("mms.locations", "").split(",")) {
            if (!location.isEmpty()) {
                requestDownload(app, location);
            }
        }
    }

    /** Puts a notification row as the phone does when a push arrives, and asks for it by broadcast. */
    public static long requestDownload(Application app, String location) {
        ContentValues values = new ContentValues();
        values.put(Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        values.put(Mms.CONTENT_LOCATION, location);
        long id = Long.parseLong(app.getContentResolver().insert(Mms.Inbox.CONTENT_URI, values).getLastPathSegment());
        app.sendBroadcast(new Intent("com.syvaria.mms.RETRIEVE_MMS").putExtra("MsgId", id));
        // Runs the download synchronously, so the caller sees its outcome on return.
        runStartedServices(app);
        return id;
    }

    /** Runs each started service and idles the main looper until it has stopped itself. */
    public static void runStartedServices(Application app) {
        // Idling first lets broadcast receivers run and record the services they start.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Every recorded start is run as a TransactionService, and each one gets start id 1.
            ServiceController<TransactionService> service =
                    Robolectric.buildService(TransactionService.class, intent).create().startCommand(0, 1);
            // The retrieve runs on a background executor and posts stopSelf to the main looper.
            // The loop yields and idles until that runnable has run, and fails after 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; !shadowOf(service.get()).isStoppedBySelf(); ) {
                assertTrue("service did not stop", System.currentTimeMillis() < end);
                Thread.yield();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
