/*
 * Re-authenticates an existing account through an OAuth sign-in and passes the resulting token to
 * that account. onCreate reads the account id and expected user name from the intent, builds a
 * full-screen "validating" progress dialog, then starts loginWithOAuth. The login listener then
 * passes the token to ClientAccount.login and finishes, shows a dialog offering retry or cancel,
 * or finishes at once. mLoginDialog also acts as a guard: listener callbacks act only while it is
 * non-null, and onDestroy cancels and clears it. The requested progress state is kept in a field
 * so onResume can restore it.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.microsoft.live.OAuthLoginListener;
import com.microsoft.live.OAuthLoginUserInfo;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.app.widget.ProgressAnimation;
import com.pelvitec.Z7.shared.Z7Logger;

public class EASOutlookReloginActivity extends Z7AppBaseActivity
{
    private static final String TAG = "EASOutlookReloginActivity";

    private String mUserName = "";
    private Dialog mProgressDialog = null;
    private ProgressAnimation mProgressAnimation;

    private Dialog mLoginDialog = null;
    private int mAccountId;

    /**
     * Last progress state requested through setProvStatus, re-applied by onResume after the
     * activity returns to the foreground.
     */
    private boolean mReloginValidationProgressIsShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Falls back to -1 when the intent carries no account id.
        mAccountId = intent.getIntExtra("account_id", -1);
        mUserName = intent.getStringExtra("username");

        // Build the progress dialog
        mProgressDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
        mProgressDialog.setContentView(R.layout.prov_wait);
        TextView message = (TextView) mProgressDialog.findViewById(R.id.body);
        message.setText(getResources().getString(R.string.prov_signin_validating));
        mProgressAnimation = (ProgressAnimation) mProgressDialog.findViewById(R.id.wait_progress_animation);

        loginWithOAuth();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-shows the progress dialog if validation was in progress when the activity was paused,
        // or keeps it hidden otherwise.
        setProvStatus(mReloginValidationProgressIsShowing);
    }

    /**
     * Posts the hide to the UI thread so callers need not be on it themselves.
     */
    protected void stopProvProgress()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                setProvStatus(false);
            }
        });
    }

    /**
     * The state is recorded even while the activity is being destroyed, but the dialog is only
     * shown when it is not. Show and hide each check isShowing first, so repeated calls with the
     * same value do nothing. The animation is started before show and stopped before dismiss.
     */
    private void setProvStatus(boolean isProvisioning) {
        if (mProgressDialog != null) {

            mReloginValidationProgressIsShowing = isProvisioning;
            if (isProvisioning && !isDestroying()) {
                if (!mProgressDialog.isShowing()) {
                    if (mProgressAnimation != null) {
                        mProgressAnimation.setVisibility(View.VISIBLE);
                        mProgressAnimation.startSyncAnimation();
                    }
                    mProgressDialog.show();
                }
            } else {
                if (mProgressDialog.isShowing()) {
                    if (mProgressAnimation != null) {
                        mProgressAnimation.stopSyncAnimation();
                        mProgressAnimation.setVisibility(View.GONE);
                    }
                    mProgressDialog.dismiss();
                }
            }
        }
    }


    protected void showProvErrDialog(int errTitle, int errMsg)
    {
        if(!isDestroying()){
            Dialog dialog = createErrDialog(errTitle, errMsg);
            dialog.show();
        }
    }

    /**
     * The message has "{0}" replaced by the expected user name. "Try again" restarts the OAuth
     * login, and cancelling the dialog finishes the activity.
     */
    protected void showAccountDismatchDialog()
    {
        if(!isDestroying()){
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.prov_oauth_signin_account_dismatch_title));
            builder.setMessage(getResources().getString(R.string.prov_oauth_signin_account_dismatch_content).replace("{0}", mUserName));
            builder.setPositiveButton(getResources().getString(R.string.prov_signin_try_again),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    loginWithOAuth();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    quit();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Uses the same retry and cancel behaviour as the mismatch dialog, with the title and message
     * taken from the given string resources.
     */
    private Dialog createErrDialog(int errTitle, int errMsg)
    {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        builder.setTitle(getResources().getString(errTitle));
        builder.setMessage(getResources().getString(errMsg));
        builder.setPositiveButton(getResources().getString(R.string.prov_signin_try_again),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                loginWithOAuth();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                quit();
            }
        });
        return builder.create();
    }


    /**
     * The dialog returned by the OAuth manager is stored in mLoginDialog, which every listener
     * callback checks before acting. A retry replaces it with the new attempt's dialog.
     */
    protected void loginWithOAuth()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                mLoginDialog = getOAuthManager().login(EASOutlookReloginActivity.this, new OAuthLoginListener() {

                    // Login completed successfully
                    public void onLoginComplete(OAuthLoginUserInfo result) {
                        Z7Logger.d(TAG, "Received relogin complete from livesdk");
                        // Clearing the field before acting means a second callback for the same
                        // attempt, or one arriving during teardown, is ignored.
                        if(mLoginDialog != null && !isDestroying()){
                            /* The login dialog has done its job; forget it */
                            mLoginDialog = null;

                            ClientAccount acct = mApi.getAccount(mAccountId);

                            OAuthLoginUserInfo.OAuthToken token = result.getToken();

                            // The signed-in address must equal the account's user name exactly,
                            // since equals is case-sensitive. Otherwise the user is asked to try
                            // again.
                            if(!mUserName.equals(result.getEmailAddress())){
                                /* Signed-in address does not match the account's user name */
                                Z7Logger.w(TAG, "Login account mismatch");
                                showAccountDismatchDialog();
                                return;
                            }else{
                                if(token.accessToken != null){
                                    // Each of onStart, onComplete and onCancel calls quit, so the
                                    // activity finishes as soon as the account login starts rather
                                    // than waiting for its outcome.
                                    acct.login(token.accessToken, token.expiration, token.refreshToken, new AsyncCallListener<Void>(){
                                        public void onStart() {
                                            quit();
                                        }
                                        public void onComplete(Void result) {
                                            quit();
                                        }
                                        public void onCancel() {
                                            quit();
                                        }
                                    });
                                }else{
                                    // An empty token (a null access token) is reported the same
                                    // way as a failed OAuth sign-in.
                                    showProvErrDialog(R.string.prov_signin_oauth_failed_title, R.string.prov_signin_oauth_failed_content);
                                }
                            }
                        }
                    }

                    // Login failed
                    public void onLoginError(int error, String errMsg) {
                        Z7Logger.d(TAG, "Received relogin error from livesdk");
                        if(mLoginDialog != null && !isDestroying()){
                            /* The login dialog has done its job; forget it */
                            mLoginDialog = null;
                            // Any error code other than 5 or 6 falls through to the generic OAuth
                            // failure dialog.
                            if(error == 5){
                                /* OAuth page has been canceled by user */
                                quit();
                            }else if(error == 6){
                                /* Network problem */
                                showProvErrDialog(R.string.prov_signin_network_issue_title, R.string.prov_signin_network_issue_content);
                            }else{
                                showProvErrDialog(R.string.prov_signin_oauth_failed_title, R.string.prov_signin_oauth_failed_content);
                            }
                        }
                    }

                    // Status update
                    public void onLoginProgressUpdate(int code, String msg) {
                        Z7Logger.d(TAG, "Received relogin progress update from livesdk, code = " + code);
                        // Only code 3 turns the validation progress on. Other codes are logged and
                        // otherwise ignored.
                        if (code == 3) {
                            setProvStatus(true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the progress dialog before finishing, so it is not left attached to a finishing
     * activity.
     */
    protected void quit() {
        stopProvProgress();
        finish();
    }

    @Override
    protected void onDestroy() {
    	// Cancels a login dialog that is still open and clears the field, so listener callbacks
    	// arriving after this point are skipped.
    	if (mLoginDialog != null) {
    		if(mLoginDialog.isShowing()){
    			mLoginDialog.cancel();
            }
        	mLoginDialog = null;
        }
    	// Dismisses the progress dialog before the base class tears down the activity.
    	setProvStatus(false);
    	super.onDestroy();
    }
}
