// Stands in for the Live SDK's LiveOperationException (not served here).
package com.microsoft.live;

public class LiveOperationException extends RuntimeException {
    LiveOperationException(String message) {
        super(message);
    }
}
