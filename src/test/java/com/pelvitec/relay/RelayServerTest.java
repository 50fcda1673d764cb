package com.pelvitec.relay;

import static org.junit.Assert.*;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.datatransfer.Z7DataTransferDownloadObserver;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceImpl;
import com.pelvitec.security.SecurityUtil;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncPackage;
import com.pelvitec.transport.Z7ClientProvisioningContentHandler;
import com.pelvitec.transport.Z7EndpointInfo;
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
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the relay stand-in with the app's own client-side transport and provisioning classes. */
public class RelayServerTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_state;
    private RelayServer m_server;
    private int m_port;
    private final List<Socket> m_sockets = new ArrayList<Socket>();
    private static final Z7TransportAddress MAIL = new Z7TransportAddress(RelayServer.NOC, RelayServer.MAIL_HOST, (byte) 0);

    @Before
    public void setUp() throws Exception {
        m_state = m_tmp.newFolder("state");
        Files.write(new File(m_state, "users.txt").toPath(),
                "alice secret alice@relay.local\nbob pw bob@relay.local\n".getBytes(StandardCharsets.UTF_8));
        writeMail("alice", "Inbox", "1.eml", "Hello Alice", "Carol <carol@example.com>");
        m_server = new RelayServer(m_state);
        m_port = m_server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        for (Socket s : m_sockets) {
            s.close();
        }
        m_server.stop();
    }

    private void writeMail(String user, String folder, String name, String subject, String from) throws Exception {
        File dir = new File(m_state, "users/" + user + "/mail/" + folder);
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), ("From: " + from + "\r\nTo: " + user + "@relay.local\r\nSubject: " + subject
                + "\r\nDate: Tue, 15 Dec 2026 10:00:00 +0000\r\n\r\nBody of " + subject + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /** In-memory client transport settings, as the engine keeps them persistently. */
    static class Settings extends Z7TransportSettingsAdapter {
        final Object[] m_keys = SecurityUtil.generateCurve25519KeyPair();
        Z7TransportAddress m_local = new Z7TransportAddress(RelayServer.NOC, 0, (byte) 0);
        Z7EndpointInfo m_relay;
        final Map<String, Z7EndpointInfo> m_endpoints = new HashMap<String, Z7EndpointInfo>();
        short m_packetId = 1;

        public Z7TransportProfile getProfile() {
            return new Z7TransportProfile((short) 3, "test client", "1", new ArrayList<Short>(Arrays.asList((short) 32, (short) 64)));
        }
        public Z7TransportAddress getLocalAddress() { return m_local; }
        public synchronized short getNextPacketId() { return m_packetId++; }
        public byte[] getPublicKey() { return (byte[]) m_keys[1]; }
        public byte[] getPrivateKey() { return (byte[]) m_keys[0]; }
        public void setRelayInfo(Z7TransportAddress local, Z7EndpointInfo info) { m_local = local; m_relay = info; }
        public Z7EndpointInfo getEndpointInfo(byte instance, Z7TransportAddress a, Z7Result[] r) {
            return Z7Constants.useRelayInfo(a) ? m_relay : m_endpoints.get(a.getHostId() + "X" + instance);
        }
        public Z7Result setEndpointInfo(byte instance, Z7TransportAddress a, boolean newUser, Z7EndpointInfo info) {
            m_endpoints.put(a.getHostId() + "X" + instance, info);
            return Z7Result.Z7_OK;
        }
    }

    /** A client link: multiplexer, provisioning handler and a mail handler on account instance 1. */
    class Client {
        final Settings m_settings;
        final Z7TransportMultiplexer m_mux;
        final BlockingQueue<Object[]> m_events = new LinkedBlockingQueue<Object[]>();
        final BlockingQueue<IntArrayMap> m_mail = new LinkedBlockingQueue<IntArrayMap>();
        final Z7ClientProvisioningContentHandler m_prov;

        Client(Settings settings) throws Exception {
            m_settings = settings;
            Socket s = new Socket("127.0.0.1", m_port);
            m_sockets.add(s);
            m_mux = new Z7TransportMultiplexer(new DataOutputStream(s.getOutputStream()), new DataInputStream(s.getInputStream()), settings);
            m_prov = new Z7ClientProvisioningContentHandler(m_mux, settings, RelayServer.NOC) {
                public void registerEndpointCallback(Object t, Z7Error e) { event("endpoint", e); }
                public void getNackCodeDetailsCallback(Object t, Z7Error e, int d) { event("nack", e); }
                public void relayRegistrationCompleteCallback(Z7Error e) { event("registered", e); }
                public void relayRegistrationInvalidCallback(Z7Error e) { event("invalid", e); }
                public void relayChallengeInvalidCallback(Z7Error e) { event("challengeInvalid", e); }
                public void getAvailableConnectorsCallback(Object t, Z7Error e, IntArrayMap r) { event("connectors", e, r); }
                public void refreshBlacklistCallback(Object t, Z7Error e) { }
                public void lookupServiceCallback(Object t, Z7Error e, IntArrayMap r) { event("lookup", e, r); }
                public void loginStatusCallback(Object t, Z7TransportAddress a, Z7Error e, List services, IntArrayMap p,
                        boolean x, List prev) { event("login", e, a, services); }
                public void reloginRequiredNotification(Z7TransportAddress d, Z7TransportAddress s, boolean q, Z7Error e) { }
                public void getMigrationInfoCallback(Object t, Z7Error e, IntArrayMap r) { }
                public void addIspServerCallback(Object t, Z7Error e, IntArrayMap r) { }
                public void validateURLCallback(Object t, Z7Error e, String url) { event("url", e, url); }
                public void sendMarketingMailCallback(Object t, Z7Error e) { }
                public void sendPingInviteEmailCallback(Object t, Z7Error e) { }
            };
            m_mux.setContentHandler((byte) 1, (short) 256, new Z7TransportContentHandler() {
                public Z7Result dataReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) {
                    try {
                        m_mux.acknowledge((byte) 1, h.getSourceAddress(), t);
                        m_mail.add((IntArrayMap) Marshaller.decode(in));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return Z7Result.Z7_OK;
                }
                public Z7Result requestReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return dataReceived(t, h, c, cmd, in); }
                public Z7Result responseReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return dataReceived(t, h, c, cmd, in); }
            });
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    while (Z7Result.Z7_SUCCEEDED(m_mux.processInput())) {
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void event(Object... e) {
            m_events.add(e);
        }

        Object[] await(String name) throws Exception {
            for (Object[] e; (e = m_events.poll(10, TimeUnit.SECONDS)) != null;) {
                if (e[0].equals(name)) {
                    return e;
                }
            }
            fail("no " + name);
            return null;
        }

        /** Sends a sync package of the given type with items to the mail endpoint and returns the next mail package. */
        IntArrayMap sync(int type, Z7SyncItem... items) throws Exception {
            Z7SyncPackage pkg = new Z7SyncPackage(null, (short) type, 1, 0);
            for (Z7SyncItem i : items) {
                pkg.addItem(i);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pkg.serialize(out);
            m_mux.sendData((byte) 1, new Z7TransportAddress(MAIL, (byte) 1), (short) 256, (short) type, out.toByteArray(), null, null);
            return nextMail();
        }

        IntArrayMap nextMail() throws Exception {
            IntArrayMap m = m_mail.poll(10, TimeUnit.SECONDS);
            assertNotNull("no mail package", m);
            return m;
        }
    }

    private Client provisionedClient(Settings settings) throws Exception {
        Client c = new Client(settings);
        assertNull(c.await("registered")[1]);
        assertTrue(settings.m_local.getHostId() >= 1000);
        c.m_prov.sendRegisterEndpoint((byte) 1, 1, MAIL);
        assertNull(c.await("endpoint")[1]);
        c.m_prov.sendLogin((byte) 1, 2, MAIL, null, (short) 2, "alice", "secret", null, -1, null, null, null, 1, false, false, null);
        Object[] login = c.await("login");
        assertNull(login[1]);
        assertEquals(new Z7TransportAddress(MAIL, (byte) 1), login[2]);
        assertTrue(((List<?>) login[3]).contains((short) 256));
        return c;
    }

    @Test
    public void registersProvisionsAndRefusesWrongPassword() throws Exception {
        Settings settings = new Settings();
        Client c = new Client(settings);
        assertNull(c.await("registered")[1]);
        c.m_prov.sendGetAvailableConnectors((byte) 0, 1, null, null);
        IntArrayMap connectors = (IntArrayMap) c.await("connectors")[2];
        IntArrayMap connector = (IntArrayMap) connectors.getList(36).get(0);
        c.m_prov.sendLookupService((byte) 1, 2, (short) 2, connector.getString(22));
        IntArrayMap lookup = (IntArrayMap) c.await("lookup")[2];
        assertEquals(RelayServer.MAIL_HOST, lookup.getInt(17, -1));
        c.m_prov.sendRegisterEndpoint((byte) 1, 3, MAIL);
        assertNull(c.await("endpoint")[1]);
        c.m_prov.sendLogin((byte) 1, 4, MAIL, null, (short) 2, "alice", "wrong", null, -1, null, null, null, 1, false, false, null);
        assertNotNull(c.await("login")[1]);

        // a second link of the same client answers the challenge with its relay key
        Client again = new Client(settings);
        assertNull(again.await("registered")[1]);
        again.m_prov.sendValidateURL((byte) 0, 5, "mail.example.com");
        assertEquals("https://mail.example.com", again.await("url")[2]);
    }

    @Test
    public void syncsMailBothWays() throws Exception {
        Client c = provisionedClient(new Settings());
        IntArrayMap refresh = c.sync(3);
        Z7SyncItem hello = null;
        for (Object o : refresh.getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)) {
            Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
            if (item.getDataType() == 101) {
                hello = item;
            }
        }
        assertNotNull(hello);
        assertEquals(1, hello.getParentFolderId());
        assertEquals("Hello Alice", new Z7Mail(hello.getItemData()).getSubject());

        final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
        final Z7SimpleDataTransferServiceImpl transfer = new Z7SimpleDataTransferServiceImpl((short) 256, c.m_mux, (byte) 1,
                new Z7TransportAddress(MAIL, (byte) 1));
        c.m_mux.setContentHandler((byte) 1, (short) 254, new Z7TransportContentHandler() {
            public Z7Result dataReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return Z7Result.Z7_OK; }
            public Z7Result requestReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return Z7Result.Z7_OK; }
            public Z7Result responseReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) {
                try {
                    return transfer.processResponse(t, cmd, (IntArrayMap) Marshaller.decode(in));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        transfer.addDownloadObserver((Z7DataTransferDownloadObserver) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] { Z7DataTransferDownloadObserver.class }, (proxy, method, args) -> {
                    if (method.getName().equals("chunkDownloaded")) {
                        chunks.add((byte[]) args[2]);
                    }
                    return null;
                }));

        // read, then delete, reach the store
        Z7Mail read = new Z7Mail();
        read.setUnread(false);
        Z7SyncItem change = new Z7SyncItem(1, hello.getId(), (short) 1, hello.getLocalChangeCount(), (short) 101);
        change.setUpdateType(2);
        change.setItemData(read);
        assertEquals(5, c.sync(2, change).getShort(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, (short) 0));
        assertTrue(Files.readAllLines(new File(m_state, "users/alice/mail/index.properties").toPath()).contains("flags.1.eml=R"));
        Z7SyncItem delete = new Z7SyncItem(1, hello.getId(), (short) 2, hello.getLocalChangeCount(), (short) 101);
        delete.setUpdateType(3);
        c.sync(2, delete);
        assertTrue(new File(m_state, "users/alice/mail/Trash/1.eml").exists());

        // a mail put in the outbox is sent: stored in Sent and delivered to bob
        Z7Mail mail = new Z7Mail();
        mail.setSubject("To Bob");
        mail.addRecipient(0, new Z7MailAddress(0, "bob@relay.local", "Bob", 0));
        mail.setBody("hi bob");
        mail.addAttachment("a.txt", 3, 3, "text/plain");
        Z7SyncItem send = new Z7SyncItem(2, 70000, (short) 1, (short) 0, (short) 101);
        send.setUpdateType(1);
        send.setItemData(mail);
        c.sync(2, send);
        IntArrayMap upload = new IntArrayMap();
        upload.put(Z7Constants.Z7_KEY_SYNC_ID, 70000);
        upload.put(Z7Constants.Z7_KEY_SYNC_FILENAME, "a.txt");
        transfer.uploadChunk(upload, 0, "abc".getBytes(StandardCharsets.UTF_8), 3, true);
        File sent = new File(m_state, "users/alice/mail/Sent");
        for (int i = 0; i < 100 && (sent.list() == null || sent.list().length == 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, sent.list().length);
        String delivered = new String(Files.readAllBytes(new File(m_state, "users/bob/mail/Inbox").listFiles()[0].toPath()),
                StandardCharsets.UTF_8);
        assertTrue(delivered.contains("Subject: To Bob") && delivered.contains("hi bob") && delivered.contains("filename=\"a.txt\"")
                && delivered.contains("YWJj"));

        // bodies and attachments come by data transfer (254)
        File withAttachment = new File(m_state, "users/alice/mail/Inbox/3.eml");
        Files.write(withAttachment.toPath(), ("From: eve@example.com\r\nSubject: Report\r\nContent-Type: multipart/mixed; "
                + "boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee attached.\r\n--b1\r\nContent-Type: "
                + "application/octet-stream; name=\"r.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAEC\r\n--b1--\r\n")
                .getBytes(StandardCharsets.UTF_8));
        Z7SyncItem report = null;
        for (int i = 0; i < 5 && report == null; i++) {
            for (Object o : c.nextMail().getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)) {
                Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
                report = item.getDataType() == 101 && "Report".equals(new Z7Mail(item.getItemData()).getSubject()) ? item : report;
            }
        }
        assertNotNull(report);
        assertEquals(1, new Z7Mail(report.getItemData()).getAttachmentList().size());
        IntArrayMap body = new IntArrayMap();
        body.put(Z7Constants.Z7_KEY_SYNC_ID, report.getId());
        transfer.downloadChunk(body, 0, 1000);
        assertEquals("See attached.", new String(chunks.poll(10, TimeUnit.SECONDS), StandardCharsets.UTF_8).trim());
        IntArrayMap attachment = new IntArrayMap();
        attachment.put(Z7Constants.Z7_KEY_SYNC_ID, report.getId());
        attachment.put(Z7Constants.Z7_KEY_SYNC_FILENAME, "r.bin");
        transfer.downloadChunk(attachment, 0, 1000);
        assertArrayEquals(new byte[] { 0, 1, 2 }, chunks.poll(10, TimeUnit.SECONDS));

        // a message file dropped in the Inbox reaches the client
        writeMail("alice", "Inbox", "2.eml", "Second", "dave@example.com");
        boolean seen = false;
        for (int i = 0; i < 5 && !seen; i++) {
            for (Object o : c.nextMail().getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST)) {
                Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
                seen |= item.getUpdateType() == 1 && item.getDataType() == 101
                        && "Second".equals(new Z7Mail(item.getItemData()).getSubject());
            }
        }
        assertTrue(seen);

        // contact search (261) finds the relay's users
        final BlockingQueue<IntArrayMap> found = new LinkedBlockingQueue<IntArrayMap>();
        c.m_mux.setContentHandler((byte) 1, (short) 261, new Z7TransportContentHandler() {
            public Z7Result dataReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return Z7Result.Z7_OK; }
            public Z7Result requestReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) { return Z7Result.Z7_OK; }
            public Z7Result responseReceived(Object t, Z7TransportPacketHeader h, short c, short cmd, InputStream in) {
                try {
                    found.add((IntArrayMap) Marshaller.decode(in));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return Z7Result.Z7_OK;
            }
        });
        IntArrayMap query = new IntArrayMap();
        query.put(Z7Constants.Z7_KEY_CONTACTS_REQUEST_SEARCH_STRING, "bo");
        c.m_mux.sendRequest((byte) 1, new Z7TransportAddress(MAIL, (byte) 1), (short) 261, (short) 0, query,
                new Z7TransportDeliveryObserver() {
                    public void sendSucceeded(Z7TransportAddress a, Object t) { }
                    public void sendFailed(Z7TransportAddress a, Object t, byte e) { }
                    public void sendTimedOut(Z7TransportAddress a, Object t) { }
                }, 7);
        List<?> hits = found.poll(10, TimeUnit.SECONDS).getList(Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST);
        assertEquals(1, hits.size());
        assertEquals("bob@relay.local", ((IntArrayMap) hits.get(0)).getList(5).get(1));
    }
}
