// Stands in for the Live SDK's LiveStatus (not served here).
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
