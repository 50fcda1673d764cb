package com.pelvitec.Z7.app.ping;

import static com.pelvitec.Z7.app.im.ImRelay.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.api.pushnotifications.GlobalPushNotifyService;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.im.ImRelay;
import com.pelvitec.Z7.service.pushnotifications.Z7ClientPushRegistrationsTracker;
import com.pelvitec.relay.RelayPush;

/**
 * Push notifications: applications register and unregister through IZ7DevicePingAPI (the engine's PING
 * binder); the first registration creates the push account at the relay, later ones log in on its endpoint;
 * a push from the relay is broadcast to the registered application only.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private ImRelay im;

    private static Intent broadcast(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void registerPushUnregister() throws Exception {
        im = new ImRelay(tmp.newFolder("relay"), "");
        tmp.stopAfter(im.relay::stop);
        GlobalPushNotifyService push = im.api.getPushNotificationsService();

        push.pushNotificationsRegister("com.example.NEWS", "k1", "", "android", "dev1");
        // the app registers again once the first registration is reported (the engine rejects it while the account is made)
        until(() -> RelayPush.registered(im.relay, "com.example.NEWS").contains("k1")
                && Z7ClientPushRegistrationsTracker.isRegistered(RuntimeEnvironment.getApplication(), "com.example.NEWS", "k1"));
        push.pushNotificationsRegister("com.example.CHAT", "k2", "", "android", "dev1");
        until(() -> RelayPush.registered(im.relay, "com.example.CHAT").contains("k2"));

        assertEquals(1, RelayPush.push(im.relay, "com.example.NEWS", "hello"));
        until(() -> broadcast("com.example.NEWS") != null);
        Intent news = broadcast("com.example.NEWS");
        assertEquals("hello", news.getStringExtra("text_payload"));
        assertEquals("k1", news.getStringExtra("service_key"));

        push.pushNotificationsUnregister("com.example.CHAT", "k2", "", "dev1");
        until(() -> RelayPush.registered(im.relay, "com.example.CHAT").isEmpty());
        assertEquals(0, RelayPush.push(im.relay, "com.example.CHAT", "gone"));
        assertTrue(RelayPush.registered(im.relay, "com.example.NEWS").contains("k1"));
    }
}
