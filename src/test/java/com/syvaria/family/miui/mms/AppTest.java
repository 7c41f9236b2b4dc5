package com.syvaria.family.miui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.android.mms.transaction.TransactionService;
import com.syvaria.mms.MmsDoor;
import com.test.mymms.NotificationCenter;
import com.test.mymms.NotificationCenter.NotificationType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startsInitialisedInTheHostProcess() {
        assertSame(app, MyApplication.getCurrent());
        // The test process runs under the package name, so the app counts itself as the host and
        // main process. It is not a system app.
        assertEquals(app.getPackageName(), app.getProcName());
        assertTrue(app.isHostProc());
        assertTrue(app.isInited());
        assertTrue(app.inMain());
        assertFalse(app.isSystemApp());
    }

    @Test
    public void isTopFollowsTheRunningTask() {
        // With no tasks recorded, isTop is false. A top activity from another package also gives
        // false.
        assertFalse(MyApplication.isTop());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("other.app", "other.app.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        assertFalse(MyApplication.isTop());
        // The same task object is changed after setTasks and isTop sees the change, so it consults
        // the task list on each call.
        task.topActivity = new ComponentName(app, MainActivity.class);
        assertTrue(MyApplication.isTop());
    }

    @Test
    public void mainScreenLogsBroadcastsUntilDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());

        Uri uri = Uri.parse("content://mms/inbox/7");
        // Idling the main looper delivers the broadcast to the activity's receiver, which writes
        // one log line.
        MmsDoor.onMmsDownloaded(uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
        assertTrue(ShadowLog.getLogsForTag("MainActivity").get(0).msg.contains(MmsDoor.ACTION_SYVARIA_MMS_DOWNLOADED));

        // After destroy, a new broadcast adds no log line, so the receiver no longer listens.
        controller.destroy();
        MmsDoor.onNewMms(uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
    }

    @Test
    public void mmsDoorBroadcastsTheUri() {
        Uri uri = Uri.parse("content://mms/5");
        MmsDoor.onNewMms(uri);
        // Index 0 is used because this test sends no other broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MmsDoor.ACTION_SYVARIA_MMS_RECEIVED, sent.getAction());
        assertEquals(uri, sent.getParcelableExtra(MmsDoor.EXTRA_MMS_URI));
    }

    /**
     * Passing null leaves out the MsgId extra, to test a request without an id.
     */
    private static Intent retrieveRequest(Long msgId) {
        Intent intent = new Intent("com.syvaria.mms.RETRIEVE_MMS");
        if (msgId != null) {
            intent.putExtra("MsgId", msgId);
        }
        return intent;
    }

    private void assertRetrieveStarted(String uri) {
        // getNextStartedService consumes the recorded intent, so a later null means nothing else
        // was started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TransactionService.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getStringExtra("uri"));
        assertEquals(1, started.getIntExtra("type", -1));
    }

    @Test
    public void retrieveRequestByBroadcastStartsTheDownload() {
        app.sendBroadcast(retrieveRequest(42L));
        shadowOf(Looper.getMainLooper()).idle();
        assertRetrieveStarted("content://mms/42");

        // Without MsgId, no download is started.
        app.sendBroadcast(retrieveRequest(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void retrieveRequestByServiceStartsTheDownload() {
        Robolectric.buildService(RetrieveMmsServices.class, retrieveRequest(42L)).create().startCommand(0, 1);
        assertRetrieveStarted("content://mms/42");

        // A negative id starts nothing.
        Robolectric.buildService(RetrieveMmsServices.class, retrieveRequest(-3L)).create().startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // a sticky service restarted by the system gets no intent
        RetrieveMmsServices restarted = Robolectric.buildService(RetrieveMmsServices.class).create().get();
        // A null intent with the retry flag must start nothing and must not throw.
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationsArePostedAndCancelledPerTypeAndTag() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        NotificationCenter sms = NotificationCenter.getInstance(NotificationType.SmsNotification);
        NotificationCenter call = NotificationCenter.getInstance(NotificationType.CallNotification);
        Intent intent = new Intent(app, MainActivity.class);
        // Untagged notifications use their type's ordinal as the id. Tagged ones share that id and
        // are told apart by the tag.
        int smsId = NotificationType.SmsNotification.ordinal();

        sms.notify("title", R.drawable.ic_launcher, "text", intent, 0, 1L);
        call.notifyWithTag("a", "t", R.drawable.ic_launcher, "c", intent, 0, 1L, false, true);
        call.notifyWithTag("b", "t", R.drawable.ic_launcher, "c", intent, 0, 1L, false, false);
        assertEquals(3, nm.size());
        assertEquals("title: text", nm.getNotification(smsId).tickerText);
        // With its last flag false, notifyWithTag posts an empty ticker, while notify joins title
        // and text as "title: text".
        assertEquals("", nm.getNotification("b", NotificationType.CallNotification.ordinal()).tickerText.toString());

        // Cancelling tag a leaves the other call notification and the SMS notification in place.
        call.cancelWithTag("a");
        assertEquals(2, nm.size());
        sms.cancel();
        assertNull(nm.getNotification(smsId));

        sms.notifyOnGoing(R.drawable.ic_launcher, null, intent, 0);
        // The static cancelAll also clears the ongoing one, across all types.
        NotificationCenter.cancelAll();
        assertEquals(0, nm.size());
    }

    @Test
    public void activityStackKeepsOrder() {
        // get without setup runs no lifecycle, so only the test pushes activities onto the stack.
        Activity first = Robolectric.buildActivity(MainActivity.class).get();
        Activity second = Robolectric.buildActivity(MainActivity.class).get();
        Activity other = Robolectric.buildActivity(Activity.class).get();
        app.pushActivity(first);
        app.pushActivity(second);
        // Pushing an activity that is already present does not move it, so second stays last.
        app.pushActivity(first);
        assertSame(second, app.getLastActivity());

        app.bringActivityToTop(first);
        assertSame(first, app.getLastActivity());
        // Bringing an activity that is not in the stack to the top changes nothing.
        app.bringActivityToTop(other);
        assertSame(first, app.getLastActivity());

        app.pushActivity(other);
        app.popActivity(other);
        assertSame(first, app.getLastActivity());
        // Popping an entry below the top leaves the top unchanged.
        app.popActivity(second);
        assertSame(first, app.getLastActivity());
        app.pushActivity(second);
        // Popping by class removes every MainActivity instance. With other already popped, the
        // stack is empty.
        app.popActivity(MainActivity.class);
        assertNull(app.getLastActivity());
    }
}
