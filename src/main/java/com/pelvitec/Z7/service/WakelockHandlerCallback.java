/*
 * Wraps a Handler.Callback so each message is handled while the owner's wakelock is held.
 */
package com.pelvitec.Z7.service;

import android.os.Handler;
import android.os.Message;

/**
 * Wrapper for a {@link Handler.Callback} that acquires a wakelock while processing
 * any handled messages.
 *
 */
public class WakelockHandlerCallback implements Handler.Callback {
    
    private final Z7Service.WakelockOwner wakelockOwner;
    private final Handler.Callback callback;
    
    public WakelockHandlerCallback(Z7Service.WakelockOwner wakelockOwner, Handler.Callback callback) {
        this.wakelockOwner = wakelockOwner;
        this.callback = callback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The wakelock is released only if this call acquired it.
        boolean aquired = false;
        try {
            aquired = wakelockOwner.acquireWakelock();
            return callback.handleMessage(msg);
        } finally {
            if (aquired) {
                wakelockOwner.releaseWakelock();
            }
        }
    }

}
