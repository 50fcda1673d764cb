/*
 * Request decoded from a stream that carries one flag to turn clumping on or off. The ThRequest
 * constructor decodes the stream and then calls initialize to read it.
 */
package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.InputStream;

public class ThSetClumpingRequest extends ThRequest {

    private boolean clumpingEnabled;
    
    public ThSetClumpingRequest(InputStream is) throws Z7Error{
        super(is);
    }

    public boolean isClumpingEnabled() {
        return clumpingEnabled;
    }

    public void setClumpingEnabled(boolean clumpingEnabled) {
        this.clumpingEnabled = clumpingEnabled;
    }

    /**
     * A missing flag raises a bad-request error, so an instance built from a stream always holds
     * an explicit value.
     */
    @Override
    public void initialize(IntArrayMap request) throws Z7Error {
        Boolean isEnabled = (Boolean)request.get(Z7Constants.Z7_KEY_TH_SET_CLUMPING_REQUEST_ENABLED);
        if(isEnabled == null)
            throw new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "No enable/disable flag present");
        clumpingEnabled = isEnabled;
    }
}
