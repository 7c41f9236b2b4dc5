/*
 * Collects the string keys used to name fields in message bodies, plus a few string values such as
 * the SMS and MMS type markers.
 */
package com.xiaomi.mms;

public class MxFields {

    // --------for msg protocol----------
    public static final String BODY_TYPE = "type";
    public static final String BODY_MSG_ID = "msgId";
    public static final String BODY_PDU = "pdu";
    public static final String EXPIRE_AT = "expireAt";

    public static final String BODY_SENT_TIME = "sentTime";
    public static final String BODY_SUBJECT = "subject";
    public static final String SHARE_ID = "shareId";
    public static final String FROM_TYPE_PHONE = "phone";
    public static final String ATTACHMENT = "attachment";
    public static final String MMS_MIME_TYPE = "mimeType";

    /**
     * These two are value strings rather than field keys like the constants around them.
     */
    public static final String TYPE_SMS = "sms";
    public static final String TYPE_MMS = "mms";

    public static final String MSG_SIZE = "msgSize";

    /**
     * Names a capability attribute on the client side, kept apart from the message body keys
     * above.
     */
    public static final String CLIENT_ATTR_CAPABILITY = "cap";
}
