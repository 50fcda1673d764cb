/*
 * Supplies retry delays in milliseconds. Each get() returns the next entry of a warm-up list, and
 * after the list runs out it doubles the previous delay until it reaches a cap. reset() makes the
 * next get() start again from the first entry. Subclasses can swap the list and the cap by
 * overriding initIntervals and maxInterval.
 */
package com.pelvitec.client.util;

import com.pelvitec.Z7.common.util.Source;
import com.pelvitec.Z7.shared.Z7Logger;

public class RetryInterval implements Source<Long>
{
    protected static final String TAG = "RetryInterval";

    protected long[] initIntervals() 
    {
    	return INITIAL_INTERVALS;
    }
    
    protected long maxInterval() 
    {
    	return MAX_INTERVAL;
    }
    protected static final long SECOND  = 1000;
    protected static final long MINUTE  = 60000;
    protected static final long HOUR    = 3600000;

    private static final long[] INITIAL_INTERVALS = {
        SECOND,
        5 * SECOND,
        15 * SECOND,
        MINUTE
    };

    private static final long MAX_INTERVAL = 30 * MINUTE;

    private long nextConnection = 0;
    private int count = 0;

    @Override
    public Long get() 
    {
        if (count < initIntervals().length) 
        {
            nextConnection = initIntervals()[count];
            increment();
        }
        else 
        {
            // Past the list, count stays at the list's length and the delay doubles: 60000 becomes
            // 120000, 240000, 480000, 960000, and then 1920000 is cut down to 1800000.
            nextConnection *= 2;
            if (nextConnection > maxInterval()) 
            {
                nextConnection = maxInterval();
            }
        }
        
        Z7Logger.d(TAG, "count=" + count + ", interval=" + nextConnection);

        return nextConnection;
    }
    
    private synchronized void increment()
    {
        count++;
    }
    
    public synchronized void reset()
    {
        count = 0;
    }
}
