/*
 * Owns one lazily bound remote service and lets callers use it either by blocking or by queueing.
 * runConnected wraps an action in a handler Message that is sent at once if the service is up.
 * Otherwise the message is parked in mQueue and a bind is started through the ServiceSource with
 * mConnection. When the binding arrives, the connection rejects an incompatible engine, creates
 * the proxy, completes the startup future that getService waits on and sends the parked messages.
 * runConnected, start, the connect callback and the flush all synchronize on mQueue, so checking
 * the connection and queueing happen atomically against the flush.
 */
package com.pelvitec.Z7.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.pelvitec.Z7.common.IZ7IncompatibleVersion;
import com.pelvitec.Z7.common.util.FutureResponse;
import com.pelvitec.Z7.shared.Z7Logger;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class ServiceHolder<T> {

    private static final String TAG = "ServiceHolder";

    /**
     * Messages waiting for a connection; they are sent in insertion order and cleared on connect.
     */
    ArrayList<Message> mQueue = new ArrayList<Message>();
    /**
     * Completed with the proxy, or with null for an incompatible engine; each bind replaces it.
     */
    private FutureResponse<T> m_serviceStartupRequest;
    private final ServiceSource<T> factory;
    /**
     * True from bind() until connect or disconnect, which stops a second bind while one is
     * pending.
     */
    private boolean isWaitingForBind;
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i(TAG, "onServiceConnected " + className + " binder = " + binder);
            synchronized (mQueue) {
                try {
                    // Runs before the proxy is created. On failure the future is set to null so
                    // that blocked getService callers wake, and then the exception is rethrown.
                    checkAPIVersion(binder);
                } catch (InvalidParameterException e) {
                    isWaitingForBind = false;
                    m_serviceStartupRequest.setResult(null);
                    throw e;
                }
                m_service = factory.create(binder);
                m_serviceStartupRequest.setResult(m_service);
                isWaitingForBind = false;
                emptyWaitingQueue();
            }
        }

        private void checkAPIVersion(IBinder binder) {
            boolean isIncompatible = false;
            String buildVersion = null;
            try {
                // A binder whose descriptor contains IZ7IncompatibleVersion counts as
                // incompatible; a RemoteException while reading the descriptor leaves the check
                // passed.
                if (binder.getInterfaceDescriptor().contains("IZ7IncompatibleVersion")) {
                    isIncompatible = true;
                    IZ7IncompatibleVersion version = IZ7IncompatibleVersion.Stub.asInterface(binder);
                    buildVersion = version.buildVersion();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (isIncompatible)
                throw new InvalidParameterException("The client API version 28.49.9884.3 is not compatible" +
                        " with current installed engine with version " + buildVersion +
                        ". Please use correct version of the client API.");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unbinds and clears state so that the next runConnected or getService starts a fresh
            // bind; queued messages are left as they are.
            m_context.unbindService(this);
            m_service = null;
            isWaitingForBind = false;
        }

    };
    private final Context m_context;
    protected T m_service;

    public ServiceHolder(Context context, ServiceSource<T> factory) {
        m_context = context;
        this.factory = factory;
    }

    /**
     * Returns direct service from cache if possible Starts new connection
     * otherwise and return result directly.
     */
    public T getService() {
        T service;
        if (m_service != null)
            service = m_service;
        else {
            // Starts a bind without queueing anything unless one is already pending, then blocks
            // on the future.
            if(m_serviceStartupRequest == null || !isWaitingForBind){
                start(null);
            }

            try {
                service = m_serviceStartupRequest.get();
            } catch (Exception e) {
                Z7Logger.w(TAG, "Error with futures", e);
                // If the wait fails, it falls back to whatever is cached, which may be null.
                service = m_service;
            }
        }
        return service;
    }

    public boolean isConnected() {
        synchronized (mQueue) {
            return m_service != null;
        }
    }

    private void emptyWaitingQueue() {
        synchronized (mQueue) {
            for (Message msg : mQueue) {
                msg.sendToTarget();
            }
            mQueue.clear();
        }
    }

    public void unbind() {
        try {
            m_context.unbindService(mConnection);
        } catch (Exception e) {
            Z7Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Will run the message on handler thread when a connection to the service has been established If the
     * service is already connected, the message is simply beeing fired on the handler thread
     */
    public void runConnected(Handler handler, UsingRemote<T> usingRemote) {
        Message message = createExecutableMessage(handler, usingRemote);
        synchronized (mQueue) {
            // Checked under the same lock the connect callback holds while flushing, so a message
            // cannot be added after the flush and wait forever.
            if (isConnected()) {
                message.sendToTarget();
            } else {
                start(message);
            }
        }
    }

    private void start(Message message) {
        synchronized (mQueue) {
            if (message != null) {
                mQueue.add(message);
            }
            if(!isWaitingForBind){
                bind();
            }
        }
    }

    private void bind() {
        isWaitingForBind = true;
        // A fresh future is created for each bind before factory.start, so the connect callback
        // always has one to complete.
        m_serviceStartupRequest = new FutureResponse<T>();
        factory.start(mConnection);
    }

    /**
     * Creates a message that calls the remote service when it is executed on the handler.
     * 
     * @param handler the handler to use to run this message on
     * @param usingRemote the action to run with the service
     * @return the message for the handler with a runnable that holds the logic to be executed later on
     */
    private Message createExecutableMessage(Handler handler, final UsingRemote<T> usingRemote) {
        Message message = Message.obtain(handler, new Runnable() {

            @Override
            public void run() {
                try {
                    // m_service is read when the message runs, not when it was created; a
                    // RemoteException is logged and dropped, while other exceptions propagate on
                    // the handler thread.
                    usingRemote.use(m_service);
                } catch (RemoteException re) {
                    Z7Logger.e(TAG, "Error executing remote service", re);
                }

            }
        });
        return message;
    }

}
