/*
 * Launches the device-password prompt on resume for the account_id extra. When any result returns,
 * whatever its code, it acknowledges applied security on the PIM service for mPendingAccountId and
 * finishes.
 */
package com.pelvitec.Z7.app.policies;

import android.content.Intent;

import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class PolicyChangeActivity extends Z7AppBaseActivity {
    public static final String TAG = "PolicyChangeActivity";
    private boolean mPasswordEntered = false;

    @Override
    protected void onResume(){
    	if (Z7Logger.isLoggable(Level.FINEST))Z7Logger.log(Level.FINEST, TAG, "onResume()");
        super.onResume();
        if (!mPasswordEntered){
       		int accountId = getIntent().getIntExtra("account_id", -1); 
            startEnterDevicePasswordActivity(accountId);
        }            	
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mApi.getPIMService(mPendingAccountId).acknowledgeSecurityApplied();
        // Android delivers the result before the next onResume, so setting the flag here keeps
        // that onResume from launching the prompt again.
        mPasswordEntered = true;
        finish();
    }
}
