package com.pelvitec.th;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Wrapper around response object with common transaction handler values.
 *
 */
public abstract class ThResponse extends IntArrayMap {
    protected final Logger logger = Logger.getLogger(getClass());

    /**
     * Default constructor.
     */
    public ThResponse() {
    }

    /**
     * Constructor to create a response from a parsed response array map.
     * @param map
     */
    public ThResponse(IntArrayMap map) {
    	super(map);
    }

    /**
     * Set heartbeat timestamp
     * @param ts
     */
    public void setHeartbeat(Date ts) {
    	// ThUnsubscribeResponse writes this same key without extending this class.
    	put(Z7Constants.Z7_KEY_TH_HEARTBEAT_TIMESTAMP, ts);
    }

    /**
     * Retrieve the Z7 error for this response.
     * @return Error
     */
    public Z7Error getError() {
        return (Z7Error)get(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR);
    }

    
    /**
     * Tests whether the error key is present, not the value getError returns.
     */
    public boolean hasError() {
        return this.containsKey(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR);
    }

    /**
     * Specify the Z7 error for this response.
     * @param error Error
     */
    public void setError(Z7Error error) {
    	put(Z7Constants.Z7_KEY_TH_RESPONSE_ERROR, error);
    }

    
    
}
