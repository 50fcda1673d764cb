/*
 * Adapts the keepalive period to how the link behaves. Each success grows the interval by a step
 * until it reaches the maximum. Two failures in a row either fall back to the last interval that
 * worked and freeze growth, or reset to the initial or minimum value. Callers report outcomes
 * through updateKeepAliveSendTime and record sends through updateSendSuccessful. They then ask
 * getNextKeepAliveSendInterval and getNextKeepAliveTimeoutInterval for delays in milliseconds. All
 * state lives in instance fields, so replacing the object discards what it learned.
 */
package com.pelvitec.client.connection;

import com.pelvitec.Z7.shared.Z7Logger;

public class KeepAliveStrategyImpl implements KeepAliveStrategy
{
    /**
     * Time in ms of the last send reported through updateSendSuccessful; the next send is timed
     * from this or from later socket activity, whichever is newer.
     */
    protected long m_lastKeepAliveSent = 0;

    /**
     * Current period in ms; zero or negative turns sending off, because
     * getNextKeepAliveSendInterval then returns -1.
     */
    protected int m_keepAliveInterval = -1;
    protected int m_keepAliveIntervalInitial = -1;
    protected int m_keepAliveIntervalMax = -1;
    protected int m_keepAliveIntervalMin = -1;
    protected int m_keepAliveStep = 1000;
    /**
     * Successes still needed, while held below half the initial interval, before growth resumes.
     */
    protected int m_nMaxKeepAliveRetryTimes = Z7_MAX_KEEP_ALIVE_RETRY_TIMES;

    /**
     * Whether the previous outcome was a success; one failure only clears it, so two failures in a
     * row are needed to change the interval.
     */
    boolean m_lastSucceeded = true;
    /**
     * Set after a fallback to the last good interval; while true, successes do not grow the
     * interval.
     */
    protected boolean m_hold = false;
    /**
     * Interval that last completed a keepalive, or the value a reset chose; a double failure falls
     * back to it.
     */
    protected int m_lastGood = m_keepAliveInterval;
    

    public static final String TAG = "KeepAliveStrategyImpl";

    private static final int Z7_MAX_KEEP_ALIVE_RETRY_TIMES = 3;

    private final static long KEEP_ALIVE_TIMEOUT_INTERVAL_MS = 30 * 1000;
    
    public KeepAliveStrategyImpl(KeepaliveConfiguration keepaliveConfiguration)
    {
        m_keepAliveInterval = keepaliveConfiguration.getKeepaliveInterval();
        
        m_keepAliveIntervalInitial = m_keepAliveInterval;
        m_lastGood = m_keepAliveIntervalInitial;
        
        m_keepAliveStep = keepaliveConfiguration.getKeepaliveStep();
        m_keepAliveIntervalMin = keepaliveConfiguration.getKeepaliveIntervalMin();
        m_keepAliveIntervalMax = keepaliveConfiguration.getKeepaliveIntervalMax();
        m_lastKeepAliveSent = System.currentTimeMillis();
    }
    
    @Override
    public void updateKeepAliveSendTime(boolean success)
    {
        if (success) 
        {
            m_lastSucceeded = true;
            // lastGood takes the interval that just worked, before any step is added, so after
            // growth the two differ. Example: initial 60000 and step 10000; a success leaves
            // lastGood 60000 and interval 70000.
            m_lastGood = m_keepAliveInterval;
            if (!m_hold) 
            {
                // The comparison runs before the step is added, so growth stops once the interval
                // has reached or passed the maximum.
                if (m_keepAliveInterval < m_keepAliveIntervalMax) 
                {
                    m_keepAliveInterval = m_keepAliveInterval + m_keepAliveStep;
                    Z7Logger.v(TAG, "Updating keepalive interval to: " + m_keepAliveInterval / 1000 + " sec");
                }
            }
            else
            {
                // While held, only an interval below half the initial counts down. With initial
                // 60000 that means below 30000, and after three such successes the hold ends; at
                // larger held intervals the hold stays.
                if (m_keepAliveInterval < (m_keepAliveIntervalInitial / 2))
                {
                    m_nMaxKeepAliveRetryTimes--;
                    if (m_nMaxKeepAliveRetryTimes <= 0)
                    {
                        m_hold = false;
                    }
                }
            }
        } 
        else 
        {
            if (m_lastSucceeded) 
            {
                Z7Logger.v(TAG, "Keepalive failed to be sent. It might be a random failure");
                m_lastSucceeded = false;
                
            } 
            else 
            {
                // Resetting the flag makes the next failure count as a first, isolated one again.
                m_lastSucceeded = true;
                // Equal values mean the failing interval had already worked or was just chosen by
                // a reset, so the interval drops instead: to initial if above it, else to the
                // minimum. Example: held at 60000 with initial 60000 gives the minimum.
                if (m_keepAliveInterval == m_lastGood) 
                {
                    m_keepAliveInterval = m_keepAliveInterval > m_keepAliveIntervalInitial ? m_keepAliveIntervalInitial
                            : m_keepAliveIntervalMin;
                    
                    m_lastGood = m_keepAliveInterval;
                    m_hold = false;
                    Z7Logger.v(TAG, "Keepalive failed to be sent. Sending period reset to " + m_keepAliveInterval / 1000);
                } 
                else 
                {
                    // The grown interval failed, so go back to the last good one, freeze growth
                    // and restart the countdown at three. Example: interval 70000 and lastGood
                    // 60000 give 60000, held.
                    m_keepAliveInterval = m_lastGood;
                    m_hold = true;
                    m_nMaxKeepAliveRetryTimes = Z7_MAX_KEEP_ALIVE_RETRY_TIMES;
                    Z7Logger.v(TAG, "Keepalive failed to be sent. Set to the previous interval: " + m_keepAliveInterval / 1000);
                    logKeepaliveState();
                }
            }
        }
    }
    
    @Override
    public void updateSendSuccessful()
    {
        m_lastKeepAliveSent = System.currentTimeMillis();
    }

    @Override
    public long getNextKeepAliveSendInterval(long lastSocketActivityTime, long lastSentKeepaliveTick)
    {
        long nextCheck = -1;
        if (m_keepAliveInterval > 0) 
        {
            long now = System.currentTimeMillis();

            // With no recorded send, the clock starts now and a full interval is returned.
            if (m_lastKeepAliveSent == 0) 
            {
                Z7Logger.v(TAG, "Initial call, scheduling next call after " + m_keepAliveInterval);
                
                m_lastKeepAliveSent = now;
                nextCheck = m_keepAliveInterval;
            } 
            else 
            {
                // Any socket traffic counts as proof of life, so the newer of the last send and
                // the last activity is the reference. Example: interval 60000 and reference 45000
                // ms ago give 15000; a reference 70000 ms ago clamps to 0, meaning send now.
                long lastActivityTime = Math.max(m_lastKeepAliveSent, lastSocketActivityTime);
                
                long lastActivityTicks = now - lastActivityTime;
                

                Z7Logger.v(TAG, "lastActivityTicks = " + lastActivityTicks);
                Z7Logger.v(TAG, "last keepalive interval = " + m_keepAliveInterval);
                Z7Logger.v(TAG, "hold = " + m_hold);
                Z7Logger.v(TAG, "keepalive tick = " + lastSentKeepaliveTick);
                
                nextCheck = m_keepAliveInterval - lastActivityTicks;
                if (nextCheck < 0) 
                {
                    nextCheck = 0;
                }
                
                Z7Logger.v(TAG, "Next check in " + nextCheck + " ms");
            }
        }
        return nextCheck;
    }
    
    @Override
    public long getNextKeepAliveTimeoutInterval(long lastActivity, long lastSent, boolean missed)
    {
        long nextTimeoutCheck = -1;
        // -1 means nothing to wait for: either no keepalive tick exists yet, or the response
        // already counts as missed.
        if (lastSent > 0 && !missed)
        {
            // The deadline is 30 s after the send. Example: sent 10000 ms ago gives 20000; sent
            // 40000 ms ago clamps to 0.
            long nextCheck = KEEP_ALIVE_TIMEOUT_INTERVAL_MS + lastSent - System.currentTimeMillis();
            if (nextCheck < 0) 
            {
                nextTimeoutCheck = 0;
            } 
            else 
            {
                nextTimeoutCheck = nextCheck;
            }
        }
        return nextTimeoutCheck;
    }
    
    private void logKeepaliveState() 
    {
        Z7Logger.v(TAG, "interval:  " + m_keepAliveInterval);
        Z7Logger.v(TAG, "lastsent:  " + m_lastKeepAliveSent);
        Z7Logger.v(TAG, "lastgood:  " + m_lastGood);
        Z7Logger.v(TAG, "lastok:    " + m_lastSucceeded);
        Z7Logger.v(TAG, "holding:   " + m_hold);
    }

}
