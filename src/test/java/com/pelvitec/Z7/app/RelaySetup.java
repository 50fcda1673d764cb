package com.pelvitec.Z7.app;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.relay.RelayServer;

/** The setup/settings jobs' test help: bounded polling, and a relay stand-in the app is pointed at through its settings. */
public final class RelaySetup {

    public RelayServer relay;

    /** Polls the UI looper until the condition holds (up to 60 s), the device clock moving with real time. */
    public static void until(Callable<Boolean> condition) throws Exception {
        ShadowChoreographer.setPaused(true); // frames wait for the clock, so spinners do not spin the clock on
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the engine is bound, as it is when the app's first screen has run. */
    public static void engineBound() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ClientApplication.getApplication().isNetworkAvailable();
            }
        });
    }

    /** Starts a relay with one user (lines "name password") and sets the app's relay address to it. */
    public RelaySetup(File state, String users) throws Exception {
        engineBound();
        Files.write(new File(state, "users.txt").toPath(), users.getBytes("UTF-8"));
        relay = new RelayServer(state);
        int port = relay.start(0);
        ClientApplication.getApplication().getSystemManager().setConnectionSettings(
                new ConnectionSettings(null, "127.0.0.1", port, null, false));
        engineBound();
    }

    /** Adds the user's relay account as ProvLogin does (connectors first, then addAccount) and returns its id. */
    public static int addAccount(String user, String password) throws Exception {
        final ActivityApiResolver api = ClientApplication.getApplication().getApiResolver(RuntimeEnvironment.getApplication());
        final boolean[] listed = new boolean[1];
        api.getProvisioningManager().getAvailableConnectors(new int[] { 1 }, new ServiceCallback<ConnectorsResponse>() {
            public void onComplete(ConnectorsResponse data) {
                listed[0] = true;
            }
        }, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return listed[0];
            }
        });
        Bundle b = new Bundle();
        b.putString("_connector", "Relay Mail");
        b.putString("username", user);
        b.putString("password", password);
        b.putInt("isp_type", 1);
        b.putInt("account_scope", 2);
        api.getProvisioningManager().addAccount(b, null);
        final int[] id = new int[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                        new String[] { "account_id" }, null, null, null);
                id[0] = c.moveToFirst() ? c.getInt(0) : 0;
                c.close();
                return id[0] > 0;
            }
        });
        return id[0];
    }
}
