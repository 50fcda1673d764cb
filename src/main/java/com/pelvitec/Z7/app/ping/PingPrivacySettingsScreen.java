/*
 * Shows a privacy screen with two announcement checkboxes, both checked on creation, that fades in
 * and closes when the user taps outside it. Pressing done stores the contacts option in the
 * account's shared preferences and sends the own-join option to the account through the API
 * resolver from the base class, then opens the home screen and finishes. The screen also finishes
 * on resume when the IM account is not provisioned.
 */
package com.pelvitec.Z7.app.ping;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

import java.util.HashMap;

public class PingPrivacySettingsScreen extends PingAppBaseActivity {
	
	public static final String TAG = "PingPrivacySettingsScreen";
	
	CheckBox mCbAnnounceMe;
	CheckBox mCbAnnounceContacts;
	
	private ActivityFadeInOut mFadeInOut;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ping_privacy_settings_screen);
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.ping_privacy_settings_screen_layout);
	    mFadeInOut = new ActivityFadeInOut(this, layout);
		
		Button done = (Button)findViewById(R.id.button_done);
		done.setOnClickListener(doneListener);
		
		mCbAnnounceMe = (CheckBox)findViewById(R.id.checkbox_annouce_when_i_join);
		mCbAnnounceMe.setChecked(true);
		
		mCbAnnounceContacts = (CheckBox)findViewById(R.id.checkbox_annouce_when_my_friends_join);
		mCbAnnounceContacts.setChecked(true);
				
		// The fade-in is set on the same layout that the fade-out helper later animates.
		Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.fade_and_scale_in);
		layout.setAnimation(anim1);
	}

	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}	
	
	@Override
	protected void onPause() {		
		super.onPause();
	}	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!PingUICommons.isPingIMProvisioned(this))
		{
			finish();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {    
        boolean isHiding = mFadeInOut.processTouchEvent(event);
        // When the helper starts hiding, or is already hiding, the event is consumed and never
        // reaches the views.
        return isHiding ? true : super.dispatchTouchEvent(event);
	}
	
	View.OnClickListener doneListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {        	
        	// The two options go by different routes: one is written to the account's preference
        	// store, the other is sent as an account settings update.
        	int accountId = PingSharedCommons.getPingChatAccountId(getApplicationContext());
        	boolean announce_me = mCbAnnounceMe.isChecked();	
        	boolean announce_contacts = mCbAnnounceContacts.isChecked();
        	
        	Z7DBSharedPreferenceCache.getAccountSharedPreferences(getApplicationContext(), accountId)
				.edit()
				.putBoolean("hidden_preference_announce_contacts", announce_contacts).commit();

			HashMap<String, Object> updateSettings = new HashMap<String, Object>();			
 			updateSettings.put("hidden_preference_announce_me", announce_me);		
 			mApi.getAccount(accountId).updateSettings(updateSettings);       	              	             	
        	launchHomeScreen();
        }
    };

    private void launchHomeScreen() 
    {
    	// The NEW_TASK flag is set on the action-string intent, and this screen then finishes so
    	// it does not stay behind the home screen.
    	Intent i=new Intent("com.selnorel.Z7ml.HOME_SCREEN");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(i);  	
    	finish();
    }
}
