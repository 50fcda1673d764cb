package com.pelvitec.Z7.host;

import android.os.HandlerThread;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/**
 * The host's part: on a device each start of the app is a new process, while Robolectric creates a new
 * Application in the same class loader for every test. The app's UI thread is started once per process,
 * so each test gets a fresh, unstarted one, and empty preference caches, as a new process would.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field uiThread = ClientApplication.class.getDeclaredField("uiHandler");
            uiThread.setAccessible(true);
            uiThread.set(null, new HandlerThread("Z7.uiAction"));
            // the app's and the engine's preference caches are per process too: a new process has none
            for (Field cache : new Field[] { Z7DBSharedPreferenceCache.class.getDeclaredField("sInstances"),
                    Z7EngineDBSharedPreferenceCache.class.getDeclaredField("sDbSharedPreferencesInstances"),
                    Z7EngineDBSharedPreferenceCache.class.getDeclaredField("sDbClientSharedPreferencesInstances") }) {
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
