package com.pelvitec.Z7.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.relay.RelayServer;

/** The setup/settings jobs' test help: bounded polling, and a relay stand-in the app is pointed at through its settings. */
public final class RelaySetup {

    public RelayServer relay;

    /** Polls the UI looper until the condition holds (up to 20 s), the device clock moving with real time. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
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
        // what the relay's dynamic configuration (client.inactivity_timeout) sets; unset (0) the engine drops the link at once
        final ClientConfigurationManager clients = ClientConfigurationManager.get(RuntimeEnvironment.getApplication());
        int clientId = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                return clients.getClientIdFromBinder();
            }
        });
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(RuntimeEnvironment.getApplication(), clientId).edit()
                .putInt("inactivity_timeout", 60000).commit();
        Files.write(new File(state, "users.txt").toPath(), users.getBytes("UTF-8"));
        relay = new RelayServer(state);
        int port = relay.start(0);
        ClientApplication.getApplication().getSystemManager().setConnectionSettings(
                new ConnectionSettings(null, "127.0.0.1", port, null, false));
        engineBound();
    }
}
