/*
 * Runs an account-setup flow as an account-authenticator activity. From API level 14 up it only
 * forwards to ForceUpgradeEmailFront and finishes. Otherwise it creates or restores a shared
 * ProvisioningState by id and launches the first step for a result. onActivityResult then chains
 * an optional nickname step, an optional AppLock step and finally finishProvisioning, which
 * releases the state, reports success to the account manager and returns the provisioning result
 * intent. The state id and the last result intent are saved across recreation, so a restored
 * activity waits for the running step instead of starting over.
 */
package com.pelvitec.Z7.app.provisioning;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.pim.PIMServiceState;
import com.pelvitec.Z7.app.AppLock;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.email.EmailEditor;
import com.pelvitec.Z7.app.email.ForceUpgradeEmailFront;
import com.pelvitec.Z7.app.tracking.MobileAppTracker;
import com.pelvitec.Z7.shared.Z7Logger;

public class Provisioning extends AccountAuthenticatorActivity {

    private static final String TAG = "Provisioning";
    /**
     * Request codes that tell the three child steps apart in onActivityResult.
     */
    public static final int REQUEST_PROVISIONING = 102;
    static final int REQUEST_POSTPROVISIONING = 103;
    static final int REQUEST_APPLOCK = 104;

    /**
     * Result intent from the provisioning step. Its extras are copied into the nickname, AppLock
     * and inbox intents and the final setResult, so it must be set before any of those run.
     */
    private Intent mProvisioningResult;
    /**
     * Keeps AppLock setup to one launch. Without it, returning from AppLock while AppLock is still
     * required but not enabled would start the same screen again.
     */
    private boolean mApplockScreenShown = false;
    /**
     * Bundle keys for the state id and the result intent in onSaveInstanceState and onCreate.
     */
    private String PROVISIONING_STATE = "provisioning_state";
    private String PROVISIONING_RESULT = "provisioning_result";
    
    /**
     * Lives in ProvisioningState's static id map, and only its id is saved. If the map no longer
     * holds that id, onCreate gets null and starts a fresh flow.
     */
    private ProvisioningState mProvisioningState;
    /**
     * Set only on the first-time-use path in onActivityResult and read later by the sync runnable
     * in activeServices.
     */
    private Account mAccount;
    /**
     * Created only when onCreate has not already called finish. It stays null on the API 14+
     * forwarding path, so onResume skips it.
     */
    private MobileAppTracker mat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On ICE_CREAM_SANDWICH and later, nothing below runs: the activity hands off to
        // ForceUpgradeEmailFront and finishes at once.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent forceUpgradeIntent = new Intent(this, ForceUpgradeEmailFront.class);
            forceUpgradeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(forceUpgradeIntent);
            finish();
        } else {

            // First-time use hides the window chrome. The same extra also disables
            // post-provisioning and enables the automatic sync setup.
            if(getIntent().getBooleanExtra("isFirstTimeUse",false)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ActionBar ab = getActionBar();
                if(ab != null) {
                    ab.hide();
                }
            }

            // The default is written back into the intent, not just read, because
            // startProvisioningProcess forwards all of this intent's extras to the first step.
            if (!getIntent().hasExtra("filter"))
            {
                Z7Logger.w(TAG, "no scope filter defined, use email by default.");
                getIntent().putExtra("filter", 1);
            }

            // Scope 2 is treated as IM by ProvisioningState.isImScope. This skips the welcome and
            // nickname steps and changes the inbox action.
            int scope = getIntent().getIntExtra("filter", 1);

            // If started from system Accounts app (i.e. "Add account" button clicked), set flag.
            // This later skips the preprovisioning (welcome) step.
            boolean launchedFromAccountManager = "com.selnorel.Z7.action.ADD_ACCOUNT".equals(getIntent().getAction());

            Z7Logger.i(TAG, "onCreate, scope=" + scope + ", launchedFromAccountManager=" + launchedFromAccountManager);

            // If there is an existing provisioning state being restored (rotation, restore, etc) recover the reference
            if (savedInstanceState != null) {
                Z7Logger.v(TAG, "onCreate: restoring prov data from saved ID");
                // A missing key gives -1, and an id that was released or lost with the process is
                // not in the map. Either way the field stays null and the next block creates a new
                // flow.
                mProvisioningState = ProvisioningState
                        .getProvisioning(savedInstanceState.getInt(PROVISIONING_STATE, -1));
                mProvisioningResult = (Intent)(savedInstanceState.getParcelable(PROVISIONING_RESULT));
            }

            // If the provisioning state object has not yet been established (recovered from memory, or saved state) then
            // create the provisioning state and get it started
            if (mProvisioningState == null) {
                Z7Logger.v(TAG, "onCreate: creating new prov data and starting provision");

                // Only a newly created state launches the first step. A restored state means a
                // step was already started, and its result will arrive in onActivityResult.
                mProvisioningState = ProvisioningState.createProvisioning(scope);
                boolean shouldPreprovision = !launchedFromAccountManager && preprovisioningNeeded();
                startProvisioningProcess(shouldPreprovision);
            }

            // Start the measureSession of trackin app only if the activity haven't finished in the beginning of onCreate()
            if (!isFinishing()) {
                mat = MobileAppTracker.createInstance(getApplicationContext());
            }
        }
    }

    /** Start the provisioning process, at a particular stage */
    private void startProvisioningProcess(boolean startPreprovisioned) {
        // Picks the first screen: the welcome screen when preprovisioning is wanted, otherwise one
        // of two connector lists chosen by a resource flag.
        Class<?> activity;
        if (startPreprovisioned) {
            activity = ProvWelcome.class;
        } else {
            // A fetch_connectors_list value of 0 selects ProvPredefinedConnectorsList. Any other
            // value selects ProvConnectorsList.
            boolean fetchConnectors = getResources().getInteger(R.integer.fetch_connectors_list) == 0;
            activity = fetchConnectors ? ProvPredefinedConnectorsList.class : ProvConnectorsList.class;
        }

        Intent connectorsIntent = new Intent(getApplicationContext(), activity);
        connectorsIntent.setClass(getApplicationContext(), activity);
        // Forwards every caller extra (filter, isFirstTimeUse, and so on) and adds prov_id, so the
        // step can fetch the same ProvisioningState from the static map.
        connectorsIntent.putExtras(getIntent());
        connectorsIntent.putExtra("prov_id", mProvisioningState.getId());
        startActivityForResult(connectorsIntent, REQUEST_PROVISIONING);
    }

    /** Whether or not preprovsioning is needed */
    private boolean preprovisioningNeeded() {
        // Preprovisioning is needed only if all three hold. For example, an email-scope flow on a
        // device with no email account and client_show_welcome_page set to 1 gets the welcome
        // page; adding an existing email account does not.
        boolean needed = !mProvisioningState.isImScope() &&
                !Utility.hasEmailAccount(getApplicationContext()) &&
                getResources().getInteger(R.integer.client_show_welcome_page) != 0;
        return needed;
    }

    /** Whether or not postprovisioning is needed */
    private boolean postProvisioningNeeded() {
        // Skipped for IM scope and for first-time use
        boolean needed = !mProvisioningState.isImScope() &&
                !getIntent().getBooleanExtra("isFirstTimeUse", false);
        // True only for non-IM scope outside first-time use. A false value is also what lets the
        // first-time sync setup in onActivityResult run.
        return needed;
    }

    /** Start the postprovisioning process */
    private void startPostprovisioning() {
        Intent postprovIntent = new Intent(getApplicationContext(), ProvNickname.class);
        // Relies on mProvisioningResult having been set from the provisioning step's result just
        // before this call.
        postprovIntent.putExtras(mProvisioningResult);
        startActivityForResult(postprovIntent, REQUEST_POSTPROVISIONING);
    }

    /**
     * Called after each step that ends the flow. It either diverts once to AppLock setup, or
     * completes: it optionally opens the inbox or forwards a pending send intent, then releases
     * the state and finishes with RESULT_OK.
     */
    private void finishProvisioning()
    {
        Z7Logger.i(TAG, "finishProvisioning");

        // If provisioning succeeded, launch AppLock activity if required, otherwise finish provisioning entirely.
        if (!mApplockScreenShown && AppLock.isAppLockRequiredButNotYetEnabled(this)) {

            // Launch the AppLock setup flow with the resutls of the provisioning included in the intent
            Intent applockIntent = new Intent(this, ProvAppLock.class);
            applockIntent.putExtras(mProvisioningResult);
            // NO_HISTORY keeps the AppLock screen out of the back stack once it returns its
            // result.
            applockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(applockIntent, REQUEST_APPLOCK);
            // The state is not released on this branch, because REQUEST_APPLOCK brings control
            // back here to complete.
            mApplockScreenShown = true;
        }
        else {
            // When the caller asks for it, the inbox is opened instead of forwarding any send
            // intent.
            boolean launchInbox = getIntent().getBooleanExtra("prov_go_to_inbox", false);
            if (launchInbox) {
                Z7Logger.i(TAG, "Launching to inbox after provisioning");
                // The account id defaults to 0 when the result carries none, and it is copied
                // explicitly onto the launch intent.
                int accountId = mProvisioningResult.getIntExtra("account_id", 0);
                String action = mProvisioningState.isImScope() ? "com.selnorel.Z7.ACTION_IM" : "com.selnorel.Z7.ACTION_EMAIL";
                Intent intent = new Intent(action);
                intent.putExtras(mProvisioningResult);
                intent.putExtra("account_id", accountId);
                // CLEAR_TOP together with RESET_TASK_IF_NEEDED brings up an existing inbox
                // activity rather than stacking a new one over the provisioning screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            } else {
                Intent resultIntent = getIntent();
                String action = resultIntent.getAction();
                // If provisioning was started by a send/share intent, a copy of that intent is
                // re-targeted to EmailEditor, so the pending message is composed once an account
                // exists.
                if (Intent.ACTION_SEND.equals(action) ||
                        Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                        Intent.ACTION_SENDTO.equals(action))
                {
    
                    Intent i = new Intent(resultIntent);
                    i.setClass(getApplicationContext(), EmailEditor.class);
                    startActivity(i);
                }
            }
    
            // Released only here, after the last use of the state in this activity. Later lookups
            // of this id return null.
            ProvisioningState.releaseProvisioning(mProvisioningState.getId());
            // Report account creation back to the Account Manager
            Bundle result = new Bundle();
            result.putBoolean("booleanResult", true);
            // AccountAuthenticatorActivity passes this bundle back to the account manager when the
            // activity finishes, which reports the account as created.
            setAccountAuthenticatorResult(result);
            setResult(RESULT_OK, mProvisioningResult);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Z7Logger.i(TAG, "onActivityResult, req=" + requestCode + ", res=" + resultCode);
        // Only RESULT_OK from the first step advances the flow. Any other result from it falls
        // through to the final else branch and ends the activity.
        if (requestCode == REQUEST_PROVISIONING && resultCode == RESULT_OK) {
            mProvisioningResult = data;
            if (postProvisioningNeeded()) {
                startPostprovisioning();
            } else {
                // On first-time use, the PIM service is queried asynchronously and
                // finishProvisioning is called right away. The callback may therefore arrive after
                // this activity has finished.
                final boolean isFirstTime = getIntent().getBooleanExtra("isFirstTimeUse",false);
                if (isFirstTime) {                    
                    ServiceCallback<PIMServiceState> cb = new ServiceCallback<PIMServiceState>() {
                        @Override
                        public void onComplete(PIMServiceState result) {

                            // The callback turns on automatic sync only for the services the
                            // account reports as available, and does nothing if neither is.
                            boolean contacts = result.isContactSyncAvailable();
                            boolean calendar = result.isCalendarSyncAvailable();

                            if (contacts || calendar) {
                                activeServices(contacts, calendar);
                            }
                        }
                    };

                    int accountId = mProvisioningResult.getIntExtra("account_id", 0);
                    ActivityApiResolver apiResolver = ((ClientApplication) getApplication()).getApiResolver(this);
                    // With no native account for this id, the sync query is skipped and
                    // provisioning still completes.
                    mAccount = Utility.getNativeAccount(this, apiResolver, accountId);
                    if(mAccount != null)
                    {
                        // The handler is bound to the current thread's looper, so the proxy
                        // delivers onComplete on that thread rather than on the service's thread.
                        Handler callbackHandler = new Handler();
                        InHandlerServiceCallback<PIMServiceState> proxy = new InHandlerServiceCallback<PIMServiceState>(
                                callbackHandler.getLooper(), cb);

                        PIMService service = apiResolver.getPIMService(accountId);
                        service.getServiceStates(proxy);
                    }
                }
                finishProvisioning();
            }
        } else if (requestCode == REQUEST_POSTPROVISIONING) {
            // The nickname and AppLock steps complete the flow whatever result code they return.
            finishProvisioning();
        } else if (requestCode == REQUEST_APPLOCK) {
            finishProvisioning();
        } else {

            // A cancellation sets no authenticator result. Any other non-OK code is reported to
            // the account manager as a failed creation.
            if (resultCode != RESULT_CANCELED)
            {
                // Report unsuccessful account creation back to the Account Manager
                Bundle result = new Bundle();
                result.putBoolean("booleanResult", false);
                setAccountAuthenticatorResult(result);
            }

            // The child's result code and data are passed on unchanged to whoever started this
            // activity.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // If there is an existing provisioning state, save the id so that we can be rebuilt if desired
        if (mProvisioningState != null) {
            Z7Logger.v(TAG, "onSaveInstanceState: prov state ID");
            // Only the id is stored, since the state object itself stays in ProvisioningState's
            // static map.
            outState.putInt(PROVISIONING_STATE, mProvisioningState.getId());
        }
        if (mProvisioningResult != null) {
            Z7Logger.v(TAG, "onSaveInstanceState: prov result");
            // The result intent is kept so a nickname or AppLock step that is still running can be
            // completed after recreation.
            outState.putParcelable(PROVISIONING_RESULT, mProvisioningResult);
        }
    }

    @Override
    protected void onDestroy() {
        Z7Logger.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Z7Logger.v(TAG, "onStart");
		super.onStart();
    }

    @Override
    protected void onPause() {
        Z7Logger.v(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Z7Logger.v(TAG, "onResume");
        super.onResume();
        // Session measurement runs on every resume of a live activity, but only when the tracker
        // was created in onCreate.
        if (!isFinishing() && mat != null) {
            mat.measureSession(this);
        }
    }
    
    /**
     * Enables automatic sync for mAccount on the contacts and/or calendar authority. The work is
     * posted to a handler on the calling thread rather than run inline.
     */
    private void activeServices(final boolean activateContactSync, final boolean activateCalendarSync) {
        
        // The sync settings are changed from a runnable posted to a handler.
        
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                if (activateContactSync) {
                    Z7Logger.i(TAG, "Enabling automatic contact sync for account " + mAccount);
                    ContentResolver.setSyncAutomatically(mAccount, android.provider.ContactsContract.AUTHORITY, true);
                }
                // SDK level 8 and above use the "com.android.calendar" authority, and older levels
                // use "calendar".
                if (activateCalendarSync) {
                    Z7Logger.i(TAG, "Enabling automatic calendar sync for account " + mAccount);
                    //For froyo devices calendar authority is changed
                    ContentResolver.setSyncAutomatically(mAccount,
                                Build.VERSION.SDK_INT >= 8 ? "com.android.calendar" : "calendar",
                                true);
                }
            }
        };

        final Handler handler = new Handler();
        handler.post(r);
    }

}
