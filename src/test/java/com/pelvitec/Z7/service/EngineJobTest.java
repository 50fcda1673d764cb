package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContextImpl;

/**
 * The engine: the app's start binds Z7Service as ApiResolver does; the engine builds its contexts,
 * registers the app as a client from its manifest meta-data and permission, and answers over IZ7Common.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobTest {

    @Test
    public void appStartBindsEngineWhichRegistersTheClientAndAnswers() throws Exception {
        ActivityApiResolver api = ClientApplication.getApplication().getApiResolver(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        final ClientConfigurationManager clients = ClientConfigurationManager.get(RuntimeEnvironment.getApplication());

        assertTrue(api.isNetworkAvailable());
        assertFalse(api.isRelayConnected());
        // the UI's calls arrive as the registered client, the engine's own as internal calls
        int clientId = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                return clients.getClientIdFromBinder();
            }
        });
        assertTrue(clientId > 0);
        assertEquals(ClientConfigurationManager.INTERNAL_CALL, clients.getClientIdFromBinder());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Clients.CONTENT_URI,
                new String[] { "_id", "package_name", "permission" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(clientId, c.getInt(0));
        assertEquals("com.selnorel.Z7", c.getString(1));
        assertEquals("com.selnorel.Z7.permission.CLIENT_PERMISSION", c.getString(2));
        c.close();
        assertTrue(HostContextImpl.service(Z7Service.class) != null);
    }
}
