/*
 * Turns incoming intents into notification changes for one account, running on the IntentService
 * worker thread. onHandleIntent reads the account id and the extras for that action. Email events
 * are handed straight to the shared Z7NotificationManager along with a fresh inbox notification
 * from its factory. Removal events ask the manager to drop notifications, and chat, re-login and
 * attachment events build a Z7Notification through the factory. The local notification must be
 * either set or explicitly null in every branch, because a non-null value is added to the manager
 * under the account id at the very end.
 */
package com.pelvitec.Z7.app;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.app.notifications.Z7Notification;
import com.pelvitec.Z7.app.notifications.Z7NotificationFactory;
import com.pelvitec.Z7.app.notifications.Z7NotificationManager;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * The service that is used for creating and updating notifications.
 */
public class NotificationService extends IntentService {

    /**
     * Serves as the log tag and as the worker thread name passed to the IntentService constructor.
     */
    public static final String TAG = "NotificationReceiverService";

    /**
     * Holds exactly the action strings that have their own branch in onHandleIntent, so it must be
     * kept in step when a branch is added or removed; any other action reaches the final else and
     * is only logged.
     */
    public final static Set<String> HANDLED_ACTIONS;

    static {
        HANDLED_ACTIONS = new HashSet<String>();
        HANDLED_ACTIONS.add("com.selnorel.Z7.EMAIL_RECEIVED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.EMAIL_UPDATED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.EMAIL_REMOVED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ACCOUNT_REMOVED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.IM_RECEIVED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_STARTED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_COMPLETED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_FAILED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_CANCELED");
        HANDLED_ACTIONS.add("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED");
    }

    public NotificationService() {
        // IntentService uses this name for its background worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // A missing extra yields -1, which is passed to the manager unchanged;
        // createAttachmentNotification reads the same extra again with a default of 0.
        final int accountId = intent.getIntExtra("account_id", -1);

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "onHandleIntent(), action=" + action + ", accountId=" + accountId);
        }

        // The manager comes from getInstance on the application context, so every intent works
        // against the same notifications and factory.
        final Z7NotificationManager notificationManager = Z7NotificationManager.getInstance(getApplicationContext());

        final Z7NotificationFactory notificationFactory = notificationManager.getNotificationFactory();
        final Z7Notification notification;
        // Only unread mail in the inbox produces a notification; other new mail is just logged at
        // FINE.
        if ("com.selnorel.Z7.EMAIL_RECEIVED".equals(action)) {
            final int messageId = intent.getIntExtra("message_id", -1);
            final int folderSpecialId = intent.getIntExtra("folder_special_id", -1);
            // A missing is_read extra defaults to false, so such a message counts as unread.
            final boolean isUnread = !intent.getBooleanExtra("is_read", false);
            String sender = intent.getStringExtra("sender_displayname");
            // TextUtils.isEmpty treats null and "" alike, so a blank display name falls back to
            // the email extra.
            if (TextUtils.isEmpty(sender)) {
                sender = intent.getStringExtra("email");
            }
            String subject = intent.getStringExtra("subject");
            if (TextUtils.isEmpty(subject)) {
                // The subject is forced to "" so the manager never receives a null subject.
                subject = "";
            }

            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "onHandleIntent(): folder: " + folderSpecialId);
            }
            // 1 is the inbox folder
            if (isUnread && folderSpecialId == 1) {
                // For example, an unread message with folder_special_id 5 skips this call
                // entirely.
                notificationManager.handleEmailReceived(accountId, messageId, sender, subject,
                        notificationFactory.createNewEmailNotification(accountId, folderSpecialId));
            } else if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, TAG, "onHandleIntent(): skipping non-Inbox email notification");
            }
            notification = null; // handled by the manager above
        } else if ("com.selnorel.Z7.EMAIL_UPDATED".equals(action)) {
            final int messageId = intent.getIntExtra("message_id", -1);
            final int folderSpecialId = intent.getIntExtra("folder_special_id", -1);
            // Here a missing is_read extra means nothing happens, since only messages marked read
            // in the inbox refresh the notification.
            final boolean isRead = intent.getBooleanExtra("is_read", false);

            if (isRead && folderSpecialId == 1) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "onHandleIntent(), updating nofication for account id [" + accountId + "]");
                }

                // The literal 1 equals folderSpecialId at this point, because the condition above
                // has already checked it.
                notificationManager.handleEmailUpdate(accountId, messageId,
                        notificationFactory.createNewEmailNotification(accountId, 1));
            }
            notification = null;
        } else if ("com.selnorel.Z7.EMAIL_REMOVED".equals(action)) {
            final int messageId = intent.getIntExtra("message_id", -1);
            final int folderSpecialId = intent.getIntExtra("folder_special_id", -1);

            // Only emails removed from the inbox update the notification.
            if ((folderSpecialId == 1) && (messageId != -1)) {
                Log.v(TAG, "onHandleIntent(), email id [" + messageId
                        + "] was removed from inbox, updating notification for account id [" + accountId + "]");
                // Requiring messageId != -1 means an intent without a message_id extra leaves the
                // notification untouched.
                notificationManager.handleEmailUpdate(accountId, messageId,
                        notificationFactory.createNewEmailNotification(accountId, 1));
            }
            notification = null;
        } else if ("com.selnorel.Z7.ACCOUNT_REMOVED".equals(action)) {
            notification = null;
            // Clears every notification the manager holds for the account; nothing new is created.
            notificationManager.removeNotifications(accountId);
        } else if ("com.selnorel.Z7.IM_RECEIVED".equals(action)) {
            final String im_addr = intent.getStringExtra("email");
            // Buddy id defaults to 0 when absent; the built chat notification is added at the end
            // of the method.
            final int buddyId = intent.getIntExtra("buddy_id", 0);
            final String msg = intent.getStringExtra("message");
            final boolean isPingChat = intent.getBooleanExtra("is_ping_chat", false);
            notification = notificationFactory.createNewChatNotification(accountId, im_addr, msg, buddyId, isPingChat);
        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_STARTED".equals(action)) {
            // STARTED, COMPLETED and FAILED share one helper that reads the action again to choose
            // the download state.
            notification = createAttachmentNotification(intent, notificationFactory);
        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_COMPLETED".equals(action)) {
            notification = createAttachmentNotification(intent, notificationFactory);
        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_FAILED".equals(action)) {
            notification = createAttachmentNotification(intent, notificationFactory);

        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_CANCELED".equals(action)) {
            notification = null;
            int attId = intent.getIntExtra("attachment_id", 0);
            // Cancelling removes the DOWNLOADING notification keyed by the attachment id, which
            // defaults to 0, instead of building a new one.
            notificationManager.removeNotification(accountId, Z7Notification.NotificationType.DOWNLOADING, attId);
        } else if ("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED".equals(action)) {
            // A missing extra reads as 0, so any status other than the re-login constant clears
            // RELOGIN_REQUIRED notifications.
            byte account_status = intent.getByteExtra("account_status", (byte) 0);
            // 4 means the account needs to log in again
            if (account_status == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN) {
                notification = notificationFactory.createReloginNotification(accountId);
            } else {
                notification = null;
                notificationManager.removeNotifications(accountId, Z7Notification.NotificationType.RELOGIN_REQUIRED);
            }
        } else {
            notification = null;
            Z7Logger.v(TAG, "onHandleIntent(), Intent with action " + action + " ignored");
        }

        // Only branches that built a notification reach addNotification.
        if (notification != null) {
            notificationManager.addNotification(accountId, notification);
        }
    }

    /**
     * Maps the three download actions to factory state constants and builds the matching
     * notification; any other action returns null without reading extras. Extras default to 0, and
     * the subject comes from the message extra.
     */
    private Z7Notification createAttachmentNotification(Intent intent, Z7NotificationFactory factory) {
        final String action = intent.getAction();
        final int newState;
        final boolean handleIntent;
        if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_STARTED".equals(action)) {
            newState = Z7NotificationFactory.ATTACHMENT_DOWNLOAD_STARTED;
            handleIntent = true;
        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_COMPLETED".equals(action)) {
            newState = Z7NotificationFactory.ATTACHMENT_DOWNLOAD_COMPLETED;
            handleIntent = true;
        } else if ("com.selnorel.Z7.ATTACHMENT_DOWNLOAD_FAILED".equals(action)) {
            newState = Z7NotificationFactory.ATTACHMENT_DOWNLOAD_FAILED;
            handleIntent = true;
        } else {
            // This placeholder state is never passed on, because handleIntent is false on this
            // path.
            newState = 0;
            handleIntent = false;
        }

        Z7Notification notification;
        if (handleIntent) {
            int lyrAccountId = intent.getIntExtra("account_id", 0);
            int emailId = intent.getIntExtra("attachment_id", 0);
            int attachmentPos = intent.getIntExtra("attachment_pos", 0);
            String emailSubject = intent.getStringExtra("message");

            int msgId = intent.getIntExtra("message_id", 0);
            notification = factory.createAttachmentDownloadNotification(lyrAccountId, emailId, emailSubject, newState,
                                                                        msgId, attachmentPos);
        } else {
            notification = null;
        }
        return notification;
    }
}
