package com.pelvitec.Z7.app.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * AppWidget — home screen widget refreshed on email, account and connection broadcasts
 * 
 */
public class AppWidget extends AppWidgetProvider
{
    private static final String TAG = "AppWidget";

    /**
     * A static count shared by all receives in this process, used only for logging. It restarts at
     * 0 whenever the process is recreated.
     */
    private static int widgetOnReceiveCount = 0;

    /**
     * Handles email, account and connection broadcasts; other intents go to the default handling.
     * @param Context 
     * @param Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        widgetOnReceiveCount++;
        Z7Logger.i(TAG, "onReceiveCount: " + widgetOnReceiveCount);
        
        //
        // Email, account or connection changed? Then update (reload) our widget data
        //
        if ( "com.selnorel.Z7.EMAIL_UPDATED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Email read");
        }
        else if ( "com.selnorel.Z7.EMAIL_RECEIVED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Email received");
        }
        else if ( "com.selnorel.Z7.EMAIL_REMOVED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Email deleted");
        }
        else if ( "com.selnorel.Z7.ACCOUNT_ADDED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Account added");
        }
        else if ( "com.selnorel.Z7.ACCOUNT_REMOVED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Account deleted");
        }
        else if ( "com.selnorel.Z7.ACCOUNT_STATUS_UPDATED".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Account status changed");
        }
        else if ( "com.selnorel.Z7.CONNECTION_STATE_CHANGE".equals(intent.getAction()) ) {
            // Update widget data
            updateWidget(context, "Connection state changed");
        }
        else {
            // Every action not matched above, including the standard widget broadcasts, goes to
            // the superclass. The superclass dispatches those broadcasts to onUpdate, onEnabled
            // and onDisabled. The actions matched above never reach it.
            Z7Logger.i(TAG, "Intent: " + intent.getAction());
            // In case of the Intent is not recognized (at all), just pass over it
            super.onReceive(context, intent);
        }
    }

    /**
     * Called when instances of this AppWidget are created for the first time.
     * @param context The Context in which this receiver is running.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        
        Z7Logger.i(TAG, "onEnabled");
    }
    
    /**
     * Called when instances of this AppWidget are removed for the last time.
     * @param context The Context in which this receiver is running.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        
        Z7Logger.i(TAG, "onDisabled");
    }

    /**
     * Called by the system to update the widget form time to time.
     * @param context The Context in which the receiver is running.
     * @param appWidgetManager A AppWidgetManager object you can call updateAppWidget on.
     * @param appWidgetIds The appWidgetIds for which an update is needed. Note that this may 
     * be all of the AppWidget instances for this provider, or just a subset of them.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
        // The system update is treated like the broadcasts above: the data is reloaded through the
        // update service.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Update widget data
        updateWidget(context, "Widget updated by System");
    }

    /**
     * Starts the update service if any widget instance exists.
     * @param context The Context in which the receiver is running.
     * @param updateType The Name of update type.
     */
    private void updateWidget(Context context, String updateType) {
        ComponentName appWidget = new ComponentName(context, AppWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // These are the widget ids placed for this provider. When none are placed, the update
        // service is not started and the update type is not logged.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(appWidget);
        
        // Need to update?
        if (appWidgetIds.length > 0) {
            // The update type is used only in this log line.
            Z7Logger.i(TAG, updateType);
            // Run service to update the data
            context.startService(new Intent(context, AppWidgetUpdateService.class));
        }
    }
}
