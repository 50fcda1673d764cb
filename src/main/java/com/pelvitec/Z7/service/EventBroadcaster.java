package com.pelvitec.Z7.service;

import android.content.Intent;

/**
 * A simple interface for broadcasting intent based service events.
 *
 */
public interface EventBroadcaster {
    void broadcastEvent(Intent intent, int clientId);

    void broadcastEvent(Intent intent, Object token, int clientId, long delay, boolean removePendingBroadcasts);
}
