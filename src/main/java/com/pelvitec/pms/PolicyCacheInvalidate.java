/*
 * Holds one int, read and written as the importance, under the cache-invalidate key.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class PolicyCacheInvalidate extends IntArrayMap {

	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public PolicyCacheInvalidate() {
		super();
	}

	public PolicyCacheInvalidate(IntArrayMap otherMap) {
		super(otherMap);
	}

	/*
	 * Public methods
	 */

	public void setImportance(int importance) {
		put(Z7Constants.Z7_KEY_PM_CACHE_INVALIDATE, new Integer(importance));
	}  

	public int getImportance() {
		// Returns 0 when the value is absent, the same as an explicit 0.
		return getInt( Z7Constants.Z7_KEY_PM_CACHE_INVALIDATE, 0);
	} 
	
}
