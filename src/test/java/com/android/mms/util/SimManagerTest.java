/*
 * Exercises SimManager's delivery-PDU generators. The GSM PDU is joined to its encoded
 * service-centre address and parsed back by the platform SmsMessage in zones on both sides of UTC,
 * and the test checks the sender, text and timestamp. GSM input rules cover null fields, the
 * 160-character limit, an overlong UCS-2 text and the coding byte switched by the MIUI build flag.
 * The CDMA record is checked by decoding the bearer data inside it. tearDown restores the default
 * zone and the build flag, both of which the tests change globally.
 */
package com.android.mms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.telephony.SmsMessage;

import com.android.internal.telephony.cdma.sms.BearerData;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimManagerTest {

    private static final long JUNE = 1781608245000L;     // 2026-06-16, whole seconds
    private static final String CHINESE = "你好世界";

    private final SimManager simManager = SimManager.getInstance(RuntimeEnvironment.getApplication());
    /**
     * The inner generators are created with simManager.new, so both are bound to the shared
     * singleton.
     */
    private final SimManager.GSMDeliveryPduGenerator gsm = simManager.new GSMDeliveryPduGenerator();
    private final SimManager.CDMADeliveryPduGenerator cdma = simManager.new CDMADeliveryPduGenerator();
    /**
     * Saved here because readBack changes the JVM-wide default zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
        miui.os.Build.IS_NEED_UNCOMPRESSED_UCS2_SMS_DEVICE = false;
    }

    private static String repeat(String s, int times) {
        return String.join("", java.util.Collections.nCopies(times, s));
    }

    private SmsMessage readBack(String zone, String text, long time) {
        // The zone is set before generating, and the test expects the same millis back whatever
        // the offset.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        SimManager.DeliveryPdu pdu = gsm.getDeliveryPdu("+8613800100500", "+15551234", text, time);
        // createFromPdu expects the service-centre address followed by the TPDU. copyOf pads with
        // zeros up to the combined length, and arraycopy then fills the tail with the message.
        byte[] whole = Arrays.copyOf(pdu.encodedScAddress, pdu.encodedScAddress.length + pdu.encodedMessage.length);
        System.arraycopy(pdu.encodedMessage, 0, whole, pdu.encodedScAddress.length, pdu.encodedMessage.length);
        // The 3gpp format selects GSM parsing.
        return SmsMessage.createFromPdu(whole, "3gpp");
    }

    @Test
    public void gsmPduReadsBackEastAndWestOfGreenwich() {
        // In June, Kolkata has a positive offset and New York a negative one. Each zone is tried
        // with 7-bit text and with Chinese text.
        for (String zone : new String[] {"Asia/Kolkata", "America/New_York"}) {
            for (String text : new String[] {"Hello, world", CHINESE}) {
                SmsMessage message = readBack(zone, text, JUNE);
                assertEquals(zone, "+15551234", message.getOriginatingAddress());
                assertEquals(zone, text, message.getMessageBody());
                assertEquals(zone, JUNE, message.getTimestampMillis());
            }
        }
    }

    @Test
    public void gsmRulesOnInput() {
        assertNull(gsm.getDeliveryPdu(null, "+15551234", null, JUNE));
        assertNull(gsm.getDeliveryPdu(null, null, "Hello", JUNE));
        // 161 characters are rejected and 160 round-trip, which is the single-part 7-bit limit.
        // Chinese text needs UCS-2, so 130 characters take 260 bytes, beyond the 140-byte user
        // data.
        assertNull(gsm.getDeliveryPdu(null, "+15551234", repeat("a", 161), JUNE));
        assertEquals(160, readBack("UTC", repeat("a", 160), JUNE).getMessageBody().length());
        assertNull(gsm.getDeliveryPdu(null, "+15551234", repeat("中", 130), JUNE));

        byte[] message = gsm.getDeliveryPdu(null, "+15551234", CHINESE, JUNE).encodedMessage;
        // In a deliver TPDU, byte 0 is the first octet, byte 1 the address length in digits and
        // byte 2 its type. Then come (digits+1)/2 address bytes and one PID byte. For +15551234
        // that is 8 digits, so the coding byte sits at 3 + 4 + 1 = 8.
        int dcs = 3 + (message[1] + 1) / 2 + 1;
        assertEquals(0x0B, message[dcs]);
        // Only the flag changes between these two calls with the same text, so the coding byte
        // depends on it. tearDown resets the flag.
        miui.os.Build.IS_NEED_UNCOMPRESSED_UCS2_SMS_DEVICE = true;
        message = gsm.getDeliveryPdu(null, "+15551234", CHINESE, JUNE).encodedMessage;
        assertEquals(0x08, message[dcs]);
    }

    private BearerData bearerData(SimManager.DeliveryPdu pdu) {
        // Every record is 363 bytes regardless of the text. A 4-byte big-endian length at offset
        // 104 gives the size of the bearer data that starts at offset 108.
        assertEquals(363, pdu.encodedMessage.length);
        int length = java.nio.ByteBuffer.wrap(pdu.encodedMessage, 104, 4).getInt();
        return BearerData.decode(Arrays.copyOfRange(pdu.encodedMessage, 108, 108 + length));
    }

    @Test
    public void cdmaRecordCarriesTextTimeAndNextMessageId() {
        BearerData first = bearerData(cdma.getDeliveryPdu("5551234", "Hello", false, JUNE));
        BearerData second = bearerData(cdma.getDeliveryPdu("5551234", "Bye", false, JUNE));
        assertEquals("Hello", first.userData.payloadStr);
        assertEquals("Bye", second.userData.payloadStr);
        assertEquals(JUNE, first.msgCenterTimeStamp.toMillis());
        // The message id goes up by one on each call to the shared generator.
        assertEquals(first.messageId + 1, second.messageId);
    }

    @Test
    public void cdmaRulesOnInput() {
        assertNull(cdma.getDeliveryPdu("5551234", null, false, JUNE));
        assertNull(cdma.getDeliveryPdu(null, "Hello", false, JUNE));
        // An address with non-digit characters is rejected just like a null one.
        assertNull(cdma.getDeliveryPdu("张三", "Hello", false, JUNE));
    }
}
