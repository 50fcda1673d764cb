package com.pelvitec.Z7.service.task;

import com.pelvitec.client.ClientContext;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.util.Z7Result;

import java.util.Date;

/**
 * An internally scheduled callback.
 */
public class Z7ClientCallback {
    // Event id
    int               m_nEventId  ;
    // Execution time in seconds.
    long              m_nExecTimeSeconds;
    // callback to call
    Z7ClientSchedulerCallback       m_pFunc;
    // Underlying task to process
    Z7ClientTask                     m_pTask;
    /**
     * Wall-clock milliseconds, advanced by the whole seconds counted after each partial countdown.
     */
    long              m_createTime;

    Z7ClientCallback(int nEventId, long nExecTimeSeconds,
            Z7ClientSchedulerCallback pFunc,
            Z7ClientTask pTask)
    {
        m_nEventId = nEventId ;
        m_nExecTimeSeconds = nExecTimeSeconds ;
        m_createTime = ( new Date() ).getTime();
        m_pFunc = pFunc ;
        m_pTask = pTask ;
    }

    public String toString()
    {
        return "<Z7ClientCallback #" + m_nEventId + 
            " in:" + m_nExecTimeSeconds + " " + m_pTask + ">";        
    }

    Z7Result execCallback() {
        assert(m_pFunc != null);
        return m_pFunc.scheduledTask(m_pTask);
    }
    
    /**
     * Returns the seconds left until this callback is due, and 0 means run now. Each call also
     * rewrites m_nExecTimeSeconds and m_createTime, so later calls count down from the previous
     * call and not from creation.
     */
    long getExecTimeSeconds(ClientContext pContext)
    {
        if (m_nExecTimeSeconds > 0) {
            // We have a scheduled time to run. 
            if (m_pTask.m_nTaskDelayCount > 0 &&
                m_pTask.getTaskState() == Z7ClientTask.Z7ClientTaskState.Z7_TASK_STATE_NEW) {
                // This is a new task that needs to be executed.
                // Check to see if we are connected. If we are
                // then schedule the task now since it doesn't
                // need to be delayed.
                Z7ClientConnectionManager pConnMgr = pContext.getConnectionManager();
                if ((pConnMgr != null) && (pConnMgr.isConnected())) {
                    m_nExecTimeSeconds = 0 ;
                } else {
                    long    cur = (new Date()).getTime();
                    long    diff = cur - m_createTime;
                    if ( diff >= ( m_nExecTimeSeconds * 1000L ) ) {
                        m_nExecTimeSeconds = 0 ;
                    } else {
                        // Whole seconds only. With 10 s left and 3500 ms passed, 10 - 3 = 7
                        // remain, and the 500 ms carries over because m_createTime advances 3000 ms.
                        m_nExecTimeSeconds -= (diff / 1000L) ;
                        m_createTime += (diff / 1000L) * 1000L ;
                    }
                }        
                
            } else {
                long    cur = (new Date()).getTime();
                long    diff = cur - m_createTime;
                if ( diff >= ( m_nExecTimeSeconds * 1000L ) ) {
                    m_nExecTimeSeconds = 0 ;
                } else {
                    m_nExecTimeSeconds -= (diff / 1000L) ;
                    m_createTime += (diff / 1000L) * 1000L ;
                }        
            }
            return m_nExecTimeSeconds;
        }
        // A zero or negative time is treated as due now.
        return 0;
    }
};
