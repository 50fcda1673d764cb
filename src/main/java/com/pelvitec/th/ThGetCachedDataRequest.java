/*
 * Request naming the client subscription whose cached data is wanted. It is built from an id, or
 * decoded from a stream, in which case the ThRequest constructor calls initialize with the decoded
 * map.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.InputStream;

public class ThGetCachedDataRequest extends ThRequest {
    private long m_clientSubId;

    public ThGetCachedDataRequest(long clientSubId) throws Z7Error {
    	setClientSubId(clientSubId);
	}

	public ThGetCachedDataRequest(InputStream is) throws Z7Error {
		super(is);
	}


	@Override
	public void initialize(IntArrayMap request) throws Z7Error {
		Long stmp = (Long)request.get(Z7Constants.Z7_KEY_TH_POLL_REQUEST_ID);
        if(stmp == null || stmp == 0)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No clientSubscriptionId present");

        setClientSubId(stmp);		
	}

	public long getClientSubId() {
		return m_clientSubId;
	}

	public void setClientSubId(long clientSubId) {
        m_clientSubId = clientSubId;
	}

}
