/*
 * Owns one client socket and the transport multiplexer that reads and writes over it. connect
 * opens the socket, hands its streams to the transport, starts a single receiver thread looping on
 * processInput, and notifies listeners. A close requested through disconnect, by callers or by the
 * receiver thread when input fails, runs on the handler's looper. The same handler runs a
 * 45-second transport timeout check that repeats while the transport has pending data.
 */
package com.pelvitec.client.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportMultiplexerLastSocketActivity;
import com.pelvitec.transport.Z7TransportSettings;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TransportConnection extends ConnectionListenable implements Handler.Callback
{
    private static final String TAG = "TransportConnection";

    /**
     * Volatile because the receiver thread and the thread running close both read and clear it; it
     * marks which receiver thread is current.
     */
    private volatile Thread mSingletonReceiver;

    private final ClientConnection connection;
    private final Z7TransportMultiplexerLastSocketActivity transport;
    private final Handler handler;

    private static final int WHAT_TRANSPORT_TIMEOUT_CHECK = 15;

    private static final int WHAT_DISCONNECT = 9;

    public TransportConnection(ClientConnection connection,
            Z7TransportMultiplexerLastSocketActivity transport, Looper looper,
            Z7Service.WakelockOwner wakelockOwner) {
        super();
        this.transport = transport;
        this.connection = connection;
        // Disconnect and timeout messages run on the given looper through WakelockHandlerCallback,
        // built around this class's handleMessage.
        handler = new Handler(looper, new WakelockHandlerCallback(wakelockOwner, this));
    }

    public Z7TransportMultiplexerLastSocketActivity getTransport()
    {
        return transport;
    }
    
    public boolean isConnected()
    {
        return connection.isConnected();
    }
 
    public boolean connect() 
    {
        boolean result = true; 
        
        // A close still queued runs first, so that the connect opens a new link.
        if (handler.hasMessages(WHAT_DISCONNECT)) {
            handler.removeMessages(WHAT_DISCONNECT);
            close();
        }
        // When already connected, nothing is done and true is returned.
        if(!connection.isConnected())
        {
            if (!connection.open()) 
            {
                result = false;
            }
            else 
            {
            	try {
                    DataInputStream is = connection.getInputStream();
                    DataOutputStream os = connection.getOutputStream();
                    // Both streams are needed; if either is missing or fetching them throws, the
                    // socket is closed and false returned without notifying listeners.
                    if (is != null && os != null) {
                        getTransport().setDataStreams(os, is);
                    } else {
                        connection.close();
                        return false;
                    }
                } catch (IOException e) {
                    Z7Logger.e(TAG,"setDataStreams!", e);
                    connection.close();
                    return false;
                }
                

                // A receiver starts only when none is current; close clears the reference, so a
                // reconnect after close gets a fresh thread.
                if (mSingletonReceiver == null) 
                {
                    Z7Logger.v(TAG,"Starting Connection Receiver");
                    mSingletonReceiver = new Thread(listenerRunnable, "Receiver");
                    mSingletonReceiver.start();
                } 
                else 
                {
                    Z7Logger.w(TAG, "skipping thread creation?!");
                }
                
                notifyConnected();
                
                Z7Logger.v(TAG,"connect - " + result + " (connected: " + connection.isConnected() + ")");
            }
        }
        
        return result;
    }
    
    public void disconnect()
    {
        // This only queues a close on the handler, so the link is still open when disconnect
        // returns.
        handler.sendEmptyMessage(WHAT_DISCONNECT);

    }

    private void close()
    {
        // Closing an already closed connection does nothing, not even a notification.
        if(!connection.isClosed())
        {
            try {
                Thread receiver = mSingletonReceiver;
    
                if (receiver != null) 
                {
                    // Clearing the reference before closing the socket means the receiver, when
                    // its read fails, sees it is no longer current and queues no further
                    // disconnect.
                    mSingletonReceiver = null;
                }
                
                connection.close();
                
                if (receiver != null) 
                {
                    try 
                    {
                        // Waits at most one second for the receiver to exit; close goes on either
                        // way.
                        receiver.join(1000);
                    } 
                    catch (InterruptedException nbd) 
                    {
                    }
                }        
            } finally {
                // Placed in finally so listeners hear of the disconnect even if closing throws.
                notifyDisconnected();
            }
        }
    }
    
    public long getLastSocketActivityTime()
    {
        return transport.getLastSocketActivityTime();
    }
    
    public long getLastTransportActivityTime()
    {
        return transport.getLastTransportActivityTime();
    }
    
    public long getLastSentKeepaliveTick()
    {
        return transport.getLastSentKeepaliveTick();
    }
    
    public boolean isMissedKeepaliveResponse()
    {
        return transport.isMissedKeepaliveResponse();
    }
    
    public Z7Result sendLinkKeepalive()
    {
        Z7Logger.i(TAG,"---> Sending Keepalive request");
        
        // Clearing the missed-response flag first lets the keepalive timeout be computed for this
        // new keepalive.
        getTransport().resetMissedKeepaliveResponse();
        return getTransport().sendLinkKeepalive();
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        Z7Logger.v(TAG,"handleMessage" + message);
        switch (message.what) {
            case WHAT_DISCONNECT:
                close();
                break;


            case WHAT_TRANSPORT_TIMEOUT_CHECK: {
                if (connection.isConnected()) {
                    Z7Logger.i(TAG,"processing transport timeouts");

                    transport.processTimeouts();

                    // Re-arming only while data is pending makes the check repeat every 45 s until
                    // the transport is drained.
                    if (getTransport().hasPendingData()) {
                        updateTransportTimeoutTimer();
                    }
                }
                break;
            }


            default:
                handled = false;
        }
        return handled;
    }

    public void updateTransportTimeoutTimer() {
        Z7Logger.i(TAG,"updateTransportTimeoutTimer()");
        if (transport.hasPendingData()) {
            // An existing pending check is left in place, so repeated calls do not push it back.
            // Example: calls at 0 s and 30 s give one check at 45 s.
            if (!handler.hasMessages(WHAT_TRANSPORT_TIMEOUT_CHECK)) {
                Z7Logger.i(TAG,"scheduled new transport timeout check");
                handler.sendEmptyMessageDelayed(WHAT_TRANSPORT_TIMEOUT_CHECK, 45000L);
            }
        } else {
            Z7Logger.i(TAG,"canceled the transport timeout check");
            handler.removeMessages(WHAT_TRANSPORT_TIMEOUT_CHECK);
        }
    }

    public void cancelTransportTimeoutTimerIfPossible() {
        Z7Logger.i(TAG,"cancelTransportTimeoutTimerIfPossible()");
        // Unlike updateTransportTimeoutTimer, this never schedules; it only cancels when nothing
        // is pending.
        if (!transport.hasPendingData()) {
            Z7Logger.i(TAG,"canceled the transport timeout check");
            handler.removeMessages(WHAT_TRANSPORT_TIMEOUT_CHECK);
        }
    }

    public Z7TransportSettings getSettings() {
        return transport.getSettings();
    }

    public void acknowledge (byte protocolType, Z7TransportAddress destination, Object tag)
    {
        transport.acknowledge(protocolType, destination, tag);

    }
    
    public void setAddress(String address)
    {
        connection.setAddress(address);
    }

    Runnable listenerRunnable = new Runnable()
    {        
        public void run()
        {
            Z7Logger.v(TAG,"Receiver STARTED " + Thread.currentThread().getId());
            
            Z7Result res = Z7Result.Z7_OK;
            
            try
            {
                // Loops while processInput returns Z7_OK; any other result or an exception ends
                // the thread.
                while(res.equals(Z7Result.Z7_OK))
                {
                	res = transport.processInput();
                	Z7Logger.v(TAG,"Receiver loop with result " + res);
                }
            }
            catch(Exception e)
            {
                res = Z7Result.Z7_E_SOCKET_RECEIVE_FAILED;
                
                Z7Logger.e(TAG, "Socket failed. ", e);
            }
            
            // only the current receiver thread triggers the disconnect
            if (mSingletonReceiver==Thread.currentThread())
            {
                // Clearing the reference lets a later connect start a new receiver, and close then
                // has no thread to join.
                mSingletonReceiver=null;
                disconnect();
            } 
            
            Z7Logger.v(TAG,"Receiver STOPPED " + (Thread.currentThread().getId()));
        }
    };

}
