package com.pelvitec.Z7.shared;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Preference keys shared by the preference screens, the client API and the engine.
 */
public interface PreferenceConstants
{
    public interface EmailAccountPreferences
    {
        /** Keys that change the account's quiet time (push on/off schedule). */
        public static final Set<String> QUIET_TIME_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "checkbox_quiet_time_nights", "checkbox_quiet_time_weekends", "checkbox_quiet_time_low_power",
                "checkbox_quiet_time_roaming", "long_quiet_time_weekdays_push_start", "long_quiet_time_weekdays_push_stop",
                "long_quiet_time_weekend_push_start", "long_quiet_time_weekend_push_stop", "push_weekdays")));

        /** Keys of the account's autosync mode and poll interval (see AutosyncSettingsImpl). */
        public static final Set<String> AUTOSYNC_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "autosync_mode", "autosync_pull_interval")));
    }

    public interface GeneralPreferences
    {
    }

    public interface ImAccountPreferences
    {
    }
}
