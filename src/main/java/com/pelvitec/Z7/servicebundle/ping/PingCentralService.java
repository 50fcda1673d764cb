package com.pelvitec.Z7.servicebundle.ping;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.servicebundle.ping.sources.ModulesManager;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * This is the central of all services in Ping bundle. 
 */
public class PingCentralService extends Service {
	public static final String TAG = "PingCentralService";
	/**Handler thread that holds a looper */
    private Handler m_handler;
    
    //modules manager that will be responsible to loading and for all acquired info from source modules
    private ModulesManager m_ModulesMgr;
    
    /**
     * The same key is used for acquire in handleMessage and for both releases, so it must stay
     * identical in all three places.
     */
    private final String WAKELOCK_KEY = "com.selnorel.Z7.PING" +"::" + TAG;
    private PingWakeLockOwner mWakeLockOwner;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
        mWakeLockOwner = new PingWakeLockOwner(this.getApplicationContext());
        m_ModulesMgr = new ModulesManager(this.getApplicationContext(), mWakeLockOwner);
        
        String model        = Build.MODEL;
        String mfgr         = Build.MANUFACTURER;
        String id 			= Build.ID;
        String product      = Build.PRODUCT;
        String brand        = Build.BRAND;
        if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "model: " + model + " mfgr: " + mfgr + " id: " + id + " product: " + product + " brand: " + brand);
        }
        
        initHandler();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    
	    // Releases under the same key that handleMessage acquires with.
	    mWakeLockOwner.release(WAKELOCK_KEY);
	    
	    destroyModulesManager();
	    
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "onDestroy()");
        }	    
	}
	
    /**
     * The field is nulled so a second call does nothing. This happens after
     * MSG_MANUAL_STOP_ALL_SOURCES when onDestroy runs later.
     */
    private void destroyModulesManager() {
        if (m_ModulesMgr != null) {
            m_ModulesMgr.onDestroy();
            m_ModulesMgr = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, TAG, "onStartCommand  "+intent + " startId:"+startId);
        }
        
        // Because of START_STICKY, a restart after the process is killed arrives with a null
        // intent. Intents without an action are ignored too.
        if(intent != null && intent.getAction() != null)
        {
            handleIntent(intent.getAction(), intent);
        }
        
        return START_STICKY;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * this synchronized method initialized the Handler thread. Each handler thread has its own
     * looper, so messages sent to it are handled in a different thread than the one that calls
     * sendMessage/obtainMessage methods.
     */
    private synchronized void initHandler() {
        // A new thread and handler are built only if none exists or the old looper thread has
        // died. Otherwise the existing handler is kept.
        if( m_handler == null || !m_handler.getLooper().getThread().isAlive()){
            // create a new main handler thread
            HandlerThread hThread = PingServiceCommons.getNewHandlerThread("PingCentralServiceHandler");
            //create a new handler for the Handler thread.
            m_handler = new MyHandler(hThread.getLooper());
            
            // m_handler is assigned before this check, so intents that arrive after stopSelf still
            // have a target for their messages.
            boolean isPingImProvisioned = PingServiceCommons.isPingIMProvisioned(this.getApplicationContext());
            if (isPingImProvisioned){
                //Note that this first operation must be done after initiating m_handler
                m_handler.sendEmptyMessage(MSG_LOAD);           
            }
            else
            {   //Stop the service if im is not provisioned
                stopSelf();
            }
        }
    }
    
    private void handleIntent(String action, Intent intent)
    {
        if("ping_review_all_sources".equals(action)) {
            // This runs directly on the calling thread and holds no wake lock, unlike the queued
            // actions below.
            m_ModulesMgr.reviewAllSourceEvents();
            
        } else if( "ping_obliterate".equals(action)) {
            Bundle data = intent.getExtras();
            // Queued on the handler thread, so it runs after any earlier queued MSG_LOAD, in
            // arrival order.
            Message msg = Message.obtain(m_handler, MSG_MANUAL_STOP_ALL_SOURCES);
            msg.setData(data);
            msg.sendToTarget();
            
        } else if( "ping_initialize".equals(action)) {
            Bundle data = intent.getExtras();
            Message msg = Message.obtain(m_handler, MSG_LOAD);
            msg.setData(data);
            msg.sendToTarget();
        } 
    }
    
    /**
     * The main message handler for this service, handles all messages. 
     */
    private class MyHandler extends Handler{
        public MyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // The wake lock is held for the whole message. The finally block releases it even on
            // failure, and exceptions are logged, not rethrown, so the looper thread keeps serving
            // later messages.
            mWakeLockOwner.acquire(WAKELOCK_KEY);
            try {
                internalHandleMessage(msg);
            } catch (Exception e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Error in service handler", e);
                }
            } finally {
                mWakeLockOwner.release(WAKELOCK_KEY);
            }
        }

        private void internalHandleMessage(Message msg) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "Processing msg: " + msg.what);
            }
            
            switch(msg.what) {
            	case MSG_LOAD:
            		m_ModulesMgr.load();
            		break;
            	case MSG_MANUAL_STOP_ALL_SOURCES:
            		// The modules manager is torn down before the contacts are deleted and the
            		// service stops.
            		destroyModulesManager();
            		getContentResolver().delete(PingContent.PingContacts.CONTENT_URI_DELETE_ALL, null, null);
            		stopSelf();
            		break;
            }
        }
    }
    
 	//Handler message constants
	private static final int MSG_LOAD  = 1;
	private static final int MSG_MANUAL_STOP_ALL_SOURCES  = 3;
}
