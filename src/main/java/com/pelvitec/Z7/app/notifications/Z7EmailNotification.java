/*
 * Builds a platform notification for email. In visual mode a single message shows "sender subject"
 * as the content text, and otherwise the title is shown. An inbox-style list holds one sender and
 * subject line per entry. Sound, vibration and lights are added only for a single new email. The
 * pending intent's request code is the notification id, falling back to the caller's default id.
 */
package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;

import java.util.List;

/**
 * Email notification built through Notification.Builder, with an inbox-style list of sender and
 * subject lines.
 */
public class Z7EmailNotification extends Z7Notification {

    /**
     * Entries hold sender and subject; the list may be null, which skips the single-message text
     * and the inbox lines.
     */
    public List<Z7NotificationManager.EmailNotificationInf> mEmailNotificationInfSet;
    /**
     * Combined with mNumber == 1, this gates the ticker and the sound, vibration and light
     * defaults.
     */
    public boolean mIsNewEmail = false;

    public Z7EmailNotification(NotificationType type, int id) {
        super(type, id);
    }

    @Override
    public Notification getNativeNotification(Context aContext, int aDefaultId) {

        Notification.Builder mBuilder = new Notification.Builder(aContext);

        if (mVisual) {
            mBuilder.setSmallIcon(mIcon);
            mBuilder.setNumber(mNumber);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(aContext.getResources(), mIcon));

            // Needs at least one entry when mNumber is 1. Example: mNumber 1 on API 16 or later
            // gives content "<b>from</b> subject" with the title as subtext; mNumber 3 puts the
            // title in the content text.
            if (mNumber == 1 && mEmailNotificationInfSet != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                mBuilder.setContentText(getFormattedString(
                        mEmailNotificationInfSet.get(0).getFrom(), mEmailNotificationInfSet.get(0)
                                .getSubject()));
                mBuilder.setSubText(mTitle);
            }
            else {
                mBuilder.setContentText(mTitle);
            }
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentTitle(mMessage);
            if (mNumber == 1 && mIsNewEmail) {
                mBuilder.setTicker(mTickerText);
            }

            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

            if (mEmailNotificationInfSet != null) {
                int size = mEmailNotificationInfSet.size();
                // Walks the list backwards, so the last entry becomes the first inbox line.
                for (int i = size - 1; i >= 0; i--) {
                    Z7NotificationManager.EmailNotificationInf emailNotificationInf = mEmailNotificationInfSet.get(i);
                    inboxStyle.addLine(getFormattedString(emailNotificationInf.getFrom(),
                            emailNotificationInf.getSubject()));
                }
            }

            inboxStyle.setSummaryText(mTitle);
            mBuilder.setStyle(inboxStyle);
        }
        // Example: notification id 5 gives request code 5, and ID_NONE uses aDefaultId.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing pending intent.
        PendingIntent contentIntent = PendingIntent
                .getActivity(aContext, (getNotificationId() != Z7Notification.ID_NONE) ? getNotificationId()
                        : aDefaultId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // A count above one or a repeat of an old email posts silently.
        if (mNumber == 1 && mIsNewEmail) {
            if (mAudioUri != null) {
                notification.sound = mAudioUri;
            }
            if (mVibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (mLedOn) {
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }

        // The icon and number are written onto the built Notification object as well.
        if (mVisual) {
            notification.icon = mIcon;
            notification.number = mNumber;
        }
        return notification;
    }

    private SpannableString getFormattedString(String from, String subject) {
        // Angle brackets are escaped so Html.fromHtml shows them literally; for example, "x<y"
        // becomes "x&lt;y" and displays as "x<y". The sender is bolded. Neither argument may be
        // null.
        String suExecuteString = subject.replace("<", "&lt;").replace(">", "&gt;");
        String suExecuteString2 = "<b>" + from.replace("<", "&lt;").replace(">", "&gt;") + "</b>";

        return new SpannableString(Html.fromHtml(suExecuteString2 + " " + suExecuteString));

    }
}
