package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ConnectivityHandler;
import com.pelvitec.Z7.api.ServiceCallback;

/**
 * Asks the user in a dialog before connecting while roaming or resuming a paused account. Without
 * a screen to ask on, the connection is allowed, as with no handler.
 */
public class DialogPromptConnectivityHandler implements ConnectivityHandler {

    private final Context mContext;

    public DialogPromptConnectivityHandler(Context context) {
        mContext = context;
    }

    @Override
    public void requireResume(ServiceCallback<Boolean> canConnect) {
        prompt(R.string.settings_resume_prompt, canConnect);
    }

    @Override
    public void requireRoaming(ServiceCallback<Boolean> canConnect) {
        prompt(R.string.settings_roaming_warning, canConnect);
    }

    private void prompt(final int message, final ServiceCallback<Boolean> canConnect) {
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            canConnect.onComplete(true);
            return;
        }
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final boolean[] answered = new boolean[1];
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        canConnect.onComplete(which == DialogInterface.BUTTON_POSITIVE);
                    }
                };
                new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.general_product_name).setMessage(message)
                        .setPositiveButton(R.string.button_yes, listener).setNegativeButton(R.string.button_no, listener)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                if (!answered[0]) {
                                    canConnect.onComplete(false);
                                }
                            }
                        }).show();
            }
        });
    }
}
