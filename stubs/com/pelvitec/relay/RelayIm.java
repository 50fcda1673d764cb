// Stands in for the relay's instant messaging service (content 283, not served here): the IM connector, logins
// of the relay's users (and Ping joins by phone number), presence, rosters with subscription requests kept in
// users/<name>/roster.txt ("buddy from to"), messages between the users it knows and avatars (users/<name>/avatar.png).
package com.pelvitec.relay;

import static com.pelvitec.app.Z7Constants.*;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public final class RelayIm {

    private static final Logger m_logger = Logger.getLogger("com.pelvitec.relay.RelayIm");
    static final String CONNECTOR = "relay.im";
    static final String PING_CONNECTOR = "relay.ping";
    static final String PING_DOMAIN = "@chat.example";
    private static final int OFFLINE = 7, INVISIBLE = 6;
    /** Logged-in endpoints of all relays in this process, keyed by relay and client address. */
    static final Map<String, Endpoint> ENDPOINTS = new ConcurrentHashMap<String, Endpoint>();
    private static final Z7TransportDeliveryObserver DELIVERY = new Z7TransportDeliveryObserver() {
        public void sendSucceeded(Z7TransportAddress to, Object token) {
        }

        public void sendFailed(Z7TransportAddress to, Object token, byte reason) {
            m_logger.warn("IM request " + token + " to " + to + " failed: " + reason);
        }

        public void sendTimedOut(Z7TransportAddress to, Object token) {
            m_logger.warn("IM request " + token + " to " + to + " timed out");
        }
    };
    private static final Map<String, List<IntArrayMap>> QUEUED = new ConcurrentHashMap<String, List<IntArrayMap>>();

    private RelayIm() {
    }

    /** One client endpoint logged in on the IM or push connector. */
    static final class Endpoint {
        final String user;
        final RelayServer server;
        final RelayServer.Connection conn;
        final Z7TransportAddress self;
        final Z7TransportAddress client;
        final boolean push;
        final List<String> registrations = new CopyOnWriteArrayList<String>();
        volatile int mode;
        volatile int presence = OFFLINE;
        volatile String status;

        Endpoint(String user, RelayServer server, RelayServer.Connection conn, Z7TransportPacketHeader h, boolean push) {
            this.user = user;
            this.server = server;
            this.conn = conn;
            this.client = new Z7TransportAddress(h.getSourceAddress());
            this.self = new Z7TransportAddress(h.getDestinationAddress(), client.getInstanceId());
            this.push = push;
        }

        void request(int command, IntArrayMap data) {
            if (!conn.isClosed()) {
                conn.request(self, client, 283, command, data, DELIVERY, Integer.valueOf(command));
            }
        }
    }

    /** The client account's endpoint: its host and the account instance (the relay side's once logged in). */
    static String key(RelayServer s, Z7TransportPacketHeader h) {
        byte instance = h.getDestinationAddress().getInstanceId() != 0 ? h.getDestinationAddress().getInstanceId()
                : h.getSourceAddress().getInstanceId();
        return System.identityHashCode(s) + "." + h.getSourceAddress().getHostId() + "." + (instance & 0xff);
    }

    /** Adds the IM (scope 5: a Jabber-like and the Ping connector) and push (scope 6) connectors when asked for. */
    static void connectors(List<?> scopes, List<IntArrayMap> connectors) {
        for (Object scope : scopes == null ? new ArrayList<Object>() : scopes) {
            int sc = ((Number) scope).intValue();
            for (String[] c : sc == 5 ? new String[][] { { CONNECTOR, "jabber" }, { PING_CONNECTOR, "mylife" } }
                    : sc == 6 ? new String[][] { { RelayPush.CONNECTOR, "push" } } : new String[0][]) {
                IntArrayMap m = new IntArrayMap();
                m.put(10, (short) sc);
                m.put(11, c[0]);
                m.put(22, c[0]);
                m.put(49, c[1]);
                m.put(50, 1);
                connectors.add(m);
            }
        }
    }

    static boolean isConnector(String name) {
        return isIm(name) || RelayPush.CONNECTOR.equalsIgnoreCase(name);
    }

    private static boolean isIm(String name) {
        return CONNECTOR.equalsIgnoreCase(name) || PING_CONNECTOR.equalsIgnoreCase(name);
    }

    private static String connector(IntArrayMap args) {
        return args.getString(22) != null ? args.getString(22) : args.getString(11);
    }

    /** Handles a login on the IM or push connector (or on a push endpoint); false for other logins. */
    static boolean login(RelayServer s, RelayServer.Connection c, Z7TransportPacketHeader h, IntArrayMap args, IntArrayMap resp) {
        Endpoint old = ENDPOINTS.get(key(s, h));
        if (RelayPush.CONNECTOR.equalsIgnoreCase(connector(args)) || old != null && old.push) {
            RelayPush.register(s, c, h, args, old);
        } else if (isIm(connector(args))) {
            String name = args.getString(20);
            String[] u = s.findUser(name);
            if (u == null && name != null && name.toLowerCase().endsWith(PING_DOMAIN) && args.getString(15) != null) {
                join(s, name, args.getString(15));
                u = s.findUser(name);
            }
            if (u == null || !u[1].equals(args.getString(15))) {
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, "wrong user name or password"));
                return true;
            }
            ENDPOINTS.put(key(s, h), new Endpoint(u[0], s, c, h, false));
        } else {
            return false;
        }
        resp.put(30, (short) (h.getSourceAddress().getInstanceId() & 0xff));
        resp.put(53, new ArrayList<Short>(Arrays.asList(RelayPush.CONNECTOR.equalsIgnoreCase(connector(args))
                || old != null && old.push ? (short) 284 : (short) 283)));
        resp.put(66, Boolean.FALSE);
        resp.put(67, new IntArrayMap());
        return true;
    }

    /** A Ping subscriber joins with its phone address: the relay adds it to its users. */
    private static synchronized void join(RelayServer s, String name, String password) {
        try {
            Files.write(new File(s.m_stateDir, "users.txt").toPath(), ("\n" + name + " " + password + "\n")
                    .getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A logout (4/3) from an IM or push endpoint; false when it is not one. */
    static boolean logout(RelayServer s, Z7TransportPacketHeader h, InputStream in) throws IOException {
        Endpoint e = ENDPOINTS.get(key(s, h));
        if (e == null) {
            return false;
        }
        if (e.push) {
            Object args = Marshaller.decode(in);
            return RelayPush.unregister(e, args instanceof IntArrayMap ? (IntArrayMap) args : new IntArrayMap());
        }
        ENDPOINTS.remove(key(s, h));
        e.presence = OFFLINE;
        announce(s, e);
        return true;
    }

    /** Answers an IM request of a logged-in endpoint; returns the response command id. */
    static int request(RelayServer s, Z7TransportPacketHeader h, short command, IntArrayMap args, IntArrayMap resp) {
        Endpoint e = ENDPOINTS.get(key(s, h));
        if (e == null || e.push) {
            resp.put(Z7_KEY_IM_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_NOT_LOGGED_IN));
            return command + 1;
        }
        switch (command) {
        case 8: // operation mode: online/inactive sign in, offline signs out
            e.mode = args.getInt(Z7_KEY_IM_OPERATION_MODE, 0);
            if (e.mode == 0) {
                e.presence = OFFLINE;
            } else {
                IntArrayMap gw = new IntArrayMap();
                gw.put(Z7_KEY_IM_GATEWAY_STATUS, 1);
                e.conn.send(e.self, e.client, 283, 10, gw);
                sendRoster(s, e, roster(s, e.user).keySet(), true);
                List<IntArrayMap> queued = QUEUED.remove(s.m_stateDir + "/" + e.user);
                for (IntArrayMap m : queued == null ? new ArrayList<IntArrayMap>() : queued) {
                    e.request(13, m);
                }
            }
            announce(s, e);
            break;
        case 11: // own presence
            e.presence = args.getInt(Z7_KEY_IM_PRESENCE_TYPE, e.presence);
            e.status = args.getString(Z7_KEY_IM_STATUS_TEXT);
            announce(s, e);
            break;
        case 13: { // message to a buddy
            String to = args.getString(Z7_KEY_IM_TO_USER_ID);
            String[] u = s.findUser(to);
            int[] sub = roster(s, u == null ? "" : u[0]).get(e.user);
            if (u == null) {
                resp.put(Z7_KEY_IM_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "no such user"));
            } else if (sub == null || sub[0] != 2) {
                IntArrayMap m = new IntArrayMap(args);
                m.put(Z7_KEY_IM_FROM_USER_ID, e.user);
                m.put(Z7_KEY_IM_TO_USER_ID, u[0]);
                m.put(Z7_KEY_IM_TIMESTAMP, new Date());
                deliver(s, u[0], m);
            }
            break;
        }
        case 15: // roster change: add, approve, decline, block, remove
            for (Object o : args.getList(Z7_KEY_IM_ROSTER) != null ? args.getList(Z7_KEY_IM_ROSTER) : new ArrayList<Object>()) {
                changeRoster(s, e.user, (IntArrayMap) o);
            }
            break;
        case 17: { // avatar of a user
            String user = args.getString(Z7_KEY_IM_USER_ID);
            String[] u = s.findUser(user);
            File f = u == null ? null : new File(s.userDir(u[0]), "avatar.png");
            resp.put(Z7_KEY_IM_USER_ID, user);
            try {
                if (f == null || !f.exists()) {
                    resp.put(Z7_KEY_IM_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "no avatar"));
                } else {
                    resp.put(Z7_KEY_IM_IMAGE_DATA, Files.readAllBytes(f.toPath()));
                    resp.put(Z7_KEY_IM_IMAGE_TYPE, "image/png");
                }
            } catch (IOException x) {
                resp.put(Z7_KEY_IM_ERROR, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));
            }
            return 18;
        }
        default: // owner info (19), network subscription (30): accepted
            break;
        }
        return command + 1;
    }

    private static void deliver(RelayServer s, String to, IntArrayMap m) {
        for (Endpoint r : ENDPOINTS.values()) {
            if (r.server == s && !r.push && r.user.equals(to) && r.mode != 0 && !r.conn.isClosed()) {
                r.request(13, m);
                return;
            }
        }
        QUEUED.computeIfAbsent(s.m_stateDir + "/" + to, k -> new ArrayList<IntArrayMap>()).add(m);
    }

    private static Endpoint online(RelayServer s, String user) {
        for (Endpoint e : ENDPOINTS.values()) {
            if (e.server == s && !e.push && e.user.equals(user) && e.mode != 0 && !e.conn.isClosed()) {
                return e;
            }
        }
        return null;
    }

    /** Tells the online buddies that may see this user its presence. */
    private static void announce(RelayServer s, Endpoint e) {
        for (Map.Entry<String, int[]> b : roster(s, e.user).entrySet()) {
            Endpoint buddy = online(s, b.getKey());
            if (buddy != null && b.getValue()[0] == 1) {
                IntArrayMap p = new IntArrayMap();
                p.put(Z7_KEY_IM_USER_ID, e.user);
                p.put(Z7_KEY_IM_PRESENCE_TYPE, visible(e));
                if (e.status != null) {
                    p.put(Z7_KEY_IM_STATUS_TEXT, e.status);
                }
                buddy.request(11, p);
            }
        }
    }

    private static int visible(Endpoint e) {
        return e == null || e.mode == 0 || e.presence == INVISIBLE ? OFFLINE : e.presence;
    }

    private static void sendRoster(RelayServer s, Endpoint e, Iterable<String> buddies, boolean complete) {
        Map<String, int[]> roster = roster(s, e.user);
        List<IntArrayMap> entries = new ArrayList<IntArrayMap>();
        for (String b : buddies) {
            IntArrayMap r = new IntArrayMap();
            int[] sub = roster.get(b);
            r.put(Z7_KEY_IM_USER_ID, b);
            r.put(Z7_KEY_IM_NICKNAME, b.contains("@") ? b.substring(0, b.indexOf('@')) : b);
            r.put(Z7_KEY_IM_FROM_SUBSCRIPTION, sub == null ? 0 : sub[0]);
            r.put(Z7_KEY_IM_TO_SUBSCRIPTION, sub == null ? 0 : sub[1]);
            if (sub == null) {
                r.put(Z7_KEY_IM_IS_DELETE_REQUEST, Boolean.TRUE);
            }
            Map<String, int[]> theirs = roster(s, b);
            Endpoint buddy = online(s, b);
            r.put(Z7_KEY_IM_PRESENCE_TYPE, theirs.containsKey(e.user) && theirs.get(e.user)[0] == 1 ? visible(buddy) : OFFLINE);
            if (buddy != null && buddy.status != null && visible(buddy) != OFFLINE) {
                r.put(Z7_KEY_IM_STATUS_TEXT, buddy.status);
            }
            entries.add(r);
        }
        IntArrayMap update = new IntArrayMap();
        update.put(Z7_KEY_IM_IS_COMPLETE, complete);
        update.put(Z7_KEY_IM_ROSTER, entries);
        e.request(15, update);
    }

    /**
     * A roster entry from the client: "from" is what it grants the buddy (1 allowed, 2 blocked, 0 declined),
     * "to" 3 asks for the buddy's presence; the buddy's roster gets the mirror state.
     */
    private static synchronized void changeRoster(RelayServer s, String user, IntArrayMap entry) {
        String[] u = s.findUser(entry.getString(Z7_KEY_IM_USER_ID));
        if (u == null) {
            return;
        }
        String buddy = u[0];
        Map<String, int[]> mine = roster(s, user);
        Map<String, int[]> theirs = roster(s, buddy);
        if (entry.getBoolean(Z7_KEY_IM_IS_DELETE_REQUEST, false)) {
            mine.remove(buddy);
            if (theirs.containsKey(user)) {
                theirs.get(user)[1] = 0;
                theirs.get(user)[0] = theirs.get(user)[0] == 2 ? 2 : 0;
            }
        } else {
            int[] m = mine.containsKey(buddy) ? mine.get(buddy) : new int[2];
            int[] t = theirs.containsKey(user) ? theirs.get(user) : new int[2];
            if (entry.containsKey(Z7_KEY_IM_FROM_SUBSCRIPTION)) {
                m[0] = entry.getInt(Z7_KEY_IM_FROM_SUBSCRIPTION, m[0]);
                t[1] = m[0] == 1 ? 1 : 0;
            }
            if (entry.getInt(Z7_KEY_IM_TO_SUBSCRIPTION, -1) == 3 && m[1] != 1) {
                m[1] = 3;
                t[0] = t[0] == 2 ? 2 : 3;
            }
            mine.put(buddy, m);
            theirs.put(user, t);
        }
        save(s, user, mine);
        save(s, buddy, theirs);
        for (String[] pair : new String[][] { { user, buddy }, { buddy, user } }) {
            Endpoint online = online(s, pair[0]);
            if (online != null) {
                sendRoster(s, online, Arrays.asList(pair[1]), false);
            }
        }
    }

    /** The user's roster: buddy to {from, to} subscription status. */
    static synchronized Map<String, int[]> roster(RelayServer s, String user) {
        Map<String, int[]> roster = new LinkedHashMap<String, int[]>();
        File f = new File(s.userDir(user), "roster.txt");
        try {
            for (String line : f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 3 && !p[0].startsWith("#")) {
                    roster.put(p[0], new int[] { Integer.parseInt(p[1]), Integer.parseInt(p[2]) });
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return roster;
    }

    private static void save(RelayServer s, String user, Map<String, int[]> roster) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, int[]> en : roster.entrySet()) {
            b.append(en.getKey()).append(' ').append(en.getValue()[0]).append(' ').append(en.getValue()[1]).append('\n');
        }
        try {
            s.userDir(user).mkdirs();
            Files.write(new File(s.userDir(user), "roster.txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A relay user (as its own client would) asks to see another user's presence; for tries and tests. */
    public static void invite(RelayServer s, String from, String to) {
        IntArrayMap entry = new IntArrayMap();
        entry.put(Z7_KEY_IM_USER_ID, to);
        entry.put(Z7_KEY_IM_TO_SUBSCRIPTION, 3);
        changeRoster(s, from, entry);
    }

    /** Sends a message from a relay user (as its own client would) to another user; for tries and tests. */
    public static void send(RelayServer s, String from, String to, String body) {
        IntArrayMap m = new IntArrayMap();
        m.put(Z7_KEY_IM_FROM_USER_ID, from);
        m.put(Z7_KEY_IM_TO_USER_ID, to);
        m.put(Z7_KEY_IM_BODY, body);
        m.put(Z7_KEY_IM_MESSAGE_TYPE, 1);
        m.put(Z7_KEY_IM_TIMESTAMP, new Date());
        deliver(s, to, m);
    }

    /** The messages queued at the relay for a user who is not online (bodies); for tries and tests. */
    public static List<String> queued(RelayServer s, String user) {
        List<String> bodies = new ArrayList<String>();
        for (IntArrayMap m : QUEUED.getOrDefault(s.m_stateDir + "/" + user, new ArrayList<IntArrayMap>())) {
            bodies.add(m.getString(Z7_KEY_IM_BODY));
        }
        return bodies;
    }
}
