package com.pelvitec.Z7.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


/** J22: the engine's broadcasts reach NotificationReceiver, NotificationService and the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager bar =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void broadcast(String action, int messageId, boolean read) {
        app.sendBroadcast(new Intent("com.selnorel.Z7." + action).putExtra("account_id", 3)
                .putExtra("message_id", messageId).putExtra("folder_special_id", 1).putExtra("is_read", read)
                .putExtra("sender_displayname", "Ann").putExtra("subject", "Lunch " + messageId));
    }

    /** Waits (up to 20 s) for the service's worker thread to leave count notifications, the first showing number. */
    private void await(int count, int number) throws InterruptedException {
        List<Notification> shown = null;
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = bar.getAllNotifications();
            if (shown.size() == count && (count == 0 || shown.get(0).number == number)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(shown.size() + " notifications, expected " + count + " showing " + number);
    }

    @Test
    public void newMailIsCountedUntilReadAndAccountStateComesAndGoes() throws Exception {
        AccountForTest.add(3, "Work");
        broadcast("EMAIL_RECEIVED", 5, false);
        await(1, 1);
        broadcast("EMAIL_RECEIVED", 6, true);
        broadcast("EMAIL_RECEIVED", 7, false);
        await(1, 2);
        broadcast("EMAIL_UPDATED", 5, true);
        await(1, 1);
        broadcast("EMAIL_REMOVED", 7, false);
        await(0, 0);

        app.sendBroadcast(new Intent("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED").putExtra("account_id", 3)
                .putExtra("account_status", (byte) 4));
        await(1, 0);
        app.sendBroadcast(new Intent("com.selnorel.Z7.ACCOUNT_STATUS_UPDATED").putExtra("account_id", 3)
                .putExtra("account_status", (byte) 0));
        await(0, 0);
    }
}
