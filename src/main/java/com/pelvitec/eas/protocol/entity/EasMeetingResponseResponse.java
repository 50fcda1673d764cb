/*
 * Holds the answer to a meeting response request, with a status and a request id stored in the
 * inherited SyncCollection map.
 */
package com.pelvitec.eas.protocol.entity;

/**
 * Class to hold the Response for a MeetingResponse request
 */
public class EasMeetingResponseResponse extends SyncCollection {
    
    public void setStatus(Integer status) {
        addItem(PROPERTY_STATUS, status);
    }
    
    public void setRequestId(String requestId) {
        addItem(PROPERTY_REQUEST_ID, requestId);
    }
    
    /**
     * Wraps the inherited dump between start and end banner lines for logging.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(256);
        result.append("=========START Response to MeetingResponse request =======\n");
        result.append(super.toString());
        result.append("=========END Response to MeetingResponse request   =======\n");
        return result.toString();
    }
    
    public Integer getStatus() {
        return getInt(PROPERTY_STATUS);
    }
    
    public String getRequestId() {
        return getString(PROPERTY_REQUEST_ID);
    }
}
