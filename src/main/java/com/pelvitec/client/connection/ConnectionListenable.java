package com.pelvitec.client.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ConnectionListenable} keeps track of a number of {@link ConnectionListener}s, which in turn is notified
 * about connection status changes.
 */
public class ConnectionListenable {
    
    /**
     * Listeners must not add or remove listeners from onConnect or onDisconnect; the for-each
     * loops below would throw ConcurrentModificationException.
     */
    private final List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private ConnectionListener mOverridingListener;
    
    /**
     * Adds a new {@link ConnectionListener} for this {@link ConnectionListenable}.
     * 
     * @param listener New listener
     */
    public final void addListener(ConnectionListener listener) {
        // Duplicates are allowed; a listener added twice is notified twice.
        this.listeners.add(listener);
    }
    
    /**
     * Removes a {@link ConnectionListener} from this {@link ConnectionListenable}, granted that it previously has been
     * added.
     * 
     * @param listener Listener to remove
     */
    public final void removeListener(ConnectionListener listener) {
        // Removes only the first occurrence of a listener added more than once.
        this.listeners.remove(listener);
    }
    
    /**
     * Notifies all registered {@link ConnectionListener}s that the connection has been established.
     */
    protected final void notifyConnected() {
        // While an overriding listener is set, registered listeners get no notifications at all.
        if( mOverridingListener == null )
        {
            for( ConnectionListener l : this.listeners) {
                l.onConnect();
            }
        }
        else
        {
            mOverridingListener.onConnect();
        }
    }

    /**
     * Notifies all registered {@link ConnectionListener}s that the connection has been lost.
     */
    protected final void notifyDisconnected() {
        if( mOverridingListener == null )
        {
            for( ConnectionListener l : this.listeners) {
                l.onDisconnect();
            }
        }
        else
        {
            mOverridingListener.onDisconnect();
        }
    }
    
    
    /**
     * Sets a new overriding listener so that notifications are sent to this one only and not the regular established listeners.
     * 
     * @param listener New overriding listener for notifications.
     */    
    public void setOverridingListener( ConnectionListener listener )
    {
        // Passing null ends the override and restores notification of the registered listeners.
        mOverridingListener =listener;
    }
 }
