package com.pelvitec.Z7.service.calendar;

import android.content.Context;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Caches calendar availability per account type. Each type is tested at most once, and the result
 * persists in shared preferences across instances and restarts.
 */
public class CalendarAvailabilityManager {

    private static final String TAG = "CalendarAvailabilityHelper";

    private final CalendarTestResults m_testedAccountTypes;

    private Context m_context;

    public CalendarAvailabilityManager(Context context) {
        this.m_context = context;
        this.m_testedAccountTypes = new CalendarTestResults(context);
    }

    /**
     * return the result of an already performed calendar availability test.
     * The result is based solely on the account type.
     * 
     * @param accountType
     *            account type to look up
     * @return the stored test result, false if the account type was not tested
     */
    public boolean isCalendarAvailable(String accountType) {
        // An untested account type yields false and only logs a warning; the test is not run from
        // here, so testCalendarAvailability must come first.
        boolean calendarAvailable = false;

        if (isAlreadyTested(accountType)) {
            calendarAvailable = previousTestResult(accountType);
        } else {
            Z7Logger
                    .w(TAG, "Attempt to check non-tested account type " + accountType);
        }

        return calendarAvailable;
    }

    private boolean previousTestResult(String accountType) {
        return m_testedAccountTypes.get(accountType);
    }

    /**
     * test and store calendar availability result for later requests.
     * The result is based solely on the account type.
     * 
     * @param accountType
     *            account type to test
     */
    public void testCalendarAvailability(String accountType) {
        // A stored result is never re-evaluated, even when it was false.
        if (!isAlreadyTested(accountType)) {
            boolean calAvail = runCalendarAvailabilityTest(accountType);
            storeResult(accountType, calAvail);
        }
    }

    private boolean isAlreadyTested(String accountType) {
        // a "null" account counts as tested, otherwise check map
        return accountType == null || m_testedAccountTypes.contains(accountType);
    }

    private void storeResult(String accountType, boolean calAvail) {
        m_testedAccountTypes.put(accountType, calAvail);
    }

    private boolean runCalendarAvailabilityTest(String accountType) {
        // A fresh tester per run, since its latches can each be released only once.
        CalendarAvailabilityTester cat = new CalendarAvailabilityTester(
                accountType, m_context);
        return cat.test();
    }
}
