/*
 * Holds only an importance value under the policy importance key.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class PolicyChangeNotification extends IntArrayMap {

	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public PolicyChangeNotification() {
		super();
	}

	public PolicyChangeNotification(IntArrayMap otherMap) {
		super(otherMap);
	}

	/*
	 * Public methods
	 */

	public void setImportance(int importance) {
		put(Z7Constants.Z7_KEY_PM_IMPORTANCE, new Integer(importance));
	}  

	public int getImportance() {
		// An absent importance reads as 0, so it cannot be told apart from an explicit 0 here.
		return getInt( Z7Constants.Z7_KEY_PM_IMPORTANCE, 0);
	} 
	
}
