/*
 * Supplies setting values for content id 0 from the shared-preference store passed to the
 * constructor. The key table pairs preference names with setting properties so the parent class
 * can read and write them. getValues answers two properties itself: property 17 is computed from
 * the device time zone and property 12 is a fixed map. It hands every other request to the parent.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.common.settings.AccountSynchronizedConfiguration;
import com.pelvitec.Z7.common.settings.SynchronizedConfigurationKey;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7TimeZone;

import java.util.TimeZone;

public class ANClientSettingsStorage extends AccountSynchronizedConfiguration {

    static final String TAG = "ANClientSettingsStorage";

    /**
     * Each entry links a preference name to content id 0, context 0 and a property number. The
     * final entry has a null name and property 12, because getValues builds that value without
     * reading any stored preference.
     */
    private static final SynchronizedConfigurationKey[] keys = {
            // RADIO log download
            SynchronizedConfigurationKey.key(
                    "checkbox_allow_log_download", // key
                    (short) 0,
                    0,
                    8), // property
            // RADIO log level
            SynchronizedConfigurationKey.key(
                    "list_log_level", // key
                    (short) 0,
                    0,
                    14), // property
            // quiet time settings
            // Push week days schedule
            SynchronizedConfigurationKey.key("push_weekdays",
                    (short) 0, 0, 7),
            SynchronizedConfigurationKey.key("long_quiet_time_weekdays_push_start",
                    (short) 0, 0,
                    3),
            SynchronizedConfigurationKey.key("long_quiet_time_weekdays_push_stop",
                    (short) 0, 0,
                    4),
            SynchronizedConfigurationKey.key(
                    "long_quiet_time_weekend_push_start",
                    (short) 0, 0,
                    5),
            SynchronizedConfigurationKey.key(
                    "long_quiet_time_weekend_push_stop",
                    (short) 0, 0,
                    6),
            SynchronizedConfigurationKey.key(
                    "push_default_always_on_home",
                    (short) 0, 0,
                    1),
            SynchronizedConfigurationKey.key("checkbox_quiet_time_roaming",
                    (short) 0, 0,
                    2),
            // Home time zone
            SynchronizedConfigurationKey.key("device_timezone",
                    (short) 0, 0, 17),
            SynchronizedConfigurationKey.key("checkbox_quiet_time_low_power",
                    (short) 0, 0,
                    18),
            SynchronizedConfigurationKey.key("checkbox_quiet_time_nights",
                    (short) 0, 0,
                    24),
            SynchronizedConfigurationKey.key(
                    "checkbox_quiet_time_weekends",
                    (short) 0, 0,
                    22),
            SynchronizedConfigurationKey.key("checkbox_quiet_time_weekends",
                    (short) 0, 0,
                    23),
            SynchronizedConfigurationKey.key(null, (short) 0, 0,
                    12),
    };

    /**
     * Passes the key table to the parent, which uses it to move values between the preference
     * store and settings.
     */
    public ANClientSettingsStorage(Z7DBSharedPreferences sharedPreferences) {
        super(sharedPreferences, keys, 0);
    }

    @Override
    public Z7SettingValue getValues(Z7Setting zs, short flags) {
        // Property 17 is recomputed on every call, so whatever is stored under device_timezone is
        // never returned.
        if (17 == zs.getProperty()) {
            // use device-specific time zone, not the stored one
            TimeZone timeZone = Utils.getDeviceTimeZone();
            // getRawOffset gives the standard offset in milliseconds, without daylight saving, and
            // dividing by 60000 turns it into minutes. For example, 3,600,000 ms becomes 60, and
            // -18,000,000 ms becomes -300, both well within short range.
            Z7TimeZone zTimeZone = new Z7TimeZone((short) (timeZone.getRawOffset() / 60000));
            return new Z7SettingValue(zs.getContentId(), zs.getContext(), zs.getProperty(),
                    zTimeZone, flags);
        } else if (12 == zs.getProperty()) {
            // Marks properties 0 to 8, 14, 17, 18, 22, 23 and 24 as true. Property 0 is the only
            // one of these with no entry in the key table.
            IntArrayMap map = new IntArrayMap();
            map.put(0, true);
            map.put(1, true);
            map.put(2, true);
            map.put(3, true);
            map.put(4, true);
            map.put(5, true);
            map.put(6, true);
            map.put(7, true);
            map.put(8, true);
            map.put(14, true);
            map.put(17, true);
            map.put(18, true);
            map.put(22, true);
            map.put(23, true);
            map.put(24, true);
            // The content id and context are fixed at 0 rather than copied from zs. Bit 0x40 is
            // cleared from the caller's flags, and every other bit is kept.
            return new Z7SettingValue((short) 0, 0,
                                               12,
                                               map, (short) (flags & ~0x40));
        }
        // Every property other than 17 and 12 is resolved by the parent from the key table and the
        // stored preferences.
        return super.getValues(zs, flags);
    }
}
