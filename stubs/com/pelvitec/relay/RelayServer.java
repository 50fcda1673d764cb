// Stands in for the app's relay server (not served here): a small working relay that speaks the app's own
// transport protocol (com.pelvitec.transport) over TCP on 127.0.0.1, keeping users, mail, contacts and its
// client registry in a state folder.
package com.pelvitec.relay;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.datatransfer.Z7MultiDataTransferServiceImpl;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.setting.Z7AccountServiceMessage;
import com.pelvitec.setting.Z7ServiceState;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.transport.Z7ProvisioningContentHandler;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.transport.Z7TransportProfile;
import com.pelvitec.transport.Z7TransportSettingsAdapter;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The relay: directory service (NOC 15, host 1) for registration and provisioning, and the mail
 * connector endpoint (host 20) for login, settings, mail, calendar, contacts, contact search and data transfer. Start it
 * with {@code java com.pelvitec.relay.RelayServer <state-dir> [port]} or in-process with start/stop.
 * <p>
 * State folder: {@code users.txt} (lines "name password [email]"), {@code users/<name>/mail/<Folder>/*.eml}
 * (one RFC822 message per file), {@code users/<name>/contacts/*.vcf}, {@code users/<name>/calendar/*.ics},
 * {@code users/<name>/roster.txt}, {@code users/<name>/feeds.txt} (see RelayFeeds), {@code brand.properties} (instance
 * brand settings for dynamic configuration), {@code upgrade.properties} (the build offered as an upgrade and its package),
 * {@code selfsigned.txt} (hosts whose certificates are self-signed), {@code staged.txt} (users offered a staged
 * account), {@code isp.txt} (Relay Mail's brand, e.g. yahoo); the relay writes {@code relay.properties} (its keys
 * and registered clients), {@code users/<name>/mail/index.properties} (item ids and flags) and the calendar's and
 * contacts' item ids in {@code users/<name>/.calendar} and {@code .contacts} itself.
 */
public class RelayServer {

    private static final Logger m_logger = Logger.getLogger("com.pelvitec.relay.RelayServer");

    public static final int NOC = 15;
    public static final int DEFAULT_PORT = 7070; // src/main/res: general_relay_port
    static final int MAIL_HOST = 20;
    static final Z7TransportAddress DIRECTORY = new Z7TransportAddress(NOC, 1, (byte) 0);
    static final String MAIL_CONNECTOR = "relay.mail";
    static final short[] MAIL_SERVICES = { 255, 256, 261 };
    /** Brands whose accounts sync calendar (257) and contacts (258): the app's account types with sync adapters. */
    static final List<String> PIM_BRANDS = Arrays.asList("yahoo", "gmail", "msn", "work", "owa", "fb");

    final File m_stateDir;
    private final File m_registryFile;
    private final Properties m_registry = new Properties();
    private final byte[] m_privateKey;
    private final byte[] m_publicKey;
    private final Z7TransportProfile m_profile = Z7TransportProfile.createConnectorProfile("Relay stand-in", "1.0",
            null, new ArrayList<Short>(Arrays.asList((short) 32, (short) 64)), true, null, null, null, null);
    private final List<Connection> m_connections = new CopyOnWriteArrayList<Connection>();
    private ServerSocket m_serverSocket;

    public RelayServer(File stateDir) throws IOException {
        m_stateDir = stateDir;
        stateDir.mkdirs();
        m_registryFile = new File(stateDir, "relay.properties");
        if (m_registryFile.exists()) {
            try (InputStream in = new FileInputStream(m_registryFile)) {
                m_registry.load(in);
            }
        }
        if (m_registry.getProperty("relay.private") == null) {
            Object[] pair = SecurityUtil.generateCurve25519KeyPair();
            put("relay.private", (byte[]) pair[0]);
            put("relay.public", (byte[]) pair[1]);
        }
        m_privateKey = bytes("relay.private");
        m_publicKey = bytes("relay.public");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: RelayServer <state-dir> [port]");
            System.exit(2);
        }
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            org.apache.log4j.BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        }
        RelayServer server = new RelayServer(new File(args[0]));
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("relay listening on 127.0.0.1:" + port + ", state in " + args[0]);
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1 at port (0 picks a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        m_serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket ss = m_serverSocket;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Connection c = new Connection(ss.accept());
                        m_connections.add(c);
                        Thread ct = new Thread(c, "relay-connection");
                        ct.setDaemon(true);
                        ct.start();
                    } catch (IOException e) {
                        if (!ss.isClosed()) {
                            m_logger.warn("accept failed", e);
                        }
                    }
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
        m_logger.info("relay listening on 127.0.0.1:" + ss.getLocalPort());
        return ss.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (m_serverSocket != null) {
                m_serverSocket.close();
            }
        } catch (IOException e) {
            m_logger.warn("close failed", e);
        }
        for (Connection c : m_connections) {
            c.close();
        }
        m_connections.clear();
    }

    /**
     * Asks the last connected client for diagnostic data (data transfer 254, service 11): object {0: 1} is the log
     * list, {0: 2, 1: name} a log file. Returns the info (chunk=false) or the first chunk's bytes, a Z7Error on
     * failure, or null when no answer came within 20 s.
     */
    public Object diagnostics(IntArrayMap object, boolean chunk) throws InterruptedException {
        final Connection c = m_connections.get(m_connections.size() - 1);
        final Object[] answer = new Object[1];
        c.m_diagnostics = new Z7MultiDataTransferServiceImpl((short) 11, c.m_mux, (byte) 0);
        c.m_diagnostics.addDownloadObserver(new com.pelvitec.datatransfer.Z7DataTransferDownloadObserver() {
            private void answer(Object a) {
                synchronized (answer) {
                    answer[0] = a;
                    answer.notifyAll();
                }
            }
            public void infoDownloaded(Object id, int infoId, Object info) {
                answer(info);
            }
            public void infoDownloadFailed(Object id, Z7Error error) {
                answer(error);
            }
            public void chunkDownloaded(Object id, int offset, byte[] data, int length, boolean last) {
                answer(Arrays.copyOf(data, length));
            }
            public void chunkDownloadFailed(Object id, int offset, int length, Z7Error error) {
                answer(error);
            }
            public void downloadCanceled(Object id) {
            }
            public void downloadCancelFailed(Object id, Z7Error error) {
            }
        });
        synchronized (answer) {
            if (chunk) {
                c.m_diagnostics.downloadChunk(object, c.m_peer, 0, 8192);
            } else {
                c.m_diagnostics.downloadInfo(object, c.m_peer);
            }
            for (long end = System.currentTimeMillis() + 20000; answer[0] == null && System.currentTimeMillis() < end;) {
                answer.wait(100);
            }
        }
        return answer[0];
    }

    // ------------------------------------------------------------------ registry and users

    private synchronized void put(String key, byte[] value) {
        m_registry.setProperty(key, Base64.getEncoder().encodeToString(value));
        saveRegistry();
    }

    synchronized void putString(String key, String value) {
        if (value == null) {
            m_registry.remove(key);
        } else {
            m_registry.setProperty(key, value);
        }
        saveRegistry();
    }

    synchronized String getString(String key) {
        return m_registry.getProperty(key);
    }

    private synchronized byte[] bytes(String key) {
        String v = m_registry.getProperty(key);
        return v == null ? null : Base64.getDecoder().decode(v);
    }

    private void saveRegistry() {
        save(m_registry, m_registryFile, "relay stand-in registry");
    }

    /** Writes the properties to a temporary file first, so readers never see a half-written file. */
    static void save(Properties p, File f, String comment) {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            p.store(out, comment);
        } catch (IOException e) {
            m_logger.error("failed to save " + f, e);
            return;
        }
        try {
            Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            m_logger.error("failed to save " + f, e);
        }
    }

    private synchronized int nextHostId() {
        int host = Integer.parseInt(m_registry.getProperty("nextHost", "1000"));
        putString("nextHost", Integer.toString(host + 1));
        return host;
    }

    /** All users as {name, password, email}, read from users.txt on each call. */
    List<String[]> users() {
        List<String[]> list = new ArrayList<String[]>();
        File f = new File(m_stateDir, "users.txt");
        if (f.exists()) {
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.trim().split("\\s+");
                    if (p.length >= 2 && !p[0].startsWith("#")) {
                        list.add(new String[] { p[0], p[1], p.length > 2 ? p[2] : p[0] + "@relay.local" });
                    }
                }
            } catch (IOException e) {
                m_logger.error("failed to read " + f, e);
            }
        }
        return list;
    }

    /** The user whose name or email equals login (case-insensitive), or null. */
    String[] findUser(String login) {
        for (String[] u : users()) {
            if (login != null && (u[0].equalsIgnoreCase(login) || u[2].equalsIgnoreCase(login))) {
                return u;
            }
        }
        return null;
    }

    File userDir(String name) {
        return new File(new File(m_stateDir, "users"), name);
    }

    // ------------------------------------------------------------------ connections

    /** One client link: a multiplexer over the socket, this relay's transport settings, and the content handler. */
    final class Connection extends Z7TransportSettingsAdapter implements Z7TransportContentHandler, Runnable {
        private final Socket m_socket;
        final Z7TransportMultiplexer m_mux;
        private final ThreadLocal<Z7TransportAddress> m_self = new ThreadLocal<Z7TransportAddress>();
        private final Map<String, RelaySync> m_mailSessions = new HashMap<String, RelaySync>();
        private short m_packetId = 1;
        private byte[] m_challenge;
        private volatile boolean m_closed;
        private volatile Z7TransportAddress m_peer;
        private volatile Z7MultiDataTransferServiceImpl m_diagnostics;

        Connection(Socket socket) throws IOException {
            m_socket = socket;
            m_mux = new Z7TransportMultiplexer(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())),
                    new DataInputStream(new BufferedInputStream(socket.getInputStream())), this) {
                @Override
                public void onKeepAlive() {
                    super.onKeepAlive();
                    sendLinkKeepalive();
                }

                @Override
                public void onHeader(Z7TransportPacketHeader header) {
                    super.onHeader(header);
                    m_self.set(header.getDestinationAddress());
                    m_peer = header.getSourceAddress();
                    // a client whose mail, calendar or contacts are pushed is pushed to on each new link
                    for (int c = 256; c <= 258; c++) {
                        RelaySync sync = getString(syncKey(header, c) + ".push") != null && session(header) != null
                                && !m_mailSessions.containsKey(syncKey(header, c)) ? sync(header, c) : null;
                        if (sync != null) {
                            sync.startPolling();
                        }
                    }
                }
            };
            m_mux.setDefaultContentHandler(this);
            m_mux.allowUnencryptedContent((short) 1, -1);
            m_mux.allowUnencryptedContent((short) 3, 1);
        }

        public void run() {
            try {
                m_challenge = SecurityUtil.generateRandomBytes(16);
                IntArrayMap challenge = new IntArrayMap();
                challenge.put(2, m_challenge);
                send(DIRECTORY, new Z7TransportAddress(NOC, 0, (byte) 0), 1, 1, challenge);
                while (!m_closed && Z7Result.Z7_SUCCEEDED(m_mux.processInput())) {
                    // processInput returns only when the link fails
                }
            } catch (RuntimeException e) {
                m_logger.error("connection failed", e);
            } finally {
                close();
            }
        }

        void close() {
            m_closed = true;
            synchronized (m_mailSessions) {
                for (RelaySync m : m_mailSessions.values()) {
                    m.stop();
                }
            }
            m_connections.remove(this);
            try {
                m_socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        boolean isClosed() {
            return m_closed;
        }

        Z7Result send(Z7TransportAddress from, Z7TransportAddress to, int content, int command, Object data) {
            return send(from, to, content, command, data, null);
        }

        /** Sends data from the given relay address (any thread); with an observer the client's ack is awaited. */
        Z7Result send(Z7TransportAddress from, Z7TransportAddress to, int content, int command, Object data,
                Z7TransportDeliveryObserver observer) {
            m_self.set(from);
            return m_mux.sendData(from.getInstanceId(), to, (short) content, (short) command, data, observer, observer,
                    false, key(to) == null);
        }

        Z7Result request(Z7TransportAddress from, Z7TransportAddress to, int content, int command, Object data,
                Z7TransportDeliveryObserver observer, Object token) {
            m_self.set(from);
            return m_mux.sendRequest(from.getInstanceId(), to, (short) content, (short) command, data, observer, token, key(to) == null);
        }

        Z7Result respond(Z7TransportPacketHeader h, Object token, int content, int command, Object data) {
            return respondFrom(h.getDestinationAddress(), h.getSourceAddress(), token, content, command, data);
        }

        /** Answers a request (token from requestReceived) from the given relay address. */
        Z7Result respondFrom(Z7TransportAddress from, Z7TransportAddress to, Object token, int content, int command, Object data) {
            m_self.set(from);
            return m_mux.sendResponse(from.getInstanceId(), to, (short) content, (short) command, data, token, key(to) == null);
        }

        // ---- Z7TransportSettings

        private Z7TransportAddress self() {
            Z7TransportAddress a = m_self.get();
            return a != null ? a : DIRECTORY;
        }

        private String keyName(Z7TransportAddress peer) {
            Z7TransportAddress self = self();
            return Z7Constants.useRelayInfo(self) ? "client." + peer.getHostId() + ".key"
                    : "endpoint." + peer.getHostId() + "." + (peer.getInstanceId() & 0xff) + "." + self.getHostId() + ".key";
        }

        byte[] key(Z7TransportAddress peer) {
            return peer == null ? null : bytes(keyName(peer));
        }

        @Override
        public Z7TransportProfile getProfile() {
            return m_profile;
        }

        @Override
        public Z7TransportAddress getLocalAddress() {
            return self();
        }

        @Override
        public synchronized short getNextPacketId() {
            return m_packetId++;
        }

        @Override
        public byte[] getPublicKey() {
            return m_publicKey;
        }

        @Override
        public byte[] getPrivateKey() {
            return m_privateKey;
        }

        @Override
        public Z7EndpointInfo getEndpointInfo(byte localInstanceId, Z7TransportAddress address, Z7Result[] failureReason) {
            byte[] key = key(address);
            if (key == null) {
                if (failureReason != null) {
                    failureReason[0] = Z7Result.Z7_E_NOT_FOUND;
                }
                return null;
            }
            return new Z7EndpointInfo(m_profile, new ArrayList<Short>(Arrays.asList((short) 64)), key, null);
        }

        // ---- Z7TransportContentHandler

        public Z7Result dataReceived(Object token, Z7TransportPacketHeader h, short content, short command, InputStream in) {
            m_mux.acknowledge(h.getDestinationAddress().getInstanceId(), h.getSourceAddress(), token);
            try {
                if (content == 1 && command == 2) {
                    handleChallengeResponse(h, (IntArrayMap) Marshaller.decode(in));
                } else if (content == 4 && command == 3 && !RelayIm.logout(RelayServer.this, h, in)) {
                    putString(sessionKey(h), null);
                } else if (content >= 256 && content <= 258) {
                    RelaySync sync = sync(h, content);
                    if (sync != null) {
                        sync.received(h, token, command, readAll(in), false);
                    }
                }
            } catch (IOException e) {
                m_logger.warn("bad data " + content + "/" + command, e);
            }
            return Z7Result.Z7_OK;
        }

        public Z7Result requestReceived(Object token, Z7TransportPacketHeader h, short content, short command, InputStream in) {
            m_mux.acknowledge(h.getDestinationAddress().getInstanceId(), h.getSourceAddress(), token);
            try {
                if (content == 255) {
                    return handleSettings(h, token, in);
                }
                if (content >= 256 && content <= 258) {
                    RelaySync sync = sync(h, content);
                    if (sync != null) {
                        sync.received(h, token, command, readAll(in), true);
                    }
                    return Z7Result.Z7_OK;
                }
                Object decoded = Marshaller.decode(in);
                IntArrayMap args = decoded instanceof IntArrayMap ? (IntArrayMap) decoded : new IntArrayMap();
                IntArrayMap resp = new IntArrayMap();
                int respCommand = command + 1;
                if (content == 1 && command == 4) {
                    return handleRelayRegistration(h, token, args);
                } else if (content == 2) {
                    handleDirectory(command, args, resp);
                } else if (content == 3 && command == 1) {
                    return handleEndpointRegistration(h, token, args);
                } else if (content == 4 && command == 1) {
                    handleLogin(h, args, resp);
                } else if (content == 254) {
                    Z7MultiDataTransferServiceImpl transfer = new Z7MultiDataTransferServiceImpl(args.getShort(1, (short) 256),
                            m_mux, h.getDestinationAddress().getInstanceId());
                    RelayMail mail = session(h) != null ? mail(h) : null;
                    if (args.getShort(1, (short) 256) == 6) { // resources: the upgrade package
                        transfer.addDataProvider(new RelayData(RelayServer.this));
                    } else if (mail != null) {
                        transfer.addDataProvider(mail);
                        transfer.addDataReceiver(mail);
                    }
                    return transfer.processRequest(h.getSourceAddress(), h.getDestinationAddress().getInstanceId(), token,
                            command, args);
                } else if (content == 283) {
                    respCommand = RelayIm.request(RelayServer.this, h, command, args, resp);
                } else if (content == 261) {
                    respCommand = RelayContacts.search(RelayServer.this, session(h), getString(sessionKey(h) + ".password"), command, args, resp);
                } else if (content == 6 && (command == 1 || command == 3)) { // resource info / data: this relay holds none
                    List<IntArrayMap> answers = new ArrayList<IntArrayMap>();
                    for (Object o : args.getList(3) != null ? args.getList(3) : new ArrayList<Object>()) {
                        IntArrayMap r = new IntArrayMap((IntArrayMap) o);
                        r.put(0, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "no such resource"));
                        answers.add(r);
                    }
                    resp.put(3, answers);
                } else if (content == 292 && (command == 1 || command == 3)) { // IAS start / stop polling
                    putString(sessionKey(h) + ".ias", command == 1 ? "polling" : null);
                } else if (content == 7 && command == 1) { // upgrade check against the build upgrade.properties offers
                    resp.put(0, new Z7Error(Z7ErrorCode.Z7_ERR_NOERROR));
                    resp.put(3, upgrade(args.getIntArrayMap(1), resp));
                } else {
                    m_logger.warn("unsupported request " + content + "/" + command);
                    resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST, "unsupported request"));
                }
                respond(h, token, content, respCommand, resp);
            } catch (IOException e) {
                m_logger.warn("bad request " + content + "/" + command, e);
            }
            return Z7Result.Z7_OK;
        }

        public Z7Result responseReceived(Object token, Z7TransportPacketHeader h, short content, short command, InputStream in) {
            if (content == 254 && m_diagnostics != null) {
                try {
                    m_diagnostics.processResponse(token, command, (IntArrayMap) Marshaller.decode(in));
                } catch (IOException e) {
                    m_logger.warn("bad data transfer response", e);
                }
            } else if (content >= 256 && content <= 258) {
                RelaySync sync = sync(h, content);
                if (sync != null) {
                    try {
                        sync.received(h, token, command, readAll(in), false);
                    } catch (IOException e) {
                        m_logger.warn("bad sync response", e);
                    }
                }
            }
            return Z7Result.Z7_OK;
        }

        /**
         * The upgrade type offered to a client of the given build (version parts 0-3): that of upgrade.properties
         * ("version" a.b.c.d, "type" 0 forced, 1 optional, 2 silent) when its version is newer, with the version and
         * the package's resource id in resp.
         */
        private int upgrade(IntArrayMap client, IntArrayMap resp) {
            Properties upgrade = properties("upgrade.properties");
            if (upgrade == null) {
                return Z7Constants.UPGRADE_TYPE_NONE;
            }
            String[] parts = upgrade.getProperty("version", "").split("\\.");
            IntArrayMap version = new IntArrayMap();
            int newer = 0;
            for (int i = 0; i < 4; i++) {
                version.put(i, i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
                newer = newer != 0 ? newer : Integer.compare(version.getInt(i, 0), client == null ? 0 : client.getInt(i, 0));
            }
            if (newer <= 0) {
                return Z7Constants.UPGRADE_TYPE_NONE;
            }
            resp.put(1, version);
            resp.put(4, Arrays.asList(RelayData.resourceId(upgrade)));
            return Integer.parseInt(upgrade.getProperty("type", "1").trim());
        }

        // ---- registration

        private Z7Result handleRelayRegistration(Z7TransportPacketHeader h, Object token, IntArrayMap args) {
            IntArrayMap resp = new IntArrayMap();
            byte[] clientPublic = args.getBytes(6);
            byte[] clientEphemeral = args.getBytes(7) != null ? args.getBytes(7) : clientPublic;
            byte[] answer = args.getBytes(3) == null ? null : SecurityUtil.decrypt(SecurityUtil.SEVENKEY, args.getBytes(3));
            Z7TransportAddress to = h.getSourceAddress();
            if (clientPublic == null || m_challenge == null || !Arrays.equals(answer, m_challenge)) {
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "challenge not answered"));
            } else {
                Object[] eph = SecurityUtil.generateCurve25519KeyPair();
                byte[] key = SecurityUtil.deriveAESKey(
                        SecurityUtil.generateCurve25519SharedSecret((byte[]) eph[0], clientEphemeral),
                        SecurityUtil.generateCurve25519SharedSecret(m_privateKey, clientPublic), null, null);
                if (key == null) {
                    resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION, "bad keys"));
                } else {
                    to = new Z7TransportAddress(NOC, nextHostId(), (byte) 0);
                    put("client." + to.getHostId() + ".key", key);
                    resp.put(6, m_publicKey);
                    resp.put(7, eph[1]);
                    resp.put(19, Z7ProvisioningContentHandler.encodeAndEncryptProfile(m_profile));
                    m_logger.info("registered client " + to);
                }
            }
            m_challenge = null;
            m_self.set(DIRECTORY);
            return m_mux.sendResponse((byte) 0, to, (short) 1, (short) 5, resp, token, true);
        }

        private void handleChallengeResponse(Z7TransportPacketHeader h, IntArrayMap args) {
            byte[] key = bytes("client." + h.getSourceAddress().getHostId() + ".key");
            byte[] expected = key == null || m_challenge == null ? null
                    : SecurityUtil.getAuthChallengeResponse(key, m_challenge);
            m_challenge = null;
            if (expected == null || !Arrays.equals(expected, args.getBytes(3))) {
                IntArrayMap refuse = new IntArrayMap();
                refuse.put(1, new Z7Error(key == null ? Z7ErrorCode.Z7_ERR_BAD_RELAY_NEGOTIATION
                        : Z7ErrorCode.Z7_ERR_BAD_REQUEST, key == null ? "unknown client" : "challenge failed"));
                send(DIRECTORY, h.getSourceAddress(), 1, key == null ? 8 : 10, refuse);
            } else {
                m_logger.info("client " + h.getSourceAddress() + " authenticated");
            }
        }

        private Z7Result handleEndpointRegistration(Z7TransportPacketHeader h, Object token, IntArrayMap args) {
            IntArrayMap resp = new IntArrayMap();
            byte[] peerPublic = args.getBytes(6);
            byte[] peerEphemeral = args.getBytes(7) != null ? args.getBytes(7) : peerPublic;
            Z7EndpointInfo old = getEndpointInfo((byte) 0, h.getSourceAddress(), null);
            if (peerPublic == null || Z7ProvisioningContentHandler.decryptAndDecodeProfile(args.getBytes(19)) == null) {
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_BAD_REQUEST));
            } else {
                Object[] eph = SecurityUtil.generateCurve25519KeyPair();
                byte[] key = SecurityUtil.deriveAESKey(
                        SecurityUtil.generateCurve25519SharedSecret((byte[]) eph[0], peerEphemeral),
                        SecurityUtil.generateCurve25519SharedSecret(m_privateKey, peerPublic),
                        h.getSourceAddress(), h.getDestinationAddress(), 128);
                put(keyName(h.getSourceAddress()), key);
                resp.put(6, m_publicKey);
                resp.put(7, eph[1]);
                resp.put(19, Z7ProvisioningContentHandler.encodeAndEncryptProfile(m_profile));
                if (args.get(73) != null) {
                    resp.put(73, args.get(73));
                }
            }
            return m_mux.sendResponse(h.getDestinationAddress().getInstanceId(), h.getSourceAddress(), (short) 3,
                    (short) 2, resp, token, !h.isPayloadEncrypted(), (byte) 1, false, old);
        }

        // ---- provisioning

        private void handleDirectory(short command, IntArrayMap args, IntArrayMap resp) {
            switch (command) {
            case 1: { // get available connectors
                List<?> scopes = args.getList(87);
                List<IntArrayMap> connectors = new ArrayList<IntArrayMap>(), staged = new ArrayList<IntArrayMap>();
                if (scopes == null || scopes.contains(Integer.valueOf(2)) || scopes.contains(Short.valueOf((short) 2))) {
                    IntArrayMap c = new IntArrayMap();
                    c.put(10, (short) 2);
                    c.put(11, "Relay Mail");
                    c.put(22, MAIL_CONNECTOR);
                    c.put(49, brand());
                    c.put(50, 1);
                    connectors.add(c);
                    for (Object[] o : new Object[][] { { (short) 2, "Other", 6 }, { (short) 3, "Work", 1 } }) { // manual POP/IMAP, OWA URL
                        IntArrayMap m = new IntArrayMap();
                        m.put(10, o[0]);
                        m.put(11, o[1]);
                        m.put(22, MAIL_CONNECTOR);
                        m.put(50, o[2]);
                        connectors.add(m);
                    }
                    for (String name : lines("staged.txt")) { // staged accounts on Relay Mail, credentials held here
                        String[] u = findUser(name);
                        if (u != null) {
                            IntArrayMap s = new IntArrayMap(c);
                            s.put(28, stagedId(u[0]));
                            s.put(20, u[0]);
                            s.put(12, u[2]);
                            s.put(38, "");
                            s.put(60, "");
                            s.put(70, "true");
                            staged.add(s);
                        }
                    }
                }
                RelayIm.connectors(scopes, connectors);
                resp.put(36, connectors);
                resp.put(27, staged);
                break;
            }
            case 3: // lookup service
                if (MAIL_CONNECTOR.equalsIgnoreCase(args.getString(11)) || RelayIm.isConnector(args.getString(11))) {
                    resp.put(16, NOC);
                    resp.put(17, MAIL_HOST);
                    resp.put(10, args.getShort(10, (short) 2));
                } else {
                    resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_API_SUBSCRIPTION_NOT_FOUND, "no such service"));
                }
                break;
            case 17: // add ISP server: the relay serves the given servers' mail from its own mailboxes
                if (args.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER, "").length() == 0) {
                    resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH));
                } else {
                    resp.put(34, lower(args.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER)).hashCode() & 0xffff);
                }
                break;
            case 23: { // validate URL
                String url = args.getString(24, "").trim();
                url = url.contains("://") ? url : "https://" + url;
                if (host(url) == null) {
                    resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_URL_INVALID, "no host in url"));
                } else {
                    resp.put(24, url);
                }
                break;
            }
            case 29: // nack code details
                resp.put(80, -1);
                break;
            case 33: { // instance brand settings (dynamic configuration): those of brand.properties, none without it
                Properties brand = properties("brand.properties");
                if (brand == null) {
                    brand = new Properties();
                }
                List<String> keys = new ArrayList<String>(brand.stringPropertyNames());
                List<String> values = new ArrayList<String>();
                for (String k : keys) {
                    values.add(brand.getProperty(k));
                }
                resp.put(0, keys);
                resp.put(1, values);
                break;
            }
            default: // marketing mail (15), migration info (35), ping invite (37): nothing to do here
                break;
            }
        }

        private void handleLogin(Z7TransportPacketHeader h, IntArrayMap args, IntArrayMap resp) {
            if (RelayIm.login(RelayServer.this, this, h, args, resp)) {
                return;
            }
            String isp = args.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER, "");
            String server = args.getString(24) != null ? host(args.getString(24)) : isp;
            if (args.get(Z7Constants.Z7_KEY_SETTINGS_ISP_CONNECTION_TYPE) != null && isp.length() == 0) { // no ISP table here
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH));
                return;
            }
            if (!args.getBoolean(59, false) && server != null && lines("selfsigned.txt").contains(lower(server))) {
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_SSL_PEER_UNVERIFIED, "self-signed certificate"));
                return;
            }
            String[] user = findUser(args.getString(20));
            boolean staged = user != null && lines("staged.txt").contains(lower(user[0])) && args.getLong(28, -1) == stagedId(user[0]);
            if (user == null || !staged && !user[1].equals(args.getString(15))) {
                m_logger.info("login refused for " + args.getString(20));
                resp.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, "wrong user name or password"));
                return;
            }
            putString(sessionKey(h), user[0]);
            putString(sessionKey(h) + ".password", digest(user[1]));
            resp.put(30, (short) (h.getSourceAddress().getInstanceId() & 0xff));
            List<Short> services = new ArrayList<Short>();
            for (short s : MAIL_SERVICES) {
                services.add(s);
            }
            if (RelayFeeds.file(RelayServer.this, user[0]).exists()) {
                services.add((short) 282);
            }
            // Relay Mail's logins have its brand; Other's (ISP type 6) and Work's (a URL) none, making work accounts
            if (PIM_BRANDS.contains(args.getInt(50, 1) == 1 && args.getString(24) == null ? brand() : "work")) {
                services.add((short) RelayPim.CALENDAR);
                services.add((short) RelayPim.CONTACTS);
            }
            resp.put(53, services);
            resp.put(66, Boolean.FALSE);
            IntArrayMap content = new IntArrayMap();
            // the account's address: the one given with a mail server's settings (ProvOther), else the user's own
            content.put(Z7Constants.Z7_KEY_CONFIG_EMAILACCT, args.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_EMAIL_ADDRESS, user[2]));
            resp.put(67, content);
            m_logger.info("login of " + user[0] + " from " + h.getSourceAddress());
        }

        private String sessionKey(Z7TransportPacketHeader h) {
            return "session." + h.getSourceAddress().getHostId() + "." + (h.getSourceAddress().getInstanceId() & 0xff);
        }

        /** The key of the client's sync of mail (256), calendar (257) or contacts (258). */
        private String syncKey(Z7TransportPacketHeader h, int content) {
            return sessionKey(h) + (content == 256 ? "" : "/" + content);
        }

        /** The user logged in from the packet's source, or null. */
        String session(Z7TransportPacketHeader h) {
            return getString(sessionKey(h));
        }

        private RelayMail mail(Z7TransportPacketHeader h) {
            return (RelayMail) sync(h, 256);
        }

        /** The sync of mail (256), calendar (257) or contacts (258) with the client the packet comes from, or null. */
        private RelaySync sync(Z7TransportPacketHeader h, int content) {
            String user = session(h);
            if (user == null) {
                m_logger.warn("sync " + content + " from " + h.getSourceAddress() + " without login");
                return null;
            }
            String[] u = findUser(user);
            if (u == null || !digest(u[1]).equals(getString(sessionKey(h) + ".password"))) {
                m_logger.info("password of " + user + " changed: relogin required");
                putString(sessionKey(h), null);
                synchronized (m_mailSessions) {
                    for (int c = 256; c <= 258; c++) {
                        RelaySync old = m_mailSessions.remove(syncKey(h, c));
                        if (old != null) {
                            old.stop();
                        }
                    }
                }
                IntArrayMap relogin = new IntArrayMap();
                relogin.put(1, new Z7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, "password changed"));
                relogin.put(51, Boolean.FALSE);
                send(h.getDestinationAddress(), h.getSourceAddress(), 4, 4, relogin);
                return null;
            }
            synchronized (m_mailSessions) {
                String k = syncKey(h, content);
                RelaySync m = m_mailSessions.get(k);
                if (m == null || !m.m_user.equals(user)) {
                    if (m != null) {
                        m.stop();
                    }
                    Z7TransportAddress self = new Z7TransportAddress(h.getDestinationAddress());
                    m = content == 256 ? new RelayMail(RelayServer.this, this, user, self, new Z7TransportAddress(h.getSourceAddress()))
                            : new RelayPim(RelayServer.this, this, user, self, new Z7TransportAddress(h.getSourceAddress()), content);
                    m_mailSessions.put(k, m);
                }
                return m;
            }
        }

        // ---- settings (255)

        private Z7Result handleSettings(Z7TransportPacketHeader h, Object token, InputStream in) {
            Z7AccountServiceMessage request = new Z7AccountServiceMessage();
            Z7Result r = request.deserialize(in);
            if (Z7Result.Z7_FAILED(r)) {
                return r;
            }
            Z7AccountServiceMessage answer = new Z7AccountServiceMessage(true);
            for (short i = 0; i < request.getNumberOfServiceSetups(); i++) {
                Z7ServiceState s = request.getServiceSetup(i);
                answer.addServiceState(s.getContentId(), s.getState());
            }
            String user = session(h);
            if (user != null) {
                StringBuilder log = new StringBuilder();
                for (short i = 0; i < request.getNumberOfSettingValues(); i++) {
                    log.append(request.getSettingValue(i)).append('\n');
                }
                try {
                    userDir(user).mkdirs();
                    Files.write(new File(userDir(user), "settings.log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8),
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                } catch (IOException e) {
                    m_logger.warn("failed to store settings of " + user, e);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            answer.serialize(out);
            respond(h, token, 255, 0, out.toByteArray());
            // mail, calendar or contacts enabled: the relay starts pushing
            for (short i = 0; user != null && i < request.getNumberOfServiceSetups(); i++) {
                short c = request.getServiceSetup(i).getContentId();
                RelaySync sync = c >= 256 && c <= 258 && request.getServiceSetup(i).getState() == 1 ? sync(h, c) : null;
                if (sync != null) {
                    sync.startPolling();
                    sync.scan(true); // the store's first sync tells the client the store's version, even with no items
                    putString(syncKey(h, c) + ".push", "on");
                }
                if (request.getServiceSetup(i).getContentId() == 282 && request.getServiceSetup(i).getState() == 1) {
                    try { // feeds enabled: the relay sends them
                        RelayFeeds.send(RelayServer.this, this, user, h.getDestinationAddress(), h.getSourceAddress());
                    } catch (IOException e) {
                        m_logger.warn("failed to send the feeds of " + user, e);
                    }
                }
            }
            return Z7Result.Z7_OK;
        }
    }

    static String host(String url) {
        try {
            return new java.net.URI(url).getHost();
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    /** A properties file of the state folder, or null when it has none. */
    Properties properties(String name) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(m_stateDir, name))) {
            p.load(in);
            return p;
        } catch (IOException e) {
            return null;
        }
    }

    /** The lines of a state file (lower case; "selfsigned.txt": hosts whose certificates are self-signed), or none. */
    List<String> lines(String name) {
        try {
            return Arrays.asList(lower(new String(Files.readAllBytes(new File(m_stateDir, name).toPath()), StandardCharsets.UTF_8)).split("\\s+"));
        } catch (IOException e) {
            return new ArrayList<String>();
        }
    }

    /** Relay Mail's brand: the first line of isp.txt, else "relay". */
    String brand() {
        List<String> isp = lines("isp.txt");
        return isp.isEmpty() ? "relay" : isp.get(0);
    }

    /** The id of a user's staged account ("staged.txt": users with one, logging in by this id without a password). */
    static long stagedId(String name) {
        return lower(name).hashCode() & 0x7fffffffL;
    }

    static String digest(String s) {
        try {
            return Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
