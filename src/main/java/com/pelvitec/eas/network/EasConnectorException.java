/*
 * A connector failure that carries a numeric code together with a message, a cause or both. Each
 * constructor passes its arguments straight to EasException.
 */
package com.pelvitec.eas.network;

import com.pelvitec.eas.EasException;

public class EasConnectorException extends EasException {
    


    public EasConnectorException(int code, String message) {
        super(code, message);
    }
    public EasConnectorException(int httpErrorCode, String string,
            Throwable th) {
        super(httpErrorCode, string, th);
    }

    private static final long serialVersionUID = 1L;
    
    private static final String TAG = "EasConnectorException";
    
    public EasConnectorException(int code, Throwable e) {
        super(code, e);
    }

    /**
     * Returns the fixed TAG constant, so every instance reports the same tag.
     */
    public String getTag() {
        return TAG;
    }
}
