// Stands in for an Exchange server's Sync, ItemOperations and GetAttachment commands (for the EAS stand-in server):
// sync keys per device and folder with the items the device holds, adds, changes, deletes both ways, MoreAvailable,
// fetches of bodies and attachments (inline or multipart) and the 2.5 GetAttachment.
package com.pelvitec.easserver;

import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.protocol.parser.Serializer;

import org.apache.james.mime4j.message.Entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class Sync {

    private static final int END = Parser.END;
    /** Tags holding elements rather than a value inside contacts, calendar and mail ApplicationData. */
    private static final Set<Integer> CONTAINERS = new HashSet<Integer>(Arrays.asList(1098, 263, 264, 270, 275, 276,
            283, 85, 87, 1102, 1103, 162, 167, 168, 186, 134, 133));
    /** Days of the FilterType values 0 to 7. */
    private static final int[] FILTER_DAYS = { 0, 1, 3, 7, 14, 30, 90, 180 };
    /** Sizes of the 2.5 Truncation and MIMETruncation values 0 to 8; -1 is no truncation. */
    private static final int[] TRUNCATION_25 = { 0, 4096, 5120, 7168, 10240, 20480, 51200, 102400, -1 };

    private final EasServer mServer;
    private final EasServer.Req mReq;
    private final Mailbox mBox;

    /** One collection of a Sync request and what goes into its response. */
    private static class Collection {
        String cls, key, id;
        int window = 100;
        boolean getChanges = true, deletesAsMoves = true;
        String filter;
        Mail.Options options = new Mail.Options();
        /** Responses to the client's commands: {command tag, client id, server id, status}. */
        List<String[]> responses = new ArrayList<String[]>();
    }

    Sync(EasServer server, EasServer.Req req) {
        mServer = server;
        mReq = req;
        mBox = req.box;
    }

    static long cutoff(String filter) {
        int f = filter == null ? 0 : Integer.parseInt(filter);
        return f <= 0 || f >= FILTER_DAYS.length ? 0 : System.currentTimeMillis() - FILTER_DAYS[f] * 86400000L;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Copies the children of the current element from the parser to the serializer. */
    static void copy(Parser p, int parent, Serializer s) throws IOException {
        while (p.nextTag(parent) != END) {
            int tag = p.tag;
            if (CONTAINERS.contains(tag)) {
                s.start(tag);
                copy(p, tag, s);
                s.end();
            } else {
                String v = p.getValue();
                if (v == null) {
                    s.tag(tag);
                } else {
                    s.data(tag, v);
                }
            }
        }
    }

    /** The ApplicationData element at the parser as a document of its own. */
    private static byte[] readData(Parser p) throws IOException {
        Serializer s = new Serializer();
        s.start(29);
        copy(p, 29, s);
        return s.end().done().toByteArray();
    }

    // ---- Sync

    byte[] sync() throws IOException {
        Serializer s = new Serializer();
        s.start(5);
        if (mReq.body.length == 0) {
            return s.data(14, 4).end().done().toByteArray(); // protocol error: no cached request here
        }
        Parser p = mReq.parser();
        p.checkStartDocumentTag(5);
        s.start(28);
        while (p.nextTag(5) != END) {
            if (p.tag != 28) { // Collections
                p.skipTag();
                continue;
            }
            while (p.nextTag(28) != END) {
                if (p.tag == 15) {
                    collection(p, s);
                } else {
                    p.skipTag();
                }
            }
        }
        return s.end().end().done().toByteArray();
    }

    private void collection(Parser p, Serializer s) throws IOException {
        Collection c = new Collection();
        Properties state = null;
        int status = 1;
        while (p.nextTag(15) != END) {
            switch (p.tag) {
                case 16: // Class
                    c.cls = p.getValue();
                    break;
                case 11: // SyncKey
                    c.key = String.valueOf(p.getValue());
                    break;
                case 18: // CollectionId
                    c.id = p.getValue();
                    break;
                case 19: // GetChanges
                    c.getChanges = !"0".equals(p.getValue());
                    break;
                case 21: // WindowSize
                    c.window = Integer.parseInt(p.getValue().trim());
                    break;
                case 30: // DeletesAsMoves
                    c.deletesAsMoves = !"0".equals(p.getValue());
                    break;
                case 23: // Options
                    options(p, c);
                    break;
                case 22: // Commands
                    if (state == null) {
                        status = mBox.folder(c.id) == null ? 12 : 1;
                        state = mBox.state(mReq.device, "c." + c.id);
                        if (status == 1 && !c.key.equals(state.getProperty("key"))) {
                            status = 3;
                        }
                    }
                    commands(p, c, status == 1 ? state : null);
                    break;
                default:
                    p.skipTag();
            }
        }
        if (state == null) {
            status = c.id == null || mBox.folder(c.id) == null ? 12 : 1;
            state = "0".equals(c.key) ? new Properties() : mBox.state(mReq.device, "c." + c.id);
            if (status == 1 && !"0".equals(c.key) && !String.valueOf(c.key).equals(state.getProperty("key"))) {
                status = 3;
            }
        }
        s.start(15);
        if (mReq.version < 14 && c.cls != null) {
            s.data(16, c.cls);
        }
        if (status != 1) {
            s.data(11, "0").data(18, c.id).data(14, status).end(); // invalid sync key or unknown folder
            return;
        }
        String newKey = Integer.toString(Integer.parseInt(c.key) + 1);
        s.data(11, newKey).data(18, c.id).data(14, 1);
        if (!"0".equals(c.key)) {
            if (c.filter != null) {
                state.setProperty("filter", c.filter);
            }
            if (c.getChanges && changes(s, c, state)) {
                s.tag(20); // MoreAvailable
            }
            if (!c.responses.isEmpty()) {
                s.start(6); // Responses
                for (String[] r : c.responses) {
                    s.start(Integer.parseInt(r[0]));
                    if (r[1] != null) {
                        s.data(12, r[1]); // ClientId
                    }
                    if (r[2] != null) {
                        s.data(13, r[2]); // ServerId
                    }
                    s.data(14, r[3]);
                    if ("10".equals(r[0]) && "1".equals(r[3])) {
                        int truncation = c.options.truncation;
                        c.options.truncation = -1; // a fetch gets the whole body
                        writeItem(s, r[2], c.options, true);
                        c.options.truncation = truncation;
                    }
                    s.end();
                }
                s.end();
            }
        }
        state.setProperty("key", newKey);
        mBox.saveState(mReq.device, "c." + c.id, state);
        s.end();
    }

    private void options(Parser p, Collection c) throws IOException {
        while (p.nextTag(23) != END) {
            switch (p.tag) {
                case 24: // FilterType
                    c.filter = p.getValue().trim();
                    break;
                case 25: // Truncation (2.5)
                case 35: // MIMETruncation
                    c.options.truncation = TRUNCATION_25[Math.min(8, Integer.parseInt(p.getValue().trim()))];
                    break;
                case 34: // MIMESupport
                    c.options.mime = !"0".equals(p.getValue().trim());
                    break;
                case 1093: // BodyPreference
                    while (p.nextTag(1093) != END) {
                        String v = p.getValue();
                        if (p.tag == 1094) {
                            c.options.type = Integer.parseInt(v.trim());
                        } else if (p.tag == 1095) {
                            c.options.truncation = Integer.parseInt(v.trim());
                        } else if (p.tag == 1096) {
                            c.options.allOrNone = "1".equals(v);
                        } else if (p.tag == 1112) {
                            c.options.preview = Integer.parseInt(v.trim());
                        }
                    }
                    break;
                default:
                    p.skipTag();
            }
        }
        c.options.version = mReq.version;
    }

    /** Applies the client's commands; state is null when the sync key was refused. */
    private void commands(Parser p, Collection c, Properties state) throws IOException {
        boolean mail = Mailbox.isMailType(mBox.folderType(c.id));
        while (p.nextTag(22) != END) {
            int command = p.tag;
            String clientId = null, serverId = null;
            byte[] data = null;
            while (p.nextTag(command) != END) {
                if (p.tag == 12) {
                    clientId = p.getValue();
                } else if (p.tag == 13) {
                    serverId = p.getValue();
                } else if (p.tag == 29) {
                    data = readData(p);
                } else {
                    p.skipTag();
                }
            }
            if (state == null) {
                continue;
            }
            boolean exists = serverId != null && serverId.startsWith(c.id + ":") && mBox.file(serverId) != null;
            String status = "1";
            if (command == 7) { // Add
                if (mail || data == null) {
                    status = "6";
                } else {
                    serverId = mBox.store(c.id, data);
                    state.setProperty("i." + serverId, mBox.signature(serverId));
                }
                c.responses.add(new String[] { "7", clientId, status.equals("1") ? serverId : null, status });
            } else if (command == 8) { // Change
                if (!exists || data == null) {
                    c.responses.add(new String[] { "8", null, serverId, "8" });
                    continue;
                }
                if (mail) {
                    mBox.setFlags(serverId, mailFlags(data, mBox.flags(serverId)));
                } else {
                    mBox.replace(serverId, data);
                }
                state.setProperty("i." + serverId, mBox.signature(serverId));
            } else if (command == 9 || command == 33) { // Delete, SoftDelete
                if (exists) {
                    String deleted = mBox.folderOfType(4);
                    if (mail && c.deletesAsMoves && !c.id.equals(deleted)) {
                        mBox.move(serverId, deleted);
                    } else {
                        mBox.delete(serverId);
                    }
                } else {
                    c.responses.add(new String[] { "9", null, serverId, "8" });
                }
                state.remove("i." + serverId);
            } else if (command == 10) { // Fetch
                c.responses.add(new String[] { "10", null, serverId, exists ? "1" : "8" });
            }
        }
    }

    /** Mail flags after a client change of Read (149) or Flag (186, FlagStatus 187 = 2 flagged). */
    private static int mailFlags(byte[] data, int flags) throws IOException {
        Parser p = new Parser();
        p.setInput(new ByteArrayInputStream(data));
        p.nextTag(0);
        while (p.nextTag(29) != END) {
            if (p.tag == 149) {
                flags = "1".equals(p.getValue()) ? flags | 1 : flags & ~1;
            } else if (p.tag == 186) {
                flags &= ~2;
                while (p.nextTag(186) != END) {
                    if (p.tag == 187 && "2".equals(p.getValue())) {
                        flags |= 2;
                    }
                }
            } else {
                p.skipTag();
            }
        }
        return flags;
    }

    /** Writes the server's changes up to the window size into the state; true when more are left. */
    private boolean changes(Serializer s, Collection c, Properties state) throws IOException {
        Map<String, String> known = EasServer.known(state);
        Map<String, String> current = mBox.signatures(c.id, cutoff(state.getProperty("filter")));
        List<String[]> commands = new ArrayList<String[]>();
        for (String id : known.keySet()) {
            if (!current.containsKey(id)) {
                commands.add(new String[] { mBox.file(id) != null ? "33" : "9", id }); // SoftDelete when filtered out
            }
        }
        for (Map.Entry<String, String> e : current.entrySet()) {
            if (!e.getValue().equals(known.get(e.getKey()))) {
                commands.add(new String[] { known.containsKey(e.getKey()) ? "8" : "7", e.getKey() });
            }
        }
        int count = Math.min(commands.size(), Math.max(1, c.window));
        if (count > 0) {
            s.start(22); // Commands
            for (String[] command : commands.subList(0, count)) {
                int tag = Integer.parseInt(command[0]);
                s.start(tag).data(13, command[1]); // ServerId
                if (tag == 7 || tag == 8) {
                    writeItem(s, command[1], c.options, tag == 7);
                    state.setProperty("i." + command[1], current.get(command[1]));
                } else {
                    state.remove("i." + command[1]);
                }
                s.end();
            }
            s.end();
        }
        return commands.size() > count;
    }

    /** Writes an item's ApplicationData; for a mail change only its flags. */
    private void writeItem(Serializer s, String id, Mail.Options o, boolean full) throws IOException {
        byte[] raw = mBox.read(id);
        if (raw == null) {
            return;
        }
        if (!mBox.file(id).getName().endsWith(".eml")) {
            Parser p = new Parser();
            p.setInput(new ByteArrayInputStream(raw));
            p.nextTag(0);
            s.start(29);
            copy(p, 29, s);
            s.end();
        } else if (full) {
            new Mail(raw).write(s, 29, id, mBox.flags(id), mBox.file(id).lastModified(), o);
        } else {
            int flags = mBox.flags(id);
            s.start(29).data(149, (flags & 1) != 0 ? "1" : "0"); // Read
            if (o.version >= 12) {
                if ((flags & 2) != 0) {
                    s.start(186).data(187, "2").data(189, "Follow up").end();
                } else {
                    s.tag(186);
                }
            }
            s.end();
        }
    }

    // ---- ItemOperations Fetch

    byte[] itemOperations() throws IOException {
        Parser p = mReq.parser();
        p.checkStartDocumentTag(1285);
        List<byte[]> parts = new ArrayList<byte[]>();
        Serializer s = new Serializer();
        s.start(1285).data(1293, 1).start(1294); // ItemOperations, Status, Response
        while (p.nextTag(1285) != END) {
            if (p.tag != 1286) { // Fetch
                p.skipTag();
                continue;
            }
            String folder = null, serverId = null, reference = null, range = null;
            Mail.Options o = new Mail.Options();
            o.version = mReq.version;
            o.truncation = -1;
            while (p.nextTag(1286) != END) {
                switch (p.tag) {
                    case 18: // CollectionId
                        folder = p.getValue();
                        break;
                    case 13: // ServerId
                    case 984: // LongId
                        serverId = p.getValue();
                        break;
                    case 1105: // FileReference
                        reference = p.getValue();
                        break;
                    case 1289: // Range
                        range = p.getValue();
                        break;
                    case 1094: // BodyPreference Type
                        o.type = Integer.parseInt(p.getValue().trim());
                        break;
                    case 1095: // TruncationSize
                        o.truncation = Integer.parseInt(p.getValue().trim());
                        break;
                    case 1288:
                    case 1093: // Options, BodyPreference: descend
                        break;
                    default:
                        p.skipTag();
                }
            }
            s.start(1286);
            if (reference != null) {
                Entity att = attachment(reference);
                s.data(1293, att == null ? 6 : 1).data(1105, reference); // Status, FileReference
                if (att != null) {
                    byte[] data = Mail.bytes(att);
                    s.start(1291).data(1178 - 1178 + 1290, data.length); // Properties, Total
                    if (mReq.multipart) {
                        parts.add(data);
                        s.data(1297, parts.size()); // Part
                    } else {
                        s.data(1292, Base64.getEncoder().encodeToString(data)); // Data
                    }
                    s.end();
                }
            } else {
                byte[] raw = serverId == null || folder != null && !serverId.startsWith(folder + ":") ? null : mBox.read(serverId);
                s.data(1293, raw == null ? 6 : 1).data(18, folder).data(13, serverId); // Status, CollectionId, ServerId
                if (raw != null) {
                    s.data(16, "Email");
                    Mail mail = new Mail(raw);
                    if (range != null) {
                        int dash = range.indexOf('-');
                        String text = mail.plain();
                        int from = Math.min(text.length(), Integer.parseInt(range.substring(0, dash)));
                        int to = Math.min(text.length(), Integer.parseInt(range.substring(dash + 1)) + 1);
                        mail.mText = text.substring(from, Math.max(from, to));
                        mail.mHtml = null;
                    }
                    mail.write(s, 1291, serverId, mBox.flags(serverId), mBox.file(serverId).lastModified(), o);
                }
            }
            s.end();
        }
        byte[] wbxml = s.end().end().done().toByteArray();
        if (!mReq.multipart) {
            return wbxml;
        }
        parts.add(0, wbxml);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 4 + 8 * parts.size();
        writeInt(out, parts.size());
        for (byte[] part : parts) {
            writeInt(out, offset);
            writeInt(out, part.length);
            offset += part.length;
        }
        for (byte[] part : parts) {
            out.write(part);
        }
        mReq.contentType = "application/vnd.ms-sync.multipart";
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /** The attachment a file reference "serverId:index" names, or null. */
    private Entity attachment(String reference) throws IOException {
        int sep = reference.lastIndexOf(':');
        byte[] raw = sep < 0 ? null : mBox.read(reference.substring(0, sep));
        if (raw == null || !mBox.file(reference.substring(0, sep)).getName().endsWith(".eml")) {
            return null;
        }
        List<Entity> atts = new Mail(raw).mAttachments;
        int index = Integer.parseInt(reference.substring(sep + 1));
        return index >= 0 && index < atts.size() ? atts.get(index) : null;
    }

    // ---- GetAttachment (2.5)

    byte[] getAttachment() throws IOException {
        String name = String.valueOf(mReq.query.get("attachmentname"));
        Entity att = null;
        try {
            att = attachment(new String(Base64.getUrlDecoder().decode(name), "UTF-8"));
        } catch (RuntimeException e) {
            // not base64: the plain name
        }
        if (att == null) {
            att = attachment(name);
        }
        if (att == null) {
            return null;
        }
        mReq.contentType = att.getMimeType();
        return Mail.bytes(att);
    }
}
