package com.pelvitec.Z7.app.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvitec.Z7.app.notifications.Z7Notification.NotificationType;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Posts the app's notifications per account: the platform id is the account id and the tag is
 * the notification's tag. Keeps the unread inbox emails behind each account's new-email
 * notification, and the (account, type[, id]) pairs whose notifications are turned off.
 */
public class Z7NotificationManager {

    private static final String TAG = "Z7NotificationManager";

    private static Z7NotificationManager sInstance;

    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final Z7NotificationFactory mFactory;
    private final Map<Integer, Set<String>> mPostedTags = new HashMap<Integer, Set<String>>();
    private final Map<Integer, List<EmailNotificationInf>> mNewEmails = new HashMap<Integer, List<EmailNotificationInf>>();
    private final Set<String> mDisabled = new HashSet<String>();

    /**
     * Sender and subject of one email shown in a new-email notification.
     */
    public static class EmailNotificationInf {
        private final int mMessageId;
        private final String mFrom;
        private final String mSubject;

        public EmailNotificationInf(int messageId, String from, String subject) {
            mMessageId = messageId;
            mFrom = from;
            mSubject = subject;
        }

        public int getMessageId() {
            return mMessageId;
        }

        public String getFrom() {
            return mFrom;
        }

        public String getSubject() {
            return mSubject;
        }
    }

    private Z7NotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mFactory = new Z7NotificationFactory(context);
    }

    public static synchronized Z7NotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Z7NotificationManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    public Z7NotificationFactory getNotificationFactory() {
        return mFactory;
    }

    private static String key(int accountId, NotificationType type, int id) {
        return accountId + ":" + type.name() + (id > Z7Notification.ID_NONE ? ":" + id : "");
    }

    /**
     * Posts the notification for the account unless notifications of its type (or of its id) are
     * turned off for the account.
     */
    public synchronized void addNotification(int accountId, Z7Notification notification) {
        NotificationType type = notification.getNotificationType();
        if (mDisabled.contains(key(accountId, type, Z7Notification.ID_NONE))
                || mDisabled.contains(key(accountId, type, notification.getNotificationId()))) {
            Z7Logger.v(TAG, "addNotification(), disabled for account " + accountId + ": " + notification);
            return;
        }
        String tag = notification.getNotificationTag();
        mNotificationManager.notify(tag, accountId, notification.getNativeNotification(mContext, accountId));
        Set<String> tags = mPostedTags.get(accountId);
        if (tags == null) {
            tags = new HashSet<String>();
            mPostedTags.put(accountId, tags);
        }
        tags.add(tag);
    }

    public synchronized void removeNotification(int accountId, NotificationType type, int id) {
        cancel(accountId, Z7Notification.calculateNotificationTag(type, id));
    }

    /**
     * Removes the account's notifications of the type, whatever their id.
     */
    public synchronized void removeNotifications(int accountId, NotificationType type) {
        Set<String> tags = mPostedTags.get(accountId);
        if (tags != null) {
            for (String tag : new ArrayList<String>(tags)) {
                if (tag.equals(type.name()) || tag.startsWith(type.name() + '-')) {
                    cancel(accountId, tag);
                }
            }
        }
        if (type == NotificationType.NEW_EMAIL) {
            mNewEmails.remove(accountId);
        }
    }

    /**
     * Removes all notifications of the account.
     */
    public synchronized void removeNotifications(int accountId) {
        Set<String> tags = mPostedTags.remove(accountId);
        if (tags != null) {
            for (String tag : tags) {
                mNotificationManager.cancel(tag, accountId);
            }
        }
        mNewEmails.remove(accountId);
    }

    private void cancel(int accountId, String tag) {
        mNotificationManager.cancel(tag, accountId);
        Set<String> tags = mPostedTags.get(accountId);
        if (tags != null) {
            tags.remove(tag);
        }
    }

    public synchronized void enableNotifications(int accountId, NotificationType type) {
        mDisabled.remove(key(accountId, type, Z7Notification.ID_NONE));
    }

    public synchronized void disableNotifications(int accountId, NotificationType type) {
        mDisabled.add(key(accountId, type, Z7Notification.ID_NONE));
    }

    /**
     * Turns off the notifications of one id (for example one attachment download) of the account.
     */
    public synchronized void disableNotifications(int accountId, NotificationType type, int id) {
        mDisabled.add(key(accountId, type, id));
    }

    /**
     * Adds an unread inbox email to the account's new-email notification and posts it.
     */
    public synchronized void handleEmailReceived(int accountId, int messageId, String sender, String subject,
            Z7Notification notification) {
        List<EmailNotificationInf> emails = mNewEmails.get(accountId);
        if (emails == null) {
            emails = new ArrayList<EmailNotificationInf>();
            mNewEmails.put(accountId, emails);
        }
        for (Iterator<EmailNotificationInf> it = emails.iterator(); it.hasNext();) {
            if (it.next().getMessageId() == messageId) {
                it.remove();
            }
        }
        emails.add(new EmailNotificationInf(messageId, sender != null ? sender : "", subject));
        postEmails(accountId, emails, notification, true);
    }

    /**
     * Drops a read or removed email from the account's new-email notification; the notification
     * goes away with its last email.
     */
    public synchronized void handleEmailUpdate(int accountId, int messageId, Z7Notification notification) {
        List<EmailNotificationInf> emails = mNewEmails.get(accountId);
        boolean found = false;
        if (emails != null) {
            for (Iterator<EmailNotificationInf> it = emails.iterator(); it.hasNext();) {
                if (it.next().getMessageId() == messageId) {
                    it.remove();
                    found = true;
                }
            }
        }
        if (!found) {
            return;
        }
        if (emails.isEmpty()) {
            removeNotifications(accountId, NotificationType.NEW_EMAIL);
        } else {
            postEmails(accountId, emails, notification, false);
        }
    }

    private void postEmails(int accountId, List<EmailNotificationInf> emails, Z7Notification notification,
            boolean isNew) {
        if (notification == null) {
            return;
        }
        notification.mNumber = emails.size();
        if (notification instanceof Z7EmailNotification) {
            Z7EmailNotification emailNotification = (Z7EmailNotification) notification;
            emailNotification.mEmailNotificationInfSet = new ArrayList<EmailNotificationInf>(emails);
            emailNotification.mIsNewEmail = isNew;
        }
        addNotification(accountId, notification);
    }
}
