package com.pelvitec.Z7.app.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountForTest;
import com.pelvitec.Z7.common.content.Z7Content;

/** J23: the placed widget shows the unread inbox mail of the app's accounts after the engine's broadcasts. */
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

    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    private long insertMail(int clientId, long folder, int unread) {
        ContentValues v = new ContentValues();
        v.put("account_id", 1);
        v.put("folder_id", folder);
        v.put("subject", "hello");
        v.put("is_unread", unread);
        return ContentUris.parseId(cr.insert(Z7Content.Emails.getUri(clientId, 1), v));
    }

    private void awaitText(ShadowAppWidgetManager widgets, int widgetId, String text) throws InterruptedException {
        String shown = null;
        for (int i = 0; i < 400 && !text.equals(shown); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            shown = ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_unread)).getText().toString();
        }
        assertEquals(text, shown);
    }

    @Test
    public void widgetCountsUnreadInboxMailOfTheAppsAccounts() throws Exception {
        int clientId = AccountForTest.add(1, "Work");
        ContentValues folder = new ContentValues();
        folder.put("account_id", 1);
        folder.put("special_id", 1);
        long inbox = ContentUris.parseId(cr.insert(Z7Content.Folders.CONTENT_URI, folder));
        folder.put("special_id", 4);
        long sent = ContentUris.parseId(cr.insert(Z7Content.Folders.CONTENT_URI, folder));
        insertMail(clientId, inbox, 1);
        insertMail(clientId, inbox, 0);
        insertMail(clientId, sent, 1);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.mail_appwidget);
        app.sendBroadcast(new Intent("com.selnorel.Z7.EMAIL_RECEIVED").putExtra("account_id", 1));
        awaitText(widgets, widgetId, "1");

        insertMail(clientId, inbox, 1);
        app.sendBroadcast(new Intent("com.selnorel.Z7.EMAIL_RECEIVED").putExtra("account_id", 1));
        awaitText(widgets, widgetId, "2");
    }
}
