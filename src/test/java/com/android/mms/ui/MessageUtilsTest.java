/*
 * Checks two MessageUtils behaviours: local numbers looked up per subscription id and then cached,
 * and SMS inserts that skip a message already present. The static caches are cleared by reflection
 * first so that a value left by another test cannot satisfy the assertions.
 */
package com.android.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes the system TelephonyManager return a shadowed manager with this line-1 number for the
     * subscription id. It returns the manager so a test can change the number afterwards.
     */
    private TelephonyManager lineOf(int subId, String number) {
        TelephonyManager tm = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(tm).setLine1Number(number);
        shadowOf(app.getSystemService(TelephonyManager.class)).setTelephonyManagerForSubscriptionId(subId, tm);
        return tm;
    }

    @Test
    public void localNumberPerSimSlotIsCached() {
        ReflectionHelpers.setStaticField(MessageUtils.class, "sLocalNumber", null);
        ReflectionHelpers.setStaticField(MessageUtils.class, "sLocalNumber2", null);
        // Three active subscriptions occupy slots 0, 1 and 2, with ids 7, 9 and 11.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(2).buildSubscriptionInfo());
        TelephonyManager first = lineOf(7, "+15550007");
        lineOf(9, "+15550009");
        lineOf(11, "+15550011");

        assertEquals("+15550007", MessageUtils.getLocalNumberGemini(7));
        assertEquals("+15550009", MessageUtils.getLocalNumberGemini(9));
        // Changing the line number after the first lookup does not change the answer, which shows
        // the first result was cached.
        shadowOf(first).setLine1Number("+15559999");
        assertEquals("+15550007", MessageUtils.getLocalNumberGemini(7));
        // Id 11 has a number in slot 2 yet yields null, and id 3 has no subscription, so only the
        // first two slots are answered.
        assertNull(MessageUtils.getLocalNumberGemini(11));
        assertNull(MessageUtils.getLocalNumberGemini(3));
    }

    /**
     * Builds inbox row values from address, body and date.
     */
    private static ContentValues sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        return values;
    }

    @Test
    public void sameMessageIsInsertedOnce() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
        assertNotNull(MessageUtils.insertUniqueMessage(app, sms("+15550001", "hi", 1000L)));
        // The same address and body at another date count as a new message. Repeating the first
        // date returns null and inserts nothing.
        assertNotNull(MessageUtils.insertUniqueMessage(app, sms("+15550001", "hi", 2000L)));
        assertNull(MessageUtils.insertUniqueMessage(app, sms("+15550001", "hi", 1000L)));
        // Ordered by date, the first row must be the original 1000 insert, not a replacement.
        try (Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] {"date"}, null, null, "date")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(1000L, c.getLong(0));
        }
    }
}
