package com.pelvitec.Z7.service.pim;

import android.net.Uri;
import android.os.Build;

/**
 * URIs and column names of the platform calendar provider: authority "calendar" before Froyo,
 * "com.android.calendar" from Froyo on; Honeycomb renamed the sync columns (CalendarContract).
 */
public final class Z7CalendarContent {

    public static final boolean IS_SDK_VERSION_FROYO_OR_ABOVE = Build.VERSION.SDK_INT >= 8;
    public static final boolean IS_SDK_VERSION_HONEYCOMB_OR_ABOVE = Build.VERSION.SDK_INT >= 11;

    public static final String AUTHORITY = IS_SDK_VERSION_FROYO_OR_ABOVE ? "com.android.calendar" : "calendar";
    private static final String BASE = "content://" + AUTHORITY + "/";
    private static final boolean HC = IS_SDK_VERSION_HONEYCOMB_OR_ABOVE;

    private Z7CalendarContent() {
    }

    public interface CalendarsColumns {
        String _SYNC_ACCOUNT = HC ? "account_name" : "_sync_account";
        String _SYNC_ACCOUNT_TYPE = HC ? "account_type" : "_sync_account_type";
    }

    public static final class Calendars implements CalendarsColumns {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "calendars");
        public static final String ACCESS_LEVEL = HC ? "calendar_access_level" : "access_level";
        public static final String COLOR = HC ? "calendar_color" : "color";
        public static final String DISPLAY_NAME = HC ? "calendar_displayName" : "displayName";
        public static final String LOCATION = HC ? "calendar_location" : "location";
        public static final String SELECTED = HC ? "visible" : "selected";
        public static final String TIMEZONE = HC ? "calendar_timezone" : "timezone";
        public static final String _SYNC_DIRTY = HC ? "dirty" : "_sync_dirty";
    }

    public static final class Events implements CalendarsColumns {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "events");
        public static final Uri PRE_FROYO_DELETED_CONTENT_URI = Uri.parse("content://calendar/deleted_events");
        public static final String ORIGINAL_EVENT = HC ? "original_sync_id" : "originalEvent";
        public static final String VISIBILITY = HC ? "accessLevel" : "visibility";
        public static final String _SYNC_DIRTY = HC ? "dirty" : "_sync_dirty";
    }

    public static final class Attendees {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "attendees");
    }

    public static final class Reminders {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "reminders");
    }

    public static final class ExtendedProperties {
        public static final Uri CONTENT_URI = Uri.parse(BASE + "extendedproperties");
    }
}
