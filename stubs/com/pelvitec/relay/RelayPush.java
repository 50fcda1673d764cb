// Stands in for the relay's push notifications service (content 284, not served here): the push connector,
// registrations of applications (logins on a push endpoint, logouts unregister) and pushes to them.
package com.pelvitec.relay;

import static com.pelvitec.app.Z7Constants.*;

import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public final class RelayPush {

    static final String CONNECTOR = "relay.push";

    private RelayPush() {
    }

    /** The push account's first login, or a later registration of an application on its endpoint. */
    static void register(RelayServer s, RelayServer.Connection c, Z7TransportPacketHeader h, IntArrayMap args, RelayIm.Endpoint old) {
        RelayIm.Endpoint e = new RelayIm.Endpoint("push", s, c, h, true);
        if (old != null) {
            e.registrations.addAll(old.registrations);
        }
        String reg = args.getString(20) + "\n" + args.getString(15);
        if (!e.registrations.contains(reg)) {
            e.registrations.add(reg);
        }
        RelayIm.ENDPOINTS.put(RelayIm.key(s, h), e);
    }

    static boolean unregister(RelayIm.Endpoint e, IntArrayMap args) {
        e.registrations.remove(args.getString(20) + "\n" + args.getString(15));
        return true;
    }

    /** The service keys registered for the descriptor at this relay. */
    public static List<String> registered(RelayServer s, String descriptor) {
        List<String> keys = new ArrayList<String>();
        for (RelayIm.Endpoint e : RelayIm.ENDPOINTS.values()) {
            for (String reg : e.server == s && e.push ? e.registrations : new ArrayList<String>()) {
                if (reg.startsWith(descriptor + "\n")) {
                    keys.add(reg.substring(descriptor.length() + 1));
                }
            }
        }
        return keys;
    }

    /** Pushes a text to every endpoint registered for the descriptor; returns the number reached. */
    public static int push(RelayServer s, String descriptor, String text) {
        int n = 0;
        for (RelayIm.Endpoint e : RelayIm.ENDPOINTS.values()) {
            List<IntArrayMap> list = new ArrayList<IntArrayMap>();
            for (String reg : e.server == s && e.push && !e.conn.isClosed() ? e.registrations : new ArrayList<String>()) {
                if (reg.startsWith(descriptor + "\n")) {
                    IntArrayMap ping = new IntArrayMap();
                    ping.put(Z7_KEY_PING_SERVICE_DESCRIPTOR, descriptor);
                    ping.put(Z7_KEY_PING_SERVICE_KEY, reg.substring(descriptor.length() + 1));
                    ping.put(Z7_KEY_PING_TEXT_PAYLOAD, text);
                    list.add(ping);
                }
            }
            if (!list.isEmpty()) {
                IntArrayMap data = new IntArrayMap();
                data.put(Z7_KEY_PING_PACKAGE_LIST, list);
                e.conn.send(e.self, e.client, 284, 3, data);
                n++;
            }
        }
        return n;
    }
}
