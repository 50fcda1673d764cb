/*
 * Response whose notifications are kept as an ArrayMap under the client-id-list key of the
 * underlying map; the getter casts whatever is stored there back to ArrayMap.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;

public class ThClientFlushClumpingResponse extends ThResponse {

	public ThClientFlushClumpingResponse(){}
	
    public ThClientFlushClumpingResponse(IntArrayMap test){
    	super(test);
    }
    
    public ArrayMap getNotifications() {
		return (ArrayMap)get(Z7Constants.Z7_KEY_TH_CLIENT_ID_LIST);
	}


	public void setNotifications(ArrayMap res) {
		put(Z7Constants.Z7_KEY_TH_CLIENT_ID_LIST, res);
	}
}
