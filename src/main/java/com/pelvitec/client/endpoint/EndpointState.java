package com.pelvitec.client.endpoint;

import android.os.Message;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectionListener;
import com.pelvitec.client.task.inactivity.InactivityHandler;
import com.pelvitec.eas.network.EasTrafficObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class represents an endpoint.<br>
 * Endpoint state has an underlying connection. This connection tracks the
 * actual connection.<br>
 * The endpoint knows whether it has been put online or offline explicitly,
 * so when the internal EndpointConnection goes online, the endpoint state
 * decides whether the connect has to be done now or upon a later event.
 */
public class EndpointState implements
		EndpointConnectionListener, EasTrafficObserver {

	public static final String TAG = "EndpointState";

	public enum State {
		ONLINE, OFFLINE
	};

	private EndpointConnection m_connection;
	private ConnectionListener mUnderlyingConnectionListener;

	private final ConnectionListener m_endpointConnectionListener;

	private State m_state = State.OFFLINE;
	private boolean m_isAlwaysOn;

	/**
	 * Keeps isConnected() true after a non-immediate disconnect or a queued high priority message,
	 * until the next onDisconnect.
	 */
	private boolean isOnlineUntilNextDisconnect = false;

	private List<Message> messageQueue = new ArrayList<Message>();

	private EndpointInactivityCallback mLowPriorityInactivity = null;

	public EndpointState(EndpointConnection connection,
			ConnectionListener endpointConnectionListener,Source<Long> lowPriorityTimeout,InactivityHandler inactivityHandler) {
		super();
		m_connection = connection;
		m_endpointConnectionListener = endpointConnectionListener;
		m_connection.setEndpointConnectionListener(this);
		// With no positive low priority timeout there is no batching, and runWhenOnline sends
		// every message at once while online.
		if(lowPriorityTimeout.get() > 0) {
			mLowPriorityInactivity = EndpointInactivityCallback.getInstance(inactivityHandler,lowPriorityTimeout);
			mLowPriorityInactivity.addEndpointState(this);
		}
	}

	public void setAlwaysOnline(boolean isAlwaysOn) {
		this.m_isAlwaysOn = isAlwaysOn;
	}

	public EndpointConnection getConnection() {
		return m_connection;
	}

	public ConnectionListener getUnderlyingConnectionListener() {
		return mUnderlyingConnectionListener;
	}

	public void setUnderlyingConnectionListener(
			ConnectionListener mUnderlyingConnectionListener) {
		this.mUnderlyingConnectionListener = mUnderlyingConnectionListener;
	}

	/**
	 * The state is set before endpointStateChanged so it takes the ONLINE branch. Calling connect
	 * again while online does nothing.
	 */
	public synchronized void connect() {
		Z7Logger.v(TAG, "connect. prevState: " + m_state);
		if (!isOnline()) {
			m_state = State.ONLINE;
			isOnlineUntilNextDisconnect = false;
			endpointStateChanged(false);
			sendOnlineStatus();
		}
	}

	public boolean isOffline() {
		return m_state == State.OFFLINE;
	}

	/**
	 * For always-on endpoints the connection is only torn down after the offline status send
	 * reports back, whatever the result. This way the status goes out first.
	 */
	public void disconnect(final boolean immediately) {
		Z7Logger.v(TAG, "disconnect. prevState: " + m_state);
		if (!isOffline()) {
			m_state = State.OFFLINE;
			isOnlineUntilNextDisconnect = !immediately;
			if (m_isAlwaysOn) {
				m_connection.sendOnlineStatusPackage(false,
						new EndpointDataTransferListener() {
							@Override
							public void onDataEvent(Result result, Object token,
									byte flags) {
								endpointStateChanged(immediately);
							}
						});
			} else {
				endpointStateChanged(immediately);
			}
		}
	}

	public boolean isOnline() {
		return m_state == State.ONLINE;
	}

	public boolean isConnected() {
		return isOnlineUntilNextDisconnect || isOnline();
	}

	/**
	 * When offline, an immediate disconnect drops the connection now; otherwise it waits for the
	 * inactivity timer. Synchronized with connect(), so that a release after the offline status
	 * answer and a connect made meanwhile run one after the other.
	 */
	private synchronized void endpointStateChanged(boolean disconnectImmediately) {
		switch (m_state) {
		case ONLINE:
			m_connection.connect(m_isAlwaysOn);
			m_endpointConnectionListener.onConnect();
			dequeueMessagesRequiringConnection();
			break;
		case OFFLINE:
			if (disconnectImmediately) {
				m_connection.disconnect();
			} else {
				m_connection.scheduleDisconnect();
			}
			m_endpointConnectionListener.onDisconnect();
			break;
		}
	}

	/**
	 * Sends the message right away when online and the message is high
	 * priority (or there is no low priority handling). Otherwise the message
	 * is queued; a high priority message then keeps the endpoint online until
	 * the next disconnect and flushes the queue, while low priority messages
	 * wait for traffic or the low priority timeout.
	 * 
	 * @param message
	 */
	public void runWhenOnline(Message message, boolean highPriority) {
		Z7Logger.d(TAG, "runWhenOnline::highPriority = " + highPriority);
		if ((isOnline()) && (highPriority || mLowPriorityInactivity == null)) { 

			Z7Logger.d(TAG, "runWhenOnline::highPriorityMessage");
			// Queued messages go out before the new one, so order is kept.
			dequeueMessagesRequiringConnection();
			message.sendToTarget();    
			// A direct send also flushes the low priority queues of all endpoints.
			if (mLowPriorityInactivity != null){
				        mLowPriorityInactivity.notifyEndpointStates(); 
			}
		} else {
			synchronized(messageQueue) {
			messageQueue.add(message);
			}
		  if(mLowPriorityInactivity != null) { 
			  mLowPriorityInactivity.onActivityObserved();
			  }
			// A high priority message while offline flushes the whole queue now and keeps
			// isConnected() true until the next disconnect.
			if (highPriority) {
				isOnlineUntilNextDisconnect = true;
				dequeueMessagesRequiringConnection();
			} 
		}
	}

	@Override
	public void onConnect() {
		Z7Logger.v(TAG, "onConnect: online:" + isOnline());

		sendOnlineStatus();

		dequeueMessagesRequiringConnection();
	}

	/**
	 * Status is sent only when online, connected and always-on; the underlying listener is
	 * notified in every case.
	 */
	private void sendOnlineStatus() {
		if (isOnline() && m_connection.isConnected() && m_isAlwaysOn) {
			m_connection.sendOnlineStatusPackage(true, statusLogWriterListener);
		}
		
		if(mUnderlyingConnectionListener != null) {
			mUnderlyingConnectionListener.onConnect();
		}
	}

	private EndpointDataTransferListener statusLogWriterListener = new EndpointDataTransferListener() {
		@Override
		public void onDataEvent(Result result, Object token, byte flags) {
			Z7Logger.i(TAG, "On SendStatus result: " + result);
		}
	};

	@Override
	public void onDisconnect() {
		Z7Logger.v(TAG, "onDisconnect");
		// Ends the grace period from a non-immediate disconnect or a high priority message.
		isOnlineUntilNextDisconnect = false;
		if (mUnderlyingConnectionListener != null) {
			mUnderlyingConnectionListener.onDisconnect();
		}
	}

	/**
	 * Each queued message is sent once under the queue lock, then the queue is emptied.
	 */
	public void dequeueMessagesRequiringConnection() {
		if (!messageQueue.isEmpty()) {
			synchronized(messageQueue) {
			for (Message message : messageQueue) {
				message.sendToTarget();
			}
			messageQueue.clear();
		}
		}
	}

	@Override
	public void onDataReceived() {
		Z7Logger.v(TAG, "onDataReceived");
		if(mLowPriorityInactivity != null){
			mLowPriorityInactivity.notifyEndpointStates();// on traffic arrival, run the low priority tasks
		}
	}

	@Override
	public void requestSend() {
		// nothing to do
	}

	/**
	 * A response counts as traffic, so it flushes low priority messages like received data.
	 */
	@Override
	public void responseReceived() {
		onDataReceived();
	}

}
