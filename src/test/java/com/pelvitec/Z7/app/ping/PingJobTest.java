package com.pelvitec.Z7.app.ping;

import static com.pelvitec.Z7.app.im.ImRelay.count;
import static com.pelvitec.Z7.app.im.ImRelay.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ViewFlipper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.im.ImRelay;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.host.HostContactsProvider;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.servicebundle.ping.PingCentralService;
import com.pelvitec.customui.Z7Gallery;
import com.pelvitec.relay.RelayPush;
import com.sun.net.httpserver.HttpServer;

/**
 * Ping: ProvJoin joins with the phone's number; the engine's Ping account creator provisions the Ping
 * IM account at the relay and starts PingCentralService, whose source modules fill PingContentProvider; the
 * privacy screen leads to the Ping home screen, which shows the provider's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class PingJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private ImRelay im;

    @Test
    public void joinThenHomeScreen() throws Exception {
        Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        // Bob in the phone's address book, as the contacts app writes him
        ContentValues bob = new ContentValues();
        bob.put(Data.RAW_CONTACT_ID, ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, bob)));
        bob.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        bob.put(StructuredName.DISPLAY_NAME, "Bob Stone");
        app.getContentResolver().insert(Data.CONTENT_URI, bob);
        im = new ImRelay(tmp.newFolder("relay"), "");
        tmp.stopAfter(im.relay::stop);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15551234567");

        Activity join = Robolectric.buildActivity(ProvJoin.class, new Intent(app, ProvJoin.class)).setup().visible().get();
        join.findViewById(R.id.join_button).performClick();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(join).getNextStartedActivity()) != null);
        assertEquals(PingPrivacySettingsScreen.class.getName(), next[0].getComponent().getClassName());
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "relay/users.txt").toPath()))
                .contains("15551234567@chat.example 7"));

        // the central service (in the engine) loads its source modules, which fill the provider's sources and services
        assertTrue(HostContextImpl.service(PingCentralService.class) != null);
        until(() -> count(PingContent.PingSources.CONTENT_URI, null) == 4 && count(PingContent.PingServices.CONTENT_URI, null) == 5);

        // the contacts module keeps Bob from the address book; the home screen's gallery shows him
        until(() -> count(PingContent.PingContacts.CONTENT_URI, "display_name='Bob Stone'") == 1);
        Activity privacy = Robolectric.buildActivity(PingPrivacySettingsScreen.class, next[0]).setup().get();
        privacy.findViewById(R.id.button_done).performClick();
        Intent home = shadowOf(privacy).getNextStartedActivity();
        assertTrue(privacy.isFinishing());
        Activity screen = Robolectric.buildActivity(PingHomeScreen.class, home).setup().visible().get();
        Z7Gallery gallery = (Z7Gallery) screen.findViewById(R.id.contacts_gallery);
        until(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1);
        assertTrue(!screen.isFinishing());
        // the home screen takes hot buttons; an icon whose server accepts but never answers fails in time, so the next icon still comes
        until(() -> !RelayPush.registered(im.relay, "HotButtons").isEmpty());
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpServer icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            icons.createContext("/news.png", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write(new byte[3]); x.close(); });
            icons.start();
            tmp.stopAfter(() -> icons.stop(0));
            RelayPush.push(im.relay, "HotButtons", "0::text::weather||6::text::http://127.0.0.1:" + stalled.getLocalPort() + "/weather.png");
            RelayPush.push(im.relay, "HotButtons", "0::text::news||6::text::http://127.0.0.1:" + icons.getAddress().getPort() + "/news.png");
            until(() -> count(PingContent.HotButton.CONTENT_URI, "app_id='news' AND icon_local_path IS NOT NULL") == 1);
        }
        // an invite to Bob by email (the IM API's email mode) goes out through the relay; Bob is then marked invited
        Cursor c = app.getContentResolver().query(PingContent.PingContacts.CONTENT_URI, new String[] { "contact_id" },
                "display_name='Bob Stone'", null, null);
        c.moveToFirst();
        long bobContact = c.getLong(0);
        c.close();
        im.api.getInstantMessagingService(PingUICommons.getPingChatAccountId(app)).pingInviteBuddy(2, "bob@example.com",
                "Me", "Bob Stone", bobContact, "bob@example.com", "", "bob@example.com", "");
        until(() -> count(PingContent.PingContacts.CONTENT_URI, "display_name='Bob Stone' AND chat_status=-1") == 1);
        // the settings screen (from the home screen) turns a service off in the provider
        Activity settings = Robolectric.buildActivity(PingSettingsScreen.class, new Intent(app, PingSettingsScreen.class)).setup().visible().get();
        GridView services = (GridView) settings.findViewById(R.id.sources_grid);
        assertEquals(5, services.getAdapter().getCount());
        shadowOf(services).performItemClick(0);
        until(() -> count(PingContent.PingServices.CONTENT_URI, "svc_status=0") == 1);
        // a swipe to the next page that starts on a service's icon turns the page, not the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View icon = services.getChildAt(3);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        float x = at[0] + icon.getWidth() / 2f, y = at[1] + icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        settings.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        settings.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        settings.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 120, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewFlipper) settings.findViewById(R.id.settings_flipper)).getDisplayedChild());
        assertEquals(1, count(PingContent.PingServices.CONTENT_URI, "svc_status=0"));

        // removing the Ping account obliterates the central service's data
        im.api.getAccount(PingUICommons.getPingChatAccountId(app)).remove();
        until(() -> count(PingContent.PingContacts.CONTENT_URI, null) == 0 && count(PingContent.PingSources.CONTENT_URI, null) == 0);
    }
}
