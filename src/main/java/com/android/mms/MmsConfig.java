/*
 * Reads the value of the string element named userAgent from the mms_config XML resource into a
 * static field, and TransactionService sends it as its User-Agent header. init has to run before
 * getUserAgent, which returns null until then or when no such element exists.
 */
package com.android.mms;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.syvaria.family.miui.mms.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * What the MMS stack reads from res/xml/mms_config.xml: the User-Agent sent to the MMS centre.
 */
public class MmsConfig {

    private static final String TAG = "MmsConfig";

    private static String sUserAgent;

    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.mms_config);
        try {
            // Walks every event to the end of the document, so if several elements are named
            // userAgent, the last one wins.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "userAgent".equals(parser.getAttributeValue(null, "name"))) {
                    // nextText returns the element's text content and leaves the parser on its end
                    // tag.
                    sUserAgent = parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error keeps whatever value was set before it, possibly null.
            Log.e(TAG, "cannot read mms_config", e);
        } finally {
            parser.close();
        }
    }

    public static String getUserAgent() {
        return sUserAgent;
    }
}
