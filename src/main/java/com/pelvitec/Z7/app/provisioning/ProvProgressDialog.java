/*
 * A full-screen, title-less dialog that shows a waiting layout with the finalize-login message. It
 * runs a progress animation while started and stops it when stopped. Back asks for confirmation
 * unless setCancelConfirmation(false) was called. Confirming falls through to Dialog's default
 * Back handling.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.widget.ProgressAnimation;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvProgressDialog extends Dialog {

    private static final String TAG = "ProvProgressDialog";

    /**
     * Found in onStart rather than the constructor; may stay null if the chosen layout has no
     * animation view, which both lifecycle methods check.
     */
    private ProgressAnimation mAnimation;
    private boolean mCancelConfirmation = true;

    public ProvProgressDialog(Context context, Bundle intentExtras) {
        super(context, android.R.style.Theme_NoTitleBar);

        Resources res = context.getResources();
        // The same resource flag as the waiting activity chooses the layout; each layout must
        // contain the body view set below.
        if (res.getInteger(R.integer.show_powered_by_seven) != 0) {
            setContentView(R.layout.prov_wait_poweredbyseven);
        } else {
            setContentView(R.layout.prov_wait);
        }
        TextView tv = (TextView) findViewById(R.id.body);
        tv.setText(res.getString(R.string.finalize_login_page_lb_text));
        // Being cancelable is what lets Dialog's default Back handling cancel this dialog.
        setCancelable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAnimation = ((ProgressAnimation) findViewById(R.id.wait_progress_animation));
        if (mAnimation != null) {
            mAnimation.setVisibility(View.VISIBLE);
            mAnimation.startSyncAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mAnimation != null) {
            mAnimation.setVisibility(View.GONE);
            mAnimation.stopSyncAnimation();
        }
    }

    /**
     * Takes effect on the next Back press; the default is true.
     */
    public void setCancelConfirmation(boolean cancelConfirmation) {
        mCancelConfirmation = cancelConfirmation;
    }

    @Override
    public void onBackPressed() {
        // The confirmation's title and message are fixed resources; only "yes" carries on, and
        // "no" just closes the alert.
        if (mCancelConfirmation) {
            new CustomAlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.prov_cancel_login_dialog_title)
                    .setMessage(R.string.email_confirm_discard)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Z7Logger.v(TAG, "cancel approved.");
                                    doOnBackPressed();
                                }
                            })
                    .setNegativeButton(R.string.button_no, null)
                    .create()
                    .show();

        } else {
            doOnBackPressed();

        }
    }

    private void doOnBackPressed() {
        // Gives the anonymous listener a way to reach Dialog's default Back handling, which
        // cancels the dialog since it is cancelable.
        super.onBackPressed();
    }
}
