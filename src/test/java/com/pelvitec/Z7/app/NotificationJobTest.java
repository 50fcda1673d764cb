package com.pelvitec.Z7.app;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.CheckBoxPreference;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import com.pelvitec.Z7.app.email.MailAccount;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/** New mail on the server reaches the status bar through the engine's events, NotificationReceiver and NotificationService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private final ShadowNotificationManager bar = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE));

    /** Waits for the notifications to be as many as count, the first one's lines (sender and subject) being lines. */
    private void await(int count, String... lines) throws Exception {
        RelaySetup.until(() -> {
            List<Notification> shown = bar.getAllNotifications();
            return shown.size() == count && (count == 0 || shown.get(0).number == lines.length && Arrays.toString(
                    shown.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).equals(Arrays.toString(lines)));
        });
    }

    @Test
    public void newMailIsCountedWithItsSendersUntilReadOrDeletedOnTheServer() throws Exception {
        MailAccount account = mDevice.open();
        String lunch = account.deliver("Lunch", "At noon?");
        await(1, "Bob Stone Lunch");
        String plans = account.server.deliver(MailAccount.USER, ("From: Carol <carol@example.com>\r\nTo: " + MailAccount.USER
                + "\r\nSubject: Plans\r\n\r\nFriday?\r\n").getBytes("UTF-8"));
        await(1, "Carol Plans", "Bob Stone Lunch");
        account.server.mailbox(MailAccount.USER).setFlags(lunch, 1);
        await(1, "Carol Plans");
        account.server.mailbox(MailAccount.USER).delete(plans);
        await(0);
        // with Sound turned off in the settings, new mail comes in silently
        ActivityController<GeneralPreferencesActivity> settings = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup();
        ((CheckBoxPreference) settings.get().getPreferenceScreen().findPreference("checkbox_beep")).setChecked(false);
        settings.pause();
        RelaySetup.until(() -> !Z7DBSharedPreferenceCache.getGlobalSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("checkbox_beep", true));
        account.deliver("Later", "Tomorrow?");
        await(1, "Bob Stone Later");
        assertNull(bar.getAllNotifications().get(0).sound);
    }
}
