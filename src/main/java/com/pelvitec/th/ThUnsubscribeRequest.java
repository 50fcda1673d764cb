package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.InputStream;
import java.util.List;

/**
 * Represents a unsubscription request. Value objects are converted from an array map
 * and have the following keys:
 *      unsubscriptionList:        (List[long]) List LONG based client subscription ids.
 *      
 *
 */
public class ThUnsubscribeRequest extends ThRequest {
	private List m_subscriptionList;
	private boolean m_unsubscribeAll;
	
	public ThUnsubscribeRequest(InputStream is) throws Z7Error {
        super(is);
    }
	
	@Override
	 public void initialize(IntArrayMap request) throws Z7Error {
		List unsubscriptionList = (List) request.get(Z7Constants.Z7_KEY_TH_CLIENT_ID_LIST);	
		// A missing or empty list is rejected.
		if (null==unsubscriptionList || 0==unsubscriptionList.size())
			throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No unsubscriptionList present");
	
		// Entries are not type-checked here. Only a one-element list has its entry cast to Long:
		// [0] means unsubscribe all, while [0, 5] is an ordinary list that contains 0.
		m_subscriptionList = unsubscriptionList;
		// A single id of 0 means unsubscribe all
		m_unsubscribeAll = unsubscriptionList.size() == 1 && ((Long)unsubscriptionList.get(0)).longValue() == 0; 
	}
	
	public List getSubscriptionIdList()
	{
		return m_subscriptionList;
	}

	public void setSubscriptionIdList(List subscriptionList)
	{
		this.m_subscriptionList = subscriptionList;
	}

	public boolean getUnsubscribeAll()
	{
		return m_unsubscribeAll;
	}
	
	/**
	 * Neither setter updates the other, so the flag and the list can disagree.
	 */
	public void setUnsubscribeAll(boolean unsubscribeAll)
	{
		this.m_unsubscribeAll = unsubscribeAll;
	}
}
