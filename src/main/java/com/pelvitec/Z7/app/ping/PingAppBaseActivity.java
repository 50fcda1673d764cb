/*
 * Base activity that fetches the application object and its API resolver on creation and registers
 * a connection listener, which it unregisters in onDestroy. Callbacks reach subclasses through
 * processCallback, and they are dropped once the activity is finishing.
 */
package com.pelvitec.Z7.app.ping;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.Z7ServiceClient;

public class PingAppBaseActivity extends Activity {
	
	protected ClientApplication mApp;
    protected ActivityApiResolver mApi;
    protected Z7ServiceClient mClient;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);    	    	
    	mApp = (ClientApplication) getApplication();    	
    	mApi = mApp.getApiResolver(this);
    	// mHandler is a field initializer, so it already exists here when the listener is built
    	// with it.
    	mCallbackListener = new PingConnectionListener(mHandler);
    	mApp.registerListener(mCallbackListener);
	}
    
    @Override
	protected void onDestroy() {
		mApp.unregisterListener(mCallbackListener); 
		super.onDestroy();
	}    
    
    public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
		}
    
    };
    
    private class PingConnectionListener extends Z7ConnectionListener {
    	public PingConnectionListener(Handler handler) {
			super(handler);
		}
    	
    	@Override
		public void onCallback(Bundle extras) {
    		if (!isFinishing()) {
    			processCallback(extras);	
    		}
		}    	
    }
    
    /**
     * Empty hook; subclasses override it to react to connection callbacks.
     */
    protected void processCallback(Bundle extras) {}    
    private PingConnectionListener mCallbackListener;
}
