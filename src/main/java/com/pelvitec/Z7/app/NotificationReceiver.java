/*
 * Forwards broadcasts whose action is in NotificationService.HANDLED_ACTIONS to
 * NotificationService by starting it with the received intent. Any other action is only logged at
 * FINE level.
 */
package com.pelvitec.Z7.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class NotificationReceiver extends BroadcastReceiver {
    
    private static final String TAG = "NotificationReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The account id is -1 when the extra is missing and is used only in the log line.
        int accountId = intent.getIntExtra("account_id", -1);
        if( Z7Logger.isLoggable(Level.INFO) ) {
            Z7Logger.log( Level.INFO, TAG, "onReceive, action=" + action + ", accountId=" + accountId );
        }
        if ( NotificationService.HANDLED_ACTIONS.contains(action) ) {
            // setClass makes the received intent explicit, so the service gets the original action
            // and extras.
            intent.setClass( context, NotificationService.class );
            context.startService( intent );
        } else {
            if( Z7Logger.isLoggable(Level.FINE) ) {
                Z7Logger.log( Level.FINE, TAG, "not supported: " + action );
            }
        }
    }

}
