package com.pelvitec.Z7.service.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

class CalendarTestResults {
    private Map<String, Boolean> testResults;

    private SharedPreferences sp;

    CalendarTestResults(Context context) {
        testResults = new HashMap<String, Boolean>();
        // Private preferences file in which each key is an account type mapped to its boolean
        // result.
        sp = context.getSharedPreferences("CalTestRes", Context.MODE_PRIVATE);
        loadTestResults(context);
    }

    /**
     * load test results from shared preferences and populate in-memory map
     * 
     * @param context
     *            application context
     */
    private void loadTestResults(Context context) {
        // read map from shared preferences
        Map<String, ?> spmap = sp.getAll();

        // populate in-memory map
        for (Map.Entry<String, ?> entry : spmap.entrySet()) {
            // Non-boolean entries are skipped.
            if (entry.getValue() instanceof Boolean) {
                testResults.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
    }

    /**
     * put test result to shared preferences, to make it later available
     * 
     * @param accountType
     *            tested account type
     * @param calAvail
     *            test result
     */
    private void saveTestResult(String accountType, boolean calAvail) {
        // commit() writes synchronously, so the result is stored before put returns.
        sp.edit().putBoolean(accountType, calAvail).commit();
    }

    public boolean get(String accountType) {
        // Call only after contains returned true, because unboxing a missing entry throws
        // NullPointerException.
        return testResults.get(accountType);
    }

    public void put(String accountType, boolean calAvail) {
        // update in-memory map
        testResults.put(accountType, calAvail);
        // store result in shared preferences
        saveTestResult(accountType, calAvail);
    }

    public boolean contains(String accountType) {
        return testResults.containsKey(accountType);
    }
}
