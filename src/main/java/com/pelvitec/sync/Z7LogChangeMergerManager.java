package com.pelvitec.sync;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the Z7LogChangeMerger interface that manages a set of content-id specific Z7LogChangeMergers and
 * delegates each merge to the merger registered for the content id.
 * 
 * @see Z7LogChangeMerger
 *
 */
    public class Z7LogChangeMergerManager implements Z7LogChangeMerger
    {
    	/**
    	 * Keys are boxed Short content ids. Lookups box the same short value, and Short compares
    	 * by value.
    	 */
    	private Map m_changeMergerMap; 
    	public Z7LogChangeMergerManager()
    	{  		
    		m_changeMergerMap = new HashMap();	
    	}
    	
    	/**
    	 * Returns the merger that was registered for the id before, or null if there was none.
    	 */
    	public Z7LogChangeMerger addMerger(short nContentId, Z7LogChangeMerger merger)
		{
		    return (Z7LogChangeMerger)m_changeMergerMap.put(new Short(nContentId), merger);    		
		}
		
		public Z7LogChangeMerger getMerger(short nContentId)
		{						                       
		    return (Z7LogChangeMerger)m_changeMergerMap.get(new Short(nContentId));
		}
		
		public Z7LogChangeMerger removeMerger(short nContentId)
		{
		    // Returns the removed merger, or null if none was registered.
		    return (Z7LogChangeMerger)m_changeMergerMap.remove(new Short(nContentId));
		}    	
		
	    public boolean merge(short nContentId, Z7SyncItem oldChangeObj, Z7SyncItem newChangeObj, Z7SyncItem[] retMergedObj,boolean fInitMerge)
	    {    	    
	        Z7LogChangeMerger merger;
	        
	        merger = getMerger(nContentId);
	        
	        // For a content id with no registered merger, returns false and leaves retMergedObj
	        // untouched.
	        return (merger != null) ? merger.merge(nContentId, oldChangeObj, newChangeObj, retMergedObj, fInitMerge) : false;
		}

        public Z7SyncItem doMerge(Z7SyncItem oldVal, Z7SyncItem newVal)
        {
            // Returns null, so merging goes only through merge and the registered mergers.
            return null;
        }
    }
