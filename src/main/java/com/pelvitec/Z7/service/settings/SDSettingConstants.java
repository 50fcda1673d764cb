/*
 * Holds plain int constants grouped as negative setting ids, persistence tags, storage ids, and
 * bitmasks for alert types, weekdays and trigger filters. Flags in a bitmask group are combined
 * with bitwise OR and tested with AND.
 */
package com.pelvitec.Z7.service.settings;

public class SDSettingConstants
{
    public static final int SD_SERVICE_STATE_CHANGE = -10001;
    /**
     * Negative values repeat across the client and mail groups, so -1 alone does not tell which
     * setting is meant; the group it is used with does.
     */
    public static final int SD_CLIENT_SETTING_HIDDEN_DIALOGS = -1;
    public static final int SD_MAIL_SETTING_ALERT_TYPE = -1;    
    public static final int SD_CLIENT_SETTING_PIN = -2;
    public static final int SD_MAIL_SETTING_BEEP_VOLUME = -2;
    public static final int SD_CLIENT_SETTING_FIRST_DAY_OF_WEEK = -3;
    public static final int SD_MAIL_SETTING_REPLY_TO_ADDRESS = -3;

    // Provider persistence handler tags
    public static final int SD_TAG_SHUTDOWN_TIMESTAMP = 0x01;
    /**
     * Tag values from 0x01 to 0x0E are each used once in this group.
     */
    public static final int SD_TAG_STORE_VERSION = 0x02;
    public static final int SD_TAG_UPGRADE_CHECK_TIMESTAMP = 0x03;
    public static final int SD_TAG_FORCED_UPGRADE_PENDING = 0x04;
    public static final int SD_TAG_MSISDN = 0x05;
    public static final int SD_TAG_TRIGGER_PORT = 0x06;
    public static final int SD_TAG_REVALIDATION_TIMESTAMP = 0x07;
    public static final int SD_TAG_HOST_ADDRESS = 0x08;
    public static final int SD_TAG_HOST_PORT = 0x09;

    public static final int SD_TAG_APP_DIRECTORY = 0x0A;

    public static final int SD_TAG_CONTACT_CHECK_TIMESTAMP = 0x0B;

    public static final int SD_TAG_SHUTDOWN_AFTER_SELFSTART = 0x0C;

    public static final int SD_TAG_LAST_DISCONNECTION_TIMESTAMP = 0x0D;
    
    public static final int SD_TAG_SWAPPING_CAL_SYNC_ACCOUNTS = 0x0E;
    
    // Persistence storage ID:s
    public static final int SD_TAG_TRANSPORT_SETTINGS_PERSISTENCE_ID = 0x2711;
    public static final int SD_TAG_GENERAL_SETTINGS_PERSISTENCE_ID = 0x2712;
    public static final int SD_TAG_PRESET_MESSAGES_PERSISTENCE_ID = 0x2713;


    // Active/non-active calendar
    public static final int SD_CALENDAR_SETTING_USE_REMINDERS = -1;
    
    public static final int GENERIC_INFO_PERSISTENCE_ID = 0x1;
    
    // Alert type bitmask
    
    public static final int ALERT_TYPE_VIBRATE = 0x01;
    /**
     * One bit per alert type, so VIBRATE together with BEEP is 0x01 | 0x04 = 0x05.
     */
    public static final int ALERT_TYPE_FLASH = 0x02;
    public static final int ALERT_TYPE_BEEP = 0x04;
    
    // Weekday bitmask
    
    public static final int SUNDAY = 0x01;
    public static final int MONDAY = 0x02;
    public static final int TUESDAY = 0x04;
    public static final int WEDNESDAY = 0x08;
    public static final int THURSDAY = 0x10;
    public static final int FRIDAY = 0x20;
    public static final int SATURDAY = 0x40;
    
    /**
     * All seven day bits together: 0x01 + 0x02 + ... + 0x40 = 0x7F, so ANDing with it keeps only
     * day bits.
     */
    public static final int WEEK_MASK = 0x7F;
    
    
    // Trigger filter bitmask
    
    public static final int Z7_TRIGGER_EMAIL_ADD = 0x1;
    /**
     * Three bits per content type: email uses 0x1 to 0x4, calendar 0x8 to 0x20, contacts 0x40 to
     * 0x100.
     */
    public static final int Z7_TRIGGER_EMAIL_REMOVE = 0x2;
    public static final int Z7_TRIGGER_EMAIL_MODIFY = 0x4;
    
    public static final int Z7_TRIGGER_CALENDAR_ADD = 0x8;
    public static final int Z7_TRIGGER_CALENDAR_REMOVE = 0x10;
    public static final int Z7_TRIGGER_CALENDAR_MODIFY = 0x20;
    
    public static final int Z7_TRIGGER_CONTACTS_ADD = 0x40;
    public static final int Z7_TRIGGER_CONTACTS_REMOVE = 0x80;
    public static final int Z7_TRIGGER_CONTACTS_MODIFY = 0x100;

    /**
     * Bitwise this equals EMAIL_ADD | CALENDAR_ADD | CALENDAR_REMOVE | CALENDAR_MODIFY, since 0x39
     * = 0x01 + 0x08 + 0x10 + 0x20.
     */
    public static final int TRIGGER_REQUEST = 0x39;
}
