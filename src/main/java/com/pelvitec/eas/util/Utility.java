package com.pelvitec.eas.util;

import com.pelvitec.eas.protocol.sync.EmailParser;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Small string and date helpers.
 */
public class Utility {

    /**
     * URL-safe Base64 of the UTF-8 bytes, without line breaks.
     */
    public static String base64Encode(String s) {
        return s == null ? null : Base64.encodeToString(EasUtil.toUtf8(s), 2 | 8);
    }

    /**
     * Reads an EAS UTC date-time, compact (20120131T235959Z) or extended
     * (2012-01-31T23:59:59.000Z).
     */
    public static long parseDateTimeToMillis(String date) {
        String d = date.replaceAll("[-:]|\\.\\d*", "");
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.clear();
        cal.set(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)) - 1,
                Integer.parseInt(d.substring(6, 8)), Integer.parseInt(d.substring(9, 11)),
                Integer.parseInt(d.substring(11, 13)), Integer.parseInt(d.substring(13, 15)));
        return cal.getTimeInMillis();
    }

    public static long parseEmailDateTimeToMillis(String date) {
        return EmailParser.parseEmailDateTimeToMillis(date);
    }

    public static String replaceBareLfWithCrlf(String s) {
        return s.replaceAll("(?<!\r)\n", "\r\n");
    }
}
