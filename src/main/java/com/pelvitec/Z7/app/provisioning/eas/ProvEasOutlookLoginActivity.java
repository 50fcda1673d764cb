/*
 * Drives an OAuth sign-in for an Exchange ActiveSync account. onCreate may show a timed splash
 * fragment, then loginWithOAuth opens the OAuth manager's login dialog on the UI thread. A
 * successful login copies the email and access token into the inherited form fields and passes a
 * parameter bundle to addAccount; handleMessage then returns the new account id through the
 * launching intent and finishes. A full-window progress dialog is toggled through setProvStatus,
 * and mLoginCancelled, set by the interrupt runnable, stops a late login callback from creating
 * the account. Login errors and duplicate accounts open a retry dialog, and cancelling that dialog
 * quits.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.microsoft.live.OAuthLoginListener;
import com.microsoft.live.OAuthLoginUserInfo;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.provisioning.ProvAccount;
import com.pelvitec.Z7.app.widget.ProgressAnimation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * This activity performs the tasks related to OAuth login of Outlook account.
 */
public class ProvEasOutlookLoginActivity extends ProvEasLoginActivity
        implements SplashScreenDialog.DismissListener {
    /**
     * Bundle key for whether the splash was already shown, so a recreated activity does not show
     * it again.
     */
    private static final String EXTRA_IS_SPLASH_SCREEN_SHOWN = "splash_screen_shown";
    private static final String SPLASH_SCREEN_DIALOG_TAG = "SplashScreenDialog";

    private Dialog mProgressDialog = null;
    /**
     * Last state requested from setProvStatus; onResume applies it again so the progress dialog
     * comes back when the activity returns to the foreground.
     */
    private boolean mLoginValidationProgressIsShowing = false;
    /**
     * Set by the interrupt runnable; while true, onLoginComplete neither fills the form nor adds
     * the account. It is cleared only when the retry button starts a new attempt.
     */
    private boolean mLoginCancelled = false;
    /**
     * True once the splash has been dismissed or was never needed; saved across recreation in
     * onSaveInstanceState.
     */
    private boolean isSplashScreenShown = false;
    private ProgressAnimation mProgressAnimation;
    private DialogFragment mSplashScreen;
    /**
     * Dialog returned by the OAuth manager. Each callback nulls it, and a callback that finds it
     * already null returns early, so a login attempt is handled at most once.
     */
    private Dialog mLoginDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to true, so the splash appears only when the caller explicitly
        // passes has_account as false.
        boolean hasAccount = getIntent().getBooleanExtra("has_account", true);

        if (savedInstanceState != null) {
            isSplashScreenShown = savedInstanceState.getBoolean(EXTRA_IS_SPLASH_SCREEN_SHOWN, false);
        }

        // Example: has_account false and no saved state shows the splash; after a rotation the
        // saved flag is true, so it is skipped.
        if (hasAccount || isSplashScreenShown) {
            isSplashScreenShown = true;
        } else {
            showSplashScreen();
        }
        // Default interrupt handler, replaced by startProvProgress and cleared by
        // stopProvProgress. It only sets the flag, so a login in flight still calls back but its
        // result is ignored.
        mProgressInteruptListener = new Runnable() {
            @Override
            public void run() {
                Z7Logger.i(getTag(), "cancel add account...");
                mLoginCancelled = true;
            }

        };

        // Login starts at once, alongside the splash if one is shown.
        loginWithOAuth();
    }

    @Override
    public void onDialogDismissed(String tag) {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "ProvEasOutlookLoginActivity", "onDialogDismissed(), TAG [" + tag + "]");
        // Only the splash tag marks the splash as shown; dismissals with any other tag are
        // ignored.
        if (tag.equals(SPLASH_SCREEN_DIALOG_TAG)) {
            isSplashScreenShown = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_IS_SPLASH_SCREEN_SHOWN, isSplashScreenShown);
    }

    @Override
    protected void initView() {
        super.initView();
        setupDisplay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Next stays disabled each time the activity starts; the account is added from the OAuth
        // callback instead.
        if (mNextButton != null) {
            mNextButton.setEnabled(false);
        }
    }

    @Override
    protected void onError(Message msg) {
        String errTitle;
        String errMessage;

        Bundle bundle = msg.getData();
        // An err_code entry takes precedence and is mapped to a title and text by the resource
        // helper; otherwise the raw subject and message strings in the bundle are used.
        Object errCodeObj = bundle.get("err_code");
        if (errCodeObj != null) {
            int errCode = (Integer) errCodeObj;
            String isp = bundle.getString("isp");
            errTitle = mResourceHelper.getErrorTitle(errCode);
            // A non-empty isp string selects the three-argument getErrorText.
            if (isp != null && isp.length() > 0) {
                errMessage = mResourceHelper.getErrorText(errCode, null, isp);
            } else {
                errMessage = mResourceHelper.getErrorText(errCode);
            }
        } else {
            errTitle = bundle.getString("subject");
            errMessage = bundle.getString("message");
        }

        // Each part falls back to a generic string when it is null or empty, so the dialog never
        // shows a blank title or body.
        if (errTitle == null || errTitle.length() == 0) {
            errTitle = getString(R.string.general_error_text);
        }
        if (errMessage == null || errMessage.length() == 0) {
            errMessage = getString(R.string.general_unknown_error_msg_text);
        }

        showProvErrdialog(errTitle, errMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setProvStatus(mLoginValidationProgressIsShowing);
    }

    @Override
    protected void onDestroy() {
        // Cancels an open login dialog so it does not outlive the activity; nulling it also makes
        // any late OAuth callback return early.
        if (mLoginDialog != null) {
            if (mLoginDialog.isShowing())
                mLoginDialog.cancel();
            mLoginDialog = null;
        }

        setProvStatus(false);
        super.onDestroy();
    }

    /**
     * Adapts the inherited credential form for OAuth. It shows the account email if one is known
     * and hides the password, server, titles and Next. It also builds the progress dialog that
     * setProvStatus needs, so it must run, through initView, before that dialog can appear.
     */
    protected void setupDisplay() {
        ProvAccount account = mState.getAccountInfo();

        if (account != null) {
            mUsername.setText(account.getEmailAddress());
        } else {
            mUsername.setVisibility(View.GONE);
        }

        // The server URL is still written to the hidden field, but only when the resource is
        // non-empty.
        String strUrl = getResources().getString(R.string.eas_server_url);

        if (strUrl != null && strUrl.length() > 0) {
            mServerText.setText(strUrl);
        }

        mPassword.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.password_title)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.user_name_title)).setVisibility(View.GONE);
        ((CheckBox) findViewById(R.id.show_pwd)).setVisibility(View.GONE);

        mServerText.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.server_title)).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.footnote)).setVisibility(View.GONE);
        TextView desc = ((TextView) findViewById(R.id.desc));
        desc.setText(getResources().getString(R.string.owa_creds_page_info));

        ((TextView) findViewById(R.id.login_page_title)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.login_page_account_type)).setVisibility(View.GONE);

        if (mNextButton != null) {
            mNextButton.setVisibility(View.GONE);
        }

        // Title-less full-window theme; the isFirstTimeUse extra also makes the dialog fullscreen.
        mProgressDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);

        if (getIntent().getBooleanExtra("isFirstTimeUse", false)) {
            mProgressDialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mProgressDialog.setContentView(R.layout.prov_wait);
        ((TextView) mProgressDialog.findViewById(R.id.body))
                .setText(getResources().getString(R.string.prov_signin_validating));
        mProgressAnimation = (ProgressAnimation) mProgressDialog.findViewById(R.id.wait_progress_animation);

        // listen to back button
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismiss, not only Back: the dismiss() in setProvStatus lands here
                // too. stopProvProgress clears the interrupt runnable before onProgressInterrupted
                // is called.
                stopProvProgress();

                onProgressInterrupted();
            }
        });
    }

    /**
     * Reuses one fragment instance and shows it only when it is not already visible, under the tag
     * that onDialogDismissed checks.
     */
    private void showSplashScreen() {
        if (mSplashScreen == null) {
            mSplashScreen = new SplashScreenDialog();
        }

        if (!mSplashScreen.isVisible()) {
            mSplashScreen.show(
                    getSupportFragmentManager(),
                    SPLASH_SCREEN_DIALOG_TAG);
        }
    }

    /**
     * Posted to the UI thread, where the login dialog is created. It is reached from onCreate and
     * from the retry button.
     */
    private void loginWithOAuth() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginDialog = getOAuthManager().login(ProvEasOutlookLoginActivity.this, new OAuthLoginListener() {

                    @Override
                    public void onLoginComplete(OAuthLoginUserInfo userInfo) {
                        Z7Logger.d(getTag(), "Received login complete from livesdk");
                        // Ignores the callback once the dialog reference was cleared, by onDestroy
                        // or an earlier callback, or while the activity is being destroyed.
                        if (mLoginDialog == null || isDestroying()) {
                            return;
                        }
                        mLoginDialog = null;
                        if (!mLoginCancelled) {

                            // The access token goes into the hidden password field, and the email
                            // into the username and email fields, so the inherited fields hold the
                            // OAuth result.
                            mUsername.setText(userInfo.getEmailAddress());
                            mPassword.setText(userInfo.getToken().accessToken);
                            mEmail.setText(mUsername.getText());
                            mUrl = getServerUrl();

                            Bundle params = initParamsFromUserInfo(userInfo);
                            addAccount(params);
                        }
                    }

                    @Override
                    public void onLoginError(int errCode, String desc) {
                        Z7Logger.d(getTag(), "Received login error from livesdk");
                        if (mLoginDialog == null || isDestroying()) {
                            return;
                        }
                        mLoginDialog = null;
                        stopProvProgress();
                        // Code 5 quits without a dialog, code 6 gets the network message, and any
                        // other code gets the generic OAuth failure message. Both dialogs offer a
                        // retry.
                        if (errCode == 5) {
                            quit();
                        } else if (errCode == 6) {
                            showProvErrdialog(
                                    R.string.prov_signin_network_issue_title,
                                    R.string.prov_signin_network_issue_content);
                        } else {
                            showProvErrdialog(
                                    R.string.prov_signin_oauth_failed_title,
                                    R.string.prov_signin_oauth_failed_content);
                        }
                    }

                    @Override
                    public void onLoginProgressUpdate(int progressCode, String progressMsg) {
                        Z7Logger.d(getTag(), "Received login progress update from livesdk, code = " + progressCode);
                        // Only progress code 3 shows the progress dialog; other codes are only
                        // logged.
                        if (progressCode == 3) {
                            setProvStatus(true);
                        }
                    }

                });

                // Fullscreen is applied only when the manager returned a dialog.
                if (getIntent().getBooleanExtra("isFirstTimeUse", false) && mLoginDialog != null) {
                    mLoginDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

            }

        });

    }

    /**
     * Builds the add-account bundle. The email serves as both user name and email address, and the
     * access token, expiration and refresh token come from the OAuth token. The connector text is
     * included when mValidateConnector is set and is empty otherwise. The nickname is added last.
     */
    Bundle initParamsFromUserInfo(OAuthLoginUserInfo userInfo) {
        String s = "";
        if (mValidateConnector) {
            s = mConnector.getText().toString();
        }

        OAuthLoginUserInfo.OAuthToken token = userInfo.getToken();
        Bundle params = fillParams(
                userInfo.getEmailAddress(),
                token.accessToken,
                token.expiration,
                token.refreshToken,
                userInfo.getEmailAddress(),
                s);

        params.putString("nickname", userInfo.getNickName());
        return params;
    }

    /**
     * Both overloads show nothing once the activity is being destroyed.
     */
    protected void showProvErrdialog(String title, String message) {
        if (!isDestroying()) {
            Dialog dialog = createErrDialog(title, message);
            dialog.show();
        }
    }

    protected void showProvErrdialog(int resId, int resId2) {
        if (!isDestroying()) {
            Dialog dialog = createErrDialog(getResources().getString(resId), getResources().getString(resId2));
            dialog.show();
        }
    }

    /**
     * Try again installs a fresh interrupt runnable, clears mLoginCancelled and restarts login.
     * Cancelling the dialog, for example with Back, quits the activity.
     */
    private Dialog createErrDialog(String title, String message) {
        CustomAlertDialog.Builder b = new CustomAlertDialog.Builder(this);

        b.setTitle(title);
        b.setMessage(message);

        b.setPositiveButton(getResources().getString(R.string.prov_signin_try_again),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startProvProgress(new Runnable() {

                            @Override
                            public void run() {
                                Z7Logger.i(getTag(), "cancel add account...");
                                mLoginCancelled = true;
                            }

                        });
                        // Cleared after startProvProgress so that a cancellation from the previous
                        // attempt does not block the new login's result.
                        mLoginCancelled = false;
                        loginWithOAuth();
                    }
                });

        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                quit();
            }
        });

        return b.create();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Only message 98 with result 4 is handled here as a created account, with the account id
        // taken from arg2; every other message goes to the superclass.
        if (msg.what == 98
                && msg.getData().getInt("result") == 4) {
            int accountId = msg.arg2;
            Z7Logger.v(getTag(), "New account added, accountId=" + accountId);

            String nickname = msg.getData().getString("nickname");
            // The extras are put on the launching intent itself, which finishProvisioning returns
            // as the result data.
            Intent intent = getIntent();
            intent.putExtra("account_id", accountId);
            intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
            intent.putExtra("nickname", nickname);

            stopProvProgress();
            finishProvisioning();

        } else {
            super.handleMessage(msg);
        }
    }

    private void finishProvisioning() {
        setResult(RESULT_OK, getIntent());
        quit();
    }

    /**
     * Only stores the runnable; showing the dialog is left to setProvStatus, which runs from the
     * login progress callback.
     */
    @Override
    protected void startProvProgress(Runnable interruptListener) {
        Z7Logger.v(getTag(), "startProvProgress");

        mProgressInteruptListener = interruptListener;
    }

    @Override
    protected void stopProvProgress() {
        Z7Logger.v(getTag(), "stopProvProgress");

        mProgressInteruptListener = null;
        // Hiding is posted to the UI thread so callers on any thread can use this method.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setProvStatus(false);
            }

        });
    }

    /**
     * Does nothing until setupDisplay has created the dialog. Showing is skipped during
     * destruction or when the dialog is already up; hiding happens only when it is showing, with
     * the animation stopped first. The flag is recorded even when showing is skipped, so onResume
     * can try again.
     */
    private void setProvStatus(boolean isProvisioning) {
        if (mProgressDialog != null) {
            mLoginValidationProgressIsShowing = isProvisioning;
            Z7Logger.v(getTag(), "setProvStatus [" + isProvisioning + "] dialog showing is "
                    + mProgressDialog.isShowing());

            if (isProvisioning && !isDestroying()) {
                if (!mProgressDialog.isShowing()) {
                    if (mProgressAnimation != null) {
                        mProgressAnimation.setVisibility(View.VISIBLE);
                        mProgressAnimation.startSyncAnimation();
                    }
                    mProgressDialog.show();
                }
            }
            else {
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

    @Override
    protected void handleDuplicateAccounts() {
        showProvErrdialog(R.string.prov_signin_duplicate_account_title,
                R.string.prov_signin_duplicate_account_content);
    }

    /**
     * Hides progress, then finishes. It is used on cancel, on error code 5 and after successful
     * provisioning.
     */
    protected void quit() {
        Z7Logger.v(getTag(), "quit");
        stopProvProgress();
        finish();
    }
}
