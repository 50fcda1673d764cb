/*
 * Base activity for the client's screens: it shows error and subscription dialogs raised by the
 * background service, starts device-admin and device-password screens when the service asks for
 * them, and drives app-lock and comScore foreground tracking from the lifecycle. onCreate resolves
 * the application, API resolver, service client and resource helper. onStart and onStop then
 * register and unregister mHandler and the connection listener. Service messages reach mHandler.
 * Error messages go through onError to the managed-dialog calls and onCreateDialog. Policy
 * requests are posted to a shared background handler, which asks the PIM service for an Intent and
 * starts it for a result that onActivityResult handles, using mPendingAccountId.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.util.Z7ErrorCode;

import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * Activity base class that shows service error dialogs and handles device policy callbacks.
 */
public class Z7AppBaseDialogActivity extends Activity implements DialogInterface.OnClickListener {

    /**
     * Request codes for the policy screens; onActivityResult uses them to tell policy results
     * apart from app-lock results.
     */
    protected static final int REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY = 30419;
    protected static final int REQUEST_CORE_SYSTEM_ENTER_PASSWORD = 30420;

    public static final String TAG = "Z7AppBaseDialogActivity";

    private MyConnectionListener mCallbackListener;

    /**
     * Receives system-manager callbacks and reacts only to account-removed events; any other event
     * id is logged and ignored.
     */
    private class MyConnectionListener extends Z7ConnectionListener {

        public MyConnectionListener(Handler h) {
            super(h);
        }

        @Override
        public void onCallback(Bundle callback) {
            Z7Logger.i(getClassTag(), "onCallback with bundle " + callback);

            Z7ServiceConstants.SystemCallbackType callbackType = Z7ServiceConstants.SystemCallbackType.fromId(callback
                    .getInt("event-id"));

            if (callbackType == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED) {
                // For this event the removed account's id arrives in the "result" int, not in a
                // dedicated key.
                int accountId = callback.getInt("result");

                accountRemoved(accountId);
            }
        }
    }

    /**
     * Account whose policy screen was launched last; set by the start methods and read in
     * onActivityResult and acknowledgeSecurityApplied to pick which PIM service to acknowledge or
     * remove.
     */
    protected int mPendingAccountId;
    protected ClientApplication mApp;
    protected ActivityApiResolver mApi;
    protected Z7ServiceClient mClient;
    /**
     * When true before onStart, registerEvents skips the error-dialog callback, so this activity
     * shows no service error dialogs.
     */
    protected boolean mDisableErrors;
    protected ResourceHelper mResourceHelper;
    /**
     * Static, so one subscription dialog is shared by every instance; handleSubscriptionErrors
     * builds a new one only while this is null.
     */
    protected static CustomAlertDialog mSubscriptionDialog;
    /**
     * Subclasses set this to opt in to app-lock: pausing, resuming and every key, touch or
     * trackball event then go through AppLock.
     */
    protected boolean isAppLockable = false;

    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the activity.
     * Policy requests are handed on to the shared background handler, with msg.arg1 carried as the
     * account id.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Z7Logger.v(getClassTag(), "handler:" + msg);
            // 93 is the service error event
            if (msg.what == ANSharedConstants.REPORT_DIALOG) {
                onError(msg);
            } else if (msg.what == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId()) {
                Z7Logger.v(getClassTag(), "handling Z7_CALLBACK_SET_DEVICE_ADMIN: " + String.valueOf(this));
                getUIActionHandler().post(new ActivityThreadRunnable(msg.arg1) {
                    @Override
                    public void run() {
                        startActivateDeviceAdminActivity(mAccountId);
                    }
                });
            } else if (msg.what == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId()) {
                getUIActionHandler().post(new ActivityThreadRunnable(msg.arg1) {
                    @Override
                    public void run() {
                        startEnterDevicePasswordActivity(mAccountId);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Z7Logger.v(getClassTag(), "onCreate");
        super.onCreate(savedInstanceState);

        // These lookups must run before onStart, because registerEvents uses mClient and mApi.
        mApp = (ClientApplication)getApplication();
        mApi = mApp.getApiResolver(this);
        mClient = mApp.getServiceClient();
        mResourceHelper = new ResourceHelper(getApplicationContext().getResources());

        // The listener forwards to mHandler, so system callbacks land on the same handler as the
        // service callbacks.
        mCallbackListener = new MyConnectionListener(mHandler);
    }

    @Override
    protected void onPause() {
        Z7Logger.v(getClassTag(), "onPause");
        super.onPause();
        
        Z7Logger.d(getClassTag(), "onPause, begin to call comScore.onExitForeground() method");
        comScore.onExitForeground();
        Z7Logger.d(getClassTag(), "onPause, finish to call comScore.onExitForeground() method");
        
        // Tells AppLock that a lockable screen left the foreground; it is paired with the check in
        // onResume.
        if (isAppLockable) {
            AppLock.lockedActivityPaused(this);
        }
    }

    @Override
    protected void onResume() {
        Z7Logger.v(getClassTag(), "onResume");
        super.onResume();
        
        Z7Logger.d(getClassTag(), "onResume, begin to call comScore.onEnterForeground() method");
        comScore.onEnterForeground();
        Z7Logger.d(getClassTag(), "onResume, finish to call comScore.onEnterForeground() method");
        
        if (isAppLockable) {
            // May put up the lock screen; its outcome comes back through the AppLock request codes
            // in onActivityResult.
            AppLock.lockActivityIfRequired(this);
        }
    }

    @Override
    protected void onRestart() {
        Z7Logger.v(getClassTag(), "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Z7Logger.v(getClassTag(), "onStop");

        super.onStop();
        // Callbacks are held only while the activity is started, so a stopped activity receives no
        // dialogs or policy requests.
        unregisterEvents();
    }

    @Override
    protected void onStart() {
        Z7Logger.v(getClassTag(), "onStart");
        super.onStart();
        registerEvents();
    }

    /**
     * Called from onStart. It registers the same mHandler for every event id, and handleMessage
     * tells the events apart by msg.what.
     */
    protected void registerEvents() {
        mClient.registerCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(),
                mHandler);
        mClient.registerCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(),
                mHandler);

        if (!mDisableErrors) {
            mClient.registerCallback(ANSharedConstants.REPORT_DIALOG, mHandler);
        }

        mApi.getSystemManager().registerCallback(mCallbackListener);
    }

    protected void unregisterEvents() {
        // The error-event registration is removed here whether or not mDisableErrors skipped it in
        // registerEvents.
        mClient.unRegisterCallback(93, mHandler);
        mClient.unRegisterCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(),
                mHandler);
        mClient.unRegisterCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(),
                mHandler);

        mApi.getSystemManager().unregisterCallback(mCallbackListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any user input restarts the lock countdown, so the screen locks only after a period
        // without input.
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.onTrackballEvent(event);
    }

    /**
     * Asks the account's PIM service for the device-admin Intent, passing a policy explanation
     * string. The Intent comes back asynchronously through the ServiceCallback.
     */
    protected void startActivateDeviceAdminActivity(int accountId) {
        mPendingAccountId = accountId;
        Bundle b = new Bundle();
        b.putString("extra_requested_intent", "requset_device_admin_intent");
        b.putString("extra_security_policy_explanation_message", getString(R.string.device_security_policies_explanation));
        mApi.getPIMService(mPendingAccountId).getPolicyIntent(new ServiceCallback<Intent>() {
            @Override
            public void onComplete(Intent result) {
                Z7Logger.i(getClassTag(), "startActivateDeviceAdminActivity intent is null " + (result == null));
                // If no Intent is returned, nothing is started, so no result comes back for this
                // account.
                if (null != result) {
                    startActivityForResult(result, REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY);
                }

            }
        }, b);
    }

    /**
     * Same flow as the device-admin request, but it also puts the account id into the request
     * bundle.
     */
    protected void startEnterDevicePasswordActivity(int accountId) {
        mPendingAccountId = accountId;

        Bundle b = new Bundle();
        b.putString("extra_requested_intent", "requset_device_password_intent");
                
        b.putInt("extra_account_id", mPendingAccountId);
        mApi.getPIMService(mPendingAccountId).getPolicyIntent(new ServiceCallback<Intent>() {
                @Override
                public void onComplete(Intent result) {
                    Z7Logger.i(TAG, "startEnterDevicePasswordActivity intent is null " + (result == null));
                    if (null != result) {
                        startActivityForResult(result, Z7AppBaseDialogActivity.REQUEST_CORE_SYSTEM_ENTER_PASSWORD);
                    }

                }
            }, b);
    }

    /**
     * Subscription errors get their own dialogs; every other error falls through to the generic
     * dialog.
     */
    protected void onError(Message msg) {
        if (!handleSubscriptionErrors(msg)) {
            showErrorDialog(msg.getData());
        }
    }

    protected void showErrorDialog(Bundle data) {
        if (data == null) {
            Z7Logger.e(TAG, "ErrorBundle contains no data.");
        } else {
            for (String k : data.keySet()) {
                Z7Logger.v(TAG, "ErrorBundle: key=" + k + ", value=" + data.get(k));
            }
            // Dialog id 1 is the generic error dialog in onCreateDialog; the bundle's
            // "EXTRA_DIALOG_TYPE" can pick another id such as 36.
            int id = 1;
            if (data.containsKey("EXTRA_DIALOG_TYPE")) {
                id = data.getInt("EXTRA_DIALOG_TYPE");
            }
            // Rebuilt from the activity's resources on each error, so the text is read from
            // current resources rather than from the copy made in onCreate.
            mResourceHelper = new ResourceHelper(getResources());

            // To ensure the error dialog box is always showed, we should remove it first then show it again.
            removeDialog(id);
            // showDialog with a cached id reuses the old dialog without calling onCreateDialog, so
            // without the removeDialog above, new bundle values would not appear.
            showDialog(id, data);
        }
    }

    /**
     * Returns true when the error is one of the subscription errors, so onError skips the generic
     * dialog. The bundle's "action" int is compared with the hashCode of each error constant.
     */
    protected boolean handleSubscriptionErrors(Message msg) {
        boolean isErrorHandled = false;
        int errorCode = msg.getData().getInt("action");
        if (Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode() == errorCode) {
            // Show dialog suggesting to renew local subscription or to consult with the carrier
            boolean localSubscriptionRenewalAvailable = SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this);
            Z7Logger.d(TAG, "Subscription expired. Local=" + localSubscriptionRenewalAvailable);

            // Sign-out and the handled flag apply even when a pending renewal reminder suppresses
            // the dialog below.
            mApp.signOutAllIMAccounts(this);
            isErrorHandled = true;

            // Show subscription error dialog unless a renewal reminder is pending
            if (!SubscriptionStatus.hasPendingSubscriptionRenewalReminder(this)) {
                // Dialog 12 offers a local renewal. Otherwise the carrier dialog is built once
                // into the shared field and shown as 35; its dismiss listener clears the field
                // again.
                if (localSubscriptionRenewalAvailable) {
                    showDialog(12);
                } else if (mSubscriptionDialog == null) {
                    mSubscriptionDialog = (CustomAlertDialog)SubscriptionStatus.getConsultYourCarrierDialog(errorCode, this,
                            false);
                    showDialog(35);
                }
            }
        } else
            if (Z7ErrorCode.Z7_ERR_API_USER_NOT_FOUND.hashCode() == errorCode
                    || Z7ErrorCode.Z7_ERR_API_SUBSCRIPTION_NOT_FOUND.hashCode() == errorCode) {
                isErrorHandled = true;

                // A new user-not-found dialog is built and shown only when no subscription dialog
                // is already held in the shared field.
                if (mSubscriptionDialog == null) {
                    String extraMessage = msg.getData().getString("message");
                    mSubscriptionDialog = SubscriptionStatus.getUserNotFoundDialog(this, extraMessage);
                    showDialog(37);
                }
            }
        return isErrorHandled;
    }

    /**
     * Hook for subclasses, called from the connection listener; here it only logs.
     */
    protected void accountRemoved(int accountId) {
        Z7Logger.i(TAG, "Account with ID " + accountId + " removed.");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Default handler for the simple alert dialogs 29 to 31: any button just dismisses.
        dialog.dismiss();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        // Generic error dialog. A numeric "err_code" takes precedence, and its title and text come
        // from ResourceHelper, with the "isp" value used when it is non-empty. Otherwise the raw
        // "subject" and "message" strings are used.
        case 1:
            {
                final Object errCodeObj = args.get("err_code");
                final String subject, message;
                if (errCodeObj != null) {
                    // Assumes "err_code" was stored as an Integer; a value of another type would
                    // fail this cast.
                    int errCode = ((Integer)errCodeObj).intValue();
                    String isp = args.getString("isp");
                    subject = mResourceHelper.getErrorTitle(errCode);
                    if (isp != null && isp.length() > 0) {
                        message = mResourceHelper.getErrorText(errCode, null, isp);
                    } else {
                        message = mResourceHelper.getErrorText(errCode);
                    }
                } else {
                    subject = args.getString("subject");
                    message = args.getString("message");
                }

                // Empty or missing text falls back to general strings, so the dialog never shows
                // blank fields.
                String sub = (subject == null || subject.length() == 0)
                        ? getString(R.string.general_error_text) : subject;

                String msg = (message == null || message.length() == 0)
                        ? getString(R.string.general_unknown_error_msg_text) : message;

                return getDialog(android.R.drawable.ic_dialog_alert, sub, msg);

            }

        case 29:
            return Utility.getSimpleTitleTextAlertDialog(this, mResourceHelper
                    .getForISP("msn_credentials_page_save_password_alert_title"),
                    mResourceHelper.getForISP("msn_credentials_page_save_password_alert_text"),
                    this);

        case 30:
            return Utility.getSimpleTitleTextAlertDialog(this, mResourceHelper
                    .getForISP("msn_credentials_page_autosignin_alert_title"),
                    mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_text"),
                    this);

        // Joins the auto-sign-in and save-password texts with a blank line into one alert.
        case 31:
            final String title = mResourceHelper
                    .getForISP("msn_credentials_page_autosignin_alert_title");
            final String msg = mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_text") + "\n\n"
                    + mResourceHelper.getForISP("msn_credentials_page_save_password_alert_text");
            return Utility.getSimpleTitleTextAlertDialog(this, title, msg, this);

        case 35:
            // The dialog itself was built in handleSubscriptionErrors; if the field is null, the
            // switch breaks out and the method falls back to super.
            if (mSubscriptionDialog != null) {
                mSubscriptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSubscriptionDialog = null;
                    }
                });
                return mSubscriptionDialog;
            }
            break;

        case 37:
            if (mSubscriptionDialog != null) {
                return mSubscriptionDialog;
            }
            break;

        case 12:
            return SubscriptionStatus.getSubscriptionExpiredDialog(this, false);

        case 36:

            // A missing subject becomes a single space rather than null.
            final String subject = args.getString("subject") == null ? " " : args.getString("subject");
            final String message = args.getString("message");
            return getDialog(android.R.drawable.ic_dialog_info, subject, message);

        default:
            return super.onCreateDialog(id, args);
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Builds an OK-only dialog with an inflated custom title view and message view. Both subject
     * and message are set on the inflated TextViews.
     */
    private Dialog getDialog(int icon, final String subject, final String message) {
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflate the main message text
        View titleLayout = factory.inflate(R.layout.prov_error_title, null);
        View view = factory.inflate(R.layout.prov_error, null);
        TextView tw = (TextView)titleLayout.findViewById(R.id.title);
        tw.setText(subject);
        tw = (TextView)view.findViewById(R.id.text);
        tw.setText(message);
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                .setIcon(icon)
                .setCustomTitle(titleLayout)
                .setTitle(subject)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	Z7Logger.i(TAG, "onClick: finishing error activity");
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }

    /**
     * Fills an optional title bar; each view is looked up by id and skipped when the layout lacks
     * it. An empty mailbox name shows the product name. A null icon id hides the icon, taking no
     * space.
     */
    public void fillTitle(String mailBoxName, Integer mailBoxIconId, int newEmailsCount) {

        if (TextUtils.isEmpty(mailBoxName)) {
            mailBoxName = getResources().getString(R.string.general_product_name);
        }

        TextView mailboxName = (TextView)findViewById(R.id.left_text);
        if (mailboxName != null) {
            mailboxName.setText(mailBoxName);
            mailboxName.setVisibility(View.VISIBLE);
            // When a name is shown, the rating bar is made invisible so it does not overlap the
            // text.
            View tRatingBar = findViewById(R.id.ratingbar);
            if (null != tRatingBar) {
                tRatingBar.setVisibility(View.INVISIBLE);
            }

        }

        ImageView mailboxIcon = (ImageView)findViewById(R.id.left_icon);
        if (mailboxIcon != null) {
            if (mailBoxIconId != null) {
                mailboxIcon.setImageResource(mailBoxIconId.intValue());
                mailboxIcon.setVisibility(View.VISIBLE);
            } else {
                mailboxIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validates a nickname for accountId. Null returns false silently. Blank or duplicate names
     * show an alert and return false. Example: accountId 4 with " Work " is trimmed to "Work", and
     * any other account named "Work" makes it a duplicate.
     */
    protected boolean verifyAccountName(String accountName, int accountId) {
        if (accountName == null) {
            return false;
        }

        accountName = accountName.trim();
        int error = 0;
        if (accountName.length() == 0) {
            error = R.string.error_empty_nickname;
        } else {
            Cursor c = getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                    new String[] {
                     "account_id", "name"
                    },
                    "account_id!=? AND name=?", new String[] {
                     String.valueOf(accountId), accountName
                    }, null);

            // A null cursor counts as no duplicate, so the name passes.
            if (c != null) {
                try {
                    if (c.getCount() != 0) {
                        error = R.string.error_duplicate_nickname;
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (error != 0) {
            new CustomAlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.msg_storage_lb_account_nickname)
                    .setPositiveButton(R.string.button_ok, null).setMessage(error).create()
                    .show();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.d(getClassTag(), "Received activity result req:" + requestCode + " res:" + resultCode
                + " data:" + data);
        switch (requestCode) {
        // App-lock outcome: OK continues here; cancelling sends the user to the home screen and
        // finishes this activity. Other result codes do nothing.
        case AppLock.REQUEST_CODE_DISPLAY_APP_LOCK_PASSWORD_ENTRY:
        case AppLock.REQUEST_CODE_APP_LOCK_REQUIRED:
            // A cancelled account selection returns to the home screen
            if (Activity.RESULT_OK == resultCode) {
                // do nothing
            } else if (Activity.RESULT_CANCELED == resultCode) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                finish();
            }
            break;
        case REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY:
        case REQUEST_CORE_SYSTEM_ENTER_PASSWORD:
            // Any result other than OK, including a cancel, removes the pending account, so
            // declining the policies drops that account.
            if (resultCode == Activity.RESULT_OK) {
                Z7Logger.i(TAG, "user accepted device policies, acknowledging service...");
                acknowledgeSecurityApplied();
            } else {
                Z7Logger.i(TAG, "user rejected device policies, removing account...");
                mApi.getPIMService(mPendingAccountId).removeAccount();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    protected void acknowledgeSecurityApplied() {
        mApi.getPIMService(mPendingAccountId).acknowledgeSecurityApplied();
    }

    private boolean mIsDestroying = false;

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so isDestroying is already true during teardown.
        mIsDestroying = true;

        Z7Logger.v(getClassTag(), "onDestroy");
        super.onDestroy();
    }

    public boolean isDestroying() {
        return mIsDestroying || isFinishing();
    }

    /**
     * Static soft reference: one listener is shared across instances and is rebuilt only if the
     * garbage collector has cleared it.
     */
    private static SoftReference<NoOpListener> mNoOpListener = null;

    private static class NoOpListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
        } // do nothing

    }

    /**
     * Returns a click listener that does nothing, reusing the cached instance when it is still
     * alive.
     */
    public NoOpListener getNoOpListener() {
        NoOpListener tListener = (mNoOpListener == null) ? null : mNoOpListener.get();
        if (tListener == null) {
            tListener = new NoOpListener();
            mNoOpListener = new SoftReference<NoOpListener>(tListener);
        }
        return tListener;
    }

    private static final Object key = new Object();

    private static CustomHandler uiActionHandler = null;

    /**
     * Lazily creates one handler shared by every instance, running on the application's background
     * looper; the lock stops two callers from creating two handlers.
     */
    protected CustomHandler getUIActionHandler() {
        synchronized (key) {
            if (uiActionHandler == null) {
                uiActionHandler = new CustomHandler(mApp.getBackgroundLooper());
            }
        }
        return uiActionHandler;
    }

    /**
     * Handler that can drop repeat posts: postUniqueAction queues a task only when no task with
     * the same name is still pending.
     */
    protected static class CustomHandler extends Handler {
        Vector<String> uniqueActions = new Vector<String>();

        public CustomHandler(Looper looper) {
            super(looper);
        }

        synchronized public boolean postUniqueAction(Runnable r, String actionName) {
            // An already pending name returns true without posting, so callers treat the repeat as
            // accepted.
            if (!uniqueActions.contains(actionName)) {
                uniqueActions.add(actionName);
                final String actionId = actionName;
                final Runnable task = r;
                Runnable newTask = new Runnable() {
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // The name is released in finally, so a task that throws still lets
                            // the same action be posted again.
                            uniqueActions.remove(actionId);
                        }
                    };
                };
                boolean result = super.post(newTask);
                if (!result) {
                    // If the looper refuses the post, the name is released right away, because the
                    // task will never run to release it.
                    uniqueActions.remove(actionId);
                }
                return result;
            } else {
                return true;
            }
        }
    }

    /**
     * Runnable that carries the account id from the service message to the code it runs.
     */
    protected abstract static class ActivityThreadRunnable implements Runnable {
        protected int mAccountId;

        public ActivityThreadRunnable(int accountId) {
            mAccountId = accountId;
        }
    }

    /**
     * Adds the concrete subclass name to the tag, so logs show which screen wrote them.
     */
    protected String getClassTag() {
        return TAG + ":" + getClass().getSimpleName();
    }

    protected void handleExtras(Intent intent) {
        // A relogin request without "account_id" passes -1, which finds no account in
        // launchReloginIntent and is only logged.
        if (intent.getBooleanExtra("relogin", false)) {
            int accountId = intent.getIntExtra("account_id", -1);
            launchReloginIntent(accountId);
        } else {
            // generic error message
            String message = intent.getStringExtra("message");
            if (message != null) {
                startActivity(new Intent(this, ErrorActivity.class).putExtra("message",
                        message));
            }
        }

    }
    
    /**
     * Looks up the account's user name and scope and starts the relogin screen: the OAuth one when
     * the resource flag is 1, otherwise the standard one. Column indexes follow the projection
     * order: 0 user name, 2 scope.
     */
    public void launchReloginIntent(int accountId) {
        Cursor account = getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                new String[] {
                 "user_name", "name", "scope"
                }, "account_id=" + accountId,
                null, null);
        if (account != null) {
            try {
                if (!account.moveToFirst()) {
                    Z7Logger.w(TAG, "failed to find account " + accountId);
                } else {
                    Z7Logger.v(TAG, "relogin required for account " + accountId);
                    Intent login;
                    if(isOAuthEnabled()){
                        login = new Intent(this, EASOutlookReloginActivity.class);
                    } else {
                        login = new Intent(this, AccountReloginActivity.class);
                    }
                    login.putExtra("scope", account.getInt(2));
                    login.putExtra("username", account.getString(0));
                    login.putExtra("account_id", accountId);
                    startActivity(login);
                }
            } finally {
                account.close();
            }
        }
    }
    
    protected boolean isOAuthEnabled() {
        return getResources().getInteger(R.integer.microsoft_oauth_enabled) == 1;
    }

}
