/*
 * Provides the shared base for the app's screens, built on a sliding-menu fragment activity.
 * During onCreate it installs placeholder content and menu views if a subclass has not set them,
 * then wires up the application object, API resolver, service client and a resource helper.
 * onStart and onStop register and drop service callbacks, so events reach mHandler only while the
 * screen is started. mHandler routes error events into subscription handling or a bundle-driven
 * dialog, and routes device-policy events into a policy intent fetched from the PIM service; that
 * intent's activity result either acknowledges the policy or removes the pending account. It also
 * restarts an app-lock timer on input when isAppLockable is set, reports foreground changes to
 * comScore, and lazily builds an OAuth manager from resource strings.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.microsoft.live.LiveLogManager;
import com.microsoft.live.OAuthLogger;
import com.microsoft.live.OAuthManager;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.util.Z7ErrorCode;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.ref.SoftReference;
import java.util.Vector;

/**
 * Z7AppBaseActivity is a base class for all activity classes which are used in all customers.
 */
public class Z7AppBaseActivity extends SlidingFragmentActivity implements DialogInterface.OnClickListener {
    
    // Constants
    public static final String TAG = "Z7AppBaseActivity";
    
    // Constants for requests of SUB-ACTIVITIES
    protected static final int REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY = 30419;
    /**
     * Request codes passed to startActivityForResult for the two device-policy screens;
     * onActivityResult treats both codes alike, so either screen's result acknowledges the policy
     * or removes the account held in mPendingAccountId.
     */
    protected static final int REQUEST_CORE_SYSTEM_ENTER_PASSWORD = 30420;
    
    // Controller objects
    protected Z7ServiceClient mClient;
    protected ActivityApiResolver mApi;
    
    /**
     * When true before onStart runs, registerEvents skips the error-event registration, so onError
     * is not reached for service errors on this screen.
     */
    protected boolean mDisableErrors;
    
    /**
     * Account for which a device policy request is pending.
     */
    protected int mPendingAccountId;
    
    /**
     * A delegate class for utility methods around resources-based UI manipulations.
     */
    protected ResourceHelper mResourceHelper;
    
    /**
     * Process-wide soft cache for the no-op click listener; getNoOpListener recreates the listener
     * when the collector has cleared the reference.
     */
    private static SoftReference<NoOpListener> mNoOpListener = null;
    /**
     * Lock object guarding the lazy creation of uiActionHandler in getUIActionHandler.
     */
    private static final Object key = new Object();
    
    /**
     * One handler shared by every instance of this class and its subclasses, created on first use
     * from the application's background looper.
     */
    private static CustomHandler uiActionHandler = null;
    
    static {
        // Pass Logging through to Z7Logging
        LiveLogManager.setLogger(new OAuthLogger() {
            
            // Runs once when the class loads: each level of the Live SDK logger forwards tag and
            // text unchanged to the matching Z7Logger level, so OAuth messages land in the app's
            // own log.
            public void i(String tag, String string) {
                Z7Logger.i(tag, string);
            }
            
            public void e(String tag, String string) {
                Z7Logger.e(tag, string);
            }
            
            public void w(String tag, String string) {
                Z7Logger.w(tag, string);
            }
            
            public void d(String tag, String string) {
                Z7Logger.d(tag, string);
            }
            
            public void v(String tag, String string) {
                Z7Logger.v(tag, string);
            }
        });
    }
    
    /**
     * Cast from getApplication in onCreate; it also supplies the background looper for the shared
     * handler and the sign-out used on subscription expiry.
     */
    protected ClientApplication mApp;
    
    /**
     * Subscription dialog.
     */
    protected static CustomAlertDialog mSubscriptionDialog;
    
    /**
     * Set by the setBehindContentView and setContentView overrides below; onCreate reads them
     * after super.onCreate to decide whether to install placeholder views.
     */
    private boolean mSetBehindContentViewCalled;
    private boolean mSetContentViewCalled;
    
    private final Paint paint = new Paint();
    private final ColorMatrix matrix = new ColorMatrix();
    
    @Override
    public void setBehindContentView(int id) {
        super.setBehindContentView(id);
        mSetBehindContentViewCalled = true;
    }
    
    @Override
    public void setBehindContentView(View view) {
        super.setBehindContentView(view);
        mSetBehindContentViewCalled = true;
    }
    
    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        super.setBehindContentView(view, params);
        mSetBehindContentViewCalled = true;
    }
    
    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        mSetContentViewCalled = true;
    }
    
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mSetContentViewCalled = true;
    }
    
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mSetContentViewCalled = true;
    }
    
    /**
     * Whether the locking timer and lock check is enabled.
     */
    protected boolean isAppLockable = false;
    
    /**
     * By default the view being shown in the SlidingFragmentActivity is being used as Menu and front at the same time
     *
     * So we reset it before creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Z7Logger.v(getClassTag(), "onCreate");
        super.onCreate(savedInstanceState);

        // A subclass that sets its menu only after super.onCreate returns still gets a placeholder
        // here first; the empty menu is made unswipeable, and setupSlidingMenu turns sliding back
        // on.
        if (!mSetBehindContentViewCalled) {
            setBehindContentView(new View(this));
            getSlidingMenu().setSlidingEnabled(false);
        }
        // Likewise, an empty View stands in for the content until the subclass replaces it, so the
        // sliding base always has both views.
        if (!mSetContentViewCalled) {
            setContentView(new View(this));
        }
        
        // These lookups must finish before onStart, because registerEvents uses mClient, mApi and
        // mCallbackListener without null checks.
        mApp = (ClientApplication)getApplication();
        mApi = mApp.getApiResolver(this);
        mClient = mApp.getServiceClient();
        this.mResourceHelper = new ResourceHelper(getApplicationContext().getResources());
        // The listener is built around mHandler; its onCallback reacts only to account-removed
        // events, which it passes to accountRemoved.
        this.mCallbackListener = new MyConnectionListener(mHandler);

        // Microsoft accounts feature enabled ?
        if (getResources().getInteger(R.integer.microsoft_oauth_enabled) == 1) {
            // Only the integer value 1 enables OAuth; any other value leaves isOAuthEnabled
            // returning false.
            mOAuthIsEnabled = true;
        }
    }

    // Microsoft accounts feature enablement
    private boolean mOAuthIsEnabled = false;

    @Override
    protected void onPause() {
        Z7Logger.v(getClassTag(), "onPause");
        super.onPause();
        Z7Logger.d(getClassTag(), "onPause, begin to call comScore.onExitForeground() method");
        // comScore tracking is paired: exit here and enter in onResume, so each visible period
        // falls between the two calls.
        comScore.onExitForeground();
        Z7Logger.d(getClassTag(), "onPause, finish to call comScore.onExitForeground() method");
        // With app lock on, pausing hands the activity to AppLock, and onResume asks AppLock
        // whether the lock screen must be shown; a cancelled lock screen is handled in
        // onActivityResult.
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
            AppLock.lockActivityIfRequired(this);
        }
    }
    
    protected void onRestart() {
        Z7Logger.v(getClassTag(), "onRestart");
        super.onRestart();
    }
    
    /**
     * onStop is being called both when going into background or when finishing.
     */
    protected void onStop() {
        Z7Logger.v(getClassTag(), "onStop");
        super.onStop();
        
        // Callbacks are dropped on stop and re-added in onStart, so events arriving while the
        // screen is stopped reach neither mHandler nor mCallbackListener.
        unregisterEvents();
    }
    
    /**
     * onStart is being called both after coming from background or from starting.
     */
    protected void onStart() {
        Z7Logger.v(getClassTag(), "onStart");
        super.onStart();
        
        registerEvents();
    }
    
    /**
     * Used internally by the Framework. Override if you are interested in various system callbacks.
     */
    protected void registerEvents() {
        // The two device-policy events are registered on every start; each one leads mHandler to
        // fetch and launch a policy intent.
        mClient.registerCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(), mHandler);
        mClient.registerCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(), mHandler);
        // mDisableErrors is read only here, so changing it while the activity is started takes
        // effect at the next onStart.
        if (!mDisableErrors) {
            // 93: error event
            mClient.registerCallback(ANSharedConstants.REPORT_DIALOG, mHandler);
        }
        
        mApi.getSystemManager().registerCallback(mCallbackListener);
    }
    
    /**
     * Used internally by the Framework. Override if you are interested in various system callbacks.
     */
    protected void unregisterEvents() {
        // Unregisters the error event unconditionally, whether or not registerEvents added it.
        mClient.unRegisterCallback(93, mHandler);
        mClient.unRegisterCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId(), mHandler);
        mClient.unRegisterCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getEventId(), mHandler);
        
        mApi.getSystemManager().unregisterCallback(mCallbackListener);
    }
    
    /**
     * Restarts the app lock timer on user input.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press restarts the lock timer before normal dispatch; the event is still passed
        // on and its result returned unchanged.
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Restarts the app lock timer on user input.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Same timer restart as onKeyDown, applied to every touch dispatched to this window.
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Restarts the app lock timer on user input.
     */
    public boolean onTrackballEvent(MotionEvent ev) {
        // Same timer restart for trackball input.
        if (isAppLockable) {
            AppLock.restartAppLockTimer(this);
        }
        return super.onTrackballEvent(ev);
    }
    
    /**
     * Abstract runnable for most activity-thread related tasks.
     */
    protected static abstract class ActivityThreadRunnable implements Runnable {
        /**
         * Carries the account id from msg.arg1 into a runnable posted to the shared handler,
         * because the runnable runs later, after the message itself has been handled.
         */
        protected int mAccountId;
        
        public ActivityThreadRunnable(int accountId) {
            mAccountId = accountId;
        }
    }
    
    /**
     * Common callback handler
     */
    public Handler mHandler = new Handler() {
        // Created with the no-argument Handler constructor, so it delivers on the looper of the
        // thread that constructs the activity. Error events go to onError. Each of the two policy
        // events posts a runnable, carrying the account id from arg1, to the shared
        // uiActionHandler; that runnable fetches and starts the matching policy screen.
        public void handleMessage(Message msg) {
            Z7Logger.v(getClassTag(), "handler:" + msg);
            if (msg.what == ANSharedConstants.REPORT_DIALOG) {
                onError(msg);
            } else if (msg.what == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SET_DEVICE_ADMIN.getEventId()) {
                Z7Logger.v(getClassTag(), "handling Z7_CALLBACK_SET_DEVICE_ADMIN: " + this);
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
    
    /**
     * Starts the activity to activate the device administration.
     * @param accountId
     */
    protected void startActivateDeviceAdminActivity(int accountId) {
        // Stores the account first because the result arrives later in onActivityResult, which
        // acts on mPendingAccountId; a second policy request made before the first result
        // overwrites it.
        mPendingAccountId = accountId;
        Bundle b = new Bundle();
        b.putString("extra_requested_intent", "requset_device_admin_intent");
        b.putString("extra_security_policy_explanation_message",
                getString(R.string.device_security_policies_explanation));
        // The bundle tells the PIM service which intent to build and supplies the explanation
        // text. When the callback yields null, nothing is started and no activity result ever
        // arrives for this account.
        mApi.getPIMService(mPendingAccountId).getPolicyIntent(new ServiceCallback<Intent>() {
            @Override
            public void onComplete(final Intent result) {
                Z7Logger.i(getClassTag(), "startActivateDeviceAdminActivity intent is null " + (result == null));
                if (result != null) {
                    startActivityForResult(result, REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY);
                }
            }
        }, b);
    }
    
    /**
     * Starts the activity to require password from the user.
     * @param accountId
     */
    protected void startEnterDevicePasswordActivity(int accountId) {
        // Same flow as the device-admin request, but asks for the password intent and also passes
        // the account id inside the bundle.
        mPendingAccountId = accountId;
        Bundle b = new Bundle();
        b.putString("extra_requested_intent", "requset_device_password_intent");
        b.putInt("extra_account_id", mPendingAccountId);
        mApi.getPIMService(mPendingAccountId).getPolicyIntent(new ServiceCallback<Intent>() {
            
            @Override
            public void onComplete(final Intent result) {
                Z7Logger.i("Z7AppBaseActivity", "startEnterDevicePasswordActivity intent is null " + (result == null));
                if (result != null) {
                    startActivityForResult(result, REQUEST_CORE_SYSTEM_ENTER_PASSWORD);
                }
            }
        }, b);
    }
    
    /**
     * Subscription errors get their own dialogs; any other error is shown as a generic dialog
     * built from the message bundle.
     */
    protected void onError(Message msg) {
        if (!handleSubscriptionErrors(msg)) {
            showErrorDialog(msg.getData());
        }
    }
    
    /**
     * @param data
     */
    protected void showErrorDialog(Bundle data) {
        if (data == null) {
            Z7Logger.e(TAG, "ErrorBundle contains no data.");
        } else {
            for (String k : data.keySet()) {
                Z7Logger.v(TAG, "ErrorBundle: key=" + k + ", value=" + data.get(k));
            }
            
            // The dialog id defaults to 1, the generic error dialog, unless the bundle names
            // another type such as 36.
            int id = 1;
            if (data.containsKey("EXTRA_DIALOG_TYPE")) {
                id = data.getInt("EXTRA_DIALOG_TYPE");
            }
            
            // Try to update language.
            mResourceHelper = new ResourceHelper(getResources());
            
            // Managed dialogs are cached per id, so removing the old one first forces
            // onCreateDialog to run again with this bundle instead of reshowing the previous
            // error's text.
            removeDialog(id);
            showDialog(id, data);
        }
    }
    
    /**
     * Checks current state and handles subscription related error.
     * @param msg
     * @return TRUE if the message is subscription-related.
     */
    protected boolean handleSubscriptionErrors(Message msg) {
        boolean isErrorHandled = false;
        // The error code arrives as the int stored under "action" and is compared with the
        // hashCode of each Z7ErrorCode constant.
        int errorCode = msg.getData().getInt("action");
        if (Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode() == errorCode) {
            boolean localSubscriptionRenewalAvailable = SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this);
            Z7Logger.d(TAG, "Subscription expired. Local=" + localSubscriptionRenewalAvailable);
            // On expiry all IM accounts are signed out, and the error counts as handled even when
            // no dialog follows.
            mApp.signOutAllIMAccounts(this);
            
            isErrorHandled = true;
            // No dialog is shown while a renewal reminder is pending. Otherwise dialog 12 offers
            // local renewal; failing that, the carrier dialog is built once and shown as 35, and a
            // repeat error while the field is still set shows nothing.
            if (!SubscriptionStatus.hasPendingSubscriptionRenewalReminder(this)) {
                // Check if the user purchased a subscription recently and show him message for renewal
                if (localSubscriptionRenewalAvailable) {
                    showDialog(12);
                } else if (mSubscriptionDialog == null) {
                    // mSubscriptionDialog is static and so shared by every activity; only the
                    // dismiss listener set in onCreateDialog clears it.
                    mSubscriptionDialog =
                            (CustomAlertDialog)SubscriptionStatus
                                    .getConsultYourCarrierDialog(errorCode, this, false/* hasSubscriptionInfo */);
                    
                    showDialog(35);
                }
            }
        } else if ((Z7ErrorCode.Z7_ERR_API_USER_NOT_FOUND.hashCode() == errorCode)
                || (Z7ErrorCode.Z7_ERR_API_SUBSCRIPTION_NOT_FOUND.hashCode() == errorCode)) {
            isErrorHandled = true;
            // For user or subscription not found, the service message is folded into the dialog,
            // which is built only when no subscription dialog is pending and is then shown as 37.
            if (mSubscriptionDialog == null) {
                String extraMessage = msg.getData().getString("message");
                mSubscriptionDialog = SubscriptionStatus.getUserNotFoundDialog(this, extraMessage);
                showDialog(37);
            }
        }
        
        return isErrorHandled;
    }
    
    /**
     * Hook called by the system listener when an account is removed; the base version only logs
     * the id.
     */
    protected void accountRemoved(int accountId) {
        Z7Logger.i(TAG, "Account with ID " + accountId + " removed.");
    }
    
    /**
     * Dismisses the dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Used as the button listener for dialogs 29 to 31, where any button just closes the
        // dialog.
        dialog.dismiss();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case 1: // error dialog
            String msg;
            Object errCodeObj = args.get("err_code");
            String title;
            
            // With an error code, the title and text come from the resource helper, and a
            // non-empty isp selects the ISP-specific text. For example, err_code present with isp
            // "" uses the one-argument getErrorText. Without a code, the bundle's subject and
            // message are used as given.
            if (errCodeObj != null) {
                int errCode = (Integer)errCodeObj;
                String isp = args.getString("isp");
                
                title = mResourceHelper.getErrorTitle(errCode);
                
                if (isp != null && isp.length() > 0) {
                    msg = mResourceHelper.getErrorText(errCode, null, isp);
                } else {
                    msg = mResourceHelper.getErrorText(errCode);
                }
            } else {
                title = args.getString("subject");
                msg = args.getString("message");
            }
            
            // A null or empty title or message falls back to a generic string, so the dialog never
            // shows blank text.
            if (title == null || title.length() == 0) {
                title = getString(R.string.general_error_text);
            }
            
            if (msg == null || msg.length() == 0) {
                msg = getString(R.string.general_unknown_error_msg_text);
            }
            
            return getDialog(android.R.drawable.ic_dialog_alert, title, msg);
        
        case 12: // subscription expired
            return SubscriptionStatus.getSubscriptionExpiredDialog(this, false/* hasSubscriptionInfo */);
        
        case 29: // save password hint
            // Hints 29 to 31 use ISP-specific strings; 31 joins the auto sign-in text and the
            // save-password text with a blank line, under the auto sign-in title.
            return Utility.getSimpleTitleTextAlertDialog(
                    this,
                    mResourceHelper.getForISP("msn_credentials_page_save_password_alert_title"),
                    mResourceHelper.getForISP("msn_credentials_page_save_password_alert_text"),
                    this);
        
        case 30: // auto sign-in hint
            return Utility.getSimpleTitleTextAlertDialog(
                    this,
                    mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_title"),
                    mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_text"),
                    this);
        
        case 31: // auto sign-in and save password hint
            final String msnAutoSignInTitle =
                    mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_title");
            final String msnAutoSignInText =
                    mResourceHelper.getForISP("msn_credentials_page_autosignin_alert_text")
                            + "\n\n"
                            + mResourceHelper
                                    .getForISP("msn_credentials_page_save_password_alert_text");
            
            return Utility.getSimpleTitleTextAlertDialog(this, msnAutoSignInTitle,
                    msnAutoSignInText, this);
        
        case 35: // consult your carrier
            // The prepared static dialog is returned as is, and its dismiss listener clears the
            // static field so a later error can build a fresh one. If the field is null, the case
            // breaks to the base implementation.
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
        
        case 36: // general message
            String subject = args.getString("subject");
            // A single space stands in for a missing subject; the message is passed through even
            // when null.
            if (subject == null) {
                subject = " ";
            }
            msg = args.getString("message");
            return getDialog(android.R.drawable.ic_dialog_info, subject, msg);
        
        case 37: // user or subscription not found
            // Same reuse as 35; with no prepared dialog, this case falls through to default and
            // the base implementation.
            if (mSubscriptionDialog != null) {
                mSubscriptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSubscriptionDialog = null;
                    }
                });
                return mSubscriptionDialog;
            }
        
        default:
            break;
        }
        
        return super.onCreateDialog(id, args);
    }
    
    /**
     * Builds the alert from an inflated title view and content view; the OK button only dismisses,
     * and the dialog can also be cancelled with back.
     */
    private Dialog getDialog(int icon, String title, String msg) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogViewTitle = factory.inflate(R.layout.prov_error_title, null);
        View dialogViewContent = factory.inflate(R.layout.prov_error, null);
        
        TextView text_ratingbar = (TextView)dialogViewTitle.findViewById(R.id.title);
        text_ratingbar.setText(title);
        TextView text = (TextView)dialogViewContent.findViewById(R.id.text);
        text.setText(msg);
        
        CustomAlertDialog.Builder builder =
                new CustomAlertDialog.Builder(this).setIcon(icon).setCustomTitle(dialogViewTitle)
                        .setTitle(title).setView(dialogViewContent).setCancelable(true)
                        .setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        Z7Logger.i("Z7AppBaseActivity",
                                                "onClick: finishing error activity");
                                        dlg.dismiss();
                                    }
                                });
        
        CustomAlertDialog alert = builder.create();
        
        return alert;
    }
    
    /**
     * A null or empty title becomes the product name. Each view is looked up by id and skipped
     * when the layout lacks it. Showing the title hides the rating bar, and a null icon id hides
     * the left icon entirely.
     */
    public void fillTitle(String title, Integer leftIconId, int startingFrom) {
        if (TextUtils.isEmpty(title)) {
            title = getResources().getString(R.string.general_product_name);
        }
        
        TextView titleTextView = (TextView)findViewById(R.id.left_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
            
            View ratingBar = findViewById(R.id.ratingbar);
            if (ratingBar != null) {
                ratingBar.setVisibility(View.INVISIBLE);
            }
        }
        
        ImageView leftIcon = (ImageView)findViewById(R.id.left_icon);
        if (leftIcon != null) {
            if (leftIconId != null) {
                leftIcon.setImageResource(leftIconId);
                leftIcon.setVisibility(View.VISIBLE);
            } else {
                leftIcon.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Returns true only for a non-null name that is non-empty after trimming and not used by any
     * other account; on failure an alert explains why. Example: accountId 3 and " Work " trims to
     * "Work" and queries for accounts named Work whose account_id is not 3; one row marks it a
     * duplicate and returns false. A null name returns false with no alert.
     */
    protected boolean verifyAccountName(String newAccName, int accountId) {
        boolean isAccountNameValid = false;
        
        if (newAccName != null) {
            newAccName = newAccName.trim();
            
            int message = 0;
            
            if (newAccName.length() == 0) {
                message = R.string.error_empty_nickname;
            } else {
                Cursor c =
                        getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                                new String[] {"account_id", "name"},
                                "account_id!=? AND name=?",
                                new String[] {String.valueOf(accountId), newAccName}, null);
                
                // A null cursor leaves message at 0, so the name is accepted.
                if (c != null) {
                    try {
                        int cnt = c.getCount();
                        if (cnt != 0) { // check only for duplicates
                            message = R.string.error_duplicate_nickname;
                        }
                    } finally {
                        c.close();
                    }
                }
            }
            
            if (message != 0) {
                new CustomAlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.msg_storage_lb_account_nickname)
                        .setPositiveButton(R.string.button_ok, null).setMessage(message).create()
                        .show();
            } else {
                isAccountNameValid = true;
            }
        }
        
        return isAccountNameValid;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Z7Logger.d(getClassTag(), "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
        switch (requestCode) {
        // Cancelling the lock screen sends the user to the home screen and finishes this activity;
        // any other result for these codes does nothing.
        case AppLock.REQUEST_CODE_DISPLAY_APP_LOCK_PASSWORD_ENTRY:
        case AppLock.REQUEST_CODE_APP_LOCK_REQUIRED:
            // Cancelled: go to the home screen and close this activity
            if (resultCode == RESULT_CANCELED) {
                startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"));
                finish();
            }
            break;
        
        case REQUEST_CORE_SYSTEM_ADMIN_SWITCH_ACTIVITY:
        case REQUEST_CORE_SYSTEM_ENTER_PASSWORD:
            // Any result other than RESULT_OK, a cancel included, removes the account stored in
            // mPendingAccountId.
            if (resultCode == RESULT_OK) {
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
    
    /**
     * Tells the PIM service for the pending account that the policy was applied; it is protected,
     * so subclasses can extend this step.
     */
    protected void acknowledgeSecurityApplied() {
        mApi.getPIMService(mPendingAccountId).acknowledgeSecurityApplied();
    }
    
    /**
     * Indicates whether the Activity is pending destruction.
     */
    private boolean mIsDestroying = false;
    
    /**
     * Sets mIsDestroying flag to true on onDestroy() and calls super. Lets thread check and ignore UI manipulation code, when
     * this Activity is finishing.
     */
    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so code on other threads that checks isDestroying sees the
        // flag as soon as destruction starts.
        mIsDestroying = true;
        Z7Logger.v(getClassTag(), "onDestroy");
        super.onDestroy();
    }
    
    /**
     * True once onDestroy has begun or the activity is finishing; background code can check this
     * before touching views.
     */
    public boolean isDestroying() {
        return mIsDestroying || isFinishing();
    }
    
    /**
     * Returns an OnClickListener that does nothing and will live until when the system is low on memory. OnClickListener
     * subclasses which want to ignore the click can save their listener using this one, to avoid instantiating multiple
     * listeners.
     */
    public NoOpListener getNoOpListener() {
        NoOpListener noOpListener;
        
        // A null reference means none was ever made, and a cleared one means the collector
        // reclaimed it; both cases create a new listener and a new soft reference.
        if (mNoOpListener == null) {
            noOpListener = null;
        } else {
            noOpListener = mNoOpListener.get();
        }
        
        if (noOpListener == null) {
            noOpListener = new NoOpListener();
            mNoOpListener = new SoftReference<NoOpListener>(noOpListener);
        }
        
        return noOpListener;
    }
    
    private static class NoOpListener implements View.OnClickListener {
        public void onClick(View v) {
            // Do nothing.
        }
    }
    
    /**
     * Lazily creates a single handler per process under the key lock; posted work runs on the
     * looper returned by the application's getBackgroundLooper.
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
     * The log tag joins the base tag with the runtime subclass name, for example
     * Z7AppBaseActivity:SettingsActivity for a subclass named SettingsActivity.
     */
    protected String getClassTag() {
        return TAG + ":" + this.getClass().getSimpleName();
    }
    
    /**
     * Handler that can skip duplicate work, keyed by an action id string.
     */
    public static class CustomHandler extends Handler {
        /**
         * Holds the ids of the currently executed unique actions.
         */
        Vector<String> uniqueActions = new Vector<String>();
        
        public CustomHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Posts the runnable only if the action is not currently pending or running. This is designed to reduce opening the
         * same activity two times by several threads paralleled. The action ID is released once the runnable has finished.
         * @param r The runnable
         * @param actionId The ID of the action at hand.
         * @return true if the runnable was posted or the action is already pending.
         */
        public synchronized boolean postUniqueAction(final Runnable r, final String actionId) {
            // Example: two calls with id "admin" arrive before the first runs. The first call adds
            // the id and posts a wrapper; the second finds the id in uniqueActions and returns
            // true without posting. When the wrapper finishes, even by throwing, its finally block
            // removes the id, so a later call posts again.
            boolean post = false;
            if (!uniqueActions.contains(actionId)) {
                uniqueActions.add(actionId);
                
                Runnable newTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            r.run();
                        } finally {
                            uniqueActions.remove(actionId);
                        }
                    }
                };
                // If the handler refuses the post, the id is removed again so the action is not
                // blocked for good.
                post = super.post(newTask);
                if (!post) {
                    uniqueActions.remove(actionId);
                }
            } else {
                // returning true is just for more accurate behavior, otherwise with false, it has same effect,
                // but it's better if we always spam the client with true
                post = true;
            }
            return post;
        }
    }
    
    /**
     * Setups ActionBar and slidingMenu.
     */
    protected void setupSlidingMenu() {

        // Call after the content and menu views are set: it turns on the up affordance, configures
        // the shadow, offset, mode and touch mode, and re-enables the sliding that onCreate may
        // have turned off.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);
        getSlidingMenu().setMode(0);
        getSlidingMenu().setTouchModeAbove(1);
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset);
        getSlidingMenu().setSlidingEnabled(true);
        getSlidingMenu().setFadeEnabled(false);

    }

    /**
     * Only a non-null "message" extra opens ErrorActivity, which receives the same message.
     */
    protected void handleExtras(Intent intent) {
        // display error
        String message = intent.getStringExtra("message");
        if (message != null) {
            startActivity(new Intent(this, ErrorActivity.class)
                    .putExtra("message",
                            message));
        }
    }

    /**
     * Check if Microsoft accounts feature is enabled.
     *
     * @return
     */
    protected boolean isOAuthEnabled() {
        // Fixed once in onCreate from the resource integer.
        return mOAuthIsEnabled;
    }



    /**
     * Object that implements OAuth authentication.
     */
    private OAuthManager mOAuthManager = null;

    /**
     * Built on the first call per activity from six resource strings and then cached in
     * mOAuthManager; OAuthManager.getInstance receives this activity as its context.
     */
    public OAuthManager getOAuthManager() {

        if (mOAuthManager == null) {
            final Resources res = getResources();

            final String    mClientId          = res.getString(R.string.microsoft_oauth_client_id);
            final String    mScopes            = res.getString(R.string.microsoft_oauth_scopes);
            final String    mLoginServerUrl    = res.getString(R.string.microsoft_oauth_authorize_url);
            final String    mRedirectUrl       = res.getString(R.string.microsoft_oauth_desktop_url);
            final String    mTokenServerUrl    = res.getString(R.string.microsoft_oauth_token_url);
            final String    mLogoutServerUrl   = res.getString(R.string.microsoft_oauth_logout_url);

            final OAuthManager.Configuration oauth_configuration = new OAuthManager.Configuration(
                    mClientId, mScopes, mLoginServerUrl,
                    mRedirectUrl, mTokenServerUrl, mLogoutServerUrl);
            mOAuthManager = OAuthManager.getInstance(this, oauth_configuration);
        }
        return mOAuthManager;
    }


    /**
     * Registered with the system manager in registerEvents. It maps the bundle's event-id to a
     * callback type and, for account removal only, passes the int stored under "result" to
     * accountRemoved; every other type is ignored.
     */
    private class MyConnectionListener extends Z7ConnectionListener {
        
        public MyConnectionListener(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onCallback(Bundle bundle) {
            Z7Logger.i(getClassTag(), "onCallback with bundle " + bundle);
            
            Z7ServiceConstants.SystemCallbackType callbackType =
                    Z7ServiceConstants.SystemCallbackType.fromId(bundle.getInt("event-id"));
            if (callbackType == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED) {
                int accountId = bundle.getInt("result");
                accountRemoved(accountId);
            }
        }
    };
    
    /**
     * Listener of system events.
     */
    private MyConnectionListener mCallbackListener;
}
