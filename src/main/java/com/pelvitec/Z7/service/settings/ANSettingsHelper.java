/*
 * Translates setting values between the form kept in shared preferences and the form carried by
 * Z7Setting objects. A static table maps each preference key to a Z7Setting holding content id,
 * context and property, and mapKeyToSetting looks keys up in it. The two conversion methods switch
 * on content id and then on property to reshape a value, one in each direction. For content id 0
 * they mirror each other: booleans are inverted both ways, log level goes to String and back to
 * Short, quiet times go to minutes of the day and back to Date, and time zones go to their
 * standard bias and back from a Short. Any value that matches no case is returned unchanged.
 */
package com.pelvitec.Z7.service.settings;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.util.Z7TimeZone;

import java.util.Date;
import java.util.HashMap;

public class ANSettingsHelper {

    private static final String TAG = "ANSettingsHelper";

    /**
     * The table is filled once when the class loads and is only read afterwards. Each key holds
     * one setting, and context is always 0.
     */
    private static HashMap<String, Z7Setting> ht = new HashMap<String, Z7Setting>();

    static {
        ht.put("list_log_level", new Z7Setting(
                (short) 0,
                0, 14));
        ht.put("checkbox_allow_log_download", new Z7Setting(
                (short) 0,
                0, 8));
        ht.put("push_default_always_on_home", new Z7Setting(
                (short) 0,
                0, 1));
        ht.put("checkbox_quiet_time_roaming", new Z7Setting(
                (short) 0,
                0, 2));
        ht.put("checkbox_quiet_time_low_power", new Z7Setting(
                (short) 0,
                0, 18));
        ht.put("checkbox_quiet_time_nights", new Z7Setting(
                (short) 0,
                0, 24));
        ht.put("checkbox_quiet_time_weekends", new Z7Setting(
                (short) 0,
                0, 22));
        ht.put("long_quiet_time_weekdays_push_start", new Z7Setting(
                (short) 0,
                0, 3));
        ht.put("long_quiet_time_weekdays_push_stop", new Z7Setting(
                (short) 0,
                0, 4));
        ht.put("long_quiet_time_weekend_push_start", new Z7Setting(
                (short) 0,
                0, 5));
        ht.put("long_quiet_time_weekend_push_stop", new Z7Setting(
                (short) 0,
                0, 6));
        ht.put("push_weekdays", new Z7Setting(
                (short) 0,
                0, 7));
        ht.put("pref_truc_time", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 1));
        ht.put("pref_trunc_size", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 2));
        ht.put("pref_email_format", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 8));
        ht.put("checkbox_use_sig_new_emails", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 7));
        ht.put("edittext_preference_user_sig", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 6));
        ht.put("hidden_pref_max_attachment_size", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 19));
        ht.put("edittext_preference_sender_name", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 24));
        ht.put("hidden_preference_announce_me", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING,
                0, 1));
        ht.put("checkbox_email_load_images", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 27));
        ht.put("checkbox_oof_state", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 28));
        ht.put("oof_reply_message", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 29));
        ht.put("oof_reply_message_format", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 30));
        ht.put("checkbox_oof_only_reply_to_contacts", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL, 0,
                31));
        ht.put("oof_dirty_flag", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 32));
        ht.put("checkbox_oof_enable_timer", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 33));
        ht.put("long_oof_start_time", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 34));
        ht.put("long_oof_end_time", new Z7Setting(
                Z7Constants.Z7_CONTENT_ID_MAIL,
                0, 35));
    }

    /**
     * Returns null for any key that is not in the table.
     */
    public static Z7Setting mapKeyToSetting(String key) {
        Z7Setting setting = ht.get(key);

        return setting;
    }

    /**
     * Converts a setting-side value into what is written to preferences. The casts assume the type
     * each property uses, so a value of another type throws ClassCastException, and a null Boolean
     * throws NullPointerException when unboxed.
     */
    public static Object createValueForPreferences(Z7Setting zSetting, Object value) {
        switch (zSetting.getContentId()) {
            case 0:
                switch (zSetting.getProperty()) {
                    case 1:
                    case 2:
                    case 23:
                    case 24:
                        // stored flag is the inverse of the setting
                        boolean b = (Boolean) value;
                        value = !b;
                        break;
                    case 14:
                        // Log level is stored as text. createValueForZ7Settings parses it back
                        // with Short.valueOf.
                        value = value.toString();
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // hours or a date, converted to minutes of the day
                        Date date;
                        if (value instanceof Integer) {
                            // An Integer is taken as whole hours, and the long literal keeps the
                            // product from overflowing int. For example, 7 becomes 25,200,000 ms.
                            date = new Date((Integer) value * (60 * 60 * 1000l));
                        } else {
                            date = (Date) value;
                        }
                        // Gives the minute of the day in UTC, because no time zone is applied. For
                        // example, 25,200,000 ms / 60000 = 420, and 420 % 1440 = 420, which is
                        // 07:00.
                        long min = (date.getTime() / 60000) % (24 * 60);
                        // Java's % keeps the sign of the dividend, so a time before the epoch
                        // yields a negative remainder. For example, -60 becomes 1380, which is
                        // 23:00. The result is boxed as a Long.
                        value = (min >= 0) ? min : min + (24 * 60);
                        break;
                    case 7:
                        if (value instanceof Integer) {
                            value = ((Integer) value).shortValue();
                        } else {
                            // A non-Integer value must already be a Short, and this cast only
                            // checks that.
                            value = (Short) value;
                        }
                        break;
                    case 17:
                        value = ((Z7TimeZone) value).getStandardBias();
                        break;
                }
                // The mail and instant-messaging branches below have no cases, so their values
                // pass through unchanged.
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                switch (zSetting.getProperty()) {
                    default:
                        break;
                }
                break;
            case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
                switch (zSetting.getProperty()) {
                    default:
                        break;
                }
                break;
        }

        return value;
    }

    /**
     * Keys missing from the table get their value back untouched.
     */
    public static Object createValueForZ7Settings(String key, Object value) {
        Z7Setting zSetting = mapKeyToSetting(key);
        return (null != zSetting) ? createValueForZ7Settings(zSetting, key, value) : value;
    }

    public static Object createValueForZ7Settings(Z7Setting zSetting, String key, Object value) {
        // The message is built even when verbose output is off, and a null value prints as "null".
        Z7Logger.v(TAG, "Creating a value object for '" + key + "' / '" + value + "'");
        switch (zSetting.getContentId()) {
            case 0:
                switch (zSetting.getProperty()) {
                    case 1:
                    case 2:
                    case 23:
                    case 24:
                        value = !(Boolean) value;
                        break;
                    case 14:
                        // Throws NumberFormatException if the stored text is not a number within
                        // short range.
                        value = Short.valueOf((String) value);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // Expects a Long count of minutes, so an Integer would throw
                        // ClassCastException. For example, 420 gives 25,200,000 ms after the
                        // epoch, which is 07:00 UTC on the epoch day, and
                        // createValueForPreferences turns it back into 420.
                        Date date = new Date(60 * 1000l * (Long) value);
                        value = date;
                        break;
                    case 7:
                        // The reverse direction accepts only Integer here, while
                        // createValueForPreferences also accepts Short.
                        value = ((Integer) value).shortValue();
                        break;
                    case 17:
                        // The stored short bias is rebuilt into a Z7TimeZone, which mirrors
                        // getStandardBias in the other direction.
                        value = new Z7TimeZone(((Short) value).shortValue());
                        break;
                    default:
                        break;
                }
                break;
            case Z7Constants.Z7_CONTENT_ID_MAIL:
                switch (zSetting.getProperty()) {
                    case 1:
                    case 2:
                        // Mail properties 1 and 2 are normalised to int, whether they arrive as
                        // any Number or as decimal text. Any other type is left as it is.
                        if (value instanceof Number) {
                            value = ((Number) value).intValue();
                        } else if (value instanceof String) {
                            value = Integer.parseInt((String) value);
                        }
                        break;
                }
                break;
            case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
                switch (zSetting.getProperty()) {
                    case 1:
                        // Unboxes and reboxes the value, so anything other than a Boolean throws
                        // ClassCastException.
                        value = ((Boolean) value).booleanValue();
                        break;
                }
                break;
        }
        return value;
    }
}
