/*
 * Tracks whether each account is syncing email by listening for content sync status callbacks from
 * the system manager. A start or progress status sets the account's syncing_email state and arms a
 * two-minute timeout; a finishing status cancels the timeout and clears the state. If no finishing
 * status arrives, the timeout clears the state itself, so the flag does not stay set indefinitely.
 */
package com.pelvitec.Z7.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.pelvitec.Z7.api.system.SystemManager;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

import java.util.HashMap;
import java.util.Map;

public class AccountEventsHandler {
    public static final String TAG = "AccountEventsHandler";
    
    /**
     * 120000 ms, measured on the uptime clock that postAtTime uses.
     */
    private static final int CONTENT_UPDATE_TIMEOUT = 2 * 60 * 1000;
    
    private final ClientAccountManager mAccountManager;

    public AccountEventsHandler(Handler handler, SystemManager systemManager,
            ClientAccountManager accountManager) {
        mAccountManager = accountManager;
        systemManager.registerCallback(new AccountEventsConnectionListener(handler));
    }
    
    private class AccountEventsConnectionListener extends Z7ConnectionListener {
        /**
         * Holds at most one pending timeout per account id, kept so it can later be cancelled with
         * removeCallbacks.
         */
        private Map<Integer, Runnable> mTimeoutCallbacks = new HashMap<Integer, Runnable>();
        
        public AccountEventsConnectionListener(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onCallback(Bundle data) {
            Z7ServiceConstants.SystemCallbackType callbackType =
                Z7ServiceConstants.SystemCallbackType.fromId(data.getInt("event-id"));
            // Event ids that fromId does not recognise give null and are ignored.
            if (callbackType != null) {
                Z7Logger.v(TAG, "onCallback: " + callbackType);
                switch (callbackType) {
                case Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED:
                    handleContentSyncStatusChangedCallback(data);
                    break;
                }
            }
        }
        
        private void handleContentSyncStatusChangedCallback(Bundle data) {
            Z7Logger.v(TAG, "handleContentSyncStatusChangedCallback data=" + data);
            int syncReason = data.getInt("sync_reason", 0);
            // A missing status defaults to -1, which matches no case; a missing account id reads
            // as 0 and is skipped by the check below.
            int syncStatus = data.getInt("content_sync_status", -1);
            int accountId = data.getInt("account_id");

            if (accountId > 0) {
                switch (syncStatus) {
                case 1:
                case 2:
                case 4:
                    if (mAccountManager.getAccount(accountId) != null) {
                        mAccountManager.getAccount(accountId).toggleState(
                                "syncing_email", true);
                        // The old timeout is cancelled before a new one is armed; otherwise the
                        // earlier runnable would stay posted with no map entry and clear the flag
                        // two minutes after the first event rather than the last.
                        removeTimeoutCallback(accountId);
                        addTimeoutCallback(accountId);
                    }
                    break;
                case 3:
                case 5:
                case 6:
                    removeTimeoutCallback(accountId);
                    if (mAccountManager.getAccount(accountId) != null) {
                        mAccountManager.getAccount(accountId).toggleState(
                                "syncing_email", false);
                    }
                    break;
                }
            }
        }
        
        private void addTimeoutCallback(int accountId) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Drops its own map entry so a later removeTimeoutCallback finds nothing to
                    // cancel.
                    mTimeoutCallbacks.remove(accountId);
                    if (mAccountManager.getAccount(accountId) != null) {
                        mAccountManager.getAccount(accountId).toggleState("syncing_email", false);
                    }
                }
                
            };
            mTimeoutCallbacks.put(accountId, r);
            getHandler().postAtTime(r, SystemClock.uptimeMillis() + CONTENT_UPDATE_TIMEOUT);
        }
        
        private void removeTimeoutCallback(int accountId) {
            Runnable r = mTimeoutCallbacks.remove(accountId);
            if (r != null) {
                getHandler().removeCallbacks(r);
            }
        }
        
    }
}
