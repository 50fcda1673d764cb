/*
 * Bundles a CoreContext with a service Handler and forwards most getters to the CoreContext. It
 * adds three services of its own: account id allocation through an AccountIdManager built from the
 * Android Context, sending SMS, and a lazily filled cache of persistence stores keyed by protocol
 * and account. Callers should get stores through getStore so that each protocol/account pair maps
 * to one shared PersistenceCore instance.
 */
package com.pelvitec.client;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.service.ConfigurationManager;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.service.Z7CallbackHandler;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.account.AccountIdManager;
import com.pelvitec.Z7.service.persistence.ANPersistenceCore;
import com.pelvitec.Z7.service.persistence.PersistenceCore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.task.inactivity.InactivityHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

public class SystemContext {
    private static final String TAG = "SystemContext";

    private CoreContext m_context;
    
    /**
     * Cache of stores keyed by the name PersistenceCore.getName builds from protocol and account
     * id. Access is guarded by synchronizing on the map itself.
     */
    protected HashMap<String, PersistenceCore> m_stores;
    
    private final Handler m_handler;

    private AccountIdManager m_accountIdManager;

    /**
     * Creates the account id manager owned by this class
     * @param context The CoreContext to extract some parameters from
     */
    public SystemContext(CoreContext context, Handler handler) {
        m_stores = new HashMap<String, PersistenceCore>();
        m_context = context;
        m_handler = handler;
        // The CoreContext must already hold its Android Context, because it is read during
        // construction.
        m_accountIdManager = new AccountIdManager(context.getContext());
    }
    
    public int getNextAccountId()
    {
        return m_accountIdManager.getNextAccountId();
    }
    
    public Context getContext() { return m_context.getContext(); }
    public ConfigurationManager getConfigurationManager() { return m_context.getConfigurationManager(); }
    public Z7CallbackHandler getCallbackHandler() { return m_context.getCallbackHandler(); }
    public EventBroadcaster getEventBroadcaster() { return m_context.getEventBroadcaster(); }
    public AlarmRegister getAlarmRegistry() { return m_context.getAlarmRegistry(); }
    public InactivityHandler getInactivityHandler() { return m_context.getInactivityHandler(); }
    public Handler getServiceHandler() { return m_handler; }
    public Z7Service.WakelockOwner getWakelockOwner() { return m_context.getWakelockOwner(); }
   
    /**
     * divideMessage splits text that is too long for one SMS. One part goes out through
     * sendTextMessage, and more parts go through sendMultipartTextMessage. No sent or delivery
     * intents are passed, so returning true only means the request was handed to SmsManager.
     */
    public boolean sendSMS(String number, String message) {
        SmsManager sms = SmsManager.getDefault();

        ArrayList<String> messageParts = sms.divideMessage(message);

        if (messageParts.size() == 1) {
            sms.sendTextMessage(number, null, message, null, null);
        } else {
            sms.sendMultipartTextMessage(number, null, messageParts, null, null);
        }
        return true;
    }

    public PersistenceCore getStore(int protocol, int accountId) {
        String storeName = PersistenceCore.getName(protocol, accountId);
        // Lookup and insert run under one lock. Two threads asking for the same protocol and
        // account therefore get the same instance instead of creating two stores.
        synchronized (m_stores) {
            PersistenceCore ps = m_stores.get(storeName);
            if (ps == null) {
                ps = new ANPersistenceCore(m_context.getContext(), protocol, accountId);
                m_stores.put(storeName, ps);
                if(Z7Logger.isLoggable(Level.FINE))
                	Z7Logger.log(Level.FINE, TAG, "Store created and added." + storeName);
            }
            return ps;
        }
    }

}
