package com.pelvitec.eas.util;

import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.parser.Serializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Calendar conversions between EAS and iCalendar forms: TIME_ZONE_INFORMATION strings, EAS
 * date-times, recurrences and RRULE values, meeting UIDs and the iCalendar part of meeting mails.
 */
public class CalendarUtilities {

    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    private static final String[] FREQS = { "DAILY", "WEEKLY", "MONTHLY", "MONTHLY", null, "YEARLY", "YEARLY" };
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final int TZI_SIZE = 172;
    private static final int MINUTES = 60 * 1000;

    /** UTC millis as an EAS date-time, e.g. 20120131T235959Z. */
    public static String millisToEasDateTime(long millis) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        df.setTimeZone(UTC);
        return df.format(new Date(millis));
    }

    /**
     * Keeps the wall-clock date and time of the instant in one zone and returns the instant with
     * that wall-clock time in the other zone.
     */
    public static long transposeAllDayTime(long time, TimeZone fromTimeZone, TimeZone toTimeZone) {
        Calendar from = new GregorianCalendar(fromTimeZone);
        from.setTimeInMillis(time);
        Calendar to = new GregorianCalendar(toTimeZone);
        to.clear();
        to.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH),
                from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND));
        to.set(Calendar.MILLISECOND, from.get(Calendar.MILLISECOND));
        return to.getTimeInMillis();
    }

    /**
     * The zone as a Base64 TIME_ZONE_INFORMATION structure, with this year's daylight rules.
     */
    public static String timeZoneToTziString(TimeZone tz) {
        ByteBuffer b = ByteBuffer.allocate(TZI_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(-tz.getRawOffset() / MINUTES);
        putName(b, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        long[] t = tz.useDaylightTime() ? transitions(tz) : new long[2];
        boolean dst = t[0] != 0 && t[1] != 0;
        putSystemTime(b, tz, dst ? t[1] : 0);
        b.putInt(0);
        putName(b, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
        putSystemTime(b, tz, dst ? t[0] : 0);
        b.putInt(dst ? -tz.getDSTSavings() / MINUTES : 0);
        return Base64.encodeToString(b.array(), 2);
    }

    /** This year's switch to daylight time and back to standard time, to the minute; 0 if none. */
    private static long[] transitions(TimeZone tz) {
        Calendar cal = new GregorianCalendar(UTC);
        cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        long[] result = new long[2];
        long hour = 60L * MINUTES;
        boolean dst = tz.inDaylightTime(cal.getTime());
        for (long t = cal.getTimeInMillis(), end = t + 366 * 24 * hour; t < end; t += hour) {
            boolean next = tz.inDaylightTime(new Date(t + hour));
            if (next != dst) {
                long lo = t, hi = t + hour;
                while (hi - lo > MINUTES) {
                    long mid = (lo + hi) / 2;
                    if (tz.inDaylightTime(new Date(mid)) == dst) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                result[next ? 0 : 1] = hi;
                dst = next;
            }
        }
        return result;
    }

    private static void putName(ByteBuffer b, String name) {
        int start = b.position();
        for (int i = 0; i < name.length() && i < 31; i++) {
            b.putChar(name.charAt(i));
        }
        b.position(start + 64);
    }

    /** SYSTEMTIME in day-of-month form: month, weekday, week (5 = last), local time before the switch. */
    private static void putSystemTime(ByteBuffer b, TimeZone tz, long transition) {
        if (transition == 0) {
            b.position(b.position() + 16);
            return;
        }
        Calendar c = new GregorianCalendar(UTC);
        c.setTimeInMillis(transition + tz.getOffset(transition - MINUTES));
        int day = c.get(Calendar.DAY_OF_MONTH);
        int week = day + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH) ? 5 : (day - 1) / 7 + 1;
        b.putShort((short) 0).putShort((short) (c.get(Calendar.MONTH) + 1))
                .putShort((short) (c.get(Calendar.DAY_OF_WEEK) - 1)).putShort((short) week)
                .putShort((short) c.get(Calendar.HOUR_OF_DAY)).putShort((short) c.get(Calendar.MINUTE))
                .putShort((short) 0).putShort((short) 0);
    }

    /**
     * The zone described by a Base64 TIME_ZONE_INFORMATION structure: the default zone or a known
     * zone when they follow the same rules this year, otherwise a zone built from the structure.
     * Null for a missing or malformed value, or for daylight rules no zone can take (such as
     * switch dates given in the absolute form).
     */
    public static TimeZone tziStringToTimeZone(String tziString) {
        if (tziString == null) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(tziString, 0);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (data.length < TZI_SIZE) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int rawOffset = -b.getInt(0) * MINUTES;
        // SYSTEMTIME offsets: standard date at 68, daylight date at 152; month +2, weekday +4,
        // week +6, hour +8, minute +10
        int dstSavings = -b.getInt(168) * MINUTES;
        String name = String.format(Locale.US, "GMT%+03d:%02d", rawOffset / 60 / MINUTES, Math.abs(rawOffset / MINUTES) % 60);
        TimeZone built;
        if (b.getShort(70) == 0 || b.getShort(154) == 0 || dstSavings <= 0) {
            built = new SimpleTimeZone(rawOffset, name);
        } else {
            try {
                built = new SimpleTimeZone(rawOffset, name,
                        b.getShort(154) - 1, week(b.getShort(158)), b.getShort(156) + 1, ruleTime(b, 152),
                        b.getShort(70) - 1, week(b.getShort(74)), b.getShort(72) + 1, ruleTime(b, 68), dstSavings);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        List<String> ids = new ArrayList<String>();
        ids.add(TimeZone.getDefault().getID());
        for (String id : TimeZone.getAvailableIDs(rawOffset)) {
            ids.add(id);
        }
        for (String id : ids) {
            if (sameRules(TimeZone.getTimeZone(id), built)) {
                return TimeZone.getTimeZone(id);
            }
        }
        return built;
    }

    private static int week(short w) {
        return w == 5 ? -1 : w;
    }

    private static int ruleTime(ByteBuffer b, int systemTime) {
        return (b.getShort(systemTime + 8) * 60 + b.getShort(systemTime + 10)) * MINUTES;
    }

    /** Same offsets at each hour of this year. */
    private static boolean sameRules(TimeZone a, TimeZone b) {
        if (a.getRawOffset() != b.getRawOffset() || a.useDaylightTime() != b.useDaylightTime()) {
            return false;
        }
        Calendar cal = new GregorianCalendar(UTC);
        cal.set(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        for (long t = cal.getTimeInMillis(), end = t + 366L * 24 * 60 * MINUTES; t < end; t += 60 * MINUTES) {
            if (a.getOffset(t) != b.getOffset(t)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The iCalendar UID of a meeting from its Base64 GlobalObjId: the embedded vCal-Uid text, or
     * else the id in upper-case hex with the instance date cleared.
     */
    public static String getUidFromGlobalObjId(String globalObjId) {
        if (globalObjId == null) {
            return null;
        }
        byte[] id = Base64.decode(globalObjId, 0);
        String marker = "vCal-Uid";
        if (id.length > 53 && new String(id, 40, marker.length()).equals(marker)) {
            int end = 52;
            while (end < id.length && id[end] != 0) {
                end++;
            }
            return new String(id, 52, end - 52);
        }
        if (id.length > 20) {
            id[16] = id[17] = id[18] = id[19] = 0;
        }
        StringBuilder sb = new StringBuilder(id.length * 2);
        for (byte x : id) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /**
     * An RRULE value from EAS recurrence fields (-1 or null when absent); null for an unknown
     * type. DayOfWeek is the EAS mask (1 = Sunday ... 64 = Saturday), WeekOfMonth 5 means last.
     */
    public static String rruleFromRecurrence(int type, int occurrences, int interval, int dow, int dom,
            int wom, int moy, String until) {
        if (type < 0 || type >= FREQS.length || FREQS[type] == null) {
            return null;
        }
        StringBuilder rrule = new StringBuilder("FREQ=").append(FREQS[type]);
        if (occurrences > 0) {
            rrule.append(";COUNT=").append(occurrences);
        }
        if (interval > 0) {
            rrule.append(";INTERVAL=").append(interval);
        }
        if (dow > 0) {
            String days = daysFromMask(dow);
            if (type == 3 || type == 6) {
                String pos = wom == 5 ? "-1" : String.valueOf(wom);
                rrule.append(";BYDAY=").append(days.indexOf(',') < 0 ? pos + days : days);
                if (days.indexOf(',') >= 0) {
                    rrule.append(";BYSETPOS=").append(pos);
                }
            } else {
                rrule.append(";BYDAY=").append(days);
            }
        }
        if (dom > 0 && (type == 2 || type == 5)) {
            rrule.append(";BYMONTHDAY=").append(dom);
        }
        if (moy > 0 && type >= 5) {
            rrule.append(";BYMONTH=").append(moy);
        }
        if (until != null && until.length() > 0) {
            rrule.append(";UNTIL=").append(millisToEasDateTime(Utility.parseDateTimeToMillis(until)));
        }
        return rrule.toString();
    }

    private static String daysFromMask(int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? "," : "").append(DAYS[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the Recurrence element for an RRULE value. Fields the rule leaves out are taken from
     * the start time in the event's zone.
     */
    public static void recurrenceFromRrule(String rrule, long startTime, long endTime, TimeZone tz, Serializer s)
            throws IOException {
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq).toUpperCase(Locale.US), part.substring(eq + 1));
            }
        }
        String freq = parts.get("FREQ");
        if (freq == null) {
            return;
        }
        Calendar start = new GregorianCalendar(tz);
        start.setTimeInMillis(startTime);
        String byDay = parts.get("BYDAY");
        int dow = 0, wom = 0;
        if (byDay != null) {
            for (String day : byDay.split(",")) {
                String name = day.substring(day.length() - 2);
                if (day.length() > 2) {
                    wom = Integer.parseInt(day.substring(0, day.length() - 2).replace("+", ""));
                }
                for (int i = 0; i < 7; i++) {
                    if (DAYS[i].equals(name)) {
                        dow |= 1 << i;
                    }
                }
            }
        }
        if (parts.containsKey("BYSETPOS")) {
            wom = Integer.parseInt(parts.get("BYSETPOS"));
        }
        if (wom < 0) {
            wom = 5;
        }
        String dom = parts.get("BYMONTHDAY");
        String moy = parts.get("BYMONTH");
        int type;
        if ("DAILY".equals(freq)) {
            type = dow != 0 ? 1 : 0;
        } else if ("WEEKLY".equals(freq)) {
            type = 1;
            if (dow == 0) {
                dow = 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
            }
        } else if ("MONTHLY".equals(freq)) {
            type = dow != 0 ? 3 : 2;
        } else if ("YEARLY".equals(freq)) {
            type = dow != 0 ? 6 : 5;
            if (moy == null) {
                moy = String.valueOf(start.get(Calendar.MONTH) + 1);
            }
        } else {
            return;
        }
        if ((type == 2 || type == 5) && dom == null) {
            dom = String.valueOf(start.get(Calendar.DAY_OF_MONTH));
        }
        if ((type == 3 || type == 6) && wom == 0) {
            wom = 1;
        }
        s.start(283).data(284, type);
        if (parts.containsKey("COUNT")) {
            s.data(286, parts.get("COUNT"));
        }
        if (parts.containsKey("INTERVAL")) {
            s.data(287, parts.get("INTERVAL"));
        }
        if (type == 3 || type == 6) {
            s.data(290, wom);
        }
        if (dow != 0) {
            s.data(288, dow);
        }
        if (type >= 5) {
            s.data(291, moy);
        }
        String until = parts.get("UNTIL");
        if (until != null) {
            s.data(285, millisToEasDateTime(Utility.parseDateTimeToMillis(until.indexOf('T') < 0 ? until + "T000000Z" : until)));
        }
        if (type == 2 || type == 5) {
            s.data(289, dom);
        }
        s.end();
    }

    /**
     * The iCalendar part for a meeting mail. status is the outgoing meeting flag: 4 invite,
     * 8 cancel, 16 accept, 32 decline, 64 tentative; a reply carries only the user as attendee.
     */
    public static Attachment createMessageForEntity(EasCalendarEvent event, String email, int status) {
        String method = status == 4 ? "REQUEST" : status == 8 ? "CANCEL" : "REPLY";
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "METHOD:" + method);
        line(ics, "PRODID:-//Pelvitec//EAS//EN");
        line(ics, "VERSION:2.0");
        line(ics, "BEGIN:VEVENT");
        line(ics, "UID:" + (event.getUid() != null ? event.getUid() : java.util.UUID.randomUUID().toString()));
        line(ics, "DTSTAMP:" + millisToEasDateTime(System.currentTimeMillis()));
        boolean allDay = Integer.valueOf(1).equals(event.getAllDayEvent());
        if (event.getStartTime() != null) {
            line(ics, "DTSTART" + icsTime(event.getStartTime(), allDay));
        }
        if (event.getEndTime() != null) {
            line(ics, "DTEND" + icsTime(event.getEndTime(), allDay));
        }
        if (event.getRecurrence() != null && !"REPLY".equals(method)) {
            line(ics, "RRULE:" + event.getRecurrence());
        }
        String subject = event.getSubject() == null ? "" : event.getSubject();
        String prefix = status == 16 ? "Accepted: " : status == 32 ? "Declined: " : status == 64 ? "Tentative: "
                : status == 8 ? "Canceled: " : "";
        line(ics, "SUMMARY:" + escape(prefix + subject));
        if (event.getLocation() != null) {
            line(ics, "LOCATION:" + escape(event.getLocation()));
        }
        if (event.getDescription() != null && !"REPLY".equals(method)) {
            line(ics, "DESCRIPTION:" + escape(event.getDescription()));
        }
        if (event.getOrganizerEmail() != null) {
            line(ics, "ORGANIZER" + (event.getOrganizerName() != null ? ";CN=" + quote(event.getOrganizerName()) : "")
                    + ":MAILTO:" + event.getOrganizerEmail());
        }
        if ("REPLY".equals(method)) {
            String partStat = status == 16 ? "ACCEPTED" : status == 32 ? "DECLINED" : "TENTATIVE";
            line(ics, "ATTENDEE;PARTSTAT=" + partStat + ":MAILTO:" + email);
        } else {
            for (EasAttendee a : event.getAttendees()) {
                if (a.getEmail() == null || a.getEmail().equalsIgnoreCase(event.getOrganizerEmail())) {
                    continue;
                }
                String role = Integer.valueOf(2).equals(a.getType()) ? "OPT-PARTICIPANT" : "REQ-PARTICIPANT";
                line(ics, "ATTENDEE" + (a.getName() != null ? ";CN=" + quote(a.getName()) : "") + ";ROLE=" + role
                        + ";PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:" + a.getEmail());
            }
        }
        if (status == 8) {
            line(ics, "STATUS:CANCELLED");
        }
        line(ics, "END:VEVENT");
        line(ics, "END:VCALENDAR");

        byte[] bytes = EasUtil.toUtf8(ics.toString());
        Attachment att = new Attachment();
        att.setFileName("invite.ics");
        att.setMimeType("text/calendar; method=" + method + "; charset=utf-8");
        att.setEncoding("base64");
        att.setSize(bytes.length);
        att.mContent = ics.toString();
        att.mFlags = Attachment.FLAG_ICS_ALTERNATIVE_PART;
        att.setContentStream(new ByteArrayInputStream(bytes));
        return att;
    }

    private static String icsTime(long millis, boolean allDay) {
        return allDay ? ";VALUE=DATE:" + millisToEasDateTime(millis).substring(0, 8) : ":" + millisToEasDateTime(millis);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n")
                .replace("\n", "\\n");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\"", "") + "\"";
    }

    /** Appends a content line folded at 75 characters. */
    private static void line(StringBuilder sb, String line) {
        while (line.length() > 75) {
            sb.append(line, 0, 75).append("\r\n ");
            line = line.substring(75);
        }
        sb.append(line).append("\r\n");
    }
}
