/*
 * Builds raw received-message PDUs from a sender address, text and time, so a message can be
 * stored as though the network delivered it. The GSM generator writes an SMS-DELIVER TPDU in this
 * order: first octet, originating address, protocol identifier, coding scheme, a seven-byte
 * timestamp, then the user data with its length byte. It encodes the service centre address
 * separately. The CDMA generator encodes bearer data, appends a six-byte BCD timestamp
 * subparameter, and serializes an envelope with fixed-width, zero-padded fields. Both generators
 * return a DeliveryPdu, or null when input is missing or encoding fails, and as inner classes they
 * are created through a SimManager instance.
 */
package com.android.mms.util;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.cdma.sms.BearerData;
import com.android.internal.telephony.cdma.sms.CdmaSmsAddress;
import com.android.internal.telephony.cdma.sms.SmsEnvelope;
import com.android.internal.telephony.cdma.sms.UserData;
import com.android.internal.util.HexDump;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import miui.os.Build;

public class SimManager {

    private static final String TAG = "SimManager";
    private static final boolean DEBUG = true;
    /**
     * Set on the first getInstance call and then kept. The constructor is also public, so other
     * instances can exist beside it.
     */
    private static SimManager sInstance = null;
    private Context mContext;
    
    public final static int SAVE_TO_SIM_SUCCESS = 1000;
    public final static int SAVE_TO_SIM_FAILED = 1001;
    public final static int SAVE_TO_SIM_MEM_FULL = 1002;

    /**
     * Later calls return the existing instance and ignore the context they pass.
     */
    public static SimManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimManager(context);
        }
        return sInstance;
    }
    
    public SimManager(Context context){
        mContext = context;
    }
    
    /**
     * Result holder. encodedScAddress stays null when no service centre address is given, and for
     * every CDMA PDU. encodedMessage holds the TPDU or the serialized envelope.
     */
    class DeliveryPdu {
	    public byte[] encodedScAddress; // Service Center Address
	    public byte[] encodedMessage;
	
	    @Override
	    public String toString() {
	        return "DeliveryPdu: encodedScAddress = "
	                + Arrays.toString(encodedScAddress)
	                + ", encodedMessage = "
	                + Arrays.toString(encodedMessage);
	    }
	}
    
    class GSMDeliveryPduGenerator {
        static final String LOG_TAG = "GSM DeliveryPduGenerator";

        public static final int ENCODING_7BIT = 1;
        public static final int ENCODING_16BIT = 3;

        /**
         * User data limits are 140 octets, or 160 septets when packed as 7-bit, since 160 * 7 =
         * 1120 bits = 140 bytes.
         */
        public static final int MAX_USER_DATA_BYTES = 140;
        public static final int MAX_USER_DATA_SEPTETS = 160;

        /**
         * A null message or sender gives null. The head is built first, then the text is encoded
         * as 7-bit GSM with a UCS-2 fallback and its length is checked. The coding scheme byte,
         * timestamp and user data are then appended in that order, because the TPDU fields are
         * positional.
         */
        public DeliveryPdu getDeliveryPdu(String scAddress, String originatorAddress, String message, long time) {
        	
        	if (message == null || originatorAddress == null) return null;
        	
        	DeliveryPdu ret = new DeliveryPdu();
        	byte mtiByte = 0x00;                            // only as SMS-DELIVER for received message

            // The head also fills ret.encodedScAddress and ends with the protocol identifier, so
            // the coding scheme byte written below lands right after it.
            ByteArrayOutputStream bo = getDeliveryPduHead(scAddress, originatorAddress, mtiByte, ret);

            byte[] userData;
            int encoding = ENCODING_7BIT;
            try {
                // The packed result starts with its septet count. An EncodeException, raised when
                // a character has no GSM 7-bit form, switches to UCS-2.
                userData = GsmAlphabet.stringToGsm7BitPackedWithHeader(message, null);
            } catch (EncodeException ex) {
                try {
                    userData = encodeUCS2(message, null);
                    encoding = ENCODING_16BIT;
                } catch (UnsupportedEncodingException uex) {
                    Log.e(LOG_TAG, "Implausible UnsupportedEncodingException ",
                            uex);
                    return null;
                }
            }

            if (encoding == ENCODING_7BIT) {
                // The length byte is read unsigned. The limit is 160 septets for 7-bit and 140
                // bytes for UCS-2, whose length byte keeps only the low 8 bits, so the real
                // length is checked there.
                if ((0xff & userData[0]) > MAX_USER_DATA_SEPTETS) {
                    return null;
                }
                // TP-Data-Coding-Scheme
                bo.write(0x12);
            } else { // ENCODING_16BIT
                // userData.length - 1 leaves out the length byte: 70 characters give 140 bytes and
                // pass, while 71 give 142 bytes and return null.
                if (userData.length - 1 > MAX_USER_DATA_BYTES) {
                    return null;
                }
                // TP-Data-Coding-Scheme
                // Only the device build flag decides which of the two UCS-2 coding-scheme values
                // is written.
                bo.write(Build.IS_NEED_UNCOMPRESSED_UCS2_SMS_DEVICE ? 0x08 : 0x0B);

            }
            // TP-Service-Centre-Time-Stamp, 7 bytes
            writeTimeStampStringForDate(time, bo);
            // The leading byte of userData serves as the user data length: the septet count for
            // 7-bit, the octet count for UCS-2.
            bo.write(userData, 0, userData.length);
            ret.encodedMessage = bo.toByteArray();
            
            return ret;
        }
        
        /**
         * Writes seven swapped-BCD bytes: two-digit year, month, day, hour, minute, second and
         * zone offset, all in the device default time zone.
         */
        private void writeTimeStampStringForDate(long timestamp, ByteArrayOutputStream bo) {
            // TP-Service-Centre-Time-Stamp
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);

            // Only years 2000 to 2099 give the two digits 00 to 99.
            int year = cal.get(Calendar.YEAR) - 2000;
            // Calendar months run 0 to 11, so 1 is added.
            int month = (cal.get(Calendar.MONTH) + 1);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            TimeZone tz = cal.getTimeZone();

            // getOffset includes daylight saving at that instant. Milliseconds become minutes: for
            // example, 19,800,000 ms for +5:30 gives 330.
            int offsetMinutes = tz.getOffset(timestamp) / 1000 / 60;

            // time zone in quarter hours, negative values get decimal 80 added
            int offset = offsetMinutes / 15;
            // Worked through: 330 minutes gives 22 quarters, written as 0x22. -300 minutes gives
            // -20, becomes 80 - (-20) = 100, and swaps to 0x0A, whose low nibble 0xA is sign bit 8
            // plus tens digit 2.
            if (offset < 0) {
                // A negative offset is stored as decimal 80 minus the quarter count, before the
                // digit swap, so that the swapped tens digit carries the sign in bit 3.
                offset = 80 - offset;
            }
            bo.write(createSwappedBCD(year));
            bo.write(createSwappedBCD(month));
            bo.write(createSwappedBCD(day));
            bo.write(createSwappedBCD(hour));
            bo.write(createSwappedBCD(minute));
            bo.write(createSwappedBCD(second));
            bo.write(createSwappedBCD(offset));
        }
        
        /**
         * Uses only the low byte and puts the ones digit in the high nibble and the tens digit in
         * the low nibble, so 14 gives 0x41. Inputs above 99 give a tens value above 9, which is
         * how the zone-offset sign bit reaches the low nibble.
         */
        public int createSwappedBCD(int decimal) {
            int tens = (decimal & 0x000000FF) / 10;
            int ones = (decimal & 0x000000FF) - (tens * 10);
            return (ones << 4 | tens);
        }

        /**
         * Encodes the text as UTF-16BE: two bytes per BMP character, four for a surrogate pair. A
         * header, if given, comes first with its own length byte. The result gets a leading length
         * byte that holds only the low 8 bits of the data length, so 300 bytes would read as 44;
         * the caller therefore checks the array length instead.
         */
        private byte[] encodeUCS2(String message, byte[] header)
                throws UnsupportedEncodingException {

            byte[] textPart = message.getBytes("utf-16be");
            byte[] userData, ret;

            if (header != null) {
                userData = new byte[header.length + textPart.length + 1];

                userData[0] = (byte) header.length;
                System.arraycopy(header, 0, userData, 1, header.length);
                System.arraycopy(textPart, 0, userData, header.length + 1, textPart.length);
            } else {
                userData = textPart;
            }

            ret = new byte[userData.length + 1];
            ret[0] = (byte) (userData.length & 0xff);
            System.arraycopy(userData, 0, ret, 1, userData.length);
            return ret;
        }

        private ByteArrayOutputStream getDeliveryPduHead(String scAddress,
                String originatorAddress, byte mtiByte, DeliveryPdu ret) {
            // 180 is only the starting capacity; the stream grows as needed.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(180);

            if (scAddress == null) {
                ret.encodedScAddress = null;
            } else {
                // The length-prefixed form is used for the service centre address, which is kept
                // apart from the TPDU.
                ret.encodedScAddress = PhoneNumberUtils
                        .networkPortionToCalledPartyBCDWithLength(scAddress);
            }

            bo.write(mtiByte);

            // The result holds a type-of-address byte followed by BCD digit pairs. When the digit
            // count is odd, 0xF fills the last high nibble.
            byte[] daBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(originatorAddress);

            // The address length counts digits, not bytes. Five digits take the type byte plus
            // three bytes, so (4 - 1) * 2 - 1 = 5.
            bo.write((daBytes.length - 1) * 2
                    - ((daBytes[daBytes.length - 1] & 0xf0) == 0xf0 ? 1 : 0));
            bo.write(daBytes, 0, daBytes.length);

            // Protocol identifier 0x00 ends the head.
            bo.write(0x00);
            return bo;
        }    
        
    }
    
    /**
     * Holds no state of its own apart from the message id kept in a system property.
     */
    class CDMADeliveryPduGenerator {
        static final String LOG_TAG = "CDMA DeliveryPduGenerator";

        private static final int RETURN_NO_ACK = 0;

        private static final int RETURN_ACK = 1;

        // RIL_CDMA_SMS_ADDRESS_MAX
        private static final int RIL_CDMA_SMS_ADDRESS_MAX = 36;

        // RIL_CDMA_SMS_SUBADDRESS_MAX
        private static final int RIL_CDMA_SMS_SUBADDRESS_MAX = 36;

        // RIL_CDMA_SMS_BEARER_DATA_MAX
        private static final int RIL_CDMA_SMS_BEARER_DATA_MAX = 255;

        private static final String LOGGABLE_TAG = "CDMA:SMS";

        /**
         * status becomes the delivery-acknowledgement request, and the text goes in with no user
         * data header.
         */
        public DeliveryPdu getDeliveryPdu(String originatorAddress, String message,
                boolean status, long time) {
                
        	if (message == null || originatorAddress == null) return null;
        	
            final UserData userData = new UserData();
            userData.payloadStr = message;
            userData.userDataHeader = null;
            return privateGetDeliveryPdu(originatorAddress, status, userData, time);
        }
        
        private DeliveryPdu privateGetDeliveryPdu(String originatorAddress,
                                                  boolean statusReportRequested, UserData userData, long time) {
               // The sender address goes through plus-code processing before parsing. An address
               // that cannot be parsed returns null.
               CdmaSmsAddress originAddr = CdmaSmsAddress.parse(PhoneNumberUtils.cdmaCheckAndProcessPlusCode(originatorAddress));
               if (originAddr == null) {
                   return null;
               } else {
                   BearerData bearerData = new BearerData();
                   bearerData.messageType = BearerData.MESSAGE_TYPE_DELIVER;
                   // An id is taken before encoding, so it is used up even when a later step
                   // returns null.
                   bearerData.messageId = getNextMessageId();
                   bearerData.deliveryAckReq = statusReportRequested;
                   bearerData.userAckReq = false;
                   bearerData.readAckReq = false;
                   bearerData.reportReq = false;
                   bearerData.userData = userData;

                   // Encoding uses the fields set above. A null result returns null once past the
                   // verbose logging.
                   byte[] encodedBearerData = BearerData.encode(bearerData);
                   if (Log.isLoggable(LOGGABLE_TAG, Log.VERBOSE)) {
                       Log.d(LOG_TAG, "MO (encoded) BearerData = " + bearerData);
                       Log.d(LOG_TAG, "MO raw BearerData = '" + HexDump.toHexString(encodedBearerData) + "'");
                   }

                   if (encodedBearerData == null) {
                       return null;
                   }

                    // Append the message timestamp to the bearer data
                    BearerData.TimeStamp timeStamp = BearerData.TimeStamp.fromMillis(time);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();                                      
                    DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
                    try {                	
                    	outputStream.write(encodedBearerData, 0, encodedBearerData.length);  
                        // 0x03 marks the subparameter and 0x06 gives its length, matching the six
                        // bytes from timeStampToBCDBytes.
                        outputStream.writeByte(0x03); 
                        outputStream.writeByte(0x06); //the byte length = 6
                        byte[] timeByte = timeStampToBCDBytes(timeStamp);
                        outputStream.write(timeByte, 0, timeByte.length);
                    } catch (IOException e) {				
                        e.printStackTrace();
                      }
                    // From here the bearer data includes the appended timestamp, and this longer
                    // array is what the envelope length and padding use.
                    encodedBearerData = byteArrayOutputStream.toByteArray();
                    
                   int teleService = SmsEnvelope.TELESERVICE_WMT;
                   // TELESERVICE_WEMT replaces TELESERVICE_WMT only when the encoded bearer data
                   // reports a user data header.
                   if (bearerData.hasUserDataHeader) {
                       teleService = SmsEnvelope.TELESERVICE_WEMT;
                   }

                   // Only teleService is read back from the envelope during serialization. The
                   // address and bearer data are written from their own variables.
                   SmsEnvelope envelope = new SmsEnvelope();
                   envelope.messageType = SmsEnvelope.MESSAGE_TYPE_POINT_TO_POINT;
                   envelope.teleService = teleService;
                   envelope.origAddress = originAddr;
                   envelope.bearerReply = 1;
                   envelope.bearerData = encodedBearerData;
                   try {
                       ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
                       DataOutputStream dos = new DataOutputStream(baos);

                       // Field order: teleservice int, a zero byte, a zero int, then the address
                       // as digit mode, number mode, type and plan ints, a digit-count byte and
                       // its bytes. Next come a zero int, two zero bytes and a 36-byte zero
                       // subaddress, then the bearer data length and bytes. With padding the total
                       // is fixed at 4+1+4+16+1+36+4+1+1+36+4+255 = 363 bytes.
                       dos.writeInt(envelope.teleService);
                       dos.write(0);
                       dos.writeInt(0);
                       dos.writeInt(originAddr.digitMode);
                       dos.writeInt(originAddr.numberMode);
                       dos.writeInt(originAddr.ton);
                       dos.writeInt(originAddr.numberPlan);
                       dos.write(originAddr.numberOfDigits);
                       dos.write(originAddr.origBytes, 0, originAddr.origBytes.length);
                       // Pads the address field to 36 bytes, so 6 address bytes get 30 zeros. The
                       // bearer data below is padded to 255 in the same way.
                       byte[] padding = new byte[RIL_CDMA_SMS_ADDRESS_MAX - originAddr.origBytes.length];
                       dos.write(padding);
                       dos.writeInt(0);
                       dos.write(0);
                       dos.write(0);
                       padding = new byte[RIL_CDMA_SMS_SUBADDRESS_MAX];
                       dos.write(padding);
                       dos.writeInt(encodedBearerData.length);
                       dos.write(encodedBearerData, 0, encodedBearerData.length);
                       padding = new byte[RIL_CDMA_SMS_BEARER_DATA_MAX - encodedBearerData.length];
                       dos.write(padding);
                       dos.close();

                       DeliveryPdu pdu = new DeliveryPdu();
                       pdu.encodedMessage = baos.toByteArray();
                       pdu.encodedScAddress = null;
                       return pdu;
                   } catch (IOException ex) {
                       Log.e(LOG_TAG, "creating Delivery failed: " + ex);
                       return null;
                   }
               }
           }
        
        
        /**
         * Returns null if any field is out of range. Years 1996..2095 keep only two digits (1996
         * gives 96, 2005 gives 05). The month arrives 1-based and is stored as it is.
         */
        public byte[] timeStampToBCDBytes(BearerData.TimeStamp ts) {
            byte[] ret = new byte[6];

            // YEAR
            int i = ts.year;

            if (i > 2095 || i < 1996) {
                return null;
            }

            if (i >= 2000) {
                i -= 2000;
            } else {
                i -= 1900;
            }

            // Each field becomes plain BCD with the tens digit in the high nibble, so 96 gives
            // 0x96; the digits are not swapped as in the GSM form.
            ret[0] = createCDMABCD(i);

            // MONTH, DAY, HOUR, MINUTE, SECOND
            i = ts.monthOrdinal;

            if (i < 1 || i > 12) {
                return null;
            }

            ret[1] = createCDMABCD(i);

            i = ts.monthDay;

            if (i < 1 || i > 31) {
                return null;
            }

            ret[2] = createCDMABCD(i);

            i = ts.hour;

            if (i < 0 || i > 23) {
                return null;
            }

            ret[3] = createCDMABCD(i);

            i = ts.minute;

            if (i < 0 || i > 59) {
                return null;
            }

            ret[4] = createCDMABCD(i);

            i = ts.second;

            if (i < 0 || i > 59) {
                return null;
            }

            ret[5] = createCDMABCD(i);

            return ret;
        }
        
        
        /**
         * Uses the low byte, so 59 gives 0x59. The range checks in timeStampToBCDBytes keep every
         * value it passes at or below 95.
         */
        public byte createCDMABCD(int decimal)
        {
          int tens = (decimal & 0xFF) / 10;
          int ones = (decimal & 0xFF) - tens * 10;
          return (byte)(tens << 4 | ones);
        }
        
        /**
         * Returns the stored id, or 1 when none is set, and stores the next one as (id % 65535) +
         * 1: 65534 is followed by 65535, and 65535 by 1. The persist. prefix keeps the value
         * across reboots. synchronized covers calls on a single generator instance only.
         */
        private synchronized int getNextMessageId()
        {
           final String TPNAME_MESSAGE_ID = "persist.radio.cdma.msgid";
            int msgId = SystemProperties.getInt(TPNAME_MESSAGE_ID, 1);
            String nextMsgId = Integer.toString((msgId % 0xFFFF) + 1);
            SystemProperties.set(TPNAME_MESSAGE_ID, nextMsgId);
            if (Log.isLoggable(LOGGABLE_TAG, Log.VERBOSE)) {
                Log.d(LOG_TAG, "next " + TPNAME_MESSAGE_ID + " = " + nextMsgId);
                Log.d(LOG_TAG, "readback gets " + SystemProperties.get(TPNAME_MESSAGE_ID));
            }
            return msgId;
        }
    }

}
