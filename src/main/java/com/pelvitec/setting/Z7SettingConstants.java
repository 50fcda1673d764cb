/*
 * Groups the shared codes for settings: setting type tags, service state values, setting flag bits
 * and trigger bits.
 */
package com.pelvitec.setting;

public interface Z7SettingConstants 
{
	public static final byte	SETTING_TYPE_INTEGER = 1;
	public static final byte	SETTING_TYPE_STRING = 2;
	public static final byte	SETTING_TYPE_BINARY = 3;

	/**
	 * Service states are byte codes; Z7AccountServiceMessage.merge singles out DISABLED (0) and
	 * refuses to combine it with any different state for the same content id.
	 */
	public static final byte	Z7_SERVICE_STATE_INVALID = -1;
	public static final byte	Z7_SERVICE_STATE_DISABLED = 0;
	public static final byte	Z7_SERVICE_STATE_ENABLED = 1;
	public static final byte	Z7_SERVICE_STATE_SEMI_ENABLED = 2;
	public static final byte	Z7_SERVICE_STATE_ERROR = 3;
	public static final byte	Z7_SERVICE_STATE_PAUSED = 4;
	
	/**
	 * Setting flags are distinct single bits in a short and combine with bitwise OR; for example
	 * FORCED | ACCEPTED gives 0x0021, and one is tested with (flags & FLAG) != 0.
	 */
	public static final short	Z7_SETTING_FLAG_FORCED			=	0x0001;
	public static final short	Z7_SETTING_FLAG_LOW_LIMIT_APPLIED =	0x0002;		// Limit was applied to setting
	public static final short	Z7_SETTING_FLAG_HIGH_LIMIT_APPLIED=	0x0004;
	public static final short	Z7_SETTING_FLAG_UNSUPPORTED		=	0x0008;
	public static final short	Z7_SETTING_FLAG_CONFLICT_DETECTED	=	0x0010;
	public static final short	Z7_SETTING_FLAG_ACCEPTED		=	0x0020;
	public static final short	Z7_SETTING_FLAG_DEFAULT_VALUE	=	0x0040;		// Setting still has the default value
	public static final short	Z7_SETTING_FLAG_CONFIDENTIAL	=	0x0080;		// Value of setting should not be revealed to user
	
	/**
	 * Trigger values are also single bits, nine of them from 0x0001 to 0x0100, so any combination
	 * fits in one short.
	 */
	public static final short	Z7_TRIGGER_EMAIL_ADD			=	0x0001;
	public static final short	Z7_TRIGGER_EMAIL_REMOVE			=	0x0002;
	public static final short	Z7_TRIGGER_EMAIL_MODIFY			=	0x0004;
	public static final short	Z7_TRIGGER_CALENDAR_ADD			=	0x0008;
	public static final short	Z7_TRIGGER_CALENDAR_REMOVE		=	0x0010;
	public static final short	Z7_TRIGGER_CALENDAR_MODIFY		=	0x0020;
	public static final short	Z7_TRIGGER_CONTACTS_ADD			=	0x0040;
	public static final short	Z7_TRIGGER_CONTACTS_REMOVE		=	0x0080;
	public static final short	Z7_TRIGGER_CONTACTS_MODIFY		=	0x0100;

}
