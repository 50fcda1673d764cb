package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Plain holder of public fields that getNativeNotification turns into a platform Notification.
 */
public class Z7Notification {

    /**
     * The type of the notification
     */
    public enum NotificationType {
        DEFAULT,
        /**
         * NEW_EMAIL is the only type whose number is supported; all others default to false.
         */
        NEW_EMAIL(true),
        EMAIL_SEND_FAILED,
        NEW_CHAT,
        UPDATE_AVAILABLE,
        DOWNLOADING,
        UPLOADING,
        RELOGIN_REQUIRED;

        private boolean mNumberSupported;

        private NotificationType() {
            this(false);
        }

        private NotificationType(boolean updateCount) {
            mNumberSupported = updateCount;
        }

        public boolean isNumberSupported() {
            return mNumberSupported;
        }
    }

    /**
     * Ids above this value are appended to the notification tag.
     */
    public static final int ID_NONE = -1;

    /**
     * The title to be displayed
     */
    public String mTitle;

    /**
     * Short message to be displayed in the tool bar
     */
    public String mTickerText;

    /**
     * The message to be displayed
     */
    public String mMessage;

    /**
     * The Uri of the audio to play when the notification is fired
     */
    public Uri mAudioUri;

    /**
     * True to make the LED flash when the notification is fired
     */
    public boolean mLedOn;

    /**
     * The icon to be set in the status bar
     */
    public int mIcon;
    /**
     * True to vibrate when the notification is fired
     */
    public boolean mVibrate;

    /**
     * Bit to be bitwise-ored into the Notification's flags
     */
    public int mFlags;

    /**
     * The number to display
     */
    public int mNumber;

    /**
     * The Intent to launch when the user opens the notification
     */
    public Intent mIntent;

    /**
     * True if the notification has ticker, title, message, led and audio
     * attributes
     */
    public boolean mVisual;

    private final NotificationType mType;

    private final int mId;

    public Z7Notification(NotificationType type) {
        this(type, ID_NONE);
    }

    public Z7Notification(NotificationType type, int id) {
        mType = type;
        mId = id;
    }

    public Notification getNativeNotification(Context aContext, int aDefaultId) {
        Notification aNotification;
        if (mVisual) {
            // The icon and ticker are set only for visual notifications; otherwise an empty
            // Notification is used.
            aNotification = new Notification(mIcon, mTickerText, System.currentTimeMillis());
        }
        else {
            aNotification = new Notification();
        }
        // This assignment replaces any flags, so it must come before the LED flag is OR-ed in
        // below.
        aNotification.flags = mFlags;

        aNotification.number = mNumber;
        if (mAudioUri != null) {
            aNotification.sound = mAudioUri;
        }
        if (mVibrate) {
            aNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (mLedOn) {
            aNotification.defaults |= Notification.DEFAULT_LIGHTS;
            aNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        PendingIntent pendingIntent = null;
        // Without an intent, a null PendingIntent is passed to setLatestEventInfo.
        if (mIntent != null) {
            // The request code is the notification id, or aDefaultId when the id is ID_NONE.
            pendingIntent = PendingIntent
                    .getActivity(aContext, (getNotificationId() != ID_NONE) ? getNotificationId()
                            : aDefaultId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        aNotification.setLatestEventInfo(aContext, mTitle, mMessage, pendingIntent);
        return aNotification;
    }

    /**
     * Audio, vibration, LED and flags are not included in this text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ClientNotification { ");
        sb.append("type=").append(mType.name()).append(' ');
        sb.append("title=").append(mTitle).append(' ');
        sb.append("ticker=").append(mTickerText).append(' ');
        sb.append("msg=").append(mMessage).append(' ');
        sb.append("number=").append(mNumber).append(' ');
        sb.append("intent=").append(mIntent);
        sb.append(" }");
        return sb.toString();
    }

    /**
     * Returns the type of this notification
     */
    public NotificationType getNotificationType() {
        return mType;
    }

    /**
     * Returns the tag of this notification
     */
    public String getNotificationTag() {
        return calculateNotificationTag(mType, getNotificationId());
    }

    public static String calculateNotificationTag(NotificationType type, int notificationId) {
        // Examples: NEW_EMAIL with id 3 gives "NEW_EMAIL-3"; with ID_NONE it gives "NEW_EMAIL". Id
        // 0 still gets a suffix.
        return notificationId > ID_NONE ? type.name() + '-' + notificationId : type.name();
    }

    /**
     * Returns the id of this notification
     */
    public int getNotificationId() {
        return mId;
    }
}
