package com.pelvitec.Z7.api.account;

/** 
* Real implementation for ProvisionToken interface. 
* Token initialized with provision id that is created
* by server and this value is used for identifying
* this specific provisioning process.
*/
public class ProvisionTokenImpl implements ProvisionToken {
    /** 
    * Create the id with given provision id value. 
    * @param provisionId - the provision id value
    */
	public ProvisionTokenImpl(int provisionId) {
		m_provisionId = provisionId;
	}

	/** 
	* Is not started if  id is -1 otherwise has been
	* started and can be canceled.
	*/
	@Override
	public boolean isStarted() {
		// Only -1 means not started. Any other id, including 0, counts as started.
		return (m_provisionId != -1);
	}
	
	/** Return the provision id for this process. 
	* @return provision id value
	*/
	int getProvisionId() {
		// Package-private, so the raw id is read only inside this package, as cancelAddAccount
		// does.
		return m_provisionId;
	}

	private int m_provisionId;
}
