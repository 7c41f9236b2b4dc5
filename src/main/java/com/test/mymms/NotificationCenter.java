/*
 * Posts and cancels system notifications, with one lazily created instance per NotificationType.
 * Each instance uses its type's ordinal as the notification id, so a plain notify replaces the
 * last one of that type. Tagged notifications share that id but stay separate by tag. Tags of
 * notifications that do not auto-cancel are recorded so they can be cleared together. The context
 * and NotificationManager are captured when the class loads, so MyApplication must exist by then.
 */
package com.test.mymms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.syvaria.family.miui.mms.MyApplication;

import java.util.HashSet;
import java.util.Set;

public class NotificationCenter {

	public enum NotificationType {
		QunNotification, SmsNotification, CallNotification, BatteryNotification,
		MyInvitedJoinQunNotification,
	}

	/**
	 * Indexed by type ordinal; a slot stays null until getInstance first asks for that type.
	 */
	private static NotificationCenter[] instanceArray = new NotificationCenter[NotificationType.values().length];
	private final static Context context = MyApplication.getCurrent();
	private final static NotificationManager nm = (NotificationManager) MyApplication.getCurrent()
			.getSystemService(Context.NOTIFICATION_SERVICE);

	private final NotificationType notificationType;
	private Set<String> tagSet = new HashSet<String>();
	/**
	 * Incremented before each use, so the first tagged pending intent gets request code 2.
	 */
	private int m_lastPendingRequestCode = 1;

	/**
	 * Rechecks the slot under the array lock so that concurrent first calls for one type end up
	 * with a single instance.
	 */
	public static NotificationCenter getInstance(NotificationType notificationType) {
		NotificationCenter inst = instanceArray[notificationType.ordinal()];
		if (inst == null) {
			synchronized (instanceArray) {
				inst = instanceArray[notificationType.ordinal()];
				if (inst == null) {
					instanceArray[notificationType.ordinal()] = inst = new NotificationCenter(notificationType);
				}
			}
		}
		return inst;
	}

	private NotificationCenter(NotificationType notificationType) {
		this.notificationType = notificationType;
	}

	public synchronized void notifyOnGoing(int ico, RemoteViews remoteViews,
										   Intent intent, int defaultRemind) {
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent made
		// with code 0 before a new one is created.
		final PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		final Notification n = new Notification(ico, null, 0);
		// A zero or negative value leaves the notification's defaults unchanged.
		if (defaultRemind > 0) {
			n.defaults = defaultRemind;
		}
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.contentView = remoteViews;
		n.contentIntent = pi;
		nm.notify(notificationType.ordinal(), n);
	}

	public synchronized void notify(String title, int ico, String content,
									Intent intent, int defaultRemind, long date) {
		final PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		final Notification n = new Notification(ico, "", date);
		if (defaultRemind > 0) {
			n.defaults = defaultRemind;
		}
		// Dismissed when tapped; the ticker joins title and content, e.g. title X and content Y
		// give "X: Y".
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.setLatestEventInfo(context, title, content, pi);
		n.tickerText = title + ": " + content;
		nm.notify(notificationType.ordinal(), n);
	}

	public synchronized void notifyWithTag(String tag, String title, int ico, String content,
										   Intent intent, int defaultRemind, long date, boolean autoCancel, boolean showTicker) {

		// tagged notifications each get their own request code so their intents stay distinct
		final PendingIntent pi = PendingIntent.getActivity(context, ++m_lastPendingRequestCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		final Notification n = new Notification(ico, "", date);
		if (defaultRemind > 0) {
			n.defaults = defaultRemind;
		}
		// Notifications that are not auto-cancel are made no-clear and their tag is kept for
		// cancelAllWithTags; auto-cancel ones are not tracked.
		if (autoCancel) {
			n.flags |= Notification.FLAG_AUTO_CANCEL;
		} else {
			n.flags |= Notification.FLAG_NO_CLEAR;
		}
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.setLatestEventInfo(context, title, content, pi);
		if (showTicker) {
			n.tickerText = title + ": " + content;
		}
		if (!autoCancel) {
			tagSet.add(tag);
		}
		// Tag plus type ordinal identifies the notification, so posting the same tag again
		// replaces it.
		nm.notify(tag, notificationType.ordinal(), n);
	}

	public synchronized void cancel() {
		nm.cancel(notificationType.ordinal());
	}

	public synchronized void cancelWithTag(String tag) {
		tagSet.remove(tag);
		nm.cancel(tag, notificationType.ordinal());
	}

	/**
	 * Swaps in an empty set before cancelling, so the loop works on the old set and the instance
	 * starts with no recorded tags.
	 */
	public synchronized void cancelAllWithTags() {
		if (!tagSet.isEmpty()) {
			final Set<String> tagSet = this.tagSet;
			this.tagSet = new HashSet<String>();
			for (String tag : tagSet) {
				nm.cancel(tag, notificationType.ordinal());
			}
		}
	}

	/**
	 * Holds the array lock while it clears the plain and the tagged notifications of every type
	 * created so far.
	 */
	public static void cancelAll() {
		synchronized (instanceArray) {
			for (NotificationCenter inst: instanceArray) {
				if (inst != null) {
					inst.cancel();
					inst.cancelAllWithTags();
				}
			}
		}
	}

}
