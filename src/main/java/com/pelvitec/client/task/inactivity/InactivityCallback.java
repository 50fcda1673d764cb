package com.pelvitec.client.task.inactivity;

import android.os.Handler;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Per-client inactivity trigger. A trigger time of 0 or less means disabled. The handler reads the
 * trigger time without the lock, so it is volatile.
 */
public class InactivityCallback
{
    private static final String TAG = "InactivityCallback";

    private final ReentrantLock mLock = new ReentrantLock();

    private final String mName;

    private final Source<Long> mInactivityTimeout;
    private final Runnable mCallback;
    private final InactivityListener mListener;

    private long mLastActivityTime;
    /**
     * Written only under mLock. Read unlocked by InactivityHandler while it sorts and posts.
     */
    private volatile long mTriggerTime;

    
    InactivityCallback(String name, Source<Long> inActivityTimeoutSource, Runnable callback,
            InactivityListener listener)
    {
        mName = name;
        mInactivityTimeout = inActivityTimeoutSource;
        mCallback = callback;
        mListener = listener;
    }

    public String getName()
    {
        return mName;
    }

    //
    // Methods used by InactivityHandler
    //

    // returns enabled / disabled callback state from a given triggerTime
    public static final boolean isCallbackEnabled(long triggerTime)
    {
        // Only a positive time counts as enabled. Both 0 (disabled or already posted) and negative
        // values are disabled.
        return triggerTime > 0;
    }

    public void postCallback(Handler handler)
    {
        // Taken so posting cannot interleave with a concurrent onActivityObserved() or disable()
        // on another thread.
        mLock.lock();
        try {
            // mark as disabled
            mTriggerTime = 0;
            
            // post
            handler.post(mCallback);
        } finally {
            mLock.unlock();
        }
    }

    public long getTriggerTime()
    {
        return mTriggerTime;
    }

    public boolean isEnabled()
    {
        return isCallbackEnabled(mTriggerTime);
    }

    //
    // Client interface
    //
    
    // Reports activity: recalculates the trigger time from now and notifies the listener if it changed
    public void onActivityObserved()
    {
        this.onActivityObserved(false);
    }

    /**
     * With shouldNotReenable true, a disabled or already-posted callback stays disabled. Only an
     * enabled one gets its time pushed forward.
     */
    public void onActivityObserved(boolean shouldNotReenable)
    {
        Z7Logger.v(TAG, "onActivityObserved: " + mName);

        mLock.lock();
        try {
            if (shouldNotReenable && !isEnabled())
                return; // callback is already disabled

            long newTriggerTime = calcTriggerTime();
            notifyListener(newTriggerTime);
        } finally {
            // Releases at most one hold. If notifyListener() already released the lock, the hold
            // count is 0 and this does nothing, whereas a plain unlock() would throw
            // IllegalMonitorStateException.
            unlockIfNeeded(false);
        }
    }

    public void disable()
    {
        Z7Logger.v(TAG, "disable: " + mName);

        mLock.lock();
        try {
            notifyListener(0);
        } finally {
            unlockIfNeeded(false);
        }
    }

    //
    // Private methods
    //
    
    /**
     * Calculates the trigger time for the next inactivity call
     * based on the current time and the inactivity interval
     * @return the newly calculated trigger time
     */
    private long calcTriggerTime()
    {
        // Get the interval currently in use
        long newInterval = mInactivityTimeout.get().longValue();
        
        // Reset trigger time
        long triggerTime = 0;
        
        // The interval Source is read once per recalculation. A negative interval disables the
        // callback. An interval of 0 makes it due at once, so the handler posts it on its next
        // pass.
        if (newInterval < 0)
        {
            // a negative interval disables the callback
        	triggerTime = 0;
        }
        else
        {
            // Calculate the trigger time from now
            mLastActivityTime = System.currentTimeMillis();
            // Example: now 1,000,000 ms and interval 30,000 ms give a trigger time of 1,030,000.
            triggerTime = mLastActivityTime + newInterval;
        }
        
        // Return the newly calculated value
        return triggerTime;
    }

    /**
     * The listener is only notified when the value actually changes, so repeated disable() calls
     * are no-ops.
     */
    private void notifyListener(long newTriggerTime)
    {
        // Change time value
        if (mTriggerTime != newTriggerTime) {
            mTriggerTime = newTriggerTime;
            // The lock is released completely before calling out. The handler holds its list
            // monitor while calling postCallback(), which takes this lock, so calling the listener
            // while holding it could deadlock.
            unlockIfNeeded(true);
            
            // Notify listener
            mListener.onChangedTriggerTime(this);
        }
    }
    
    /**
     * Only touches holds of the current thread. With completely true, it drops every reentrant
     * hold. With false, it drops at most one.
     */
    private void unlockIfNeeded(boolean completely)
    {
        while (mLock.getHoldCount() > 0)
        {
            mLock.unlock();
            
            if (!completely) {
                break;
            }
        }
    }
}
