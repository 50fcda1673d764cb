/*
 * Holds a received response: status code, header list, and an input entity for the body. Header
 * lookup by name ignores case, and getContentLength is built on it. The static consumeContent
 * passes the call to the entity's consumeContent and skips a null response or entity.
 */
package com.pelvitec.eas.network;

import java.util.ArrayList;
import java.util.List;

public class EasResponse {
    
    public static final int CONTENT_LENGTH_UNKNOWN = -1; 
    
    private int mCode;
    private List<EasHeader> mHeaders;
    private EasInputEntity mEntity;
    
    public int getCode() {
        return mCode;
    }
    
    public void setCode(int code) {
        mCode = code;
    }
    
    /**
     * 
     * @return content-length, otherwise EasResponse.CONTENT_LENGTH_UNKNOWN
     */
    public int getContentLength() {
        // A header that is present is parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException. For example, "512" gives 512.
        EasHeader contLen = getHeaderByName("Content-Length");
        return contLen != null ? Integer.parseInt(contLen.getValue()) : CONTENT_LENGTH_UNKNOWN;
    }
    
    public List<EasHeader> getHeaders() {
        return mHeaders;
    }
    
    public void setHeaders(List<EasHeader> headers) {
        mHeaders = headers;
    }
    
    public EasInputEntity getEntity() {
        return mEntity;
    }
    
    public void setEntity(EasInputEntity entity) {
        mEntity = entity;
    }
    
    public void addHeader(EasHeader header) {
        if (mHeaders == null) {
            mHeaders = new ArrayList<EasHeader>();
        }
        mHeaders.add(header);
    }
    
    /**
     * Returns the first header whose name matches ignoring case, so "content-length" finds
     * "Content-Length". Returns null when there is no list or no match.
     */
    public EasHeader getHeaderByName(String name) {
        if (mHeaders != null) {
            for (EasHeader h : mHeaders) {
                if (h.getName().equalsIgnoreCase(name)) {
                    return h;
                }
            }
        }
        return null;
    }
    
    public static void consumeContent(EasResponse resp) throws EasConnectorException {
        if (resp != null) {
            EasInputEntity entity = resp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();      
        sb.append("EASRespose {").append("code=").append(mCode);
        if (mHeaders != null) {
            for (EasHeader line : mHeaders) {
                sb.append(',').append(line);
            }            
        }  
        if (mEntity != null) {
            sb.append(',').append("entity=").append(mEntity);
        }
        sb.append('}');
        return sb.toString();
    }
}
