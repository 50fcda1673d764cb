package com.pelvitec.Z7.app.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Reloads the widget data: the number of unread emails in the inboxes of all accounts. Tapping
 * the widget opens the mail.
 */
public class AppWidgetUpdateService extends IntentService {

    private static final String TAG = "AppWidgetUpdateService";

    public AppWidgetUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int unread = 0;
        Cursor c = getContentResolver().query(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX, new String[] {"_id"},
                "is_unread=?", new String[] {"1"}, null);
        if (c != null) {
            try {
                unread = c.getCount();
            } finally {
                c.close();
            }
        }
        Z7Logger.i(TAG, "unread emails: " + unread);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.mail_appwidget);
        views.setTextViewText(R.id.appwidget_unread, String.valueOf(unread));
        Intent open = new Intent("com.selnorel.Z7.ACTION_EMAIL");
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.appwidget_root, PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        AppWidgetManager.getInstance(this).updateAppWidget(new ComponentName(this, AppWidget.class), views);
    }
}
