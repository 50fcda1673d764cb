package com.pelvitec.util;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Time zone in the 12-short form: for standard and daylight time each a bias (minutes to add to local
 * time to get UTC), and the month (1-12, 0 = no daylight time), week in month (1-4, 5 = last), day of
 * week (0 = Sunday), hour and minute at which that time starts.
 */
public class Z7TimeZone {

    private final short[] m_fields;

    public Z7TimeZone(short standardBias) {
        this(standardBias, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, standardBias, (short) 0, (short) 0,
                (short) 0, (short) 0, (short) 0);
    }

    public Z7TimeZone(short standardBias, short standardStartMonth, short standardStartDay,
            short standardStartDayOfWeek, short standardStartHour, short standardStartMinute, short daylightBias,
            short daylightStartMonth, short daylightStartDay, short daylightStartDayOfWeek, short daylightStartHour,
            short daylightStartMinute) {
        m_fields = new short[] { standardBias, standardStartMonth, standardStartDay, standardStartDayOfWeek,
                standardStartHour, standardStartMinute, daylightBias, daylightStartMonth, daylightStartDay,
                daylightStartDayOfWeek, daylightStartHour, daylightStartMinute };
    }

    /** The 12 fields in wire order. */
    short[] getFields() {
        return m_fields;
    }

    public short getStandardBias() { return m_fields[0]; }
    public short getStandardStartMonth() { return m_fields[1]; }
    public short getStandardStartDay() { return m_fields[2]; }
    public short getStandardStartDayOfWeek() { return m_fields[3]; }
    public short getStandardStartHour() { return m_fields[4]; }
    public short getStandardStartMinute() { return m_fields[5]; }
    public short getDaylightBias() { return m_fields[6]; }
    public short getDaylightStartMonth() { return m_fields[7]; }
    public short getDaylightStartDay() { return m_fields[8]; }
    public short getDaylightStartDayOfWeek() { return m_fields[9]; }
    public short getDaylightStartHour() { return m_fields[10]; }
    public short getDaylightStartMinute() { return m_fields[11]; }

    private boolean hasDST() {
        return m_fields[7] != 0 && m_fields[1] != 0 && m_fields[0] > m_fields[6];
    }

    private static String id(int bias) {
        int off = -bias;
        return String.format("GMT%c%02d:%02d", off < 0 ? '-' : '+', Math.abs(off) / 60, Math.abs(off) % 60);
    }

    /** Fixed-offset zone of standard time. */
    public TimeZone getStandardTimeZone() {
        return new SimpleTimeZone(-m_fields[0] * 60000, id(m_fields[0]));
    }

    /** Fixed-offset zone of daylight time. */
    public TimeZone getDSTTimeZone() {
        return new SimpleTimeZone(-m_fields[6] * 60000, id(m_fields[6]));
    }

    /** Zone with this zone's daylight rules, named after the offset in force at the given date. */
    public TimeZone getTimeZone(Date date) {
        if (!hasDST()) {
            return getStandardTimeZone();
        }
        TimeZone rules = new SimpleTimeZone(-m_fields[0] * 60000, "", m_fields[7] - 1, week(m_fields[8]), m_fields[9] + 1,
                (m_fields[10] * 60 + m_fields[11]) * 60000, m_fields[1] - 1, week(m_fields[2]), m_fields[3] + 1,
                (m_fields[4] * 60 + m_fields[5]) * 60000, (m_fields[0] - m_fields[6]) * 60000);
        rules.setID(id(date != null && rules.inDaylightTime(date) ? m_fields[6] : m_fields[0]));
        return rules;
    }

    private static int week(short w) {
        return w >= 5 ? -1 : w;
    }

    public String getCurrentTimeZoneID() {
        return getTimeZone(new Date()).getID();
    }

    /** Whether the given local wall time (month 0-based, as java.util.Calendar) falls in daylight time. */
    public boolean isInDST(int year, int month, int dayOfMonth, int dayOfWeek, int hour, int minute) {
        if (!hasDST()) {
            return false;
        }
        Calendar cal = Calendar.getInstance(getStandardTimeZone());
        cal.clear();
        cal.set(year, month, dayOfMonth, hour, minute);
        return getTimeZone(null).inDaylightTime(cal.getTime());
    }

    public boolean isEqual(Z7TimeZone other) {
        return other != null && java.util.Arrays.equals(m_fields, other.m_fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Z7TimeZone && isEqual((Z7TimeZone) o);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(m_fields);
    }

    @Override
    public String toString() {
        return "Z7TimeZone" + java.util.Arrays.toString(m_fields);
    }
}
