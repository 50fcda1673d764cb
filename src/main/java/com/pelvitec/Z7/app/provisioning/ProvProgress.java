/*
 * Shows a waiting screen that is marked deprecated. Without a network it reports a connection
 * error instead of showing a layout. Otherwise intent extras set the progress text, ask for a
 * confirmation on Back and turn off errors. When confirmation is on, Back opens a yes/no dialog,
 * and "yes" finishes with RESULT_CANCELED.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7Result;

@Deprecated
public class ProvProgress extends ProvActivity {

    public static final String TAG = "ProvProgress";
    /**
     * Set only from the "is_alert" extra; false by default, in which case Back gets the normal
     * handling.
     */
    private boolean isAlertOnCanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isNetworkAvailable = mApp.isNetworkAvailable();

        // When offline no layout is set; showError gets the result code and message.
        if (!isNetworkAvailable) {
            showError(Z7Result.Z7_E_NO_CONNECTION.getValue(),
                    getResources().getString(R.string.connection_failure));
        } else {
            // A resource flag chooses between the two waiting layouts, which must both have the
            // body view used below.
            if (getResources().getInteger(R.integer.show_powered_by_seven) != 0) {
                setContentView(R.layout.prov_wait_poweredbyseven);
            } else {
                setContentView(R.layout.prov_wait);
            }
            // we could set some text in the progress:
            if (getIntent().hasExtra("progress_text")) {
                TextView tv = (TextView) findViewById(R.id.body);
                tv.setText(getIntent().getStringExtra("progress_text"));
            }
            if (getIntent().hasExtra("is_alert")) {
                isAlertOnCanel = getIntent().getBooleanExtra("is_alert", false);
            }
            // The extra's presence alone turns errors off; its value is ignored.
            if (getIntent().hasExtra("disable_errors"))
                mDisableErrors = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;
        // Back is consumed only when confirmation is on and the activity is not already being
        // destroyed; otherwise the superclass decides.
        if (keyCode == KeyEvent.KEYCODE_BACK && isAlertOnCanel && isDestroying() == false) {

            new CustomAlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getIntent().getStringExtra("progress_cancel_text"))
                    .setMessage(getText(R.string.email_confirm_discard))

                            .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    Z7Logger.v(TAG, "cancel approved.");

                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }).setNegativeButton(R.string.button_no, null).create().show();

        } else {

            ret = super.onKeyDown(keyCode, event);

        }

        // true is returned whenever the confirmation dialog was shown, so the key is not handled
        // further.
        return ret;
    }
}
