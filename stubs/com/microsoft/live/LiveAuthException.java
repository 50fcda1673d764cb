// Stands in for the Live SDK's LiveAuthException (not served here).
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {

    private final String mError;

    LiveAuthException(String error, String message) {
        super(message);
        mError = error;
    }

    /** The error code, such as "err_cancelled" or "invalid_grant". */
    public String getError() {
        return mError;
    }
}
