package com.pelvitec.Z7.app.ping;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.account.ProvisioningManager;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;
import com.pelvitec.Z7.shared.PingChatServiceConstants;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.util.logging.Level;

public class ProvJoin extends PingAppBaseActivity {
	public static final String TAG = "ProvJoin";
	
	// RPC in progress constants
	private static final int RPC_IN_PROGRESS_NONE = 0;
	private static final int RPC_IN_PROGRESS_MSISDN_VALIDATION = 1;
	private static final int RPC_IN_PROGRESS_JOIN = 2;
	
	// Timeout for MSISDN Validation
	private static final long MSISDN_VALIDATION_TIMEOUT = 2 * 60 * 1000;	// 2 min

	// Timeout for Ping RPC
	private static final long PROVISION_TIMEOUT = 4 * 60 * 1000;	// 4 min
	
	// Listener for service connection callbacks
	private MyConnectionListener mConnectionListener;
	
	ProgressBar mProgressBar;
	private TextView mTitle;
	private Button mJoinButton;
		
	private ActivityFadeInOut mFadeInOut;
        
    // Track network connectivity status, consider not connected by default
	private boolean isNetworkAvailable = false;
    
    // Variable that track whether the timer is active (due to RPC request in progress)
    private int mRPCInProgress = RPC_IN_PROGRESS_NONE;
    
    /**
     * Broadcast-Receiver for Ping notifications
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {

        	String action = intent.getAction();
        	//***** Handle MSISDN validation state
        	if ("com.selnorel.Z7.MSISDN_VALIDATION_STATE".equals(action)) {
        		boolean blocksUsage = false;
        		
        		// Cancel timeout timer
        		resetJoinTimeoutTimer();
        		blocksUsage = intent.getBooleanExtra("validation_blocked", false);
    			String msisdn = intent.getStringExtra("validation_msisdn");
    			
        		if (blocksUsage) {
        			// Check if failed MSISDN validation blocks Ping usage
        			Z7Logger.e(TAG,"Failed msisdn validation blocks usage");
        			mHandler.removeMessages(50);
       				showErrorDialog(R.string.err_text_join_ping_validation);
        		} else {
    		    	if(TextUtils.isEmpty(msisdn)){
    		    		// No MSISDN fallback method set so far, show a dialog which allows the users
    		    		// to enter his phone number manually
    		    		showPhoneInputDialog(null);
    		    	} else {
        	        	// Try to provision the account
        	        	provisionAccount(msisdn);
    		    	}
        		}
        	}
        }
    };

    /**
	 * Overridden onCreate callback - sets UI and performs necessary binding to services
	 */
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	boolean isPingIMProvisioned = false;
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		mConnectionListener = new MyConnectionListener(mHandler);
        mApp.registerListener(mConnectionListener);
        
		registerReceiver(mReceiver, 
				new IntentFilter("com.selnorel.Z7.MSISDN_VALIDATION_STATE"), "com.selnorel.Z7.permission.ACCESS_EVENTS", null);
		
		/* need to check if the Application is provisioned for PingIM*/
		isPingIMProvisioned = PingUICommons.isPingIMProvisioned(getApplicationContext());
		
		if (isPingIMProvisioned == true) {
			/*Already provisioned, launch MyLife homepage*/
			launchMyLife();
		} else {
			/* Ping Application is not provisioned yet, show Join Screen*/
			setContentView(R.layout.ping_join);
			
			/* before initiating the Join, make sure Not protected data in Application cache is cleared */
			PingUICommons.clearAllSettings(getApplicationContext());
			/* clear/reset the PingServicesCacheHelper instance to reset to defaults */
			PingServicesCacheHelper.resetCache();

			LinearLayout linLayout = (LinearLayout) findViewById(R.id.main_screen_layout);
			mFadeInOut = new ActivityFadeInOut(this, linLayout); 
			
			mTitle = (TextView) findViewById(R.id.ping_prov_title);
			// Adjust title font size and style
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    		
			mProgressBar = (ProgressBar) findViewById(R.id.prov_progress_bar);

        	mJoinButton = (Button) findViewById(R.id.join_button);
            
        	mJoinButton.setOnClickListener(new View.OnClickListener() {
                
    	        public void onClick(View v) {
    	        	lookupPhoneNumberAndProvision();
    	        }
    	    });
        	
        	// Unregister Hot Buttons push notifications
        	unregisterPushIconsService();
		}
    }
    
	@Override
	public void onDestroy() {
		mApp.unregisterListener(mConnectionListener);
		unregisterReceiver(mReceiver);
    	
        // Un-register active RPC timer
    	resetJoinTimeoutTimer();
		
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isHiding = mFadeInOut.processTouchEvent(ev);
		return isHiding ? true : super.dispatchTouchEvent(ev);
	}

    
    /**
     * performs phone number lookup and subsequent call of provisioner method
     */
    
    private void lookupPhoneNumberAndProvision() {

        // Check for network connectivity
    	try {
			isNetworkAvailable = mApi.isNetworkAvailable();
			if(!isNetworkAvailable) {
				showErrorDialog(R.string.err_txt_ping_no_connection);
				return;
			}
		} catch (Exception e) {
			Z7Logger.e(TAG,"getNetworkStatus", e);
			showErrorDialog(R.string.error_service_not_bound);
			return;
		}

		String savedMSISDN = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getString("msisdn", "");
		Z7Logger.v(TAG," SavedMSISDN:" + savedMSISDN);
    	
		if(savedMSISDN != null && savedMSISDN.length() > 0){
	    	provisionAccount(savedMSISDN);
	    	return;
		}
        

		ProvisioningManager pManager = mApi.getProvisioningManager();


		// Check if a MSISDN validation script was set
		String protoName = getResources().getString(R.string.general_msisdn_validation_protocol);
		if (!TextUtils.isEmpty(protoName)) {
			// MSISDN validation script has been set
	        startProgressBar(R.string.msg_join_ping_validating);
			startJoinTimeoutTimer(RPC_IN_PROGRESS_MSISDN_VALIDATION, MSISDN_VALIDATION_TIMEOUT);
			pManager.forceValidation();
			
		} else {
			if(!isFinishing()){
				TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				String line1 = telMgr.getLine1Number();
				Z7Logger.v(TAG,"Line1Number:" + line1);
				
				if (line1 != null && line1.length() > 0) {
					/* Found the number, lets use it */
					provisionAccount(line1);
				}
				else
				{
					showPhoneInputDialog(null);
				}
			}
		}
    }

    /**
     * Provisions the PING UI account
     * 
	 * @param phoneNumber
	 */
	private void provisionAccount(String phoneNumber) {

    	// Make sure not to allow user to re-hit Join during provision process
    	Z7Logger.i(TAG, "Provision PING with phone number " + phoneNumber);
    	
    	// Display progress bar
    	startProgressBar(R.string.msg_join_ping_registering);

		// normalize entered phone number to e164 format
		String normalizedE164PhnNumber =
			AddressBookUtils.normalizePhoneNumberEx(getApplicationContext(), phoneNumber, phoneNumber).e164PhoneNumber;
		
		// Save phone number
		PingUICommons.saveRegisteredPhoneNumber(getApplicationContext(), normalizedE164PhnNumber);

        // Start by calling provisioning manager 
		ProvisioningManager pManager = mApi.getProvisioningManager();
		pManager.setMsisdn(normalizedE164PhnNumber);

        /* Provision PingIM Subscriber */
		Intent provIntent = new Intent("com.selnorel.Z7.service.Z7SERVICE");
		provIntent.putExtra("ping_package_name", getPackageName());
        provIntent.putExtra("ping_provision_payload", "");
        provIntent.putExtra("ping_provision_phone_number", normalizedE164PhnNumber);

        startService(provIntent);
		
		// Start timer while checking for a Ping Server JOIN RPC response
		startJoinTimeoutTimer(RPC_IN_PROGRESS_JOIN, PROVISION_TIMEOUT);
	}

	/**
	 * Launches the MyLife home screen
	 */
	private void launchMyLife() {
		Intent intent = new Intent("com.selnorel.Z7ml.HOME_SCREEN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		finish();
	}

	private void launchPrivacySettings() {
		Intent privacyIntent = new Intent(getApplicationContext(),
						PingPrivacySettingsScreen.class);
		startActivity(privacyIntent);
			
		/*after launching privacy settings, as current activity is not useful, finish it*/
		finish();
	}
	
	
	private void startProgressBar(int titleId) {
		// Adjust title font size and style
		mTitle.setText(titleId);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mTitle.setTypeface(Typeface.DEFAULT);
		// Disable Join button
		mJoinButton.setEnabled(false);
		mJoinButton.setVisibility(View.GONE);
		// show Progress bar
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void endProgressBar() {
		// Adjust title font size and style
		mTitle.setText(R.string.title_welcome_to_ping);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// hide Progress bar
		mProgressBar.setVisibility(View.GONE);
		// enable Join button
		mJoinButton.setEnabled(true);
		mJoinButton.setVisibility(View.VISIBLE);

	}
  
	private void showPhoneInputDialog(String _phoneNumber){
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setText(_phoneNumber);
		
		if((input.getText() != null) && (input.getText().toString().length() > 0)){
			input.setEnabled(false);
			input.setFocusableInTouchMode(false);
			input.setFocusable(false);
		}
		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(R.string.text_join);
			alert.setMessage(R.string.text_enter_phone);
			
			alert.setView(input);
			
			alert.setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  String phoneNumber = input.getText().toString();
				  if (TextUtils.isEmpty(phoneNumber.trim())) {
					  showPhoneInputDialog(null);
					  return;
				  }
				  provisionAccount(phoneNumber);
				}
			});
			
			alert.setNegativeButton(R.string.button_cancel_text, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  ProvJoin.this.finish();
			  }
			});
			
			alert.show();
	}
	
	private void unregisterPushIconsService() {
		
		//Check Hot Buttons presence.
		boolean isHotButtonsEnabled = PingUICommons.isHotButtonsEnabled(this);

		if (isHotButtonsEnabled) {
			mApi.getPushNotificationsService().pushNotificationsUnregister("HotButtons", PingUICommons.getRegisterdPhoneNumber(getApplicationContext()), "", "");

		}
	}

	@Override
	protected void processCallback(Bundle b) {

		PingChatServiceConstants.PingCallbackType cb_type = PingChatServiceConstants.PingCallbackType.fromId(b.getInt("event-id"));

		if ((cb_type != null) && (cb_type == PingChatServiceConstants.PingCallbackType.PING_CALLBACK_ACCOUNT_CREATED)) {
			int returnCode = -1;
			int errorCode = -1;

			// Cancel timeout timer
			resetJoinTimeoutTimer();
			returnCode = b.getInt("result");
			if (returnCode == 4) {

				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, TAG, "Ping Chat Account Created");
				}

				launchPrivacySettings();
			} else if (returnCode == 5) {
				errorCode = b.getInt("err_code");

				if (Z7Logger.isLoggable(Level.INFO)) {
					Z7Logger.log(Level.INFO, TAG, "Ping Chat Account Not" + " Created. ErrorCode: " + errorCode);
				}
				endProgressBar();

				showErrorDialog(R.string.err_txt_join_ping_generic);
			}
		}
	}
    
	private void showErrorDialog(int msgID){
		if(!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			   .setIcon(android.R.drawable.ic_dialog_alert)
			   .setTitle(R.string.general_error_text)
			   .setMessage(msgID)
			   .setCancelable(true)
			   .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           // Close Activity
				    	   ProvJoin.this.finish();
				       }
				   });
			builder.show();
		}
	}

	private void ShowTimeoutDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			   .setIcon(android.R.drawable.ic_dialog_alert)
			   .setTitle(R.string.err_title_join_timeout)
			   .setMessage(R.string.err_txt_join_timeout)
			   .setCancelable(true)
			   .setPositiveButton(R.string.button_ok_text, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				           // Close Activity
				    	   ProvJoin.this.finish();
				       }
				   });
		builder.show();
	}
	
    /**
     * 
     * CallBack Class to "Handle" Error Messages (and other messages) that may arrive when Ping Service is running.
     *
     */
    class MyConnectionListener extends Z7ConnectionListener {

        public MyConnectionListener (Handler handler) {
            super(handler);
        }

        /*
         * Implement the interception of the callback by overriding the onCallback method
         */
		@Override
		public void onCallback(Bundle b){
			
            Z7ServiceConstants.SystemCallbackType cb_type = Z7ServiceConstants.SystemCallbackType.fromId( b.getInt("event-id"));
            if(cb_type != null) {
            	Z7Logger.v(TAG, "handling " + cb_type);
                

                switch(cb_type) {
                case Z7_CALLBACK_CONNECT_STATE_CHANGED:
                	// callback used to check if application is currently connected to the network
                	boolean isNetAvailable;
                	if(b.containsKey("is_connected"))
                		isNetAvailable = b.getBoolean("is_connected");
                	else
                		isNetAvailable = mApp.isNetworkAvailable();
                	
                	if (isNetworkAvailable !=  isNetAvailable) {
                		isNetworkAvailable = isNetAvailable;

            			if (!isNetworkAvailable) {
            				showErrorDialog(R.string.err_txt_ping_no_connection);
            			}
                	} 
                    break;
                default:
                    break;
                }
            }
		}    	
    }
	
	private void resetJoinTimeoutTimer() {
		mRPCInProgress = RPC_IN_PROGRESS_NONE;
		mHandler.removeCallbacks(mJoinTimeoutCallback);
	}

	private void startJoinTimeoutTimer(int rpcInProgress, long timeoutMS) {
		mRPCInProgress = rpcInProgress;
		mHandler.postDelayed(mJoinTimeoutCallback, timeoutMS);
	}
	
	private final Runnable mJoinTimeoutCallback = new Runnable() {
		public void run() {
			try {
				boolean blocksUsage = false;
				int rpcInProgress = mRPCInProgress;
				resetJoinTimeoutTimer();
				
				// Check if timeout occurred during MSISDN validation (most likely reason)
				if (rpcInProgress == RPC_IN_PROGRESS_MSISDN_VALIDATION) {
					// Check whether a failed MSISDN validation blocks usage
					blocksUsage = getResources().getBoolean(R.integer.general_msisdn_validation_blocks_usage);
					if (blocksUsage) {
						// Check if failed MSISDN validation blocks Ping usage
						Z7Logger.e(TAG,"Failed msisdn validation blocks usage");
						mHandler.removeMessages(50);
	       				showErrorDialog(R.string.err_text_join_ping_validation);
					} else {
				    	// No MSISDN fallback method set so far, show a dialog which allows the users
				    	// to enter his phone number manually
						showPhoneInputDialog(null);
					}
				} else if (rpcInProgress == RPC_IN_PROGRESS_JOIN) {
					ShowTimeoutDialog();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	};


}
