package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;

import java.util.ArrayList;

public class SDCalendarSettingsStorage extends AccountSynchronizedConfiguration {

    /**
     * Keys for content id 257. Entries with a null name have no preference behind them; properties
     * 9 and 6 are answered directly in getValues.
     */
    private static final SynchronizedConfigurationKey[] keys = new SynchronizedConfigurationKey[] {
        SynchronizedConfigurationKey.key("calendar_max_age", (short) 257, 0, 1),
        SynchronizedConfigurationKey.key("settings_email_truncation_kb", (short) 257, 0, 2),
        SynchronizedConfigurationKey.key(null, (short) 257, 0, 9),
        SynchronizedConfigurationKey.key("calendar_connector_features", (short) 257, 0, 8),
        SynchronizedConfigurationKey.key(null, (short) 257, 0, 6)
    };

    public SDCalendarSettingsStorage(Z7DBSharedPreferences prefs) {
        super(prefs, keys, 257);
    }

    @Override
    public Z7SettingValue getValues(Z7Setting s, short flags) {
        // Property 9 always reports the one-element list ["folders"] and property 6 always Integer
        // 1, whatever is stored. Flags pass through unchanged.
        if (s.getContentId() == 257
                && s.getProperty() == 9) {
            ArrayList<String> l = new ArrayList<String>();
            l.add("folders");
            return new Z7SettingValue((short) 257, 0,
                    9, l, flags);
        }
        else if (s.getContentId() == 257
                && s.getProperty() == 6) {
            return new Z7SettingValue((short) 257, 0, 6, Integer.valueOf(1), flags);
        }
        else {
            return super.getValues(s, flags);
        }
    }
}
