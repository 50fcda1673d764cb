package com.pelvitec.Z7.host;

import android.os.HandlerThread;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import com.pelvitec.Z7.app.ClientApplication;

/**
 * The host's part: on a device each start of the app is a new process, while Robolectric creates a new
 * Application in the same class loader for every test. The app's UI thread is started once per process,
 * so each test gets a fresh, unstarted one, as a new process would.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field uiThread = ClientApplication.class.getDeclaredField("uiHandler");
            uiThread.setAccessible(true);
            uiThread.set(null, new HandlerThread("Z7.uiAction"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
