/*
 * Provides the shared base for home screens that list accounts from a cursor and react to service
 * events. onCreate builds the views and registers a connection listener whose callbacks route
 * account, relogin, upgrade and status events to overridable hooks. It also starts an asynchronous
 * check on whether number validation blocks use, and listens for data-wipe broadcasts. onStart and
 * onStop add and remove receivers for validation state and account-info updates, and onDestroy
 * removes the listener and the wipe receiver. Subclasses supply the account cursor through
 * setAccountCursor, which caches the column indexes that the context menu handlers read, and they
 * implement onAccountsChanged and launchAccountSettings. The upgrade banner follows an upgrade
 * type where -1 means none, 0 means forced and any other value means optional.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.app.provisioning.MsisdnValidationActivity;
import com.pelvitec.Z7.app.provisioning.ProvUpgrade;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;

/**
 * The AbstractHomeActivity class provides abstracted Home Activity to be used
 * for building individual Home Activities for each Emblem.
 */
public abstract class AbstractHomeActivity extends Z7AppBaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Change kinds passed to onAccountsChanged: the info-updated broadcast sends ACCOUNT_CHANGED,
     * and the connection listener sends ACCOUNT_ADDED or ACCOUNT_REMOVED.
     */
    protected static final int ACCOUNT_CHANGED = 0;
    protected static final int ACCOUNT_ADDED   = 1;
    protected static final int ACCOUNT_REMOVED = 2;
    protected ListView         mProviderList;
    /**
     * Account rows set through setAccountCursor; the context menu handlers read the current row
     * from it, and hasAccount treats null as no accounts.
     */
    protected Cursor           mCursor;
    protected LayoutInflater   mInflater;
    protected View             mdivider;
    protected View             mMessageBar;
    protected ImageView        mMessageIcon;
    protected TextView         mMessageTextView;
    protected View             mWelcomeFrame;
    protected View             mHeaderBar;
    protected View             upgradeBar;
    protected View             accountListFrame;
    /**
     * Set when the user asks for an upgrade check from the options menu, so the upgrade callback
     * can tell a requested result from an unsolicited one; cleared once a requested result is
     * handled.
     */
    protected boolean         mUpgradeCheckRequested   = false;
    /**
     * Column indexes cached by setAccountCursor so rows can be read without looking up column
     * names each time.
     */
    protected int              mAccountIdIndex;
    protected int              mAccountStatusIndex;
    private int                mAccountNameIndex;
    private int                mAccountNameIdIndex;
    private int                mUserNameIndex;
    private int                mAccountScopeIndex;
    private int                mAccountTypeIndex;
    /**
     * Created with the activity and handed to the connection listener in onCreate.
     */
    protected final Handler    mHandler = new Handler();
    public static final String TAG      = "AbstractHomeActivity";

    /**
     * Request code for the number-validation screen; onActivityResult matches it to clear the
     * pending flag.
     */
    public static final int REQUEST_CODE_MSISDN_VALIDATION = 9;
    /**
     * True while the validation screen is open, so the broadcast and the startup check cannot
     * launch it twice.
     */
    private boolean waitingForValidationResult;
    protected MyConnectionListener mListener;
    
    /**
     * This function is called to either show or hide the header welcome area.
     *  
     * @param bShow indicates if the welcome area should be shown.
     */
    protected void showWelcome(boolean bShow) 
    {
    	// The page title text is only changed on the hide path; the show path sets the welcome
    	// text and shows the header, welcome frame and divider together.
    	TextView title = (TextView) findViewById(R.id.home_page_title);
    	TextView welcomeTitle = (TextView) findViewById(R.id.home_page_welcome);  
		
    	if (bShow)
    	{
    		mHeaderBar.setVisibility(View.VISIBLE);
    		mWelcomeFrame.setVisibility(View.VISIBLE);
			
    		welcomeTitle.setText(R.string.welcome_home_title);
			welcomeTitle.setVisibility(View.VISIBLE);
	        mdivider.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mHeaderBar.setVisibility(View.GONE);
    		mWelcomeFrame.setVisibility(View.GONE);
			title.setText(R.string.home_screen_title);			

			welcomeTitle.setVisibility(View.GONE);
	        mdivider.setVisibility(View.GONE);
    	}
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // createViews runs before the listener is registered because the listener callbacks and
        // the upgrade frame code use the views it assigns.
        super.onCreate(savedInstanceState);
        createViews();
        mListener = new MyConnectionListener(mHandler);
        mApp.registerListener(mListener);
        // Asks the service whether validation blocks use; a true answer opens the validation
        // screen.
        postValidationCheck();
        // Registered here and removed in onDestroy, so wipe notices arrive for the whole life of
        // the activity, not only while it is visible.
        registerReceiver(mWipeReceiver, new IntentFilter("com.selnorel.Z7.DATA_WIPED"));

    }
    
    /** Initialize the home activity UI elements. */
    protected void createViews()
    {
        setContentView(R.layout.accounts_home_view);
        // A subclass overriding this method must still assign these fields, because showWelcome,
        // updateUpgradeFrame and the list handlers dereference them.
        mInflater = LayoutInflater.from(this);
        mMessageBar = findViewById(R.id.notification_frame);
        mWelcomeFrame = findViewById(R.id.welcome_frame);
        mHeaderBar = findViewById(R.id.homescreen_header);
        upgradeBar = findViewById(R.id.upgrade_frame);
        accountListFrame = findViewById(R.id.account_list_frame);
        mMessageTextView = (TextView)findViewById(R.id.notification_text);
        mdivider = findViewById(R.id.list_notify_divider);
        mProviderList = (ListView)findViewById(R.id.provider_list);
        // Row taps go to onItemClick, and long presses build the context menu in
        // onCreateContextMenu.
        mProviderList.setOnItemClickListener(this);
        mProviderList.setOnCreateContextMenuListener(this);
    }

    protected void handleUpgradeFrame() {
        // A missing key yields -1, which hides the upgrade frame.
        final int upgradeType = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getInt("latest_upgrade_type",-1);
        updateUpgradeFrame(upgradeType);
    }
   /** {@inheritDoc} */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The validation-state receiver only accepts senders holding the given permission; both
        // receivers are removed in onStop, so they are active only between onStart and onStop.
        registerReceiver(mReceiver, new IntentFilter("com.selnorel.Z7.MSISDN_VALIDATION_STATE"), "com.selnorel.Z7.permission.ACCESS_EVENTS", null);
        registerReceiver(mUpdate,new IntentFilter("com.selnorel.Z7.ACCOUNT_INFO_UPDATED"));
     }

    /**
     *  Called when the connection state or an account status changes.
     */
    protected void refreshHomeActivity() {}

    /**
     * Called when the list of accounts has changed.
     *
     * @param changeType one of ACCOUNT_CHANGED, ACCOUNT_ADDED or ACCOUNT_REMOVED
     */ 
    protected abstract void onAccountsChanged(int changeType);
    
    /** Does nothing by default; subclasses may override. */
    public void onReloginWithDoCertsRequired(Bundle callback){}
    
     /** Does nothing by default; subclasses may override. */
    public void onReloginRequired(Bundle callback){};
    
    /** Does nothing by default; subclasses may override. */
    public void onReloginResult(boolean successful){}
    
    /** Handles the enabling/disabling of Upgrade frame UI */
    protected void updateUpgradeFrame(final int upgrade_type)
    {
        // Example: -1 hides the banner and shows the list and add button; 0 is forced, showing the
        // banner and hiding the list, divider and add button; any other value, such as 2, shows
        // the banner, list, divider and add button.
        final Button addButton = (Button)findViewById(R.id.addAccount);
        if (upgrade_type == -1)
        {
            Z7Logger.v(TAG,"updateUpgradeFrame. no upgrade available, hiding frame");
            upgradeBar.setVisibility(View.GONE);
            mdivider.setVisibility(View.GONE);
            accountListFrame.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
        }
        else
        {  
            // Tapping the banner opens the upgrade screen with the same type; the click listener
            // is replaced each time the frame is updated.
            upgradeBar.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(final View v)
                {
                    final Intent intent = new Intent(); 
                    intent.putExtra("upg_type", upgrade_type);
                    intent.setClass(AbstractHomeActivity.this, ProvUpgrade.class);
                    startActivity(intent);
                }
            });

            final TextView upgradeText = (TextView)findViewById(R.id.upgrade_text);
            final boolean forcedUpgrade = (upgrade_type == 0)?true:false;
            int text = (forcedUpgrade)?R.string.forced_upgrade_notification:R.string.optional_upgrade_notification;
            upgradeText.setText(text);
            // show the upgrade bar
            upgradeBar.setVisibility(View.VISIBLE);
            
            if (forcedUpgrade)
            {
                accountListFrame.setVisibility(View.GONE);
                mdivider.setVisibility(View.GONE);
            }
            else
            {
                accountListFrame.setVisibility(View.VISIBLE);
                mdivider.setVisibility(View.VISIBLE);
            }
            // dont enable any new accounts if we have a forced upgrade.
            addButton.setVisibility((forcedUpgrade)?View.GONE:View.VISIBLE);
        }
    }    
    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A result for request code 7 finishes this activity whatever the result code; code 8 is
        // only logged.
        if (requestCode == 7)
        	finish();
        if(requestCode == 8)
        {
            Z7Logger.v(TAG,"kill and restart");
        }
        if(REQUEST_CODE_MSISDN_VALIDATION == requestCode) {
        	// Cleared before the result is checked so a later blocked-validation event can show
        	// the screen again; a cancelled validation also finishes the home screen.
        	waitingForValidationResult = false;
        	if(Activity.RESULT_CANCELED == resultCode) {
        		// validation was cancelled
        		finish();
        	}

        }
        Z7Logger.v(TAG,"result:"+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc}. */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Only the about dialog is built here; its id is the menu item id that
        // onOptionsItemSelected passes to showDialog.
        Dialog dialog = null;
        switch(id)
        {
        case R.id.account_menu_about:
            dialog = Utility.getAboutDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /** {@inheritDoc} */
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Returns true for every item handled here; unknown items are logged and passed to the
        // superclass, whose result is returned.
        boolean result = true;
        switch (item.getItemId())
        {
        case R.id.account_menu_settings:
            Intent intent = new Intent(this, GeneralPreferencesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
            break;
        case R.id.account_menu_update:
            // The answer arrives later as an upgrade-available callback in MyConnectionListener,
            // which clears the flag whether or not an upgrade exists.
            mApi.getProvisioningManager().checkForUpgrade();
            mUpgradeCheckRequested = true; // the upgrade callback then prompts the user
            break;
        case R.id.account_menu_help:
            {
                // Help opens only when some activity can handle the view intent for the help URL;
                // otherwise the tap does nothing but still returns true.
                final Intent helpIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Utility.getHelpUrl(this)));
                if (Utility.canLaunchIntent(this, helpIntent))
                    startActivity(helpIntent);
            }
            break;
        case R.id.account_menu_about:
            showDialog(item.getItemId());
            break;
        default:
            Z7Logger.e(TAG,"onOptionsItemSelected.not handled :"+item + "," + item.getItemId());
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows whose id is -1 get no menu; otherwise the cursor is moved to the pressed row before
        // its columns are read, which relies on setAccountCursor having been called.
        if (info.id != -1)
        {
        	mCursor.moveToPosition(info.position);
        	getMenuInflater().inflate(R.menu.account_item, menu);
        	final int id = mCursor.getInt(mAccountIdIndex);
        	int iDefAccountId = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getInt("default_account_id", -1);
        	
    	    // Example: with two accounts, a compose-capable row whose id is 5 and a stored default
    	    // of 5, the item is hidden; with no stored default the key reads -1 and the item is
    	    // shown.
    	    menu.findItem(R.id.account_menu_set_as_default).setVisible((hasMoreThanOneAccount()) && 
    	                                                               (supportEmailSend(id)) &&
    	                                                               (!(id == iDefAccountId)));
        	
            // Relogin is only made visible for rows in the relogin-required status; otherwise the
            // visibility from the menu resource stays.
            if(mCursor.getInt(mAccountStatusIndex) == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN) {
            	menu.findItem(R.id.account_menu_relogin).setVisible(true);
            }
        }
    }

    /**
     * Count the apps how many account were configured 
     * @return true the number of account greater than 1, otherwise return false 
     */
    private boolean hasMoreThanOneAccount() {
    	// Counts rows in the current cursor, so it reflects the accounts listed, not those held by
    	// the service.
    	if(mCursor.getCount() > 1)
    		return true;
    	else
    		return false;
    }
    /**
     * Checks whether the account supports composing mail.
     * @param iAccountId
     * @return true if the specified account support the send mail feature
     */
    private boolean supportEmailSend(int iAccountId) {
    	
    	// An id for which the service returns no account yields false, which hides the
    	// set-as-default item.
    	ClientAccount account = mApi.getAccount(iAccountId);
    	if(account == null)
    		return false;
    	return account.getFeatureVerifier(Z7Constants.Z7_CONTENT_ID_MAIL).isFeatureSupported("compose");
    	    }
    /** Invoke the Launch Account Settings method */
    public abstract void launchAccountSettings(String amType, int accountId);
  
    private void putGlobalSharedPrefInt(String key, int value){
        // Used by the set-as-default action; onCreateContextMenu reads the same key to hide that
        // item for the current default.
        Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).edit().putInt(key, value).commit();
    }
    
    /** Handles the events for the Context Menu */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        // When the menu info is missing the cursor stays on its current row, and the isAfterLast
        // check skips every action if that row is past the end.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null)
            mCursor.moveToPosition(info.position);
        if (!mCursor.isAfterLast()) {
        	final String name = mCursor.getString(mAccountNameIndex);
           final int id = mCursor.getInt(mAccountIdIndex);
        	final String name_id = mCursor.getString(mAccountNameIdIndex);
            final int scope = mCursor.getInt(mAccountScopeIndex);
            final String accountType = mCursor.getString(mAccountTypeIndex);
            // All row values are read before the switch so each case can use them without moving
            // the cursor.
            Intent intent;
         
            switch (item.getItemId())
            {
            	case R.id.account_menu_relogin:
	        		// Relogin passes the user name, id and scope; the details screen below also
	        		// gets the names and account type and is kept out of the back stack by
	        		// FLAG_ACTIVITY_NO_HISTORY.
	        		intent = new Intent(AbstractHomeActivity.this, AccountReloginActivity.class);
        			intent.putExtra("username", mCursor.getString(mUserNameIndex));
        			intent.putExtra("account_id", id);
	        		intent.putExtra("scope",scope);
	        		startActivity(intent);
	        		break;
                case R.id.account_menu_settings:
                    launchAccountSettings(accountType, id);
                    break;
                case R.id.account_menu_status:
                   
                   intent = new Intent(AbstractHomeActivity.this, AccountDetailsActivity.class);
                   intent.putExtra("account_id", id);
                   intent.putExtra("name", name);
                   intent.putExtra("name_id", name_id);
                   intent.putExtra("scope", mCursor.getInt(mAccountScopeIndex));
                   intent.putExtra("am_type",mCursor.getString(mAccountTypeIndex));
                   intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                   startActivity(intent);
                   break;
            	case R.id.account_menu_info:
	                intent = new Intent(AbstractHomeActivity.this, AccountInformationActivity.class);
	                intent.putExtra("account_id", id);
	                intent.putExtra("name_id", name_id);
	                intent.putExtra("scope", mCursor.getInt(mAccountScopeIndex));
	                startActivity(intent);
	                break;
            	case R.id.account_menu_remove:
                    // Removal goes through a dialog built by Utility, which receives the API, id,
                    // name and type of the account.
                    final Dialog dlgRemoveAccount = Utility.getRemoveAccountDialog(
                            this, mApi, id, name, accountType);
                    dlgRemoveAccount.show();
                    break;
            	case R.id.account_menu_set_as_default:
            		// Stores the row's id under the key that onCreateContextMenu compares against.
            		putGlobalSharedPrefInt("default_account_id", id);
            		break;
                default:
                    Z7Logger.e(TAG,"onContextItemSelected.not handled :"+item + "," + item.getItemId());
                    break;
            }
        }
        // Returns false for every item, including the handled ones.
        return false;
    }

    /**
     * Use this method to set the cursor, so the indexes for columns can be
     * re-calculated (Avoid doing for every time use the cursor get the data).
     * 
     * @param cursor the account cursor
     */
    protected void setAccountCursor(Cursor cursor) 
    {
        // Each getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks that
        // column, so the cursor must carry all seven columns.
        mCursor = cursor;
        mAccountIdIndex = cursor.getColumnIndexOrThrow("account_id");
        mAccountNameIndex = cursor.getColumnIndexOrThrow("name");
        mAccountNameIdIndex = cursor.getColumnIndexOrThrow("name_id");
        mUserNameIndex = cursor.getColumnIndexOrThrow("user_name");
        mAccountStatusIndex = cursor.getColumnIndexOrThrow("status");
        mAccountScopeIndex = cursor.getColumnIndexOrThrow("scope");
        mAccountTypeIndex = cursor.getColumnIndexOrThrow("am_type");
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareSupportOptionsMenu(final Menu menu)
    {
        MenuItem item = (MenuItem)menu.findItem(R.id.account_menu_help);
        if (item != null)
        {
            // The help item is shown only when the integer resource is nonzero, so resources
            // decide whether online help is offered.
            item.setVisible(getResources().getInteger(R.integer.show_online_help_option) != 0);
        }
        return super.onPrepareSupportOptionsMenu(menu);
    }

    /**
     * Built with the activity's Handler, it maps each event id in the callback bundle to a hook;
     * ids for which fromId returns null are ignored.
     */
    class MyConnectionListener extends Z7ConnectionListener 
    {
        public MyConnectionListener(Handler h)
        {
            super(h);
        }

        @Override
        public void onCallback(final Bundle b)
        {
            Z7Logger.v(TAG,"HomeActivity listener. "+b);
            final Z7ServiceConstants.SystemCallbackType type = 
                Z7ServiceConstants.SystemCallbackType.fromId(b.getInt("event-id"));
            if (type != null)
            {
                Z7Logger.v(TAG,"handling "+type);
                switch (type)
                {
                case Z7_CALLBACK_ACCOUNT_ADDED:
                    // A NullPointerException from the subclass's onAccountsChanged is logged and
                    // swallowed so it does not escape the callback.
                    try
                    {
                    	onAccountsChanged(AbstractHomeActivity.ACCOUNT_ADDED);
                    } catch (final NullPointerException ex) {
                        Z7Logger.e(TAG,"TwError",ex);
                    }
                    break;
                case Z7_CALLBACK_ACCOUNT_REMOVED:
                    try
                    {
                    	onAccountsChanged(AbstractHomeActivity.ACCOUNT_REMOVED);
                    } catch (final NullPointerException ex) {
                        Z7Logger.e(TAG,"TwError",ex);
                    }
                    break;
                case Z7_CALLBACK_RELOGIN_REQUIRED:
                    onReloginRequired(b);
                    break;
                case Z7_CALLBACK_IGNORE_CERT_REQUIRED:
                    //check if the activity is destroyed before calling this api. 
                    //if the activity is finished no need to call this
                    if(!isDestroying())
                        onReloginWithDoCertsRequired(b);
                    break;
                case Z7_CALLBACK_LOGIN_RESULT:
                    onReloginResult(b.getBoolean("obj",false));
                    break;
                case Z7_CALLBACK_UPGRADE_AVAILABLE:
                    // The frame is updated for every upgrade callback. A requested check with a
                    // type other than -1 opens the upgrade screen with prompt set. A requested
                    // check with -1 shows a no-new-upgrades dialog if the activity is not being
                    // destroyed. An unrequested callback is only logged.
                    final int upgradeType = b.getInt("upgrade_type");
                    updateUpgradeFrame(upgradeType);
                    if (mUpgradeCheckRequested && (upgradeType != -1))
                    {
                        Intent intent = new Intent();
                        intent.setClass(AbstractHomeActivity.this, ProvUpgrade.class); 
                        intent.putExtra("prompt", true);
                        intent.putExtra("upg_type", upgradeType);

                        startActivity(intent);
                        mUpgradeCheckRequested = false;
                    }
                    else if (mUpgradeCheckRequested)
                    {
                        mUpgradeCheckRequested = false;
                        //check the state of the activity, show this only if it is not destroyed
                        if(!isDestroying()) {
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(AbstractHomeActivity.this);
                            builder.setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.general_product_name)
                            .setMessage(R.string.user_messages_no_new_upgrades)
                            .setPositiveButton(R.string.button_ok, null).create().show();
                        }
                    }
                    else
                    {
                        Z7Logger.w(TAG,"Received upgrade available notification without a request");
                    }
                    break;
                // Status and connection changes both go to refreshHomeActivity, which does nothing
                // unless a subclass overrides it.
                case Z7_NOTIFY_ACCOUNT_STATUS_CHANGED:
                    refreshHomeActivity();
                    break;

                case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                    refreshHomeActivity();
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    /**
     * Opens the validation screen when a validation-state broadcast reports it blocked; a false or
     * missing extra does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("com.selnorel.Z7.MSISDN_VALIDATION_STATE".equals(intent.getAction()))
            {
                final boolean validationBlocked = intent.getBooleanExtra("validation_blocked", false);
                if(validationBlocked) {
                    showMsisdnValidationUi();
                }
            }
        }
    };

    private void postValidationCheck() 
    {
        // The answer arrives in a callback; null or false does nothing.
        mApi.getProvisioningManager().isValidationBlocked(new ServiceCallback<Boolean>()
        {

            @Override
            public void onComplete(Boolean obj)
            {
                if(obj != null && obj.booleanValue()) {
                    showMsisdnValidationUi();
                }

            }

        });

    }

    private void showMsisdnValidationUi() {
        Z7Logger.d(TAG,"showMsisdnValidationUi, already shown: " + waitingForValidationResult);
        // Repeated triggers while the screen is up are ignored, since the flag is cleared only in
        // onActivityResult for this request code; FLAG_ACTIVITY_SINGLE_TOP reuses the screen if it
        // is already on top.
        if(!waitingForValidationResult) {
            waitingForValidationResult = true;
            Intent intent = new Intent();
            intent.setClass(AbstractHomeActivity.this, MsisdnValidationActivity.class); 
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivityForResult(intent, REQUEST_CODE_MSISDN_VALIDATION);
        }
    }
    
    /**
     * Turns a data-wipe broadcast into a Message carrying the wiped text and a dialog type, handed
     * to the inherited onError.
     */
    private BroadcastReceiver mWipeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if ("com.selnorel.Z7.DATA_WIPED".equals(intent.getAction())) {
                Bundle b = new Bundle();
                b.putString("message", mResourceHelper.fetchString(R.string.data_wiped));
                b.putInt("EXTRA_DIALOG_TYPE", 36);
                Message m = new Message();
                m.setData(b);
                onError(m);
            }
        }     
    };
    

    /**
     * Reports ACCOUNT_CHANGED to the subclass whenever account info is updated.
     */
    private BroadcastReceiver mUpdate = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        	if ("com.selnorel.Z7.ACCOUNT_INFO_UPDATED".equals(intent.getAction())) 
                onAccountsChanged(AbstractHomeActivity.ACCOUNT_CHANGED);
            
        }
        
    };
    
    /**
     * False before a cursor is set as well as when it has no rows.
     */
    protected boolean hasAccount() {
        return (mCursor!=null && mCursor.getCount() > 0);
    }
    
    @Override
    protected void onStop()
    {
        // Removes the receivers added in onStart; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so these calls must stay
        // paired with onStart.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mUpdate);
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        // Undoes the listener and wipe receiver registration from onCreate.
        mApp.unregisterListener(mListener);
        unregisterReceiver(mWipeReceiver);
        super.onDestroy();
    }

   
}
