/*
 * Turns Android broadcasts that match a given IntentFilter into source-change notifications for a
 * set of listeners. The first registerListener call registers the receiver with the Context, and
 * the unregisterListener call that removes the last listener unregisters it, so the receiver is
 * live only while someone is listening. On each broadcast the receiver copies the intent action
 * into the extras under "src_action" and fans the bundle out through notifyChange. All three
 * listener methods synchronize on the observer.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelvitec.Z7.servicebundle.ping.sources.ISourceChangeListener;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Turns matching broadcasts into source-change notifications. The receiver is registered while
 * there are listeners.
 */
public class SourceBroadcastObserver implements ISourceObserver
{
    static final String TAG = "SourceBroadcastObserver";
    Context mContext;
    IntentFilter mIntentFilter;
    String mPermission;
    /**
     * The receiver is registered exactly while this list is non-empty; registerListener and
     * unregisterListener keep that true by acting only on the empty/non-empty transitions.
     */
    ArrayList<ISourceChangeListener> mListeners = new ArrayList<ISourceChangeListener>();
    
    /**
     * Runs on each broadcast that matches mIntentFilter, and only while at least one listener is
     * registered.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            // Listeners are handed a Bundle even when the broadcast carried no extras, so a fresh
            // one is made here rather than passing null on.
            if (extras == null)
            {
                extras = new Bundle();
                intent.putExtras(extras);
            }
            String action = intent.getAction();
            // A broadcast with no action is logged at WARNING level and dropped, so no listener
            // hears about it.
            if (action == null)
            {
                if (Z7Logger.isLoggable(Level.WARNING))
                    Z7Logger.log(Level.WARNING, TAG, "action is null");
            }
            else
            {
                // Stores the action under "src_action" so a listener sharing one filter across
                // several actions can tell which one fired.
                extras.putString("src_action", intent.getAction());
                notifyChange(extras);
            }
        }
    };
    
    public SourceBroadcastObserver(IntentFilter i_filter, Context i_context, String i_permission)
    {
        mIntentFilter = i_filter;
        mContext = i_context;
        mPermission = i_permission;
    }

    @Override
    synchronized public void notifyChange(Bundle i_data)
    {
        // Iterates over a copy so that a listener which unregisters itself during onSourceChanged
        // does not modify the list being looped over; the lock is reentrant on the same thread, so
        // such a call would otherwise reach mListeners mid-iteration.
        for (ISourceChangeListener listener : new ArrayList<ISourceChangeListener>(mListeners))
            listener.onSourceChanged(i_data);
    }

    @Override
    synchronized public void registerListener(ISourceChangeListener i_data)
    {
        // Adding the same listener twice is ignored, so it is never called twice per broadcast.
        if (mListeners.contains(i_data) == false)
        {
            // Only the first listener triggers registration; later ones join a receiver that is
            // already live.
            if (mListeners.isEmpty())
            {
                if (mPermission == null)
                {
                    mContext.registerReceiver(mReceiver, mIntentFilter);
                }
                else
                {
                    // With a permission set, only broadcasters holding that permission are
                    // delivered; the null scheduler keeps delivery on the main thread.
                    mContext.registerReceiver(mReceiver, mIntentFilter, mPermission, null);
                }
            }
            mListeners.add(i_data);
        }
    }

    @Override
    synchronized public void unregisterListener(ISourceChangeListener i_data)
    {
        // remove returns false for a listener that was never added, so unregisterReceiver is
        // called only when the last real listener leaves, avoiding the IllegalArgumentException of
        // unregistering a receiver twice.
        if (mListeners.remove(i_data) && mListeners.isEmpty())
            mContext.unregisterReceiver(mReceiver);
    }

}
