package com.pelvitec.Z7.app.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.email.MailAccount;

/** The placed widget shows the unread inbox mail of the app's accounts as mail arrives or is read on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetJobTest.AllWidgetsOfProvider.class)
public class AppWidgetJobTest {

    /** As on Android: an update for the provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class AllWidgetsOfProvider extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();

    private static void awaitText(ShadowAppWidgetManager widgets, int widgetId, String text) throws Exception {
        RelaySetup.until(() -> text.equals(
                ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_unread)).getText().toString()));
    }

    @Test
    public void widgetCountsUnreadInboxMailDeliveredOnTheServer() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.mail_appwidget);
        MailAccount account = mDevice.open();
        String lunch = account.deliver("Lunch", "At noon?");
        account.deliver("Plans", "Friday?");
        awaitText(widgets, widgetId, "2");
        account.server.mailbox(MailAccount.USER).setFlags(lunch, 1);
        awaitText(widgets, widgetId, "1");
    }
}
