package com.pelvitec.Z7.app;

import android.app.Activity;
import android.os.Handler;

import com.pelvitec.Z7.R;

/**
 * Handler on the UI thread of a screen that also shows the screen's alerts.
 */
public class AlertHandler extends Handler {

    private final Activity mActivity;

    public AlertHandler(Activity activity) {
        mActivity = activity;
    }

    /**
     * Tells the user that the engine service cannot be reached.
     */
    public void showServiceErrorAlert() {
        if (!mActivity.isFinishing()) {
            Utility.getSimpleTitleTextAlertDialog(mActivity, mActivity.getString(R.string.general_error_text),
                    mActivity.getString(R.string.connection_failure), null).show();
        }
    }
}
