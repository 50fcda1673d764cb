/*
 * Holds a set of weekdays as a bit mask where each day's bit position is its enum ordinal, Sunday
 * at bit 0 through Saturday at bit 6.
 */
package com.pelvitec.Z7.common.settings;

public class WeekdaysPattern
{
    public static enum WeekDays
    {
        SUN,
        MON,
        TUE,
        WED,
        THU,
        FRI,
        SAT
    };
    
    private int mWeekdays;
    
    public WeekdaysPattern(int pattern)
    {
        mWeekdays = pattern;
    }

    public WeekdaysPattern()
    {
        mWeekdays = 0;
    }

    public boolean isDaySet(WeekDays d)
    {
        return isDaySet(d.ordinal());
    }

    public boolean isDaySet(int d)
    {
        return ((mWeekdays >> d) & 01) == 0 ? true : false;
    }

    public int getWeekDays()
    {
        return mWeekdays;
    }

    
    /**
     * Ors in the day's bit, so repeated calls are harmless; for example MON (ordinal 1) sets bit
     * 1, adding 2 to the mask.
     */
    public void setDay(WeekDays d)
    {
        mWeekdays |= 01 << (d.ordinal());
    }
}
