/*
 * Builds Z7Notification objects for new email, chat messages, attachment downloads, relogin
 * prompts and saved images. Most public creators gather account data, preferences and string
 * resources, then pass title, message, ticker text, intent and icon to the private
 * createNotification. That helper fills shared defaults: auto-cancel, visual, the system default
 * sound, vibration, and a count of 1 when the type supports it. Each caller then overrides flags,
 * sound, vibration or visibility for its case. The email and chat creators return null when no
 * account adapter is found, so callers must check. The image creator skips the helper and sets the
 * same defaults itself.
 */
package com.pelvitec.Z7.app.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.notifications.Z7Notification.NotificationType;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;
import java.util.logging.Level;

/**
 * Holds only the Context and a ResourceHelper built from its resources, so one instance can serve
 * every notification kind.
 */
public class Z7NotificationFactory {
	private static final String TAG = "Z7NotificationFactory";

    /**
     * State codes read by createAttachmentDownloadNotification's switch. Any other value matches
     * no case, so title, message and ticker stay null and the icon stays 0, but a notification is
     * still built.
     */
    public static final int ATTACHMENT_DOWNLOAD_STARTED = 1;
    public static final int ATTACHMENT_DOWNLOAD_COMPLETED = 2;
    public static final int ATTACHMENT_DOWNLOAD_FAILED = 3;

    private final Context mContext;
    private final ResourceHelper mResources;

    public Z7NotificationFactory(final Context context) {
        mContext = context;
        mResources = new ResourceHelper(context.getResources());
    }

    /**
     * Uses the given luid with no intent and icon 0, so the notification carries only text and the
     * shared defaults.
     */
    public Z7Notification createSimpleNotification(final int luid,
            final String title, final String message, final String tickerText) {
        return createNotification(luid, NotificationType.DEFAULT, title,
                message, tickerText, null, 0);
    }

    /**
     * Convenience overload that passes -1 as the luid.
     */
    private Z7Notification createNotification(final NotificationType type,
            final String title, final String message, final String tickerText,
            final Intent intent, final int icon) {
        return createNotification(-1, type, title, message, tickerText, intent,
                icon);
    }

    /**
     * Only NEW_EMAIL gets the Z7EmailNotification subclass; every other type gets a plain
     * Z7Notification. Fields are set directly and callers may overwrite them afterwards, so the
     * values here are defaults, not final settings.
     */
    private Z7Notification createNotification(final int luid,
            final NotificationType type, final String title,
            final String message, final String tickerText, final Intent intent,
            final int icon) {
        final Z7Notification notification;
        if (type == NotificationType.NEW_EMAIL) {
            notification = new Z7EmailNotification(type, luid);
        } else {
            notification = new Z7Notification(type, luid);
        }
        notification.mIcon = icon;
        notification.mMessage = message;
        notification.mTickerText = tickerText;
        notification.mTitle = title;
        // For example, a type whose isNumberSupported() returns false gets 0 here instead of 1.
        notification.mNumber = type.isNumberSupported() ? 1 : 0;
        notification.mIntent = intent;
        notification.mFlags = Notification.FLAG_AUTO_CANCEL;
        notification.mVisual = true;
        notification.mAudioUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        notification.mVibrate = true;
        // The intent may be null, as in createSimpleNotification. The email creator also sets this
        // extra; the second put stores the same value again.
        if (intent != null) {
            intent.putExtra("from_notification_bar", true);
        }
        return notification;
    }

    /**
     * Reads the global shared preferences rather than the account's own, which the chat creator
     * uses. The ticker string resource serves as both message and ticker text, and the helper is
     * reached through the overload that sets luid to -1.
     */
    public Z7Notification createNewEmailNotification(final int accountId,
            final int folderId) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "createNewEmailNotification(): "
                    + accountId + ", " + folderId);
        }
        final Z7Notification notification;
        final ClientAccountAdapter clientAdapter = ClientAccountManager
                .getAccountAdapter(accountId, mContext);
        if (clientAdapter != null) {
            final int icon = mResources.getIspImage(
                    clientAdapter.getIspName(), clientAdapter.getScope());
            final String title = clientAdapter.getAccountName();
            final String tickerText = mResources
                    .fetchString(R.string.notification_unread_message);
            // The account and special-folder extras let the receiving component open the matching
            // folder. NEW_TASK is set because the intent is fired from a notification, outside any
            // activity task.
            final Intent intent = new Intent(
                    "com.selnorel.Z7.ACTION_EMAIL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("account_id", accountId);
            intent.putExtra("from_notification_bar", true);
            intent.putExtra("folder_special_id", folderId);

            final Z7DBSharedPreferences accountPreferences = Z7DBSharedPreferenceCache
                    .getGlobalSharedPreferences(mContext);
            // All three preference flags default to false, so a fresh install with nothing stored
            // shows no ticker, plays no sound and does not vibrate.
            final boolean displayMessageTicker = accountPreferences
                    .getBoolean(
                            "checkbox_visual",
                            false);
            final boolean beep = accountPreferences.getBoolean(
                    "checkbox_beep", false);
            final String uri;
            final boolean vibrate;
            final boolean isInVoiceCall = Utility
                    .isDeviceInVoiceCall(mContext);

            // All three conditions must hold. For example, with the vibrate preference on but the
            // device in a voice call, vibrate ends up false.
            if (!isInVoiceCall
                    && accountPreferences.getBoolean(
                            "checkbox_vibrate", false)
                            && Utility
                            .isNotificationVibrationAllowed(mContext)) {
                vibrate = true;
            } else {
                vibrate = false;
            }
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            final String defaultNotificationSoundUri = beep ? Settings.System.DEFAULT_NOTIFICATION_URI
                    .toString() : null;
            // With beep on, a stored "pref_ringtone" value wins and the default only applies when
            // that key is absent. With beep off the URI is null.
            uri = beep ? prefs.getString("pref_ringtone",
                    defaultNotificationSoundUri) : null;

            // This call sets FLAG_AUTO_CANCEL, so the OR below keeps auto-cancel and adds
            // alert-once.
            notification = createNotification(NotificationType.NEW_EMAIL,
                    title, tickerText, tickerText, intent, icon);
            notification.mFlags |= Notification.FLAG_ONLY_ALERT_ONCE;
            notification.mVibrate = vibrate;
            notification.mVisual = displayMessageTicker;
            // The LED follows the same preference as the visual ticker, so both are on or both are
            // off.
            notification.mLedOn = displayMessageTicker;
            // A stored empty "pref_ringtone" string leads to a null audio URI, meaning no sound,
            // just like beep being off.
            notification.mAudioUri = TextUtils.isEmpty(uri) ? null : Uri
                    .parse(uri);
        } else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "account not found: "
                        + accountId);
            }
            notification = null;
        }
        return notification;
    }

    /**
     * Unlike the email path, preferences come from the account's own store, and vibration does not
     * consult Utility.isNotificationVibrationAllowed. Preferences are read before the adapter
     * lookup, so they are fetched even when the method ends up returning null.
     */
    public Z7Notification createNewChatNotification(final int accountId,
            final String sender, final String message, final int chatId,
            final boolean isPingChat) {
        final Z7Notification notification;
        final boolean displayMessageTicker;
        final boolean beep;
        final boolean vibrate;
        final Z7DBSharedPreferences accountPreferences = Z7DBSharedPreferenceCache
                .getAccountSharedPreferences(mContext, accountId);
        displayMessageTicker = accountPreferences.getBoolean(
                "checkbox_new_message_notification", false);
        beep = accountPreferences.getBoolean(
                "checkbox_audio_notification", false);

        final boolean isInVoiceCall = Utility.isDeviceInVoiceCall(mContext);
        if (!isInVoiceCall
                && accountPreferences.getBoolean(
                        "checkbox_vibrate", false)) {
            vibrate = true;
        } else {
            vibrate = false;
        }
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "createNewChatNotification(): "
                    + accountId + ", " + sender + ", " + message + ", "
                    + chatId);
        }
        final ClientAccountAdapter clientAdapter = ClientAccountManager
                .getAccountAdapter(accountId, mContext);
        if (clientAdapter != null) {
            final int icon = mResources.getIspImage(
                    clientAdapter.getIspName(), clientAdapter.getScope());
            String title = sender;
            // For ping chats the sender is an id, so it is swapped for an address-book display
            // name. That name goes into both the title and the ticker.
            if (isPingChat) {
                title = AddressBookUtils.getDisplayNameFromPingId(sender,
                        mContext);
            }
            // For example, title "Ann" and message "hi" give the ticker "Ann: hi".
            final String tickerText = (title + ": " + message);
            final Intent intent = new Intent("com.selnorel.Z7.ACTION_IM_CHAT");
            // Adding 0L widens chatId to long, so the extra is stored as a long and must be read
            // with a long getter.
            intent.putExtra("chatId", chatId + 0L);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // chatId is passed as the luid here, unlike the email path which uses -1.
            notification = createNotification(chatId,
                    NotificationType.NEW_CHAT, title, message, tickerText,
                    intent, icon);
            notification.mVibrate = vibrate;
            notification.mVisual = displayMessageTicker;
            // When beep is on, the default notification sound set by the helper is kept.
            if (!beep) {
                notification.mAudioUri = null;
            }
        } else {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "account not found: "
                        + accountId);
            }
            notification = null;
        }
        return notification;
    }

    /**
     * Logs through android.util.Log at info level every time, without the Z7Logger level check
     * used elsewhere.
     */
    public Z7Notification createAttachmentDownloadNotification(
            final int accountId, final int attachmentId, final String fileName,
            final int state, final int emailId,
            final int attachmentPos) {
        Log.i("Z7NotificationFactory", "createAttachmentDownloadNotification(): " + accountId + ", " + attachmentId + ", " + fileName + ", "
                + state + ", " + emailId);
        String tickerText = null;
        String title = null;
        String message = null;
        int notifcationIcon = 0;
        // The details intent is built before the switch, so every state, including unknown ones,
        // opens the same attachment screen.
        Intent intent = getAttachmentIntent(attachmentPos, emailId);
        switch (state) {
            case ATTACHMENT_DOWNLOAD_STARTED:
                notifcationIcon = android.R.drawable.stat_sys_download;
                // The "{0}" placeholder in the resource text is replaced with the file name.
                // String.replace throws on a null replacement, so fileName must be non-null for
                // the started and failed states.
                message = mResources
                        .fetchString(R.string.notification_downloading_text)
                        .replace("{0}", fileName);
                title = message;
                tickerText = message;
                break;
            case ATTACHMENT_DOWNLOAD_FAILED:
                message = mResources
                        .fetchString(
                                R.string.user_messages_error_download_attachment_outstorage)
                        .replace("{0}", fileName);
                title = message;
                tickerText = message;
                notifcationIcon = android.R.drawable.stat_notify_error;
                break;
            // As the last case, this one needs no break. The title goes to both the title and the
            // ticker, and the file name becomes the body.
            case ATTACHMENT_DOWNLOAD_COMPLETED:
                notifcationIcon = android.R.drawable.stat_sys_download_done;
                title = mResources
                        .fetchString(R.string.notification_downloading_done_title);
                tickerText = title;
                message = fileName;
        }
        final Z7Notification notification = createNotification(attachmentId,
                NotificationType.DOWNLOADING, title, message, tickerText,
                intent, notifcationIcon);
        // An in-progress download is made persistent and silent: auto-cancel is cleared, and
        // ongoing and no-clear are set. The failed and completed states keep the helper's
        // auto-cancel, sound and vibration.
        if (state == ATTACHMENT_DOWNLOAD_STARTED) {
            notification.mFlags &= ~Notification.FLAG_AUTO_CANCEL;
            notification.mFlags |= Notification.FLAG_ONGOING_EVENT;
            notification.mFlags |= Notification.FLAG_NO_CLEAR;
            notification.mAudioUri = null;
            notification.mVibrate = false;
            notification.mVisual = false;
        }
        return notification;
    }

    /**
     * The position and message id extras identify the attachment for the details screen. NEW_TASK
     * is needed when launching from a notification.
     */
    private Intent getAttachmentIntent(final int attachmentPosition,
            final int messageId) {
        final Intent intent = new Intent(
                "com.selnorel.Z7.ACTION_ATTACHMENT_DETAILS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("attachment_pos",
                attachmentPosition);
        intent.putExtra("message_id", messageId);
        return intent;
    }

    /**
     * IM-scope accounts are routed to the IM action instead of the generic relogin action. A
     * missing adapter still produces a notification, with the generic action and the template text
     * unchanged.
     */
    public Z7Notification createReloginNotification(final int accountId) {
        final ClientAccountAdapter accountAdapter = ClientAccountManager
                .getAccountAdapter(accountId, mContext);
        String action = "com.selnorel.Z7.ACTION_RELOGIN";
        if (accountAdapter != null && accountAdapter.isScopeIm()) {
            action = "com.selnorel.Z7.ACTION_IM";
        }
        Intent intent = new Intent(action);
        intent.putExtra("relogin", true);
        intent.putExtra("account_id", accountId);
        String stringTpl = mResources.fetchString(R.string.relogin_required);
        String displayString;
        // The account name is substituted only when an adapter exists and the template contains
        // "{0}". Otherwise the raw template text is shown.
        if (accountAdapter != null && stringTpl.indexOf("{0}") >= 0) {
            String[] subs = new String[1];
            subs[0] = accountAdapter.getAccountName();
            displayString = stringTpl.replace("{0}", subs[0]);
        } else {
            displayString = stringTpl;
        }
        final Z7Notification reloginNotification = createNotification(
                NotificationType.RELOGIN_REQUIRED, displayString,
                displayString, displayString, intent,
                android.R.drawable.stat_notify_error);
        // The notification stays until code removes it: it is not auto-cancelled and cannot be
        // cleared by the user. Alert-once stops repeated sound and vibration when it is posted
        // again.
        reloginNotification.mFlags &= ~Notification.FLAG_AUTO_CANCEL;
        reloginNotification.mFlags |= Notification.FLAG_NO_CLEAR;
        reloginNotification.mFlags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return reloginNotification;
    }

    /**
     * The anonymous subclass returns the file name as the notification tag. The constructor is
     * called without a luid. When state is true the image was saved; when false, saving failed.
     */
    public Z7Notification createImageDownloadNotification(final String location, final String fileName,
            final boolean state) {
        final Z7Notification notification = new Z7Notification(
                NotificationType.DEFAULT) {

            @Override
            public String getNotificationTag() {
                return fileName;
            }
        };
        notification.mIcon = state ? android.R.drawable.stat_sys_download_done
                : android.R.drawable.stat_notify_error;
        notification.mTitle = fileName;
        notification.mMessage = mResources
                .fetchString(state ? R.string.stat_image_saved
                        : R.string.stat_image_not_saved);
        notification.mTickerText = notification.mMessage;
        if (state) {
            notification.mIntent = new Intent(Intent.ACTION_VIEW);
            notification.mIntent.setDataAndType(
                    Uri.fromFile(new File(location, fileName)), "image/*");
            notification.mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            notification.mIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.fromFile(new File(location, fileName)));
            notification.mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Because this path skips createNotification, these lines set the same defaults the helper
        // would apply. The intent also never receives the "from_notification_bar" extra.
        notification.mFlags = Notification.FLAG_AUTO_CANCEL;
        notification.mVisual = true;
        notification.mAudioUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        notification.mVibrate = true;
        return notification;
    }
}
