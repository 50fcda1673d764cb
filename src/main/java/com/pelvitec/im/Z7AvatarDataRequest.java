/*
 * Request map naming the user whose avatar is wanted. Its one field, the user ID, is written with
 * put, read with getString and checked with containsKey, all under the same constants key.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

public class Z7AvatarDataRequest extends IntArrayMap {

    public Z7AvatarDataRequest() {
        super();
    }
    
    public Z7AvatarDataRequest(IntArrayMap map) {
        super(map);
    }
       
    // User ID
    public String getUserId() {
        return this.getString(Z7Constants.Z7_KEY_IM_USER_ID);
    }
    public void setUserId(String userId) {
        this.put(Z7Constants.Z7_KEY_IM_USER_ID, userId);
    }
    public boolean hasUserId() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_USER_ID);
    }
}
