package com.pelvitec.Z7.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part: Android calls an account listener on the handler it registered with (the main thread's when it
 * gave none), after the change; Robolectric's shadow calls it at once, on the thread that changed the accounts.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    private final Map<OnAccountsUpdateListener, OnAccountsUpdateListener> mPosted = new HashMap<>();

    @Implementation
    @Override
    protected void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler,
            boolean updateImmediately) {
        final Handler to = handler != null ? handler : new Handler(Looper.getMainLooper());
        OnAccountsUpdateListener posted = new OnAccountsUpdateListener() {
            public void onAccountsUpdated(final Account[] accounts) {
                to.post(new Runnable() {
                    public void run() {
                        listener.onAccountsUpdated(accounts);
                    }
                });
            }
        };
        synchronized (mPosted) {
            mPosted.put(listener, posted);
        }
        super.addOnAccountsUpdatedListener(posted, handler, updateImmediately);
    }

    @Implementation
    @Override
    protected void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        OnAccountsUpdateListener posted;
        synchronized (mPosted) {
            posted = mPosted.remove(listener);
        }
        super.removeOnAccountsUpdatedListener(posted != null ? posted : listener);
    }
}
