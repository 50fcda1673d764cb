/*
 * One shared object that holds back low priority messages of registered EndpointStates:
 * onActivityObserved arms it and reports activity to an inactivity callback, and
 * notifyEndpointStates, run when that callback fires or called by endpoints on traffic, disarms it
 * and makes every registered state send its queued messages. The instance exists only once
 * getInstance has been called with a positive timeout.
 */
package com.pelvitec.client.endpoint;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.task.inactivity.InactivityCallback;
import com.pelvitec.client.task.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EndpointInactivityCallback  {
	
	private static final Object mutex = new Object();
	public static final String TAG = "EndpointInactivityCallback";
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance.
	 */
	private static volatile EndpointInactivityCallback mInstance = null;
	private List<EndpointState> mEndpointStates = Collections.synchronizedList(new ArrayList<EndpointState>());
	private InactivityCallback mCallback;
	 private boolean mEnabled;
	private EndpointInactivityCallback(InactivityHandler inactivityHandler, Source<Long> lowPriorityTimeout) {
		Z7Logger.d(TAG, "lowPriorityTimeout=" + String.valueOf(lowPriorityTimeout.get()));
		Runnable sender= new Runnable() {
			
			@Override
			public void run() {
				notifyEndpointStates(); 	
			}
		};
		mCallback = inactivityHandler.createInactivityCallback("lowPriorityEventInactivity",
				lowPriorityTimeout,sender,mEnabled);
	}

	/**
	 * Returns null while no instance exists and the timeout is not positive; once created, later
	 * arguments are ignored.
	 */
	public static EndpointInactivityCallback getInstance(InactivityHandler inactivityHandler,Source<Long> lowPriorityTimeout) {
		if(mInstance == null && lowPriorityTimeout.get() > 0) {
			synchronized(mutex) {
				if (mInstance == null) {
					mInstance = new EndpointInactivityCallback(inactivityHandler,lowPriorityTimeout);
				}
			}
		}
		return mInstance;
	}

	public static EndpointInactivityCallback getInstance() {
		return mInstance;
	}

	/**
	 * mEnabled is checked again under the list lock, so only one caller flushes per arming;
	 * another flush needs onActivityObserved first.
	 */
	public void notifyEndpointStates() {
		Z7Logger.d(TAG,"notifyEndpointStates enabled=" + mEnabled);
		if(mEnabled) {
			synchronized (mEndpointStates) {
				if (mEnabled) {
					mEnabled=false;
					mCallback.disable();
					for (EndpointState endpointState : mEndpointStates) {
						endpointState.dequeueMessagesRequiringConnection();
					}
				}
			}
		}
	}

	public void addEndpointState(EndpointState endpointState) {
		mEndpointStates.add(endpointState);
	}
	
	public void removeEndpointState(EndpointState endpointState) {
		mEndpointStates.remove(endpointState);
	}

	/**
	 * mEnabled is set under the same lock notifyEndpointStates checks it under, so the two are
	 * ordered.
	 */
	public void onActivityObserved() {
		synchronized (mEndpointStates) {
		mEnabled=true;
		}
		mCallback.onActivityObserved();
	}
}
