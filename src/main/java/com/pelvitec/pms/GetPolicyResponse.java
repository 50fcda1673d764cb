/*
 * Carries the result of a policy request: an optional Z7Error, a list of policies and a policy key
 * held as a string.
 */
package com.pelvitec.pms;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

import java.util.List;
import java.util.UUID;

public class GetPolicyResponse extends IntArrayMap {

	private static final long serialVersionUID = 1L;

	/*
	 * Constructors
	 */

	public GetPolicyResponse() {
		super();
	}

	public GetPolicyResponse(IntArrayMap otherMap) {
		super(otherMap);
	}

	/*
	 * Public methods
	 */
	
	public Z7Error getError() {
		// A plain cast, so anything other than a Z7Error or null under this key throws
		// ClassCastException.
		return (Z7Error) get(Z7Constants.Z7_KEY_PM_ERROR); 
	} 

	public void setError(Z7Error error) {
		put(Z7Constants.Z7_KEY_PM_ERROR, error);
	}  
	
	/**
	 * @see PolicyTO 
	 */

	public List getPolicy() {
		return getList(Z7Constants.Z7_KEY_PM_POLICY_LIST); 
	} 

	public void setPolicy(List policy) {
		put(Z7Constants.Z7_KEY_PM_POLICY_LIST, policy);
	} 
	
	public UUID getPolicyKey() {
		// A missing string gives null, and a malformed string makes UUID.fromString throw
		// IllegalArgumentException.
		String val = getString(Z7Constants.Z7_KEY_PM_POLICY_KEY);
		return (null == val ? null : UUID.fromString(val));
	} 

	public void setPolicyKey(UUID policyKey) {
		// Stores the string form so the getter can parse it back; a null key throws
		// NullPointerException.
		put(Z7Constants.Z7_KEY_PM_POLICY_KEY, policyKey.toString());
	}  
	
}
