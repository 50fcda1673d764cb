package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Internal message dispatcher for UI application. It lists callbacks and responses
 * (not data type messages). If new callbacks are needed in new user interface --
 * register them using registerCallback and unregister them using unRegisterCallback
 * before the window is closed (via onDestroy()). You can also use unregisterHandler
 * to remove all registered entities at once.
 * 
 * @see callbackMessages is map of handler containers based on type of obects to listen.
 */
public class Z7ServiceClient {
    
    public static final String TAG = "Z7ServiceClient";
    
    /**
     * These values are distinct bits, so they can be combined. For example, LISTENER_TOKEN |
     * LISTENER_RETURN_ON_ERROR is 5.
     */
    public static final int LISTENER_TOKEN = 1;
    public static final int LISTENER_TASK_ID = 2;
    public static final int LISTENER_RETURN_ON_ERROR = 4;
    public static final int WHAT_REGISTER = -1;
    
    /**
     * Map of messages based on their callback type.
     * @see Message Map of messages ID's and related Handlers
     */
    private final Map<Integer, Set<Handler>> callbackMessages = Collections.synchronizedMap(
         new HashMap<Integer, Set<Handler>>());
    /**
     * Internal service listener
     */
    private final MyServiceListener mListener;
    
    /**
     * Constructor
     */
    /*package*/ Z7ServiceClient(ClientApplication app) {        
        // Create connection listener
        mListener = new MyServiceListener(new Handler(app.getBackgroundLooper()));
        // Register listener instance
        app.registerListener(mListener);
    }
    
    /**
     * Any UI componet that wants to receive message should call this to register in callback manager.
     * @see callbackMessages
     * @param m Handler to call.
     * @param what Type of callback to listen
     */
    public void registerCallback(int what, Handler m) {
        Z7Logger.v(TAG, "registerCallback: what=" + getCallbackTypeString(what) + ", handler=" + m);          
        // A null handler is logged and then ignored.
        if (m != null) {
            // The explicit lock is needed even though the map is synchronized. Get-then-put is a
            // compound step, and the sets inside are not synchronized, so all set changes and
            // iteration happen under this lock.
            synchronized (callbackMessages) {
                // Get container
                Set<Handler> handlerArray = callbackMessages.get(what);
                // If not containing yet, create it
                if (handlerArray == null) {
                    // A LinkedHashSet keeps registration order, so handlers are messaged in that
                    // order. Registering the same handler twice for one type has no further
                    // effect.
                    handlerArray = new LinkedHashSet<Handler>();
                    callbackMessages.put(what, handlerArray);
                }
                // Add a new handler
                handlerArray.add(m);
            }
        }
    }
    
    /**
     * Any UI componet that wants to un-register should call this...
     * @param m Handler to unregister.
     * @param what Type of callback to listen.
     */
    public void unRegisterCallback(int what, Handler m) {
        Z7Logger.v(TAG, "unRegisterCallback: what=" + getCallbackTypeString(what) + ", handler=" + m);        
        synchronized (callbackMessages) {
            // Get container
            Set<Handler> handlerArray = callbackMessages.get(what);
            if (handlerArray != null) {
                // Remove handler reference
                handlerArray.remove(m);
                // If container is empty, remove the key as well
                if (handlerArray.size()==0) {
                    // Dropping the empty set lets later callbacks of this type find no entry. They
                    // then take the warning path, and the logged key set lists only types that
                    // have listeners.
                    callbackMessages.remove(what);              
                }
            }
        }
    }
    
    /**
     * Sends the callback bundle to the given handler. "event-id", "result" and "arg2"
     * are copied into what, arg1 and arg2 of the message when present.
     * @param b Bundle with the callback data.
     * @param h Handler to receive the message.
     */
    private void sendMessage(final Bundle b, final Handler h) {
        // The message targets h, so sendToTarget delivers it on h's thread. Every handler
        // registered for a type receives the same Bundle object b.
        final Message m = Message.obtain(h);
        if (m != null) {
            // Set bundle data
            m.setData(b);
            // Absent keys leave what, arg1 and arg2 at 0 from the obtained message.
            if(b.containsKey("event-id")) {
                m.what = b.getInt("event-id");
            }
            if(b.containsKey("result")) {    
                m.arg1 = b.getInt("result");
            }
            if(b.containsKey("arg2")) {
                m.arg2 = b.getInt("arg2");
            }
            
            // Send the message to the handler thread
            m.sendToTarget();
            Z7Logger.d(TAG, "Message " + m + " found and sent to target with data " + b);
        }
    }
    
    /**
     * This method walks thru the Handler Set in the callbackMessages and removes matching entries.
     * @param handler
     * @see callbackMessages
     */
    public void unregisterHandler(Handler handler) {
        Z7Logger.v(TAG, "unregisterHandler: " + handler);
        synchronized (callbackMessages) {
            for (final Iterator<Integer> iterator = callbackMessages.keySet().iterator(); iterator.hasNext();) {
                final Set<Handler> handlerArray = callbackMessages.get(iterator.next());
                if (handlerArray == null) break;
                handlerArray.remove(handler);
                // If no handlers in the set, just remove it also from map
                if (handlerArray.isEmpty()) {
                    // Removal goes through the iterator because removing from the map while
                    // iterating its key set would throw ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * @see Z7ServiceConstants.SystemCallbackType#fromId(int)
     * @param what message type
     * @return string representing names of both java class object and numeric presentation
     */
    private String getCallbackTypeString(int what) {
        // fromId can return null. Unknown ids then print as "42(?)".
        Z7ServiceConstants.SystemCallbackType o = Z7ServiceConstants.SystemCallbackType.fromId(what);
        return new StringBuilder().append(what)
            .append('(')
            .append((o != null ? o : '?'))
            .append(')')
            .toString();
    }
    
    /**
     * Inner class for listener used internally by ServiceClient. Dispatches callbacks
     * to the handlers registered for their "event-id".
     */
    private final class MyServiceListener extends Z7ConnectionListener {
        
        /**
         * Constructor
         * @param handler Handler to attach with the listener
         */
        public MyServiceListener(Handler handler) {
            super(handler);
        }

        /**
         * Callbacks come from Engine as bundles with "event-id", "result" and "arg2" keys
         * @param b Bundle containing data
         */
        @Override
        public void onCallback(final Bundle b) {
            // Bundle.getInt returns 0 for a missing key, so a callback without "event-id" is
            // looked up as type 0.
            final int what = b.getInt("event-id");
            final int result = b.getInt("result");
            final int arg2 = b.getInt("arg2");
            
            // Log callback data
            Z7Logger.d(TAG, "onCallback: what=" + getCallbackTypeString(what) + ", result=" + result + ", arg2=" + arg2);
            Z7Logger.v(TAG, "registered callbacks: " + callbackMessages.keySet().toString());            

            // Get handlers for observer objects at UI level
            final Set<Handler> handlerArray = callbackMessages.get(what);
            
            // If found, send message to UI. Otherwise display warning (Handler callback doesn't exists yet)
            if (handlerArray != null) {
                // Iterating under the lock stops register and unregister calls on other threads
                // from changing the set during dispatch.
                synchronized (callbackMessages) {
                    for (final Handler m : handlerArray) {
                        sendMessage(b, m);
                    }
                }
            } else if (what < 100) {
                // Only ids below 100 are warned about. Unhandled ids of 100 or more are dropped
                // silently.
                Z7Logger.w(TAG, "message callback not found for " + what + " [" + b + "]");
            }
        }
    }
}
