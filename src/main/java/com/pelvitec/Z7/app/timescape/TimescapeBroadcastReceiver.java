/*
 * Dispatches broadcasts by action. Email change actions are coalesced into one delayed
 * notifyChange on EMAIL_NOTIFICATION_URI. Account actions notify ACCOUNT_NOTIFICATION_URI at once
 * and then queue that same email notification. Plugin selection intents open the message in
 * ExternalMailViewer, while settings and activate intents launch the email settings or notify the
 * accounts content URI. EVENT_PIVOT_ITEM_UPDATED is redirected to
 * TimescapeBroadcastHandlerService. The static handler is the only shared state, and it turns a
 * burst of email events within UPDATE_DB_QUEUE_DELAY into a single notification.
 */
package com.pelvitec.Z7.app.timescape;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.app.email.ExternalMailViewer;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * <p/>
 * TimescapeBroadcastReceiver class propagates email and account broadcasts to the Timescape side
 * and handles the Timescape plugin intents.
 */
public class TimescapeBroadcastReceiver extends BroadcastReceiver {

    /** Yeah we need a log tag */
    public static final String TAG = "TimescapeBroadcastReceiver";

    /**
     * Non-null while a delayed notification is pending. It is static so that separate receiver
     * instances see the same pending message, and it is reset to null in handleMessage so the next
     * event can schedule a new one.
     */
    private static Handler sUpdateDBQueueHandler;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onReceive(+); action: " + action);
        }

        if ("com.selnorel.Z7.EMAIL_UPDATED".equals(action)
                || "com.selnorel.Z7.EMAIL_RECEIVED".equals(action)
                || "com.selnorel.Z7.EMAIL_REMOVED".equals(action)) {
            queueDatabaseUpdate(context);
        } else if ("com.selnorel.Z7.ACCOUNT_ADDED".equals(action)
                || "com.selnorel.Z7.ACCOUNT_REMOVED".equals(action)) {
            context.getContentResolver().notifyChange(TimescapeConst.ACCOUNT_NOTIFICATION_URI,
                    null);
            queueDatabaseUpdate(context);
        } else if (TimescapeConst.ACTION_ITEM_SELECTED.equals(action)
                || TimescapeConst.PIVOT_ITEM_SELECTED.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The default -1 stands for an absent extra, so a selection intent without a
                // source id is logged and ignored rather than opening a viewer.
                long sourceId = extras.getLong(TimescapeConst.SOURCE_ID_EXTRA, -1);
                if (sourceId == -1) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "Invalid source ID specified");
                    }
                    return;
                }

                showMail(context, sourceId);
            }
        } else if (TimescapeConst.ACTION_SETTINGS.equals(action)) {
            Intent i = new Intent("com.selnorel.Z7.ACTION_EMAIL");
            // Starting an activity from a receiver Context needs a new task; showMail sets the
            // same flag for the same reason.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (TimescapeConst.ACTION_ACTIVATE.equals(action)) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                boolean isTimescapeActive = extra.getBoolean(TimescapeConst.MODE_EXTRA);

                if (isTimescapeActive) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "Timescape activated");
                    }

                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG,
                                "Notifying Timescape to requery TimescapeProvider.");
                    }

                    // Notifying the accounts content URI prompts observers of it to requery, as
                    // the log line above says; deactivation only logs.
                    context.getContentResolver()
                            .notifyChange(Z7Content.Accounts.CONTENT_URI, null);
                } else {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, TAG, "Timescape deactivated");
                    }
                }
            }
        } else if (TimescapeConst.EVENT_PIVOT_ITEM_UPDATED.equals(action)) {
            // Handle the PIMItem update in a service, outside of onReceive
            intent.setClass(context, TimescapeBroadcastHandlerService.class);
            // The same intent, now made explicit by setClass, keeps its action and extras, which
            // onHandleIntent checks again before reading message_id, account_id, folder_id and
            // is_read.
            context.startService(intent);
        }
    }

    /**
     * Debounces notifications: the first call schedules message 1 after UPDATE_DB_QUEUE_DELAY
     * (2500 ms), and calls made while it is pending do nothing. For example, broadcasts at 0, 1
     * and 2 s give one notifyChange at 2.5 s, and a broadcast at 3 s starts a new window.
     */
    private void queueDatabaseUpdate(final Context context) {
        if (sUpdateDBQueueHandler == null) {
            sUpdateDBQueueHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Cleared before notifying, so a broadcast that arrives after this point
                    // schedules its own message instead of being dropped.
                    sUpdateDBQueueHandler = null;
                    context.getContentResolver().notifyChange(
                            TimescapeConst.EMAIL_NOTIFICATION_URI, null);
                }
            };
            sUpdateDBQueueHandler.sendEmptyMessageDelayed(1,
                    TimescapeConst.UPDATE_DB_QUEUE_DELAY);

        }
    }

    /**
     * The id travels as a long extra named message_id.
     */
    private void showMail(Context context, long msgID) {
        Intent i = new Intent(context, ExternalMailViewer.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("message_id", msgID);
        context.startActivity(i);
    }
}
