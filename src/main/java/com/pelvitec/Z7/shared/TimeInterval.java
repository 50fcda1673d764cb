/*
 * Holds a span as separate hour, minute and second counts and converts it to milliseconds. It also
 * parses a span from a duration string made of digit runs, each closed by a designator letter.
 * valueOf fills the three counts and hands them to the constructor, and toMillis then sums them.
 */
package com.pelvitec.Z7.shared;

/**
 * Represents the elapsed time between two events.
 *
 */
public class TimeInterval
{

    private final static long SECOND_IN_MILLIS = 1000;
    private final static long MINUTE_IN_MILLIS = 60000;
    private final static long HOUR_IN_MILLIS = 3600000;

    private int mHours;
    private int mMinutes;
    private int mSeconds;

    public TimeInterval(int hours, int minutes, int seconds)
    {
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
    }

    /**
     * Returns a milliseconds value for current object
     *
     * @return long - milliseconds
     */
    public long toMillis()
    {
        long intervalMillis = 0;
        
        // Only positive counts are added, so a negative field adds nothing. Each product is
        // computed in long because the constants are long. Example: 1 hour and 30 minutes give
        // 3600000 + 1800000 = 5400000.
        if (mHours > 0)
        {
            intervalMillis += mHours * HOUR_IN_MILLIS;
        }
        
        if (mMinutes > 0)
        {
            intervalMillis += mMinutes * MINUTE_IN_MILLIS;
        }
        
        if (mSeconds > 0)
        {
            intervalMillis += mSeconds * SECOND_IN_MILLIS;
        }

        return intervalMillis;
    }

    /**
     * Returns a TimeInterval parsed from a duration string such as "T1H30M" or "PT45S".
     * Only hours, minutes and seconds are supported.
     *
     * @param duration
     *            the duration string
     *
     * @return TimeInterval
     */
    public static TimeInterval valueOf(String duration)
    {
        // date is true while parsing the date part after a leading P. In that part H and S are
        // rejected and M would mean months, which throws, so only a following T switches to time
        // fields.
        Boolean date = false;
        Integer seconds = 0, minutes = 0, hours = 0;
        int l = duration.length();

        if (duration.startsWith("T"))
        {
            date = false;
        }
        else if (duration.startsWith("P"))
        {
            date = true;
        }
        else
        {
            throw new IllegalArgumentException(duration);
        }

        StringBuilder num = new StringBuilder();
        // Starts at index 1 because the first character was already checked above.
        for (int i = 1; i < l;)
        {
            char c = duration.charAt(i++);
            switch (c)
            {
                case 'Y':
                case 'D':
                case 'W':
                    throw new IllegalArgumentException("Not implemented");
                case 'H':
                    if (date) throw new IllegalArgumentException();
                    // A designator with no digits before it, as in "TH", makes Integer.valueOf
                    // throw NumberFormatException. A repeated designator overwrites the earlier
                    // count.
                    hours = Integer.valueOf(num.toString());
                    num = new StringBuilder();
                    break;
                case 'M':
                    Integer minsOrMons = Integer.valueOf(num.toString());
                    if (date)
                    {
                        // months are not supported
                        throw new IllegalArgumentException("Not implemented");
                    }
                    minutes = minsOrMons;
                    num = new StringBuilder();
                    break;
                case 'S':
                    if (date) throw new IllegalArgumentException();
                    seconds = Integer.valueOf(num.toString());
                    num = new StringBuilder();
                    break;
                // For "PT45S", P sets date, this T clears it, and then 45 followed by S sets
                // seconds to 45.
                case 'T':
                    if (!date) throw new IllegalArgumentException();
                    date = false;
                    // Digits gathered before T are dropped, so "P5T1H" yields one hour.
                    num = new StringBuilder();
                    break;
                case 'P':
                    throw new IllegalArgumentException();
                default:
                    if (Character.isDigit(c)) num.append(c);
                    else throw new IllegalArgumentException(duration);
            }
        }
        // Digits left at the end with no designator are ignored, so "T5" yields all counts zero.
        return new TimeInterval(hours, minutes, seconds);
    }


    /**
     * Returns hours count
     *
     * @return hours
     */
    public int getHours()
    {
        return mHours;
    }

    /**
     * Returns minutes count
     *
     * @return minutes
     */
    public int getMinutes()
    {
        return mMinutes;
    }

    /**
     * Returns seconds count
     *
     * @return seconds
     */
    public int getSeconds()
    {
        return mSeconds;
    }
}
