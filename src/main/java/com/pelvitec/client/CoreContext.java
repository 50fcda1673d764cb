/*
 * Holds the long-lived services a client core depends on. The Android context, configuration
 * manager, callback handler, wakelock owner and event broadcaster are passed in. An alarm register
 * and an inactivity handler are built on the given looper, and the inactivity handler uses that
 * same alarm register. sendSMS sends text through the default SmsManager.
 */
package com.pelvitec.client;

import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.service.ConfigurationManager;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.Z7CallbackHandler;
import com.pelvitec.Z7.service.Z7EventBroadcaster;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.PersistenceCore;
import com.pelvitec.client.task.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class CoreContext {

	private static final String TAG = "CoreContext";
	protected HashMap<String, PersistenceCore> m_stores = new HashMap<String, PersistenceCore>();
	private final Context m_context;
	private final ConfigurationManager m_configurationManager;
	private final Z7CallbackHandler m_callbackHandler;
	private final AlarmRegister m_alarmRegistry;
	private final InactivityHandler m_inactivityHandler;
	private final Z7Service.WakelockOwner m_wakelockOwner;
	private EventBroadcaster m_eventBroadcaster;

	public CoreContext(Context context, ConfigurationManager configurationManager, Z7CallbackHandler callbackHandler, Looper looper,
			Z7Service.WakelockOwner wakelockOwner, Z7EventBroadcaster broadcaster) {
		this.m_context = context;
		this.m_configurationManager = configurationManager;
		this.m_callbackHandler = callbackHandler;
		m_wakelockOwner = wakelockOwner;
		m_alarmRegistry = new AlarmRegister(looper, context);
		// Built on the alarm register created just above, so inactivity timing goes through the
		// same register and looper.
		m_inactivityHandler = new InactivityHandler(looper, m_alarmRegistry);
		m_eventBroadcaster = broadcaster;
	}

	public Context getContext() {
		return m_context;
	}

	public ConfigurationManager getConfigurationManager() {
		return m_configurationManager;
	}

	public Z7CallbackHandler getCallbackHandler() {
		return m_callbackHandler;
	}

	public AlarmRegister getAlarmRegistry() {
		return m_alarmRegistry;
	}

	public InactivityHandler getInactivityHandler() {
		return m_inactivityHandler;
	}

	/**
	 * Text that fits in one part is sent as a single message, and longer text as a multipart
	 * message. No sent or delivery intents are passed, and the method returns true whenever the
	 * send call returns.
	 */
	public boolean sendSMS(String destinationAddress, String text) {
		SmsManager sm = SmsManager.getDefault();
		ArrayList<String> parts = sm.divideMessage(text);
		if (parts.size() == 1) {
			sm.sendTextMessage(destinationAddress, null, text, null, null);
		} else {
			sm.sendMultipartTextMessage(destinationAddress, null, parts, null, null);
		}
		return true;
	}

	public Z7Service.WakelockOwner getWakelockOwner() {
		return m_wakelockOwner;
	}

	public EventBroadcaster getEventBroadcaster() {
		return m_eventBroadcaster;
	}

}
