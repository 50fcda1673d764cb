/*
 * Drives keepalive traffic for one TransportConnection. On connect, a check on its handler thread
 * either sends a keepalive that is due or lets an inactivity callback wait, and a second callback
 * waits for the response. A response feeds success to the KeepAliveStrategy and reschedules the
 * check. A failed send, or an unanswered keepalive with no socket traffic since, feeds failure and
 * asks the connection to disconnect. A wakelock taken on a response or failure is released when
 * the resulting check finishes, and a flag keeps it from being held twice.
 */
package com.pelvitec.client.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.configuration.ReconfigurationListener;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.util.Z7Result;

public class KeepaliveManager implements Z7TransportMultiplexerLastSocketActivity.KeepAliveListener, ConnectionListener,
        Handler.Callback, ReconfigurationListener
{
    
    private static final String TAG = "KeepaliveManager";

    private final SystemContext m_context;
    private final TransportConnection mConnection;

    private final Handler mHandler;
    private final InactivityCallback mKeepAliveSendCallback;
    private final InactivityCallback mKeepAliveTimeoutCallback;
    private KeepAliveStrategy mKeepAliveStrategy;


    private boolean hasKeepaliveWakelock;
    private final Z7Service.WakelockOwner mWakelockOwner;
    private KeepaliveConfiguration mKeepaliveConfiguration;

    private static final long CLOSE_SOCKET_IF_KEEP_ALIVE_INTERVAL_ADDED_MS = 30 * 1000;

    private static final int WHAT_KEEPALIVE_SEND_FAILED = 8;
    private static final int WHAT_SEND_OR_RESCHEDULE_KEEPALIVE = 2;
    
    public KeepaliveManager(
    		SystemContext context,
    		TransportConnection connection,
    		InactivityHandler callbackManager,
    		Looper looper, 
    		KeepaliveConfiguration keepaliveConfiguration,
    		Z7Service.WakelockOwner wakelockOwner)
    {
        m_context = context;
        
        mConnection = connection;
        mKeepaliveConfiguration = keepaliveConfiguration;

        mWakelockOwner = wakelockOwner;
        // Messages run on the given looper through WakelockHandlerCallback, which is built around
        // this class's handleMessage.
        mHandler = new Handler(looper, new WakelockHandlerCallback(mWakelockOwner,this));

        // Registering as a listener is how onConnect and onDisconnect start and stop the cycle.
        mConnection.addListener(this);

        // Built from the current configuration; onConfigurationSucceeded replaces it when settings
        // change.
        this.mKeepAliveStrategy = new KeepAliveStrategyImpl(mKeepaliveConfiguration);

        // The send callback's Source asks the strategy how long until the next keepalive is due;
        // its Runnable queues a fresh check on the handler.
        this.mKeepAliveSendCallback = callbackManager.createInactivityCallback("keepaliveSend", new Source<Long>() {
            public Long get() {
                return mKeepAliveStrategy.getNextKeepAliveSendInterval(mConnection.getLastSocketActivityTime(),
                                                                       mConnection.getLastSentKeepaliveTick());
            }
        }, new Runnable() {
            public void run() {
                scheduleCheckKeepalive();
            }
        });
        // The timeout callback's Source asks how long until the sent keepalive should have been
        // answered; if it fires, the keepalive is handled as timed out.
        this.mKeepAliveTimeoutCallback = callbackManager.createInactivityCallback("keepaliveTimeout", new Source<Long>() {
            public Long get() {
                return mKeepAliveStrategy.getNextKeepAliveTimeoutInterval(mConnection.getLastSocketActivityTime(),
                                                                          mConnection.getLastSentKeepaliveTick(),
                                                                          mConnection.isMissedKeepaliveResponse());
            }
        }, new Runnable() {
			@Override
			public void run() {
				keepAliveSendFailedOrTimedOut(false);
			}
        });
    }

    @Override
    public void onConnect()
    {
        Z7Logger.v(TAG, "onConnect");
        scheduleCheckKeepalive();
    }

    @Override
    public void onDisconnect()
    {
        Z7Logger.v(TAG, "onDisconnect");
        // Both callbacks are disabled so no send or timeout check runs on a closed link; onConnect
        // re-arms through a fresh check.
        mKeepAliveTimeoutCallback.disable();
        mKeepAliveSendCallback.disable();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        Z7Logger.v(TAG, "handleMessage" + msg);
        switch(msg.what)
        {
            case WHAT_KEEPALIVE_SEND_FAILED: {
                keepAliveSendFailedOrTimedOut(true);
                break;
            }
            case WHAT_SEND_OR_RESCHEDULE_KEEPALIVE: {
                // nextCheck is only logged here; the waiting itself is done by the inactivity
                // callbacks.
                long nextCheck = sendOrRescheduleKeepAlive();
                
                Z7Logger.d(TAG, "Keepalive nextCheck = " + nextCheck);
                
                break;
            }
            default:
                handled = false;
        }   
        return handled;
    }

    private void scheduleCheckKeepalive() 
    {
        Z7Logger.v(TAG, "Checking keepalive sending");
        // Removing any queued check first keeps at most one pending, so repeated calls collapse
        // into one.
        mHandler.removeMessages(WHAT_SEND_OR_RESCHEDULE_KEEPALIVE);
        mHandler.sendEmptyMessage(WHAT_SEND_OR_RESCHEDULE_KEEPALIVE);
    }

    @Override
    public void onConfigurationFailed() {
        //do nothing
    }

    @Override
    public void onConfigurationSucceeded(boolean configChanged) {
        if (configChanged) 
        {
            // A new strategy starts over from the configured initial interval and drops what the
            // old one learned; without a change the learned interval is kept.
            this.mKeepAliveStrategy = new KeepAliveStrategyImpl(mKeepaliveConfiguration);
        }
    }

    @Override
    public void onKeepAliveResponseReceived()
    {
        // The lock stays held until the check posted below runs and releases it in
        // sendOrRescheduleKeepAlive.
        getKeepaliveWakeLock();
        
        // The response arrived, so the pending timeout must not fire.
        mKeepAliveTimeoutCallback.disable();
        mKeepAliveStrategy.updateKeepAliveSendTime(true);
        scheduleCheckKeepalive(); // rescheduling keep alive, missing previous
        
        Message.obtain(m_context.getServiceHandler(), 43).sendToTarget();
    }
    
    private long sendOrRescheduleKeepAlive()
    {
        Z7Logger.v(TAG,"sendOrRescheduleKeepAlive");
        long nextCheck;
        try {
            nextCheck = mKeepAliveStrategy.getNextKeepAliveSendInterval(mConnection.getLastSocketActivityTime(),
                                                                        mConnection.getLastSentKeepaliveTick());

            // A positive value means not due yet, so the send callback waits again, and zero means
            // due now. At -1 (keepalive off), nothing is sent or armed.
            if (nextCheck > 0) {
                mKeepAliveSendCallback.onActivityObserved();
            } else {
                if (nextCheck == 0) {
                    // we can send keepalive now
                    if (Z7Result.Z7_SUCCEEDED(mConnection.sendLinkKeepalive())) {
                        // Stamping the send time and arming the timeout callback start the wait
                        // for the response, which onKeepAliveResponseReceived ends.
                        mKeepAliveStrategy.updateSendSuccessful();
                        mKeepAliveTimeoutCallback.onActivityObserved();

                        Z7Logger.v(TAG,"Keepalive sent. Waiting for response");
                    }
                    else
                    {
                        Z7Logger.v(TAG,"Sending keepalive failed. Re-establishing connection ");
                        // The failure goes through a separate message, so it runs after this check
                        // has released the wakelock and then takes the lock again itself.
                        mHandler.sendEmptyMessage(WHAT_KEEPALIVE_SEND_FAILED);
                    }

                }
            }
        } finally {
            releaseKeepaliveWakeLock();
        }
        return nextCheck;
    }

    private void keepAliveSendFailedOrTimedOut(boolean failed) {
        Z7Logger.v(TAG, "keepAliveSendFailedOrTimedOut");
        getKeepaliveWakeLock();

        try {
            // timed out - still think that connection is up
            if ((!failed) && (mConnection.getLastSocketActivityTime() > mConnection.getLastSentKeepaliveTick())) {
                return;
            }

            Z7Logger.d(TAG,"Keepalive sending " + (failed ? "failed": "timed out"));
            
            // One failure only marks the strategy; the interval changes on the second failure in a
            // row.
            resetKeepaliveIntervalDueToConnectionError();
            // disconnect only queues the close on the connection's handler, so the link closes
            // after this returns.
            mConnection.disconnect();
        } finally {
            releaseKeepaliveWakeLock();
        }
    }
    
    
    /**
     * Each call counts as one failure in the strategy.
     */
    public void resetKeepaliveIntervalDueToConnectionError() {
        mKeepAliveStrategy.updateKeepAliveSendTime(false);
    }

    public void onTransportDataSentOrReceived() {
        // Traffic lets the send callback re-evaluate from the newer activity time, postponing the
        // keepalive; it is skipped while the callback is disabled, as after a disconnect.
        if (mKeepAliveSendCallback != null && mKeepAliveSendCallback.isEnabled()) 
        {
            mKeepAliveSendCallback.onActivityObserved();
        }
    }

    private void getKeepaliveWakeLock() {
        Z7Logger.v(TAG,"Getting keepalive lock");
        // The flag pairs acquire with release: a second acquire while held is skipped, and release
        // does nothing when not held.
        if (mWakelockOwner != null && !this.hasKeepaliveWakelock) {
            mWakelockOwner.acquireWakelock();
            this.hasKeepaliveWakelock = true;
        }
    }

    private void releaseKeepaliveWakeLock() {
        Z7Logger.v(TAG,"Releasing keepalive lock");
        if (mWakelockOwner != null && this.hasKeepaliveWakelock) {
            mWakelockOwner.releaseWakelock();
            this.hasKeepaliveWakelock = false;
        }
    }
    
}
