package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

/**
 * This class serves as an adapter for interface the IntArrayMap to the
 * PolicyTO interface. It re-uses the data stored in the underlying IntArrayMap.
 */


public class PolicyTOAdapter {

	/**
	 * The map passed in is shared, not copied, so every setter writes straight into it.
	 */
	private IntArrayMap data;

	public PolicyTOAdapter(IntArrayMap data) {
		this.data = data;    
	} 


	/**
	 * Name - The name is used for differentiating an entry from another for a particular context. 
	 */

	public String getName() {
		// Reads the same keys as PolicyTO, so any IntArrayMap node in a policy list can be read
		// without conversion.
		return data.getString(Z7Constants.Z7_KEY_PM_POLICY_NAME);
	} 
	
	public void setName(String name) {
		data.put(Z7Constants.Z7_KEY_PM_POLICY_NAME, name);
	}  

	/**
	 * Value - The value is a string
	 */

	public String getValue() {
		return data.getString(Z7Constants.Z7_KEY_PM_POLICY_VALUE);
	} 

	public void setValue(String val) {
		data.put(Z7Constants.Z7_KEY_PM_POLICY_VALUE, val);
	}   

	/**
	 * Children - The list of child policies
	 */

	public List getChildren() {
		return data.getList(Z7Constants.Z7_KEY_PM_POLICY_LIST);
	} 
	public void setChildren(List list) {
		data.put(Z7Constants.Z7_KEY_PM_POLICY_LIST, list);
	}   
	
	public boolean hasChildren() {
		// True only when the key holds a non-null value; an empty list still counts.
		return data.containsKey(Z7Constants.Z7_KEY_PM_POLICY_LIST) && data.get(Z7Constants.Z7_KEY_PM_POLICY_LIST) != null;
	}

	public PolicyTO toPolicyTO() {
		// Builds the PolicyTO from this adapter's underlying map.
		return new PolicyTO(this.data);
	}
}
