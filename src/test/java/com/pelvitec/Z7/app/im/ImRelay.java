package com.pelvitec.Z7.app.im;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.system.ConnectionSettings;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.relay.RelayServer;

/** The IM, Ping and push jobs' relay: users ("name password" lines), the bound app pointed at it. */
public final class ImRelay {

    public final RelayServer relay;
    public final ActivityApiResolver api;
    private final File m_state;

    public ImRelay(File state, String users) throws Exception {
        m_state = state;
        Files.write(new File(state, "users.txt").toPath(), users.getBytes("UTF-8"));
        relay = new RelayServer(state);
        int port = relay.start(0);
        api = ClientApplication.getApplication().getApiResolver(RuntimeEnvironment.getApplication());
        until(() -> api.isNetworkAvailable());
        // as the relay's dynamic configuration sets it (client.inactivity_timeout); unset, the link closes at once
        int client = HostContextImpl.asUi(() -> ClientConfigurationManager.get(RuntimeEnvironment.getApplication()).getClientIdFromBinder());
        Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(RuntimeEnvironment.getApplication(), client).edit()
                .putInt("inactivity_timeout", 600000).commit();
        ClientApplication.getApplication().getSystemManager().setConnectionSettings(
                new ConnectionSettings(null, "127.0.0.1", port, null, false));
    }

    /** Writes a user's roster at the relay: lines "buddy from to" (subscription 0 none, 1 allowed, 2 blocked, 3 pending). */
    public void roster(String user, String lines) throws Exception {
        File dir = new File(new File(m_state, "users"), user);
        dir.mkdirs();
        Files.write(new File(dir, "roster.txt").toPath(), lines.getBytes("UTF-8"));
    }

    /** The number of rows the app's resolver answers for the query. */
    public static int count(Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
        try {
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Runs the UI looper, its clock going as the real one, until the condition holds (up to 60 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
