/*
 * Response holding the clumping flag; the constructor stores true so that isClumpingEnabled always
 * finds a value to unbox.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;

public class ThSetClumpingResponse extends ThResponse{

    public ThSetClumpingResponse(){
        setClumpingEnabled(true);  //Default
    }

    public void setClumpingEnabled(boolean enabled){
        put(Z7Constants.Z7_KEY_TH_SET_CLUMPING_RESPONSE_ENABLED, new Boolean(enabled));
    }
    
    public boolean isClumpingEnabled(){
        return (Boolean)get(Z7Constants.Z7_KEY_TH_SET_CLUMPING_RESPONSE_ENABLED);
    }
    
}
