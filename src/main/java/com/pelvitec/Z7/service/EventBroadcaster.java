package com.pelvitec.Z7.service;

import android.content.Intent;

/**
 * A simple interface for broadcasting intent based service events.
 *
 */
public interface EventBroadcaster {
    void broadcastEvent(Intent intent, int x);

    void broadcastEvent(Intent intent, Object objectToSave, int storeID, long contentID, boolean async);
}
