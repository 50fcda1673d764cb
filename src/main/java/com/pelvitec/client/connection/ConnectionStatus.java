package com.pelvitec.client.connection;

import android.os.Message;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * When a connection is established with a server, consumers which implement the {@link ConnectionListener} interface 
 * and have been registered by means of the {@link #addListener(ConnectionListener)} method will be notified. If they have
 * registered Messages to be run when the connection is established, those will be run and the Messages will be cleared
 * from the Message queue.
 */
public class ConnectionStatus extends ConnectionListenable {

    private static final String TAG = "ConnectionStatus";
    /**
     * Starts disconnected; connectedToRelay, registeredToRelay and connectionValidated move it
     * forward.
     */
    private Status status = Status.NOT_CONNECTED;
    private final List<Message> messageQueue = new ArrayList<Message>();
    
    /**
     * Determines whether there currently is no connection.
     * 
     * @return <code>true</code> when there is no connection at the moment, <code>false</code> otherwise
     */
    public boolean isDisconnected() {
    	// The two pending states count as neither disconnected nor connected.
    	return status == Status.NOT_CONNECTED;
    }
    
    /**
     * Determines whether there currently is a connection to the server.
     * 
     * @return <code>true</code> when connected, <code>false</code> otherwise.
     */
    public boolean isConnected() {
    	return status == Status.CONNECTED;
    }
    
    /**
     * Determines whether there currently is a connection to the relay.
     * 
     * @return <code>true</code> when connected, <code>false</code> otherwise.
     */
    public boolean isRelayConnected() {
    	// Validation pending counts as relay connected; authentication pending does not.
    	return isConnected() || status == Status.CONNECTED_VALIDATION_PENDING;
    }
    
    public boolean isWaitingForAuthentication() {
		return status == Status.CONNECTED_AUTH_PENDING;
	}
    
    public void connectedToRelay() {
        Z7Logger.i(TAG, "Connected to relay, waiting authorization");
    	// Only connected() and disconnected() notify listeners; the pending states change
    	// silently.
    	status = Status.CONNECTED_AUTH_PENDING;
    }
    
    public void registeredToRelay() {
    	Z7Logger.i(TAG, "Relay server authorized, verifying MSISDN");
    	status = Status.CONNECTED_VALIDATION_PENDING;
    }

    public void connectionValidated() {
    	Z7Logger.i(TAG, "MSISDN validation finished");
    	connected();
    }
    
    /**
     * Notifies on every call, even when already disconnected. Queued messages are kept and sent on
     * the next connection.
     */
    public void disconnected() {
        status = Status.NOT_CONNECTED;
        notifyDisconnected();
    }

    /**
     * Changes the status of this <code>ConnectionStatus</code> instance to connected.<br/>
     * When connecting, listeners are notified and {@link Message}s are run and the local {@link Message} queue is
     * emptied.
     */
    private void connected() {
    	// Repeated validation neither notifies again nor sends anything twice.
    	if(status != Status.CONNECTED) {
	    	status = Status.CONNECTED;
	        notifyConnected();
			// Listeners are notified before queued messages are sent.
			emptyMessageQueue();
    	}
    }
    
    @Override
    public String toString() {
    	return status.toString();
    }

    /**
     * Runs a <code>Message</code> iff <code>isConnected()</code> == <code>true</code>
     * Otherwise enqueues the message for running after the connection has been established.
     */
    public void runWhenConnected(Message message) {
    	synchronized (messageQueue) {
    		// Queued before the check so there is a single sending path; while connected, the
    		// message goes out together with anything still queued.
    		messageQueue.add(message);
    	}
		if(isConnected()) {
			emptyMessageQueue();
		}
    }
    
	/**
	 * Runs all the messages in the message queue and then empties the queue.
	 */
	private void emptyMessageQueue() {
		synchronized (messageQueue) {
			for (Message m : this.messageQueue) {
				m.sendToTarget();
			}
			this.messageQueue.clear();
		}
	}
	
	/**
	 * States in the order a connection passes through them.
	 */
	private enum Status {
    	NOT_CONNECTED,
    	CONNECTED_AUTH_PENDING,
    	CONNECTED_VALIDATION_PENDING,
    	CONNECTED;
    }
}
