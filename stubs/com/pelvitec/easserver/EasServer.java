// Stands in for an Exchange ActiveSync server (HTTP + WBXML at /Microsoft-Server-ActiveSync) for the app's EAS accounts:
// a small working server on the project's own WBXML Parser/Serializer and the JDK's HttpServer, keeping a mailbox per
// user (Mailbox) under a state directory. Users are the lines "address password [display name]" of <state>/users;
// bearer tokens of the Live sign-in stand-in are accepted for those users too. Start: java ... EasServer <state-dir> [port]
package com.pelvitec.easserver;

import com.microsoft.live.LiveConnectSession;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.CalendarUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class EasServer implements HttpHandler {

    static final String VERSIONS = "2.5,12.0,14.0";
    static final String COMMANDS = "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,MoveItems,"
            + "MeetingResponse,Search,Settings,Ping,ItemOperations,Provision";
    static final String WBXML = "application/vnd.ms-sync.wbxml";
    private static final int END = Parser.END;
    /** Ping heartbeat limits in seconds, as Exchange's. */
    private static final int MIN_HEARTBEAT = 60, MAX_HEARTBEAT = 3540, MAX_PING_FOLDERS = 200;
    /** Tag, name and default of the policy settings sent in the EASProvisionDoc; <state>/policy overrides them. */
    private static final Object[][] POLICY = { { 910, "DevicePasswordEnabled", "1" },
            { 911, "AlphanumericDevicePasswordRequired", "0" }, { 915, "AttachmentsEnabled", "1" },
            { 916, "MinDevicePasswordLength", "4" }, { 917, "MaxInactivityTimeDeviceLock", "900" },
            { 918, "MaxDevicePasswordFailedAttempts", "8" }, { 920, "AllowSimpleDevicePassword", "1" } };
    private static final Object sChanges = new Object();

    private final File mDir;
    private final Map<String, Mailbox> mBoxes = new HashMap<String, Mailbox>();
    private final Map<String, String> mPendingPolicyKeys = new ConcurrentHashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mHttp;
    private ExecutorService mExecutor;
    private volatile boolean mStopped;

    /** One request: the signed-in user's mailbox, the device, the protocol version and the body. */
    static class Req {
        Mailbox box;
        String device;
        double version;
        Map<String, String> query = new HashMap<String, String>();
        byte[] body;
        String contentType = WBXML;
        boolean multipart;

        Parser parser() throws IOException {
            Parser p = new Parser();
            p.setInput(new ByteArrayInputStream(body));
            return p;
        }
    }

    public EasServer(File stateDir) {
        mDir = stateDir;
        mDir.mkdirs();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: EasServer <state-dir> [port]");
            System.exit(2);
        }
        int port = new EasServer(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("EAS server at http://127.0.0.1:" + port + "/Microsoft-Server-ActiveSync");
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public synchronized int start(int port) throws IOException {
        mStopped = false;
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        mHttp.createContext("/", this);
        mExecutor = Executors.newCachedThreadPool();
        mHttp.setExecutor(mExecutor);
        mHttp.start();
        return mHttp.getAddress().getPort();
    }

    public synchronized void stop() {
        mStopped = true;
        changed();
        if (mHttp != null) {
            mHttp.stop(0);
            mExecutor.shutdownNow();
            mHttp = null;
        }
    }

    /** Wakes waiting Pings after a mailbox change. */
    static void changed() {
        synchronized (sChanges) {
            sChanges.notifyAll();
        }
    }

    // ---- users

    /** Adds a user line to the users file and returns the new mailbox. */
    public synchronized Mailbox addUser(String address, String password, String displayName) throws IOException {
        String line = address + " " + password + (displayName != null ? " " + displayName : "") + "\n";
        Files.write(new File(mDir, "users").toPath(), line.getBytes("UTF-8"), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        return mailbox(address);
    }

    /** Lines of the users file as {address, password, display name}. */
    List<String[]> users() throws IOException {
        List<String[]> users = new ArrayList<String[]>();
        File f = new File(mDir, "users");
        if (f.isFile()) {
            for (String line : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("\r?\n")) {
                String[] u = line.trim().split("\\s+", 3);
                if (u.length >= 2 && !u[0].startsWith("#")) {
                    users.add(u.length == 3 ? u : new String[] { u[0], u[1], u[0] });
                }
            }
        }
        return users;
    }

    /** The user a login names: the address, its local part or DOMAIN\local part. */
    private String[] user(String login) throws IOException {
        String name = login.substring(login.indexOf('\\') + 1);
        for (String[] u : users()) {
            if (u[0].equalsIgnoreCase(name) || u[0].toLowerCase().startsWith(name.toLowerCase() + "@")) {
                return u;
            }
        }
        return null;
    }

    /** The mailbox of a known user, or null. */
    public synchronized Mailbox mailbox(String address) throws IOException {
        String[] u = user(address);
        if (u == null) {
            return null;
        }
        String key = u[0].toLowerCase();
        Mailbox box = mBoxes.get(key);
        if (box == null) {
            box = new Mailbox(new File(mDir, Mailbox.safe(key)), u[0], u[2]);
            mBoxes.put(key, box);
        }
        return box;
    }

    /** Puts a mail into a user's Inbox as an outside delivery does; returns its server id. */
    public String deliver(String address, byte[] rfc822) throws IOException {
        Mailbox box = mailbox(address);
        return box == null ? null : box.store(box.folderOfType(2), rfc822);
    }

    /** Changes the policy settings (by name) of the EASProvisionDoc; the user's devices must provision again. */
    public synchronized void changePolicy(String address, Properties policy) throws IOException {
        Mailbox.save(policy, new File(mDir, "policy"));
        Mailbox box = mailbox(address);
        File[] devices = new File(new File(mDir, Mailbox.safe(box.getAddress().toLowerCase())), ".devices").listFiles();
        for (File device : devices == null ? new File[0] : devices) {
            box.saveState(device.getName(), "policy", new Properties());
        }
    }

    private Mailbox authenticate(String auth) throws IOException {
        if (auth == null) {
            return null;
        }
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String address = LiveConnectSession.addressOf(auth.substring(7).trim());
            return address == null ? null : mailbox(address);
        }
        if (!auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String cred = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), "UTF-8");
        int colon = cred.indexOf(':');
        String[] u = colon < 0 ? null : user(cred.substring(0, colon));
        return u != null && u[1].equals(cred.substring(colon + 1)) ? mailbox(u[0]) : null;
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            if (!x.getRequestURI().getPath().equalsIgnoreCase("/Microsoft-Server-ActiveSync")) {
                send(x, 404, null, null);
                return;
            }
            Req r = new Req();
            r.box = authenticate(x.getRequestHeaders().getFirst("Authorization"));
            if (r.box == null) {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
                send(x, 401, null, null);
                return;
            }
            x.getResponseHeaders().set("MS-Server-ActiveSync", "14.0");
            if ("OPTIONS".equalsIgnoreCase(x.getRequestMethod())) {
                x.getResponseHeaders().set("Allow", "OPTIONS,POST");
                x.getResponseHeaders().set("MS-ASProtocolVersions", VERSIONS);
                x.getResponseHeaders().set("MS-ASProtocolCommands", COMMANDS);
                send(x, 200, null, null);
                return;
            }
            String query = x.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.query.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String cmd = String.valueOf(r.query.get("cmd")).toLowerCase();
            r.device = String.valueOf(r.query.get("deviceid")).replaceAll("[^A-Za-z0-9]", "");
            String version = x.getRequestHeaders().getFirst("MS-ASProtocolVersion");
            r.version = version == null ? 2.5 : Double.parseDouble(version);
            r.multipart = "T".equalsIgnoreCase(x.getRequestHeaders().getFirst("MS-ASAcceptMultiPart"));
            r.body = readAll(x);
            if (!"provision".equals(cmd) && !r.box.state(r.device, "policy").getProperty("key", "")
                    .equals(String.valueOf(x.getRequestHeaders().getFirst("X-MS-PolicyKey")))) {
                send(x, 449, null, null);
                return;
            }
            byte[] out = dispatch(cmd, r);
            String encoding = x.getRequestHeaders().getFirst("Accept-Encoding");
            if (out != null && out.length > 0 && encoding != null && encoding.toLowerCase().contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                x.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            send(x, out == null && !cmd.matches("sendmail|smartreply|smartforward") ? 400 : 200, r.contentType, out);
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, null, null);
        }
    }

    private byte[] dispatch(String cmd, Req r) throws Exception {
        switch (cmd) {
            case "provision":
                return provision(r);
            case "foldersync":
                return folderSync(r);
            case "sync":
                return new Sync(this, r).sync();
            case "ping":
                return ping(r);
            case "settings":
                return settings(r);
            case "sendmail":
            case "smartreply":
            case "smartforward":
                return sendMail(cmd, r);
            case "itemoperations":
                return new Sync(this, r).itemOperations();
            case "getattachment":
                return new Sync(this, r).getAttachment();
            case "search":
                return search(r);
            case "moveitems":
                return moveItems(r);
            case "meetingresponse":
                return meetingResponse(r);
            default:
                return null;
        }
    }

    private static byte[] readAll(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = x.getRequestBody().read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Sends with a Content-Length, never chunked. */
    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (body == null || body.length == 0) {
            x.sendResponseHeaders(code, -1);
        } else {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    // ---- Provision

    private byte[] provision(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(901);
        String type = null, key = null;
        while (p.nextTag(0) != END) {
            if (p.tag == 904) { // PolicyType
                type = p.getValue();
            } else if (p.tag == 905) { // PolicyKey
                key = p.getValue();
            } else if (p.tag != 902 && p.tag != 903) { // descend into Policies and Policy
                p.skipTag();
            }
        }
        String device = r.box.getAddress() + "/" + r.device;
        Serializer s = new Serializer();
        s.start(901).data(907, 1).start(902).start(903).data(904, type); // Provision, Status, Policies, Policy, PolicyType
        if (key == null) {
            String temp = Integer.toString(mRandom.nextInt(Integer.MAX_VALUE));
            mPendingPolicyKeys.put(device, temp);
            s.data(907, 1).data(905, temp).start(906); // Status, PolicyKey, Data
            Properties policy = Mailbox.load(new File(mDir, "policy"));
            if ("MS-WAP-Provisioning-XML".equals(type)) {
                s.text(wapPolicy(policy));
            } else {
                s.start(909); // EASProvisionDoc
                for (Object[] setting : POLICY) {
                    s.data((Integer) setting[0], policy.getProperty((String) setting[1], (String) setting[2]));
                }
                s.end();
            }
            s.end();
        } else if (key.equals(mPendingPolicyKeys.remove(device))) {
            Properties state = new Properties();
            state.setProperty("key", Integer.toString(mRandom.nextInt(Integer.MAX_VALUE)));
            r.box.saveState(r.device, "policy", state);
            s.data(907, 1).data(905, state.getProperty("key"));
        } else {
            s.data(907, 5); // policy key mismatch
        }
        return s.end().end().end().done().toByteArray();
    }

    /** The 2.5 policy document (wap-provisioningdoc) for the same settings. */
    private static String wapPolicy(Properties p) {
        boolean password = "1".equals(p.getProperty("DevicePasswordEnabled", "1"));
        return "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\"><parm name=\"4131\" value=\""
                + (password ? 0 : 1) + "\"/></characteristic><characteristic type=\"Registry\">"
                + "<characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\AE\\{50C13377-C66D-400C-889E-C316FC4AB374}\">"
                + "<parm name=\"AEFrequencyType\" value=\"1\"/><parm name=\"AEFrequencyValue\" value=\""
                + Integer.parseInt(p.getProperty("MaxInactivityTimeDeviceLock", "900")) / 60 + "\"/></characteristic>"
                + "<characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\"><parm name=\"DeviceWipeThreshold\" value=\""
                + p.getProperty("MaxDevicePasswordFailedAttempts", "8") + "\"/></characteristic>"
                + "<characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\LAP\\lap_pw\">"
                + "<parm name=\"MinimumPasswordLength\" value=\"" + p.getProperty("MinDevicePasswordLength", "4")
                + "\"/><parm name=\"PasswordComplexity\" value=\""
                + ("1".equals(p.getProperty("AlphanumericDevicePasswordRequired")) ? 0 : 2)
                + "\"/></characteristic></characteristic></wap-provisioningdoc>";
    }

    // ---- FolderSync

    static Map<String, String> known(Properties state) {
        Map<String, String> known = new HashMap<String, String>();
        for (String name : state.stringPropertyNames()) {
            if (name.startsWith("i.")) {
                known.put(name.substring(2), state.getProperty(name));
            }
        }
        return known;
    }

    private byte[] folderSync(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(470);
        String key = "0";
        while (p.nextTag(0) != END) {
            if (p.tag == 466) { // SyncKey
                key = String.valueOf(p.getValue());
            } else {
                p.skipTag();
            }
        }
        Properties state = "0".equals(key) ? new Properties() : r.box.state(r.device, "folders");
        Serializer s = new Serializer();
        s.start(470);
        if (!"0".equals(key) && !key.equals(state.getProperty("key"))) {
            return s.data(460, 9).end().done().toByteArray(); // Status: invalid sync key
        }
        Map<String, String> known = known(state), current = r.box.folderSignatures();
        List<String> deleted = new ArrayList<String>(), changed = new ArrayList<String>();
        for (String id : known.keySet()) {
            if (!current.containsKey(id)) {
                deleted.add(id);
            }
        }
        for (Map.Entry<String, String> e : current.entrySet()) {
            if (!e.getValue().equals(known.get(e.getKey()))) {
                changed.add(e.getKey());
            }
        }
        String newKey = Integer.toString(Integer.parseInt(key) + 1);
        s.data(460, 1).data(466, newKey).start(462).data(471, deleted.size() + changed.size()); // Status, SyncKey, Changes, Count
        for (String id : deleted) {
            s.start(464).data(456, id).end(); // Delete, ServerId
        }
        for (String id : changed) {
            Properties f = r.box.folder(id);
            s.start(known.containsKey(id) ? 465 : 463).data(456, id).data(457, f.getProperty("parent")) // Update/Add
                    .data(455, f.getProperty("name")).data(458, f.getProperty("type")).end();
        }
        state = new Properties();
        state.setProperty("key", newKey);
        for (Map.Entry<String, String> e : current.entrySet()) {
            state.setProperty("i." + e.getKey(), e.getValue());
        }
        r.box.saveState(r.device, "folders", state);
        return s.end().end().done().toByteArray();
    }

    // ---- Ping

    /** Whether a folder the device has synced holds changes it has not got yet. */
    boolean hasChanges(Mailbox box, String device, String folder) throws IOException {
        Properties state = box.state(device, "c." + folder);
        if (state.getProperty("key", "0").equals("0")) {
            return false;
        }
        return !known(state).equals(box.signatures(folder, Sync.cutoff(state.getProperty("filter"))));
    }

    private byte[] ping(Req r) throws IOException, InterruptedException {
        Properties ping = r.box.state(r.device, "ping");
        if (r.body.length > 0) {
            Parser p = r.parser();
            p.checkStartDocumentTag(837);
            while (p.nextTag(837) != END) {
                if (p.tag == 840) { // HeartbeatInterval
                    ping.setProperty("heartbeat", p.getValue().trim());
                } else if (p.tag == 841) { // Folders
                    StringBuilder ids = new StringBuilder();
                    while (p.nextTag(841) != END) {
                        if (p.tag == 843) { // Id
                            ids.append(p.getValue()).append(',');
                        } else if (p.tag != 842) {
                            p.skipTag();
                        }
                    }
                    ping.setProperty("folders", ids.toString());
                } else {
                    p.skipTag();
                }
            }
            r.box.saveState(r.device, "ping", ping);
        }
        Serializer s = new Serializer();
        s.start(837);
        String beat = ping.getProperty("heartbeat"), folders = ping.getProperty("folders");
        if (beat == null || folders == null || folders.isEmpty()) {
            return s.data(839, 3).end().done().toByteArray(); // missing parameters
        }
        int heartbeat = Integer.parseInt(beat);
        if (heartbeat < MIN_HEARTBEAT || heartbeat > MAX_HEARTBEAT) {
            return s.data(839, 5).data(840, heartbeat < MIN_HEARTBEAT ? MIN_HEARTBEAT : MAX_HEARTBEAT).end().done()
                    .toByteArray();
        }
        List<String> ids = Arrays.asList(folders.split(","));
        if (ids.size() > MAX_PING_FOLDERS) {
            return s.data(839, 6).data(845, MAX_PING_FOLDERS).end().done().toByteArray();
        }
        long deadline = System.currentTimeMillis() + heartbeat * 1000L;
        while (!mStopped && System.currentTimeMillis() < deadline) {
            Properties hierarchy = r.box.state(r.device, "folders");
            List<String> changed = new ArrayList<String>();
            for (String id : ids) {
                if (r.box.folder(id) == null || hierarchy.getProperty("key") != null
                        && !known(hierarchy).equals(r.box.folderSignatures())) {
                    return s.data(839, 7).end().done().toByteArray(); // folder sync required
                }
                if (hasChanges(r.box, r.device, id)) {
                    changed.add(id);
                }
            }
            if (!changed.isEmpty()) {
                s.data(839, 2).start(841); // Status: changes, Folders
                for (String id : changed) {
                    s.data(842, id);
                }
                return s.end().end().done().toByteArray();
            }
            synchronized (sChanges) {
                sChanges.wait(1000);
            }
        }
        return s.data(839, 1).end().done().toByteArray(); // heartbeat expired
    }

    // ---- Settings

    private byte[] settings(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(1157);
        Serializer s = new Serializer();
        s.start(1157).data(1158, 1); // Settings, Status
        while (p.nextTag(1157) != END) {
            if (p.tag == 1161) { // Oof
                oof(p, s, r.box);
            } else if (p.tag == 1174) { // DeviceInformation: Set
                Properties info = new Properties();
                while (p.nextTag(1174) != END) {
                    if (p.tag == 1160) {
                        while (p.nextTag(1160) != END) {
                            info.setProperty(Integer.toString(p.tag), String.valueOf(p.getValue()));
                        }
                    } else {
                        p.skipTag();
                    }
                }
                r.box.saveState(r.device, "device", info);
                s.start(1174).data(1158, 1).end();
            } else if (p.tag == 1181) { // UserInformation: Get
                p.skipTag();
                s.start(1181).data(1158, 1).start(1159).start(1182).data(1183, r.box.getAddress());
                for (String alias : r.box.aliases()) {
                    s.data(1183, alias);
                }
                s.end().end().end();
            } else {
                s.start(p.tag).data(1158, 1).end();
                p.skipTag();
            }
        }
        return s.end().done().toByteArray();
    }

    /** Oof Get or Set; stored as state, start, end and "<audience>.<tag>" message fields. */
    private void oof(Parser p, Serializer s, Mailbox box) throws IOException {
        Properties oof = box.oof();
        boolean get = false;
        while (p.nextTag(1161) != END) {
            if (p.tag == 1160) { // Set
                oof = new Properties();
                while (p.nextTag(1160) != END) {
                    if (p.tag >= 1162 && p.tag <= 1164) { // OofState, StartTime, EndTime
                        oof.setProperty(Integer.toString(p.tag), p.getValue());
                    } else if (p.tag == 1165) { // OofMessage
                        int audience = 0;
                        Properties msg = new Properties();
                        while (p.nextTag(1165) != END) {
                            if (p.tag >= 1166 && p.tag <= 1168) { // AppliesToInternal/ExternalKnown/ExternalUnknown
                                audience = p.tag - 1166;
                                p.skipTag();
                            } else if (p.tag >= 1169 && p.tag <= 1171) { // Enabled, ReplyMessage, BodyType
                                String v = p.getValue();
                                msg.setProperty(Integer.toString(p.tag), v == null ? "" : v);
                            } else {
                                p.skipTag();
                            }
                        }
                        for (String name : msg.stringPropertyNames()) {
                            oof.setProperty(audience + "." + name, msg.getProperty(name));
                        }
                    } else {
                        p.skipTag();
                    }
                }
                box.saveOof(oof);
            } else {
                get |= p.tag == 1159;
                p.skipTag();
            }
        }
        s.start(1161).data(1158, 1);
        if (get) {
            s.start(1159).data(1162, oof.getProperty("1162", "0"));
            for (int tag = 1163; tag <= 1164; tag++) {
                if (oof.getProperty(Integer.toString(tag)) != null) {
                    s.data(tag, oof.getProperty(Integer.toString(tag)));
                }
            }
            for (int audience = 0; audience < 3; audience++) {
                if (oof.getProperty(audience + ".1169") != null) {
                    s.start(1165).tag(1166 + audience).data(1169, oof.getProperty(audience + ".1169"));
                    s.data(1170, oof.getProperty(audience + ".1170", "")).data(1171, oof.getProperty(audience + ".1171", "Text"));
                    s.end();
                }
            }
            s.end();
        }
        s.end();
    }

    // ---- SendMail, SmartReply, SmartForward

    /** Empty on success; a ComposeMail status otherwise. */
    private byte[] sendMail(String cmd, Req r) throws IOException {
        byte[] mime = r.body;
        String folder = r.query.get("collectionid"), item = r.query.get("itemid");
        boolean save = "T".equalsIgnoreCase(r.query.get("saveinsent")), replace = false;
        if (r.version >= 12) {
            Parser p = r.parser();
            p.nextTag(0);
            while (p.nextTag(0) != END) {
                switch (p.tag) {
                    case 1352: // SaveInSentItems
                        save = true;
                        p.skipTag();
                        break;
                    case 1353: // ReplaceMime
                        replace = true;
                        p.skipTag();
                        break;
                    case 1356: // FolderId
                        folder = p.getValue();
                        break;
                    case 1357: // ItemId
                        item = p.getValue();
                        break;
                    case 1360: // Mime
                        mime = Sync.readAll(p.getStream());
                        break;
                    case 1355: // Source: descend
                        break;
                    default:
                        p.skipTag();
                }
            }
        }
        if (!"sendmail".equals(cmd) && !replace) {
            byte[] original = item == null ? null : r.box.read(item);
            if (original == null || folder != null && !item.startsWith(folder + ":")) {
                return composeStatus(cmd, 150); // item not found
            }
            mime = smartMime(mime, new Mail(original), "smartforward".equals(cmd));
        }
        mime = completeHeaders(mime, r.box);
        Mail mail = new Mail(mime);
        if (save) {
            r.box.store(r.box.folderOfType(5), mime);
        }
        List<String> recipients = Mail.addresses(mail.header("To") + "," + mail.header("Cc") + "," + mail.header("Bcc"));
        byte[] delivered = new String(mime, "ISO-8859-1").replaceFirst("(?im)^Bcc:.*\r?\n([ \t].*\r?\n)*", "")
                .getBytes("ISO-8859-1");
        for (String to : new java.util.LinkedHashSet<String>(recipients)) {
            deliver(to, delivered);
        }
        return null;
    }

    private static byte[] composeStatus(String cmd, int status) throws IOException {
        int root = "smartforward".equals(cmd) ? 1350 : "smartreply".equals(cmd) ? 1351 : 1349;
        return new Serializer().start(root).data(1362, status).end().done().toByteArray();
    }

    /** Adds Date, Message-ID and From when the sender left them out. */
    private static byte[] completeHeaders(byte[] mime, Mailbox box) throws IOException {
        String text = new String(mime, "ISO-8859-1");
        int end = text.indexOf("\r\n\r\n") < 0 ? text.indexOf("\n\n") : text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end);
        StringBuilder add = new StringBuilder();
        if (!head.matches("(?is)(.*\n)?Date:.*")) {
            add.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()))
                    .append("\r\n");
        }
        if (!head.matches("(?is)(.*\n)?Message-ID:\\s*\\S.*")) {
            add.append("Message-ID: <").append(Long.toHexString(System.nanoTime())).append('.')
                    .append(box.getAddress()).append(">\r\n");
        }
        if (!head.matches("(?is)(.*\n)?From:.*")) {
            add.append("From: \"").append(box.mName).append("\" <").append(box.getAddress()).append(">\r\n");
        }
        return (add + text).getBytes("ISO-8859-1");
    }

    /**
     * The client's message with the original appended: quoted text for a reply, the original as a
     * message/rfc822 attachment for a forward.
     */
    private static byte[] smartMime(byte[] mime, Mail original, boolean forward) throws IOException {
        String text = new String(mime, "ISO-8859-1");
        int end = text.indexOf("\r\n\r\n");
        String head = end < 0 ? text : text.substring(0, end + 2), body = end < 0 ? "" : text.substring(end + 4);
        StringBuilder top = new StringBuilder(), part = new StringBuilder();
        for (String field : head.split("\r\n(?![ \t])")) {
            (field.matches("(?is)(Content-|MIME-Version).*") ? part : top).append(field).append("\r\n");
        }
        String boundary = "=_eas_" + Long.toHexString(System.nanoTime());
        StringBuilder out = new StringBuilder(top).append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"")
                .append(boundary).append("\"\r\n\r\n--").append(boundary).append("\r\n").append(part).append("\r\n")
                .append(body).append("\r\n--").append(boundary).append("\r\n");
        if (forward) {
            out.append("Content-Type: message/rfc822\r\nContent-Disposition: attachment\r\n\r\n")
                    .append(new String(original.mRaw, "ISO-8859-1"));
        } else {
            String quoted = "-----Original Message-----\nFrom: " + original.header("From")
                    + (original.header("Date") != null ? "\nSent: " + original.header("Date") : "") + "\nSubject: "
                    + original.header("Subject") + "\n\n" + original.plain();
            out.append("Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(quoted.getBytes("UTF-8")));
        }
        return out.append("\r\n--").append(boundary).append("--\r\n").toString().getBytes("ISO-8859-1");
    }

    // ---- Search (mailbox and GAL)

    private byte[] search(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(965);
        String store = null, text = null, range = "0-99";
        List<String> folders = new ArrayList<String>();
        Mail.Options o = new Mail.Options();
        o.version = r.version;
        while (p.nextTag(0) != END) {
            switch (p.tag) {
                case 968: // Name
                    store = p.getValue();
                    break;
                case 969: // Query: the GAL query is its text, a mailbox query has FreeText inside And
                    if ("GAL".equalsIgnoreCase(store)) {
                        text = p.getValue();
                    }
                    break;
                case 981: // FreeText
                    text = p.getValue();
                    break;
                case 18: // CollectionId
                    folders.add(p.getValue());
                    break;
                case 971: // Range
                    range = p.getValue();
                    break;
                case 1094: // BodyPreference Type
                    o.type = Integer.parseInt(p.getValue());
                    break;
                case 1095: // TruncationSize
                    o.truncation = Integer.parseInt(p.getValue());
                    break;
                case 967:
                case 970:
                case 979:
                case 1093: // Store, Options, And, BodyPreference: descend
                    break;
                default:
                    p.skipTag();
            }
        }
        String needle = text == null ? "" : text.toLowerCase();
        int first = Integer.parseInt(range.substring(0, range.indexOf('-')));
        int last = Integer.parseInt(range.substring(range.indexOf('-') + 1));
        Serializer s = new Serializer();
        s.start(965).data(972, 1).start(973).start(967).data(972, 1); // Search, Status, Response, Store, Status
        int total = 0;
        if ("GAL".equalsIgnoreCase(store)) {
            for (String[] u : users()) {
                if (!(u[0] + " " + u[2]).toLowerCase().contains(needle) || total++ < first || total > last + 1) {
                    continue;
                }
                String[] names = u[2].split("\\s+", 2);
                s.start(974).start(975).data(1029, u[2]).data(1039, u[0]).data(1034, u[0].substring(0, u[0].indexOf('@')));
                s.data(1035, names[0]).data(1036, names.length > 1 ? names[1] : "").end().end(); // FirstName, LastName
            }
        } else {
            if (folders.isEmpty()) {
                for (String id : r.box.folders()) {
                    if (Mailbox.isMailType(r.box.folderType(id))) {
                        folders.add(id);
                    }
                }
            }
            for (String folder : folders) {
                for (String id : r.box.items(folder)) {
                    Mail mail = new Mail(r.box.read(id));
                    String hay = (mail.header("Subject") + mail.header("From") + mail.header("To") + mail.plain()).toLowerCase();
                    if (!hay.contains(needle) || total++ < first || total > last + 1) {
                        continue;
                    }
                    s.start(974).data(16, "Email").data(984, id).data(18, folder); // Result, Class, LongId, CollectionId
                    mail.write(s, 975, id, r.box.flags(id), r.box.file(id).lastModified(), o);
                    s.end();
                }
            }
        }
        if (total > first) {
            s.data(971, first + "-" + (Math.min(total, last + 1) - 1));
        }
        return s.data(976, total).end().end().end().done().toByteArray();
    }

    // ---- MoveItems

    private byte[] moveItems(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(325);
        Serializer s = new Serializer();
        s.start(325);
        while (p.nextTag(325) != END) {
            if (p.tag != 326) { // Move
                p.skipTag();
                continue;
            }
            String src = null, from = null, to = null;
            while (p.nextTag(326) != END) {
                String v = p.getValue();
                if (p.tag == 327) {
                    src = v;
                } else if (p.tag == 328) {
                    from = v;
                } else if (p.tag == 329) {
                    to = v;
                }
            }
            int status;
            String moved = null;
            if (src == null || r.box.file(src) == null || from != null && !src.startsWith(from + ":")) {
                status = 1; // invalid source
            } else if (to == null || r.box.folder(to) == null) {
                status = 2; // invalid destination
            } else if (src.startsWith(to + ":")) {
                status = 4; // same folder
            } else {
                String sig = r.box.signature(src);
                moved = r.box.move(src, to);
                status = moved == null ? 5 : 3;
                if (moved != null) {
                    tellDevice(r, src.substring(0, src.indexOf(':')), src, null);
                    tellDevice(r, to, moved, sig);
                }
            }
            s.start(330).data(327, src).data(331, status); // Response, SrcMsgId, Status
            if (moved != null) {
                s.data(332, moved); // DstMsgId
            }
            s.end();
        }
        return s.end().done().toByteArray();
    }

    /** Records in the device's sync state a change the device made itself, so no Sync echoes it. */
    private static void tellDevice(Req r, String folder, String id, String signature) throws IOException {
        Properties state = r.box.state(r.device, "c." + folder);
        if (!state.getProperty("key", "0").equals("0")) {
            if (signature == null) {
                state.remove("i." + id);
            } else {
                state.setProperty("i." + id, signature);
            }
            r.box.saveState(r.device, "c." + folder, state);
        }
    }

    // ---- MeetingResponse

    private byte[] meetingResponse(Req r) throws IOException {
        Parser p = r.parser();
        p.checkStartDocumentTag(519);
        Serializer s = new Serializer();
        s.start(519);
        while (p.nextTag(519) != END) {
            if (p.tag != 521) { // Request
                p.skipTag();
                continue;
            }
            int response = 0;
            String requestId = null;
            while (p.nextTag(521) != END) {
                String v = p.getValue();
                if (p.tag == 524) { // UserResponse: 1 accepted, 2 tentative, 3 declined
                    response = Integer.parseInt(v.trim());
                } else if (p.tag == 520) { // RequestId
                    requestId = v;
                }
            }
            byte[] raw = requestId == null ? null : r.box.read(requestId);
            Mail mail = raw == null ? null : new Mail(raw);
            s.start(522).data(520, requestId); // Result, RequestId
            if (mail == null || !"IPM.Schedule.Meeting.Request".equals(mail.messageClass()) || response < 1 || response > 3) {
                s.data(523, 2).end(); // invalid meeting request
                continue;
            }
            Map<String, String[]> ics = mail.ics();
            s.data(523, 1);
            if (response != 3) {
                s.data(517, r.box.store(r.box.folderOfType(8), calendarItem(ics, response))); // CalendarId
            }
            s.end();
            String deleted = r.box.folderOfType(4);
            r.box.move(requestId, deleted);
        }
        return s.end().done().toByteArray();
    }

    /** A calendar ApplicationData document for an accepted or tentative meeting. */
    private static byte[] calendarItem(Map<String, String[]> ics, int response) throws IOException {
        Serializer s = new Serializer();
        long start = Mail.icsTime(ics, "DTSTART"), end = Mail.icsTime(ics, "DTEND");
        s.start(29).data(261, Mail.UTC_TZI); // TimeZone
        String dtStart = Mail.icsValue(ics, "DTSTART");
        s.data(262, dtStart != null && dtStart.length() == 8 ? "1" : "0"); // AllDayEvent
        s.data(273, CalendarUtilities.millisToEasDateTime(System.currentTimeMillis())); // DtStamp
        s.data(295, CalendarUtilities.millisToEasDateTime(start)); // StartTime
        s.data(274, CalendarUtilities.millisToEasDateTime(end == 0 ? start : end)); // EndTime
        s.data(294, String.valueOf(Mail.icsValue(ics, "SUMMARY"))); // Subject
        if (Mail.icsValue(ics, "UID") != null) {
            s.data(296, Mail.icsValue(ics, "UID")); // UID
        }
        if (Mail.icsValue(ics, "LOCATION") != null) {
            s.data(279, Mail.icsValue(ics, "LOCATION"));
        }
        String organizer = Mail.icsValue(ics, "ORGANIZER");
        if (organizer != null) {
            s.data(281, organizer.replaceFirst("(?i)^mailto:", "")); // OrganizerEmail
        }
        s.data(269, response == 1 ? "2" : "1").data(280, "3").data(293, "0"); // BusyStatus, MeetingStatus, Sensitivity
        return s.end().done().toByteArray();
    }
}
