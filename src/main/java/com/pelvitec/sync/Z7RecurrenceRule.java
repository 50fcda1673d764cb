package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Z7RecurrenceRule contains the recurrence rule of an
 * appointment, stored as key-value pairs of an IntArrayMap.
 * NOTE:  This subclass of IntArrayMap is set up with
 * a convenience constructor where one can start with
 * an IntArrayMap and translate that array map into a
 * Z7RecurrenceRule.
 * Either the map methods can be used, get(), put(),
 * etc. to set/fetch key-value pairs, or use convenience
 * methods to query/set the rule fields.  For example,
 * Z7Result setDayInstanceNumber( short dim );
 * short getDayInstanceNumber( );
 * boolean hasDayInstanceNumber( );
 */

public class Z7RecurrenceRule extends IntArrayMap {

    // FREQUENCY
    public static final int Z7_RRULE_FREQUENCY_DAILY = 0;
    public static final int Z7_RRULE_FREQUENCY_WEEKLY = 1;
    public static final int Z7_RRULE_FREQUENCY_MONTHLY = 2;
    public static final int Z7_RRULE_FREQUENCY_YEARLY = 3;

    // DAY OF WEEK FLAGS for the day of week mask
    public static final int Z7_DOWF_SUNDAY = 1;
    /**
     * Each flag is 1 << (Calendar.DAY_OF_WEEK - 1), so Sunday is bit 0 and Saturday is bit 6.
     * getNthOccurrence tests the mask the same way, so the two must stay in step.
     */
    public static final int Z7_DOWF_MONDAY = 2;
    public static final int Z7_DOWF_TUESDAY = 4;
    public static final int Z7_DOWF_WEDNESDAY = 8;
    public static final int Z7_DOWF_THURSDAY = 16;
    public static final int Z7_DOWF_FRIDAY = 32;
    public static final int Z7_DOWF_SATURDAY = 64;

    // FIRST_DAY_OF_WEEK
    public static final int Z7_FDOW_SUNDAY = 0;
    /**
     * These values are Calendar.DAY_OF_WEEK minus one. getNthOccurrence never reads the first day
     * of week.
     */
    public static final int Z7_FDOW_MONDAY = 1;
    public static final int Z7_FDOW_TUESDAY = 2;
    public static final int Z7_FDOW_WEDNESDAY = 3;
    public static final int Z7_FDOW_THURSDAY = 4;
    public static final int Z7_FDOW_FRIDAY = 5;
    public static final int Z7_FDOW_SATURDAY = 6;

    // Default constructor
    public Z7RecurrenceRule() {
        super();
    }

    // Convenience constructor >>
    // Takes over the key-value pairs of a typeless IntArrayMap
    // so that they can be read through the rule accessors.
    public Z7RecurrenceRule( IntArrayMap iam ) {
        super(iam);
    }

    /**
     * Compares every field except first day of week, count and until. Absent fields compare
     * through their getter defaults, so a missing interval equals an explicit interval of 1.
     */
    public boolean equalsIgnoreWeekStartAndLength(Z7RecurrenceRule rrule) {
        if (rrule == null) {
            return false;
        }
        return (getFrequency().equals(rrule.getFrequency()) &&
            (getInterval() == rrule.getInterval()) &&
            (getDayOfWeekMask() == rrule.getDayOfWeekMask()) &&
            (getByMonthDay() == rrule.getByMonthDay()) &&
            (getByMonth() == rrule.getByMonth()) &&
            (getDayInstanceNumber() == rrule.getDayInstanceNumber()));
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_FREQUENCY
    //
    public Z7Result setFrequency( Integer val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY, val );
        return Z7Result.Z7_OK;
    }

    /**
     * A missing frequency reads as 0, which is Z7_RRULE_FREQUENCY_DAILY.
     */
    public Integer getFrequency() {
        return new Integer(getInt( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY, 0 ) );
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_DOW_MASK
    //
    public Z7Result setDayOfWeekMask( short val ) {
        // Stored as Short because isValidObject rejects any other type under this key. The other
        // short fields follow the same rule.
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK, new Short( val ) );
        return Z7Result.Z7_OK;
    }

    public short getDayOfWeekMask( ) {
        return getShort( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK, (short) 0 );
    }

    public boolean hasDayOfWeekMask( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK );
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_BY_MONTH_DAY
    //
    public Z7Result setByMonthDay( short val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY, new Short( val ) );
        return Z7Result.Z7_OK;
    }

    public short getByMonthDay( ) {
        return getShort( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY, (short) 0 );
    }

    public boolean hasByMonthDay( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY );
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_BY_MONTH
    //
    // Jan = 1, Feb = 2, ..., Dec = 12
    public Z7Result setByMonth( short val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH, new Short( val ) );
        return Z7Result.Z7_OK;
    }

    public short getByMonth( ) {
        return getShort( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH, (short) 0 );
    }

    public boolean hasByMonth( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH );
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_DAY_INSTANCE
    //
    // value indicates the instance of the given day of the week
    // to put on.  Positive values indicate first to last instance
    // (1 = first instance).  Other values select the last instance
    // of the month.
    public Z7Result setDayInstanceNumber( short val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE, new Short( val ) );
        return Z7Result.Z7_OK;
    }

    public short getDayInstanceNumber( ) {
        // Defaults to 1, so a rule without this key matches the first instance in the month.
        return getShort( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE, (short)1 );
    }

    public boolean hasDayInstanceNumber( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE );
    }

    public Z7Result setInterval( int val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL, new Integer( val ) );
        return Z7Result.Z7_OK;
    }

    public int getInterval( ) {
        // Defaults to 1. getNthOccurrence also treats values below 1 as 1.
        return getInt( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL, 1 );
    }

    public boolean hasInterval( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL );
    }

    // Accessor/mutator for KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK
    // Z7_FDOW_SUNDAY = 0, Z7_FDOW_MONDAY = 1, etc.
    public Z7Result setFirstDayOfWeek( short val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK, new Short( val ) );
        return Z7Result.Z7_OK;
    }

    public short getFirstDayOfWeek( ) {
        return getShort( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK, (short) 0 );
    }

    // Accessors/mutators for KEY_CALENDAR_RRULE_COUNT
    public Z7Result setCount( int val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT, new Integer( val ) );
        return Z7Result.Z7_OK;
    }

    public int getCount( ) {
        return getInt( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT, 0 );
    }

    public boolean hasCount( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT );
    }

    // Accessors/mutators for KEY_CALENDAR_RRULE_UNTIL
    public Z7Result setUntil( Date val ) {
        put( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL, val );
        return Z7Result.Z7_OK;
    }

    public Date getUntil( ) {
        return getDate( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL );
    }

    public boolean hasUntil( ) {
        return containsKey( Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL );
    }
    /**
     * getNthOccurrence
     *
     * This method returns the nth occurrence starting at the given date
     * for the given recurrence rule.  (i.e., if the 3rd occurrence
     * is desired, nth_occurrence = 3).
     * The original apt instance start time is also passed in; its
     * time of day is used for the returned occurrence.
     * Returns: the date found, or pickup_time if no occurrence was
     * found within the search range (no_more_occurrences[0] is then true)
     *
     * NOTE:  Does not know anything about the relationship between
     * this occurrence and any exceptions (INCLUDING, but not limited
     * to, whether any of the occurrences will be the same as existing
     * exceptions).
     *
     */

    public Date getNthOccurrence( Date aptStartTime, Date pickup_time,
                        Z7TimeZone timezone,
                        int nth_occurrence, boolean[] no_more_occurrences,
                        TimeZone[] out_tz ) {

        // Default return: pickup_time, with no_more_occurrences = true set if none found

        Date next_occur = pickup_time;

        // With a null pickup_time, null is returned and no_more_occurrences is left untouched.
        if (null != pickup_time) {

            no_more_occurrences[0] = false;
            // nth_occurrence is checked against the rule's total count before any search.
            if ((hasCount()) && (nth_occurrence > getCount())) {
                no_more_occurrences[0] = true;
            } else {

                // Create a calendar and set its time to that of start_time
                Calendar st_cal = Calendar.getInstance(timezone.getTimeZone(aptStartTime));
                st_cal.setTime(aptStartTime);
                // Store the parameters for the day associated with the original apt start time
                int st_month = st_cal.get(Calendar.MONTH);
                int st_year = st_cal.get(Calendar.YEAR);
                int st_dow = st_cal.get(Calendar.DAY_OF_WEEK);
                int st_dom = st_cal.get(Calendar.DAY_OF_MONTH);

                // Create a calendar and set its time to that of pickup_time
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone.getCurrentTimeZoneID()));
                // Set the HMS from the original apt start time
                int Hours = st_cal.get(Calendar.HOUR_OF_DAY);
                int Mins = st_cal.get(Calendar.MINUTE);
                int Secs = st_cal.get(Calendar.SECOND);
                int Mils = st_cal.get(Calendar.MILLISECOND);

                cal.setTime(pickup_time);
                // Set the HMS of the pickup_time to that of the start time
                Utils.setCalTime(cal, Hours, Mins, Secs, Mils);
                // store parameters for date components
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int dom = cal.get(Calendar.DAY_OF_MONTH);
                int hod = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                int seconds = cal.get(Calendar.SECOND);
                int mils = cal.get(Calendar.MILLISECOND);
                int dow = cal.get(Calendar.DAY_OF_WEEK);
                // Array to keep track of the number of day instances for each day of week in the
                // current month up to and including the current date  (needed when dealing with BYDOW rule)
                int[] dayInstances = {0,0,0,0,0,0,0};
                // Count each day of the month up to the current date under its day of the week (0 to 6)
                for (int i = dom; i > 0; i--) {
                    // This gives the weekday index (0 = Sunday) of day i, counting back from
                    // today's dow. The +7 keeps the value non-negative. Example: dom 10, dow 3
                    // (Tuesday). Day 10 gives (2+10+7-3)%7 = 2, and day 3 gives (2+3+4)%7 = 2. So
                    // dayInstances[2] ends at 2, meaning the 10th is the second Tuesday.
                    int inst_num = ((dow - 1 + i + 7 - ((dom % 7)))%7);
                    dayInstances[inst_num]++;
                }
                Integer frequency = getFrequency();
                int interval = getInterval();
                // Clamped so the modulo checks below never divide by zero.
                if (interval < 1) interval = 1;
                // Search range: (nth_occurrence + 1) periods of the rule's frequency
                int days_to_check = 0;
                // The window is (nth_occurrence + 1) whole periods, using 31-day months and
                // 366-day years. Example: weekly, interval 2, nth 3 gives 7*2*4 = 56 days. An
                // unknown frequency returns pickup_time with no_more_occurrences set.
                switch ( frequency.intValue() ) {
                    case Z7_RRULE_FREQUENCY_DAILY:
                        days_to_check = 1*interval*(nth_occurrence + 1);
                        break;
                    case Z7_RRULE_FREQUENCY_WEEKLY:
                        days_to_check = 7*interval*(nth_occurrence + 1);
                        break;
                    case Z7_RRULE_FREQUENCY_MONTHLY:
                        days_to_check = 31*interval*(nth_occurrence + 1);
                        break;
                    case Z7_RRULE_FREQUENCY_YEARLY:
                        days_to_check = 366*interval*(nth_occurrence + 1);
                        break;
                    default:
                        no_more_occurrences[0] = true;
                        return next_occur;
                }
                int dayRule = getDayOfWeekMask();
                int day_to_check = dom;
                if (hasByMonthDay()) {
                    // -1 marks "by month day" mode, in which the weekday mask is ignored.
                    dayRule = -1;
                    day_to_check = (int)getByMonthDay();
                }
                int month_to_check = month;
                if (hasByMonth()) {
                    // The stored month is 1-12, while Calendar months are 0-11.
                    month_to_check = getByMonth()-1;
                }
                int day_inst_to_check = getDayInstanceNumber();
                // Compute number of days since the original start date
                int days_elapsed = 0;
                // Only the daily and weekly branches use this count. It is advanced by one per day
                // checked.
                int num_days_since_start = Utils.getDaysBetween(st_month, st_dom, st_year, month, dom, year);
                // nth_occurrence 0 skips the loop, so the pickup date itself comes back with the
                // start's time of day.
                while ((nth_occurrence != 0) && (days_elapsed < days_to_check)) {
                    // Check each day in turn to see if it is an occurrence of the rule
                    int result;

                    // Get the last day of the month (represents # days in the month)
                    int daysInMonth = Utils.getNumDays(month, year);

                    switch( frequency.intValue() ) {
                        case Z7_RRULE_FREQUENCY_MONTHLY:
                            if (dayRule == -1) {
                                // A day past the month's end matches the month's last day.
                                // Example: day 31 matches the 30th in a 30-day month.
                                if ((dom != day_to_check) && !((dom == daysInMonth) && (day_to_check > dom))) break;
                                else {
                                    // If the day of the month is the day to check (or the end of the month
                                    // if the day is greater than the days in the month
                                    // see if the month is valid
                                    int numMonthsFromStart = Utils.getMonthsBetween(st_month, st_year, month, year);
                                    // Only months a whole number of intervals after the start
                                    // month qualify.
                                    if (numMonthsFromStart%interval != 0) break;
                                    nth_occurrence--;             // Reached the desired occurrence - set that the current occurrence has been reached
                                }
                            } else {
                                // Determine if the day of the week is represented by this day
                                result = 1 << (dow-1);
                                if ((result & dayRule) == 0) break;
                                else {
                                    // If the day instance is specified and the dayInstance[dow] equals
                                    // the value of day_inst_to_check
                                    // or if the last week of the month has been reached and the
                                    // day instance is not positive
                                    int numMonthsFromStart = Utils.getMonthsBetween(st_month, st_year, month, year);
                                    if (day_inst_to_check > 0) {
                                        // Positive value = instance # from start of month - get
                                        // the number of instances of this day of the week for the
                                        // current month
                                        if ((dayInstances[dow-1] == day_inst_to_check) && (numMonthsFromStart%interval == 0)) {
                                              nth_occurrence--;
                                        }
                                    } else if ((daysInMonth - dom < 7) && (numMonthsFromStart%interval == 0)) {
                                        nth_occurrence--;
                                    }
                                    break;
                                }
                            }
                            break;
                        case Z7_RRULE_FREQUENCY_YEARLY:
                            // If the rule is by date, check to see if the current day is part of that rule
                            if (dayRule == -1) {
                                // If the desired day of the month is after the length of the
                                // current month AND if the end of the month is reached, change
                                // the day of the month to compare
                                int check_day = day_to_check;
                                // Same end-of-month clamp as the monthly case. Example: day 30 in
                                // a 28-day February matches the 28th.
                                if ((dom == daysInMonth) && (check_day > daysInMonth))
                                    check_day = daysInMonth;
                                // Check to see if specified DOM = current DOM and month is current month
                                if ((dom == check_day) && (month == month_to_check) && ((year - st_year)%interval == 0)) {
                                    nth_occurrence--;
                                }
                            } else {
                                // Determine if the day of the week is represented by this day
                                result = 1 << (dow-1);
                                if ((result & dayRule) == 0) {
                                    break;
                                }
                                // If in this month and if the month is valid
                                else if ((month != month_to_check) || ((year - st_year)%interval != 0)) {
                                    // Break - not a valid period that frequency of this rule applies to
                                    break;
                                } else {
                                        // If the day instance has been specified and the dayInstances
                                        // matches the day_inst_to_check then found it
                                    if (day_inst_to_check > 0) {
                                        // Positive value = start of month instance
                                        if (dayInstances[dow-1] == day_inst_to_check)
                                            nth_occurrence--;
                                        break;
                                    } else if (daysInMonth - dom < 7) {
                                        nth_occurrence--;
                                    }
                                    break;
                                }
                            }
                            break;
                        case Z7_RRULE_FREQUENCY_DAILY:
                            if (interval == 1)
                                nth_occurrence--;
                            // If the interval between the occurrence to check and the start occurrence
                            // is a multiple, then confirmed a valid occurrence
                            else {
                                    // Check to see if desired interval number of days have passed - if so,
                                    // this is a valid date
                                int index_remainder =  (num_days_since_start)%(interval);
                                // Example: interval 3 matches days 0, 3, 6 ... counted from the
                                // start's calendar date.
                                if (index_remainder == 0)
                                    nth_occurrence--;
                                break;
                            }
                            break;
                        case Z7_RRULE_FREQUENCY_WEEKLY:
                            // Determine if the day of the week is represented by this day
                            result = 1 << (dow-1);
                            if ((result & dayRule) == 0) break;
                            // If weekly rule interval is 1, only need to see that this is part of the rule
                            if (interval == 1)
                                nth_occurrence--;
                            // Otherwise check if the number of weeks between the start week and the week
                            // of the check date is an even multiple of the recurring interval
                            else {
                                // Move the day count to the start's day of the week within the current week
                                long days_to_start_dow = num_days_since_start + (st_dow - dow);
                                // Check to see if specified weeks have passed - if so,
                                // this is a valid date
                                if ((days_to_start_dow % (7*interval)) == 0) {
                                    nth_occurrence--;
                                }
                            }
                            break;
                    }
                    // The loop stops here so that year, month, dom and dow still describe the
                    // found day when the date is built.
                    if (nth_occurrence == 0) {
                        break;
                    }

                    // All date fields advance together. dow, dom and dayInstances must stay
                    // consistent with each other for the checks above.
                    days_elapsed++;
                    num_days_since_start++;
                    // Increase the day-of-week of the current date to reflect the next day to check
                    dow = (dow+1);
                    if (dow > 7) {
                            dow = 1;
                    }
                    // Increase the day-of-month to reflect the next day to check
                    dom++;
                    // If the date is at the end of the month, set dom to beginning of next month and set the
                    // index instance counter back to start of month
                    if (dom > daysInMonth) {
                        dom = 1;
                        // Instance counts restart each month. The increment below then counts the
                        // 1st as instance 1.
                        dayInstances = new int[7];
                        month = (month+1);
                        if (month > 11) {
                            month = 0;
                            year++;
                        }
                    }
                    // Counts the new current day, keeping dayInstances[dow-1] equal to its
                    // instance number in the month.
                    dayInstances[dow-1]++;
                }
                // if there are still occurrences remaining after the maximum day to check has been reached,
                // set the no_more_occurrences array at position 0 to be true to show that no occurrence
                // exists
                if (nth_occurrence > 0) {
                    no_more_occurrences[0] = true;
                } else {
                    // The offset is chosen for the occurrence's own wall time, so the result
                    // follows the daylight saving rule of that date, not the start's.
                    if (timezone.isInDST(year, month, dom, dow, hod, minutes)) {
                            out_tz[0] = timezone.getDSTTimeZone();
                    } else {
                            out_tz[0] = timezone.getStandardTimeZone();
                    }
                    // month is 0-based here, as it came from Calendar.
                    next_occur = Utils.fillAndGetDate(year, month, dom, hod,
                            minutes, seconds, mils, out_tz[0]);
                }
            }
        }

        return next_occur;
    }


    /**
    * Returns true if the frequency and first day of week are set and
    * all set fields have the expected types
    */
    public boolean isValidObject()
    {
        boolean bAns = false;
        if (this instanceof IntArrayMap) {

            bAns = true;

            // If any of the defined fields are not the desired types, set the return boolean
            // to false

            // Check Frequency
            Object obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FREQUENCY);
            if ((obj == null) || !(obj instanceof Integer)) {
                bAns = false;
            }

            // Check dayOfWeekMask
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DOW_MASK);
            if ((obj != null) && !(obj instanceof Short)) {
                bAns = false;
            }

            // Check byMonthDay
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH_DAY);
            if ((obj != null) && !(obj instanceof Short)) {
                bAns = false;
            }

            // Check byMonth
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_BY_MONTH);
            if ((obj != null) && !(obj instanceof Short)) {
                bAns = false;
            }

            // Check dayInstance
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_DAY_INSTANCE);
            if ((obj != null) && !(obj instanceof Short)) {
                bAns = false;
            }

            // Check interval
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_INTERVAL);
            if ((obj != null) && !(obj instanceof Integer)) {
                bAns = false;
            }

            // Check firstDayOfWeek
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_FIRST_DAY_OF_WEEK);
            if ((obj == null) || !(obj instanceof Short)) {
                bAns = false;
            }

            // Check count
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_COUNT);
            if ((obj != null) && !(obj instanceof Integer)) {
                bAns = false;
            }

            // Check until
            obj = get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RRULE_UNTIL);
            if ((obj != null) && !(obj instanceof Date)) {
                bAns = false;
            }

        }
        return bAns;

    }

}
