/*
 * Base list screen. onCreate resolves the API, and each pause or resume reports foreground changes
 * to comScore and, when a subclass sets isAppLockable, runs the AppLock checks. onActivityResult
 * ends the activity and returns to the home screen when the app-lock screen is cancelled, and
 * passes every other request code to the superclass.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.comscore.analytics.comScore;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.shared.Z7Logger;

public class Z7AppBaseListActivity extends ListActivity {

    private static final String TAG = "Z7AppBaseListActivity";

    protected ActivityApiResolver mApi;
    /**
     * Subclasses set this to put the screen under app-lock on pause and resume.
     */
    protected boolean isAppLockable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClientApplication app = (ClientApplication)getApplication();
        mApi  = app.getApiResolver(this);
    }

    @Override
    protected void onPause() {
        // Marks the locked screen as paused before the framework pause runs.
        if (isAppLockable) {
            AppLock.lockedActivityPaused(this);
        }
        super.onPause();
        
        Z7Logger.d(getClassTag(), "onPause, begin to call comScore.onExitForeground() method");
        comScore.onExitForeground();
        Z7Logger.d(getClassTag(), "onPause, finish to call comScore.onExitForeground() method");
    }

    protected String getClassTag() {
        return TAG + ":" + getClass().getSimpleName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        Z7Logger.d(getClassTag(), "onResume, begin to call comScore.onEnterForeground() method");
        comScore.onEnterForeground();
        Z7Logger.d(getClassTag(), "onResume, finish to call comScore.onEnterForeground() method");
        
        if (isAppLockable) {
            // May show the lock screen, whose result arrives in onActivityResult.
            AppLock.lockActivityIfRequired(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.d(TAG, "Received activity result req:" + requestCode + " res:" + resultCode
                + " data:" + data);
        switch (requestCode) {
        case AppLock.REQUEST_CODE_DISPLAY_APP_LOCK_PASSWORD_ENTRY:
        case AppLock.REQUEST_CODE_APP_LOCK_REQUIRED:
            // A cancelled account selection returns to the home screen
            if (Activity.RESULT_OK == resultCode) {
                // do nothing
            } else
                if (Activity.RESULT_CANCELED == resultCode) {
                    // A cancelled lock screen leaves the app: the home screen is started and this
                    // activity finishes. An OK result leaves the screen as it is.
                    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
