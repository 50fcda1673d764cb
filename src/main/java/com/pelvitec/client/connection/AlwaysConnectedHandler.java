package com.pelvitec.client.connection;

import android.os.Message;

/**
 * Handler that runs a {@link Message} when connected at all times.
 */
public class AlwaysConnectedHandler implements ConnectedHandler {
    
    private final AlwaysConnectedStatus mConnStatus = new AlwaysConnectedStatus();

    @Override
    public void runConnected(Message r, boolean executeOnConnection) {
        // The flag is ignored: the status always reports connected, so the message is sent at
        // once.
        mConnStatus.runWhenConnected(r);
    }

}
