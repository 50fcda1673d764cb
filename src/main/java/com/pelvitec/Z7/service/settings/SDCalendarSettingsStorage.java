/*
 * Exposes calendar sync settings through AccountSynchronizedConfiguration, which stores the named
 * keys in the given preferences. Requests for properties 9 and 6 are answered in getValues with
 * fixed values, and all other requests go to the base class.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;

import java.util.ArrayList;

public class SDCalendarSettingsStorage extends AccountSynchronizedConfiguration {

    /**
     * The null-named keys 9 and 6 are not tied to a preference name; getValues below supplies
     * their values.
     */
    private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[] {
        SynchronizedConfigurationKey.key("calendar_max_age", Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 1),
        SynchronizedConfigurationKey.key("settings_email_truncation_kb", Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 2),
        SynchronizedConfigurationKey.key(null, Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 9),
        SynchronizedConfigurationKey.key("calendar_connector_features", Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 8),
        SynchronizedConfigurationKey.key(null, Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 6)
    };

    public SDCalendarSettingsStorage(Z7DBSharedPreferences prefs) {
        super(prefs, keys, Z7Constants.Z7_CONTENT_ID_CALENDAR);
    }

    @Override
    public Z7SettingValue getValues(Z7Setting s, short flags) {
        if (s.getContentId() == Z7Constants.Z7_CONTENT_ID_CALENDAR
                && s.getProperty() == 9) {
            // Property 9 always returns a one-element list holding "folders" and passes the
            // caller's flags through unchanged.
            ArrayList<String> l = new ArrayList<String>();
            l.add("folders");
            return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_CALENDAR, 0,
                    9, l, flags);
        }
        else if (s.getContentId() == Z7Constants.Z7_CONTENT_ID_CALENDAR
                && s.getProperty() == 6) {
            // Property 6 always returns the integer 1 with the caller's flags.
            return new Z7SettingValue(Z7Constants.Z7_CONTENT_ID_CALENDAR, 0, 6, Integer.valueOf(1), flags);
        }
        else {
            return super.getValues(s, flags);
        }
    }
}
