// Stands in for the relay's mail connector (content 256, not served here): syncs a user's mail folders
// (users/<name>/mail/<Folder>/*.eml, one RFC822 message per file) with a client in the app's sync packages.
package com.pelvitec.relay;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.datatransfer.Z7DataTransferDataProvider;
import com.pelvitec.datatransfer.Z7DataTransferDataReceiver;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * One client account's view of a user's mailbox. The relay remembers what it has told the client
 * (item id to folder, flags and file time) and sends the differences as updates; the client's updates
 * (read, flag, move, delete, new mail in the outbox) are applied to the files. Item ids and flags live in
 * the mailbox's index.properties.
 */
final class RelayMail extends RelaySync implements Z7DataTransferDataProvider, Z7DataTransferDataReceiver {

    private static final Logger m_logger = Logger.getLogger("com.pelvitec.relay.RelayMail");

    /** Folder names of the predefined folder ids 1..5 (the client's special folders; others are ids from 101 on). */
    static final String[] SPECIAL = { null, "Inbox", "Outbox", "Trash", "Drafts", "Sent" };
    private static final int OUTBOX = 2, TRASH = 3, SENT = 5;

    private final File m_mailDir;
    private final Map<Integer, File> m_files = new HashMap<Integer, File>();
    private final List<Z7SyncItem> m_pendingDeletes = new ArrayList<Z7SyncItem>();
    /** Outbox mails waiting for their attachments, and the uploads by "syncId/filename". */
    private final Map<Integer, Z7Mail> m_outbox = new HashMap<Integer, Z7Mail>();
    private final Map<String, java.io.ByteArrayOutputStream> m_uploads = new HashMap<String, java.io.ByteArrayOutputStream>();
    private final java.util.Set<String> m_uploaded = new java.util.HashSet<String>();

    RelayMail(RelayServer server, RelayServer.Connection connection, String user, Z7TransportAddress self,
            Z7TransportAddress client) {
        super(server, connection, user, self, client, 256, new File(server.userDir(user), "mail"));
        m_mailDir = new File(server.userDir(user), "mail");
    }

    @Override
    Z7Result purge(Z7SyncItem item) {
        File dir = folderDir(item.getId());
        File[] files = dir == null ? null : dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        return dir == null ? Z7Result.Z7_E_NOT_FOUND : Z7Result.Z7_OK;
    }

    // ------------------------------------------------------------------ server to client

    /** Sends the differences between the mailbox and what the client knows; always answers a full refresh. */
    synchronized void scan(boolean full) {
        List<Z7SyncItem> changes = new ArrayList<Z7SyncItem>(m_pendingDeletes);
        m_pendingDeletes.clear();
        Map<Integer, String> now = new LinkedHashMap<Integer, String>();
        m_files.clear();
        for (File dir : folders()) {
            int folderId = folderId(dir.getName());
            now.put(folderId, "folder|" + dir.getName());
            if (folderId > 100 && !now.get(folderId).equals(m_known.get(folderId))) {
                Z7SyncItem item = newItem(0, folderId, 1);
                item.setUpdateType(m_known.containsKey(folderId) ? 2 : 1);
                Z7Folder folder = new Z7Folder();
                folder.setFolderName(dir.getName());
                folder.setCompleteObject();
                item.setItemData(folder);
                changes.add(item);
            }
        }
        for (File dir : folders()) {
            File[] files = dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (!f.isFile() || f.getName().startsWith(".")) {
                    continue;
                }
                int id = itemId(f.getName());
                m_files.put(id, f);
                String state = folderId(dir.getName()) + "|" + flags(f) + "|" + f.lastModified();
                now.put(id, state);
                if (!state.equals(m_known.get(id))) {
                    changes.add(mailItem(id, f, m_known.containsKey(id) ? 2 : 1, false));
                }
            }
        }
        sendChanges(changes, now, full);
    }

    private Z7SyncItem mailItem(int id, File f, int updateType, boolean withBody) {
        Z7SyncItem item = newItem(folderId(f.getParentFile().getName()), id, ITEM_TYPE);
        item.setUpdateType(updateType);
        item.setItemData(toMail(f, withBody));
        return item;
    }

    // ------------------------------------------------------------------ client to server

    @Override
    Z7Result apply(Z7SyncItem item) throws IOException {
        return item.getDataType() == 1 ? applyFolder(item) : applyMail(item);
    }

    private Z7Result applyFolder(Z7SyncItem item) {
        File dir = folderDir(item.getId());
        int op = item.getUpdateType();
        if (op == 1 || op == 2) {
            String name = new Z7Folder(item.getItemData()).getFolderName();
            if (name == null || name.contains("/") || name.startsWith(".")) {
                return Z7Result.Z7_E_INVALID_DATA;
            }
            File target = new File(m_mailDir, name);
            if (dir != null && !dir.equals(target)) {
                dir.renameTo(target);
            }
            target.mkdirs();
            synchronized (m_index) {
                m_index.setProperty("folder." + name, Integer.toString(item.getId()));
            }
            m_known.put(item.getId(), "folder|" + name);
        } else if (op == 3 || op == 9) {
            if (dir == null) {
                return Z7Result.Z7_OK;
            }
            File[] files = dir.listFiles();
            File trash = new File(m_mailDir, SPECIAL[TRASH]);
            trash.mkdirs();
            for (File f : files == null ? new File[0] : files) {
                f.renameTo(new File(trash, f.getName()));
            }
            dir.delete();
            m_known.remove(item.getId());
        }
        return Z7Result.Z7_OK;
    }

    private Z7Result applyMail(Z7SyncItem item) throws IOException {
        int op = item.getUpdateType();
        int id = item.getId();
        File file = file(id);
        if (op == 1) {
            Z7Mail mail = new Z7Mail(item.getItemData());
            if (item.getParentFolderId() == OUTBOX) {
                m_outbox.put(id, mail);
                deliverIfComplete(id);
                Z7SyncItem gone = newItem(OUTBOX, id, ITEM_TYPE);
                gone.setUpdateType(3);
                m_pendingDeletes.add(gone);
                return Z7Result.Z7_OK;
            }
            File dir = folderDir(item.getParentFolderId());
            if (dir == null) {
                return Z7Result.Z7_E_NOT_FOUND;
            }
            File f = write(dir, compose(mail, userEmail()), !mail.getUnread());
            synchronized (m_index) {
                m_index.setProperty("id." + f.getName(), Integer.toString(id));
            }
            m_files.put(id, f);
            m_known.put(id, folderId(dir.getName()) + "|" + flags(f) + "|" + f.lastModified());
            return Z7Result.Z7_OK;
        }
        if (op == 6) { // pruned on the client only: the message stays here
            return Z7Result.Z7_OK;
        }
        if (file == null || !file.exists()) {
            return op == 3 || op == 9 ? Z7Result.Z7_OK : Z7Result.Z7_E_NOT_FOUND;
        }
        if (op == 3 || op == 9) {
            File trash = new File(m_mailDir, SPECIAL[TRASH]);
            if (op == 9 || file.getParentFile().equals(trash)) {
                file.delete();
                m_files.remove(id);
                m_known.remove(id);
            } else {
                trash.mkdirs();
                File moved = new File(trash, file.getName());
                file.renameTo(moved);
                m_files.put(id, moved);
                m_known.put(id, folderId(trash.getName()) + "|" + flags(moved) + "|" + moved.lastModified());
            }
            return Z7Result.Z7_OK;
        }
        IntArrayMap data = item.getItemData();
        if (data != null) {
            Z7Mail mail = new Z7Mail(data);
            String flags = flags(file);
            if (mail.hasUnread()) {
                flags = mail.getUnread() ? flags.replace("R", "") : (flags.contains("R") ? flags : flags + "R");
            }
            if (mail.hasFollowUpStatus()) {
                flags = mail.getFollowUpStatus() != 0 ? (flags.contains("F") ? flags : flags + "F") : flags.replace("F", "");
            }
            setFlags(file, flags);
            if (mail.isCompleteObject()) { // an edited draft
                Files.write(file.toPath(), compose(mail, userEmail()).getBytes(StandardCharsets.UTF_8));
            }
        }
        File dir = item.hasParentFolderId() ? folderDir(item.getParentFolderId()) : null;
        if (dir != null && !dir.equals(file.getParentFile())) {
            File moved = new File(dir, file.getName());
            file.renameTo(moved);
            file = moved;
            m_files.put(id, moved);
        }
        m_known.put(id, folderId(file.getParentFile().getName()) + "|" + flags(file) + "|" + file.lastModified());
        return Z7Result.Z7_OK;
    }

    /**
     * Sends a mail from the outbox once its attachments have been uploaded (254): a copy in Sent, and one in
     * the Inbox of every recipient this relay knows.
     */
    private void deliverIfComplete(int id) throws IOException {
        Z7Mail mail = m_outbox.get(id);
        List<?> attachments = mail == null ? null : mail.getAttachmentList();
        List<Object[]> parts = new ArrayList<Object[]>();
        for (Object o : attachments == null ? new ArrayList<Object>() : attachments) {
            Z7SyncAttachment a = new Z7SyncAttachment((IntArrayMap) o);
            String key = m_uploads.containsKey(id + "/" + a.getFilename()) ? id + "/" + a.getFilename() : id + "/";
            if (!m_uploaded.contains(key)) {
                return;
            }
            parts.add(new Object[] { a.getFilename(), a.getContentType() != null ? a.getContentType() : "application/octet-stream", key });
        }
        if (mail == null) {
            return;
        }
        for (Object[] part : parts) {
            m_uploaded.remove(part[2]);
            part[2] = m_uploads.remove(part[2]).toByteArray();
        }
        m_outbox.remove(id);
        String text = compose(mail, userEmail(), parts);
        write(new File(m_mailDir, SPECIAL[SENT]), text, true);
        for (int type = 0; type <= 2; type++) {
            for (int i = 0; i < mail.getRecipientCount(type); i++) {
                String[] user = m_server.findUser(mail.getRecipient(type, i).getAddress());
                if (user != null) {
                    write(new File(new File(m_server.userDir(user[0]), "mail"), SPECIAL[1]), text, false);
                    m_logger.info(m_user + " delivered mail to " + user[0]);
                }
            }
        }
    }

    public synchronized Z7Result setObjectInfo(Object objectId, int totalSize, Object info, boolean[] completed) {
        completed[0] = false;
        return objectId instanceof IntArrayMap ? Z7Result.Z7_OK : Z7Result.Z7_S_NOTHING_TO_DO;
    }

    public synchronized Z7Result setObjectData(Object objectId, int offset, byte[] data, int totalSize, boolean last,
            boolean[] completed) {
        if (!(objectId instanceof IntArrayMap)) {
            return Z7Result.Z7_S_NOTHING_TO_DO;
        }
        IntArrayMap id = (IntArrayMap) objectId;
        int syncId = id.getInt(Z7Constants.Z7_KEY_SYNC_ID, -1);
        String key = syncId + "/" + id.getString(Z7Constants.Z7_KEY_SYNC_FILENAME, "");
        java.io.ByteArrayOutputStream buffer = m_uploads.get(key);
        if (buffer == null || offset == 0) {
            m_uploads.put(key, buffer = new java.io.ByteArrayOutputStream());
        }
        if (offset != buffer.size()) {
            return Z7Result.Z7_E_INVALID_DATA;
        }
        if (data != null) {
            buffer.write(data, 0, data.length);
        }
        completed[0] = last;
        if (last) {
            m_uploaded.add(key);
            try {
                deliverIfComplete(syncId);
            } catch (IOException e) {
                m_logger.warn("failed to send mail " + syncId, e);
                return Z7Result.Z7_E_FAIL;
            }
        }
        return Z7Result.Z7_OK;
    }

    public Z7Result releaseReceiverResources(Object objectId) {
        return Z7Result.Z7_OK;
    }

    @Override
    List<Z7SyncItem> itemData(List<?> items) {
        List<Z7SyncItem> answers = new ArrayList<Z7SyncItem>();
        for (Object o : items == null ? new ArrayList<Object>() : items) {
            Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
            File f = file(item.getId());
            if (f != null && f.exists()) {
                answers.add(mailItem(item.getId(), f, 5, true));
            } else {
                answers.add(result(item, Z7Result.Z7_E_NOT_FOUND));
            }
        }
        return answers;
    }

    // ------------------------------------------------------------------ mailbox files

    private String userEmail() {
        String[] u = m_server.findUser(m_user);
        return u != null ? u[2] : m_user;
    }

    private List<File> folders() {
        List<File> list = new ArrayList<File>();
        for (int i = 1; i < SPECIAL.length; i++) {
            if (i != OUTBOX) {
                new File(m_mailDir, SPECIAL[i]).mkdirs();
            }
        }
        File[] dirs = m_mailDir.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            if (d.isDirectory() && !d.getName().equals(SPECIAL[OUTBOX]) && !d.getName().startsWith(".")) {
                list.add(d);
            }
        }
        return list;
    }

    /** The message file with this item id, looked up again in the folders when not known yet. */
    private File file(int id) {
        if (!m_files.containsKey(id)) {
            for (File dir : folders()) {
                File[] files = dir.listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.isFile() && !f.getName().startsWith(".")) {
                        m_files.put(itemId(f.getName()), f);
                    }
                }
            }
        }
        return m_files.get(id);
    }

    private File folderDir(int folderId) {
        for (File d : folders()) {
            if (folderId(d.getName()) == folderId) {
                return d;
            }
        }
        return null;
    }

    private int folderId(String name) {
        for (int i = 1; i < SPECIAL.length; i++) {
            if (SPECIAL[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return number("folder." + name, "nextFolder", 101);
    }

    private String flags(File f) {
        synchronized (m_index) {
            return m_index.getProperty("flags." + f.getName(), "");
        }
    }

    private void setFlags(File f, String flags) {
        synchronized (m_index) {
            m_index.setProperty("flags." + f.getName(), flags);
        }
    }

    private File write(File dir, String text, boolean read) throws IOException {
        dir.mkdirs();
        File f = new File(dir, System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".eml");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (read) {
            Properties index = index(dir.getParentFile());
            synchronized (index) {
                index.setProperty("flags." + f.getName(), "R");
                store(index, dir.getParentFile());
            }
        }
        return f;
    }

    // ------------------------------------------------------------------ RFC822

    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

    /** A parsed message: headers, the first text part and the attachments as {name, mime type, bytes}. */
    static final class Message {
        final Map<String, String> m_headers = new HashMap<String, String>();
        String m_type = "text/plain";
        String m_body;
        final List<Object[]> m_attachments = new ArrayList<Object[]>();
    }

    static Message parse(String raw) {
        Message m = new Message();
        walk(raw.replace("\r\n", "\n"), m, true);
        if (m.m_body == null) {
            m.m_body = "";
        }
        return m;
    }

    private static void walk(String text, Message m, boolean top) {
        int split = text.indexOf("\n\n");
        Map<String, String> headers = top ? m.m_headers : new HashMap<String, String>();
        String last = null;
        for (String line : (split < 0 ? text : text.substring(0, split)).split("\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                headers.put(last, headers.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = RelayServer.lower(line.substring(0, line.indexOf(':')).trim());
                headers.put(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        String body = split < 0 ? "" : text.substring(split + 2);
        String type = headers.containsKey("content-type") ? headers.get("content-type") : "text/plain";
        String boundary = param(type, "boundary");
        String name = param(headers.containsKey("content-disposition") ? headers.get("content-disposition") : "", "filename");
        name = name != null ? name : param(type, "name");
        String encoding = RelayServer.lower(headers.get("content-transfer-encoding"));
        if (RelayServer.lower(type).startsWith("multipart/") && boundary != null) {
            String[] parts = body.split(java.util.regex.Pattern.quote("--" + boundary));
            for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
                walk(parts[i].startsWith("\n") ? parts[i].substring(1) : parts[i], m, false);
            }
        } else if (name != null || RelayServer.lower(headers.get("content-disposition")).startsWith("attachment")) {
            byte[] data = encoding.equals("base64") ? java.util.Base64.getMimeDecoder().decode(body.trim())
                    : body.getBytes(StandardCharsets.UTF_8);
            m.m_attachments.add(new Object[] { name != null ? name : "attachment" + m.m_attachments.size(), type.split(";")[0].trim(), data });
        } else if (m.m_body == null && RelayServer.lower(type).startsWith("text/")) {
            m.m_type = RelayServer.lower(type).startsWith("text/html") ? "text/html" : "text/plain";
            m.m_body = encoding.equals("base64") ? new String(java.util.Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8)
                    : encoding.equals("quoted-printable") ? quotedPrintable(body) : body;
        }
    }

    private static String param(String header, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?i)" + name + "=\"?([^\";]+)\"?").matcher(header);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String quotedPrintable(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = s.replace("=\n", "").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '=' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Message read(File f) {
        try {
            return parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return parse("");
        }
    }

    /** The message file as a Z7Mail; the body only when asked for or short (longer ones come by data transfer). */
    private Z7Mail toMail(File f, boolean withBody) {
        Message m = read(f);
        Map<String, String> headers = m.m_headers;
        Z7Mail mail = new Z7Mail();
        mail.setSubject(headers.containsKey("subject") ? headers.get("subject") : "");
        if (headers.containsKey("from")) {
            mail.setSender(address(headers.get("from")));
        }
        for (String[] r : new String[][] { { "to", "0" }, { "cc", "1" } }) {
            if (headers.containsKey(r[0])) {
                for (String a : headers.get(r[0]).split(",")) {
                    if (a.trim().length() > 0) {
                        mail.addRecipient(Integer.parseInt(r[1]), address(a));
                    }
                }
            }
        }
        Date date = null;
        try {
            date = headers.containsKey("date") ? new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(headers.get("date")) : null;
        } catch (java.text.ParseException e) {
            // unparsable date: the file's time
        }
        mail.setDeliveryTime(date != null ? date : new Date(f.lastModified()));
        if (headers.containsKey("message-id")) {
            mail.setInternetMessageId(headers.get("message-id"));
        }
        String thread = headers.containsKey("references") ? headers.get("references").split("\\s+")[0]
                : headers.containsKey("in-reply-to") ? headers.get("in-reply-to") : headers.get("message-id");
        mail.setConversationId(thread != null ? thread : f.getName()); // the thread's first message
        String flags = flags(f);
        mail.setUnread(!flags.contains("R"));
        mail.setFollowUpStatus(flags.contains("F") ? 2 : 0);
        mail.setSize((int) f.length());
        mail.setPreview(m.m_body.length() > 200 ? m.m_body.substring(0, 200) : m.m_body);
        mail.setContentType(m.m_type);
        mail.addAvailableContentType(m.m_type);
        for (Object[] a : m.m_attachments) {
            int size = ((byte[]) a[2]).length;
            mail.addAttachment((String) a[0], size, size, (String) a[1], true);
        }
        if (withBody || m.m_body.length() <= 2048) {
            mail.setBody(m.m_body);
            mail.setCompleteObject();
        }
        return mail;
    }

    // ------------------------------------------------------------------ data transfer (254)

    /** Bytes of a body (sync id and content type) or an attachment (sync id and file name), or null. */
    private synchronized byte[] object(Object objectId) {
        if (!(objectId instanceof IntArrayMap)) {
            return null;
        }
        IntArrayMap id = (IntArrayMap) objectId;
        File f = file(id.getInt(Z7Constants.Z7_KEY_SYNC_ID, -1));
        if (f == null || !f.exists()) {
            return null;
        }
        Message m = read(f);
        String name = id.getString(Z7Constants.Z7_KEY_SYNC_FILENAME);
        if (name == null) {
            return m.m_body.getBytes(StandardCharsets.UTF_8);
        }
        for (Object[] a : m.m_attachments) {
            if (name.equals(a[0])) {
                return (byte[]) a[2];
            }
        }
        return null;
    }

    public Z7Result getObjectInfo(Object objectId, int[] size, Object[] metadata) {
        byte[] data = object(objectId);
        if (data == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        size[0] = data.length;
        return Z7Result.Z7_OK;
    }

    public Z7Result getObjectData(Object objectId, int offset, int max, byte[][] buf, int[] length, boolean[] end) {
        byte[] data = object(objectId);
        if (data == null || offset < 0 || offset > data.length) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        int to = max > 0 ? Math.min(data.length, offset + max) : data.length;
        buf[0] = java.util.Arrays.copyOfRange(data, offset, to);
        length[0] = data.length;
        end[0] = to >= data.length;
        return Z7Result.Z7_OK;
    }

    public Z7Result releaseProviderResources(Object objectId) {
        return Z7Result.Z7_OK;
    }

    private static Z7MailAddress address(String s) {
        s = s.trim();
        int lt = s.indexOf('<');
        String addr = lt >= 0 ? s.substring(lt + 1, s.indexOf('>', lt) > lt ? s.indexOf('>', lt) : s.length()) : s;
        String name = lt > 0 ? s.substring(0, lt).replace("\"", "").trim() : "";
        return new Z7MailAddress(0, addr.trim(), name.length() > 0 ? name : addr.trim(), 0);
    }

    private static String format(Z7MailAddress a) {
        String name = a.getDisplayName();
        return name != null && name.length() > 0 && !name.equals(a.getAddress()) ? "\"" + name + "\" <" + a.getAddress() + ">"
                : a.getAddress();
    }

    static String compose(Z7Mail mail, String from) {
        return compose(mail, from, new ArrayList<Object[]>());
    }

    /** An RFC822 text of the mail, from the given address when the mail names no sender; attachments as {name, type, bytes}. */
    static String compose(Z7Mail mail, String from, List<Object[]> attachments) {
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(mail.hasSender() ? format(mail.getSender()) : from).append("\r\n");
        String[] names = { "To", "Cc", "Bcc" };
        for (int type = 0; type <= 2; type++) {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < mail.getRecipientCount(type); i++) {
                list.append(list.length() > 0 ? ", " : "").append(format(mail.getRecipient(type, i)));
            }
            if (list.length() > 0 && type < 2) {
                sb.append(names[type]).append(": ").append(list).append("\r\n");
            }
        }
        sb.append("Subject: ").append(mail.hasSubject() ? mail.getSubject() : "").append("\r\n");
        sb.append("Date: ").append(new SimpleDateFormat(DATE_FORMAT, Locale.US)
                .format(mail.hasDeliveryTime() ? mail.getDeliveryTime() : new Date())).append("\r\n");
        sb.append("Message-ID: ").append(mail.hasInternetMessageId() ? mail.getInternetMessageId()
                : "<" + UUID.randomUUID() + "@relay.local>").append("\r\n");
        String type = "Content-Type: " + (mail.hasContentType() ? mail.getContentType() : "text/plain") + "; charset=UTF-8\r\n\r\n";
        String boundary = "relay-" + UUID.randomUUID();
        if (!attachments.isEmpty()) {
            sb.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--")
                    .append(boundary).append("\r\n");
        }
        sb.append(type).append(mail.hasBody() ? mail.getBody() : "");
        for (Object[] a : attachments) {
            sb.append("\r\n--").append(boundary).append("\r\nContent-Type: ").append(a[1]).append("; name=\"").append(a[0])
                    .append("\"\r\nContent-Disposition: attachment; filename=\"").append(a[0])
                    .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                    .append(java.util.Base64.getMimeEncoder().encodeToString((byte[]) a[2]));
        }
        if (!attachments.isEmpty()) {
            sb.append("\r\n--").append(boundary).append("--\r\n");
        }
        return sb.toString();
    }
}
