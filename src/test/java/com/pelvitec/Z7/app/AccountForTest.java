package com.pelvitec.Z7.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/**
 * For the jobs' tests: an email account of the app (as the engine stores it after setup), added once the
 * app's start has settled (the engine has taken the relay settings from the app and reset its client). Its name
 * ends in "ForTest" so that the host counts its provider calls as the test's own (the engine's).
 */
public abstract class AccountForTest {

    /** Adds the account and returns the app's client id. */
    public static int add(int accountId, String name) throws InterruptedException {
        final Context app = RuntimeEnvironment.getApplication();
        int clientId = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                return ClientConfigurationManager.get(app).getClientIdFromBinder();
            }
        });
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Z7DBSharedPreferenceCache.getGlobalSharedPreferences(app).getString("relay_address", null) != null) {
                break;
            }
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues account = new ContentValues();
        account.put("account_id", accountId);
        account.put("client_id", clientId);
        account.put("name", name);
        account.put("email", name.toLowerCase() + "@example.com");
        account.put("scope", 1);
        account.put("status", 0);
        app.getContentResolver().insert(Z7Content.Accounts.CONTENT_URI, account);
        return clientId;
    }
}
