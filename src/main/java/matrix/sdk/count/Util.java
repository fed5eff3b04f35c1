/*
 * Two package helpers: a timestamp formatter, and the demo log path that funnels text to Agent's
 * observers.
 */
package matrix.sdk.count;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Util {

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    static String formatDate(Date date) throws ParseException {
        // A new formatter per call, as SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Hands the message, behind its tag when there is one, to every demo observer while print log
     * is on ({@link WeimiCount#setPrintLog}).
     */
    static void sendLogToDemo(String tag, String msg) {
        if (!Constant.ISTESTDEMO) return;
        // A null or empty tag sends msg alone; tag "client_event" with msg "x" gives
        // "client_event: x", the prefix WeimiCountTest looks for.
        Agent.getAgent().notifyMessageObserver(TextUtils.isEmpty(tag) ? msg : tag + ": " + msg);
    }
}
