// Stands in for an Exchange server's mailbox store (for the EAS stand-in server): a directory per user with a directory
// per folder (".folder" holds its type, name and parent), mail as RFC822 files with their flags, contacts and calendar
// items as WBXML ApplicationData documents, the out-of-office settings and each device's sync states.
package com.pelvitec.easserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

public class Mailbox {

    /** Server id, type and name of the folders a new mailbox gets. */
    private static final String[][] DEFAULT_FOLDERS = { { "1", "2", "Inbox" }, { "2", "3", "Drafts" },
            { "3", "4", "Deleted Items" }, { "4", "5", "Sent Items" }, { "5", "6", "Outbox" }, { "6", "9", "Contacts" },
            { "7", "8", "Calendar" }, { "8", "12", "Junk E-mail" } };

    final String mAddress;
    final String mName;
    private final File mDir;

    Mailbox(File dir, String address, String name) throws IOException {
        mDir = dir;
        mAddress = address;
        mName = name;
        if (!new File(dir, ".next").exists()) {
            for (String[] f : DEFAULT_FOLDERS) {
                Properties p = new Properties();
                p.setProperty("type", f[1]);
                p.setProperty("name", f[2]);
                p.setProperty("parent", "0");
                new File(dir, f[0]).mkdirs();
                save(p, new File(dir, f[0] + "/.folder"));
            }
            write(new File(dir, ".next"), "1".getBytes("UTF-8"));
        }
    }

    public String getAddress() {
        return mAddress;
    }

    // ---- folders

    /** Folder ids, in numeric order. */
    public synchronized List<String> folders() {
        List<String> ids = new ArrayList<String>();
        String[] names = mDir.list();
        for (String n : names == null ? new String[0] : names) {
            if (new File(mDir, n + "/.folder").isFile()) {
                ids.add(n);
            }
        }
        Collections.sort(ids, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        return ids;
    }

    /** type, name and parent of a folder, or null for an unknown id. */
    public synchronized Properties folder(String id) {
        File f = new File(mDir, safe(id) + "/.folder");
        return f.isFile() ? load(f) : null;
    }

    public int folderType(String id) {
        Properties p = folder(id);
        return p == null ? -1 : Integer.parseInt(p.getProperty("type"));
    }

    /** The id of the first folder of the given type, or null. */
    public String folderOfType(int type) {
        for (String id : folders()) {
            if (folderType(id) == type) {
                return id;
            }
        }
        return null;
    }

    static boolean isMailType(int type) {
        return type >= 1 && type <= 6 || type == 12;
    }

    // ---- items; server ids are "<folder>:<number>", numbers unique in the mailbox

    /** Item server ids of a folder, newest first. */
    public synchronized List<String> items(String folder) {
        List<Long> nums = new ArrayList<Long>();
        String[] names = new File(mDir, safe(folder)).list();
        for (String n : names == null ? new String[0] : names) {
            if (n.matches("\\d+\\.(eml|item)")) {
                nums.add(Long.parseLong(n.substring(0, n.indexOf('.'))));
            }
        }
        Collections.sort(nums, Collections.reverseOrder());
        List<String> ids = new ArrayList<String>();
        for (Long n : nums) {
            ids.add(folder + ":" + n);
        }
        return ids;
    }

    /** The file of an item, or null when there is none. */
    public synchronized File file(String serverId) {
        int sep = serverId == null ? -1 : serverId.indexOf(':');
        if (sep < 0) {
            return null;
        }
        String base = safe(serverId.substring(0, sep)) + "/" + safe(serverId.substring(sep + 1));
        File f = new File(mDir, base + ".eml");
        if (!f.isFile()) {
            f = new File(mDir, base + ".item");
        }
        return f.isFile() ? f : null;
    }

    public byte[] read(String serverId) throws IOException {
        File f = file(serverId);
        return f == null ? null : Files.readAllBytes(f.toPath());
    }

    /** Stores mail (RFC822) or an ApplicationData document in a folder and returns its server id. */
    public synchronized String store(String folder, byte[] data) throws IOException {
        File next = new File(mDir, ".next");
        long n = Long.parseLong(new String(Files.readAllBytes(next.toPath()), "UTF-8").trim());
        write(next, Long.toString(n + 1).getBytes("UTF-8"));
        boolean mail = isMailType(folderType(folder));
        write(new File(mDir, safe(folder) + "/" + n + (mail ? ".eml" : ".item")), data);
        EasServer.changed();
        return folder + ":" + n;
    }

    /** Replaces an item's content; false when it does not exist. */
    public synchronized boolean replace(String serverId, byte[] data) throws IOException {
        File f = file(serverId);
        if (f != null) {
            write(f, data);
            EasServer.changed();
        }
        return f != null;
    }

    public synchronized boolean delete(String serverId) {
        File f = file(serverId);
        if (f == null) {
            return false;
        }
        flagsFile(f).delete();
        EasServer.changed();
        return f.delete();
    }

    /** Moves an item with its flags and returns its new server id, or null when it does not exist. */
    public synchronized String move(String serverId, String folder) {
        File f = file(serverId);
        if (f == null || folder(folder) == null) {
            return null;
        }
        File to = new File(mDir, safe(folder) + "/" + f.getName());
        flagsFile(f).renameTo(flagsFile(to));
        f.renameTo(to);
        EasServer.changed();
        return folder + serverId.substring(serverId.indexOf(':'));
    }

    private static File flagsFile(File item) {
        return new File(item.getPath() + ".flags");
    }

    /** Mail flags: 1 read, 2 flagged for follow-up. */
    public synchronized int flags(String serverId) {
        File f = file(serverId);
        try {
            return f == null || !flagsFile(f).isFile() ? 0
                    : Integer.parseInt(new String(Files.readAllBytes(flagsFile(f).toPath()), "UTF-8").trim());
        } catch (IOException e) {
            return 0;
        }
    }

    public synchronized void setFlags(String serverId, int flags) throws IOException {
        File f = file(serverId);
        if (f != null) {
            write(flagsFile(f), Integer.toString(flags).getBytes("UTF-8"));
            EasServer.changed();
        }
    }

    /** What a device compares to see an item changed: the flags of mail, a checksum of other items. */
    public String signature(String serverId) throws IOException {
        File f = file(serverId);
        if (f == null) {
            return null;
        }
        if (f.getName().endsWith(".eml")) {
            return Integer.toString(flags(serverId));
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(f.toPath()));
        return Long.toString(crc.getValue());
    }

    /** Signatures of a folder's items, newest first, leaving out mail received before the cutoff. */
    public Map<String, String> signatures(String folder, long cutoff) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String id : items(folder)) {
            File f = file(id);
            if (f != null && (cutoff <= 0 || f.lastModified() >= cutoff || !f.getName().endsWith(".eml"))) {
                result.put(id, signature(id));
            }
        }
        return result;
    }

    /** Signatures of the folder hierarchy. */
    public Map<String, String> folderSignatures() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String id : folders()) {
            Properties p = folder(id);
            result.put(id, p.getProperty("parent") + "|" + p.getProperty("type") + "|" + p.getProperty("name"));
        }
        return result;
    }

    // ---- per-device state: sync keys with what the device holds, policy key

    public synchronized Properties state(String device, String name) {
        File f = new File(mDir, ".devices/" + safe(device) + "/" + safe(name));
        return f.isFile() ? load(f) : new Properties();
    }

    public synchronized void saveState(String device, String name, Properties p) throws IOException {
        File f = new File(mDir, ".devices/" + safe(device) + "/" + safe(name));
        f.getParentFile().mkdirs();
        save(p, f);
    }

    // ---- further addresses (".aliases", one a line), as Settings UserInformation reports them

    public synchronized List<String> aliases() throws IOException {
        File f = new File(mDir, ".aliases");
        return f.isFile() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    public synchronized void addAlias(String address) throws IOException {
        List<String> all = new ArrayList<String>(aliases());
        all.add(address);
        Files.write(new File(mDir, ".aliases").toPath(), all);
    }

    // ---- out of office

    public synchronized Properties oof() {
        File f = new File(mDir, ".oof");
        return f.isFile() ? load(f) : new Properties();
    }

    public synchronized void saveOof(Properties p) throws IOException {
        save(p, new File(mDir, ".oof"));
    }

    // ---- helpers

    static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9_.@-]", "_").replace("..", "_");
    }

    static Properties load(File f) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException e) {
            // an unreadable file counts as empty
        }
        return p;
    }

    static void save(Properties p, File f) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
    }

    static void write(File f, byte[] data) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
