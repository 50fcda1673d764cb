package com.pelvitec.Z7.service.task;

import android.os.Handler;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Z7ClientScheduler {
    private static final String TAG = "Z7ClientScheduler";
    List <Z7ClientCallback>      m_eventQueue;    
    protected final Handler        mHandler;
    protected Object lock = new Object();
    int                     m_nNextEventId;
    boolean                 m_bExecutingCallback;
    ClientContext           mContext;


    /**
     * Orders callbacks by execution time, then by event id.
     */
    private Comparator <Z7ClientCallback>
    eventComparator = new Comparator<Z7ClientCallback>() {
        // Never returns 0. Equal times are ordered by event id, lower id first. Each
        // getExecTimeSeconds call also advances that callback's countdown, so sorting refreshes
        // the stored times.
        public int compare(Z7ClientCallback object1, Z7ClientCallback object2) {
            int retValue = -1;
            if (object1.getExecTimeSeconds(mContext) < object2.getExecTimeSeconds(mContext)) {
                retValue = -1;
            } else if (object1.getExecTimeSeconds(mContext) == object2.getExecTimeSeconds(mContext)) {
                // Events for the same time cannot be treated
                // as equal by the queue. We need to differentiate
                // them explicitly based on their order of generation.
                if (object1.m_nEventId > object2.m_nEventId) {
                    retValue = 1;
                }
            } else {
                retValue = 1;
            }
            return retValue;
        };
    };        


    public Z7ClientScheduler( ClientContext pContext )
    {
        mHandler = new Handler( pContext.getServiceHandler().getLooper() );
        m_nNextEventId = 0 ;
        m_bExecutingCallback = false ;
        mContext = pContext ;
        m_eventQueue = new ArrayList<Z7ClientCallback>();
    }

    
    /**
     * Schedule a callback. 
     */
    public boolean scheduleCallback(Z7ClientSchedulerCallback pFunc, Z7ClientTask pTask, long nMillisFromNow )
    {
        Z7ClientCallback pNewCallback = null;
        Z7ClientCallback pCallback = null;
        // Division truncates the delay: 1999 ms becomes 1 s, and anything under 1000 ms becomes 0,
        // which runs on the next handler turn.
        synchronized(m_eventQueue) {
            // Convert the execution time to seconds
            long nNewExecTimeSeconds = ( nMillisFromNow / 1000L ) ;                
        
            // Allocate new scheduled callback object and add to the queue
            pNewCallback = new Z7ClientCallback( m_nNextEventId++, nNewExecTimeSeconds, pFunc, pTask );
            Z7Logger.v(TAG, "ScheduleCallback (qSize:"+ m_eventQueue.size() + "):" + pTask + " in " + nNewExecTimeSeconds);
            
            if (m_eventQueue.isEmpty()) {
                // Add callback to the empty queue
                m_eventQueue.add(0, pNewCallback);
                pCallback = pNewCallback;
            } else {            
                // Sort by execution time and take the earliest
                m_eventQueue.add(pNewCallback);
                // After every insert the whole list is re-sorted, and only the head gets a timer.
                Collections.sort(m_eventQueue,eventComparator);
                pCallback = m_eventQueue.get(0);
            }

            // Schedule the pending task - under the client scheduler lock
            if (pCallback != null) {
                schedule(pCallback);
            }
        }
            
        return true;
    }
    
    protected boolean schedule(Z7ClientCallback pCallback) {
        // Removes any pending timer first, so at most one timerCallback is posted at a time.
        resetSchedule();
        Z7Logger.v(TAG, "schedule " + pCallback + " , due in " + pCallback.m_nExecTimeSeconds);
        // Uses the stored seconds, as last updated by getExecTimeSeconds during sorting.
        mHandler.postDelayed(timerCallback, pCallback.m_nExecTimeSeconds*1000l);
        return true;
    }
    
    Runnable timerCallback = new Runnable( ) {
        public void run() {
            onAlarm();
        }
    };


    /**
     * The head is removed under the lock but run outside it, so the callback may schedule further
     * callbacks. The new head is then timed.
     */
    protected void onAlarm() {
        Z7ClientCallback pCallback = null;
        
        // Get the callback to run (at head of queue)
        synchronized(m_eventQueue) {
           if (!m_eventQueue.isEmpty()) {
               pCallback = m_eventQueue.get(0);
               m_eventQueue.remove(0);
           }
        }

        // Execute the callback (outside lock)
        if (pCallback != null) {
            m_bExecutingCallback = true;
            Z7Result    nRes = pCallback.execCallback();
            if (Z7Result.Z7_FAILED(nRes)) {
                Z7Logger.e(TAG, "Error executing callback" + nRes);
            }
            m_bExecutingCallback = false;
        }

        // Schedule the next event, if any
        synchronized(m_eventQueue) {
            if (!m_eventQueue.isEmpty()) {
                pCallback = m_eventQueue.get(0);
                // Refresh the stored seconds, as sorting would, before timing the new head.
                pCallback.getExecTimeSeconds(mContext);
                // The new head's timer also replaces any timer posted while the callback ran.
                schedule(pCallback);
            }
        }

    }
    


  
    protected void resetSchedule() {
        mHandler.removeCallbacks(timerCallback);
    }
          

}
