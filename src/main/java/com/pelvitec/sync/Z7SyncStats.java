package com.pelvitec.sync;

/**
 * This class encapsulates the statistics relating to a service statistics
 * information.
 * 
 */
public class Z7SyncStats
{
	// No functionality of this class is supported
	
	Z7SyncStats()
	{
		
	}
    
    /**
     * Log the statistics gathered so far.
     */
    public void logStats()
    {
    	
    }

    /**
     * Reset the statistics information to zero.
     */
    public void resetStats()
    {
    	
    }

    /**
     * Increment the counter of the given statistic by the given value.
     * 
     * @param statType the statistic type
     * @param statSubType the statistic sub type
     * @param statValue the increment
     */
    public void incrementStatCount(int statType, int statSubType, int statValue)
    {
    	
    }
    
    /**
     * Add the stats in current instance with the one given by serviceStats instance.
     * @param serviceStats the statistics to add
     */
    public void addStats(Z7SyncStats serviceStats)
    {
    	
    }
}
