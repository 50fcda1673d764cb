/*
 * Binds a sync transaction log to one content id in an account cache, handing the base log that
 * content's transaction store. commit persists to the cache only after a successful base commit
 * and only while the data store's update flag is set. obliterate clears the persisted log first
 * and returns before the base obliterate if that fails.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.util.Z7Result;

public class Z7ClientSyncTxLog extends Z7SyncTxLog
{
	// Members
    protected AccountDataCache m_txlogStore = null;
    protected short m_contentId;
    
	public Z7ClientSyncTxLog(AccountDataCache txLogStore, Z7LogChangeMerger logChangeMerger, short contentId)
	{
		// call super constructor
	    super(txLogStore.getTxStore(contentId), logChangeMerger);
		
		m_txlogStore = txLogStore;
		m_contentId = contentId;
	}
	
    public Z7Result commit()
    {
        Z7Result retcode;
    
        retcode = super.commit();
    
        if(Z7Result.Z7_SUCCEEDED(retcode) && Z7ClientSyncDataStore.m_isUpdateSyncLogToDB)
        {    
            try
            {
                m_txlogStore.commitSyncTxLog(m_contentId);
            }
            catch (Exception e)
            {
                // Any exception while persisting turns a successful base commit into
                // Z7_E_PERSISTENCE_ERROR, and the base commit is not rolled back.
                retcode = Z7Result.Z7_E_PERSISTENCE_ERROR;
            }
        }
            
        return retcode;    
    }
    
    public Z7Result obliterate()
    {
        try
        {
    	    m_txlogStore.oblitSyncTxLog(m_contentId);
    	}
        catch (Exception e)
        {
            return Z7Result.Z7_E_PERSISTENCE_ERROR;
    	}
        
        return super.obliterate();    
    }	    
}
