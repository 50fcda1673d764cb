/*
 * Map-based response listing unsubscribed ids, with optional heartbeat and error. It uses the same
 * heartbeat and error keys as ThResponse but extends IntArrayMap directly.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Date;
import java.util.List;

public class ThUnsubscribeResponse extends  IntArrayMap {
	
	public ThUnsubscribeResponse() {
		super();
	}

	public ThUnsubscribeResponse(IntArrayMap obj) {
		super(obj);
	}

	public void setUnsubscritionList(
			List unsubscriptionList) {
		put(Z7Constants.Z7_KEY_TH_CLIENT_ID_LIST, unsubscriptionList);
	}
	
	public List getUnsubscritionList() {
		return (List)get(Z7Constants.Z7_KEY_TH_CLIENT_ID_LIST);
	}

	public void setHeartbeat(Date val) {
    	put(Z7Constants.Z7_KEY_TH_HEARTBEAT_TIMESTAMP, val);
    }

    /**
     * Stores the error and always returns Z7_OK, whatever was passed.
     */
    public Z7Result setError(Z7Error result) {
    	put(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR, result);
        return Z7Result.Z7_OK;
    }
    
    public Z7Error getError() {
        return (Z7Error)get(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR);
    }

    /**
     * Tests only for the presence of the error key, not for its value.
     */
    public boolean hasError() {
        return this.containsKey(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR);
    }
}
