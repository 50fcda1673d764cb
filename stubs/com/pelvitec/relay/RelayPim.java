// Stands in for the relay's calendar and contacts connectors (contents 257 and 258, not served here): syncs a user's
// users/<name>/calendar/*.ics (one event a file) and users/<name>/contacts/*.vcf (one vCard a file) with a client's
// calendar and contacts, both ways, in the app's sync packages.
package com.pelvitec.relay;

import com.pelvitec.contact.Z7Contact;
import com.pelvitec.contact.Z7ContactParameter;
import com.pelvitec.contact.Z7ContactParameterMap;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One client account's view of a user's calendar or contacts folder: each file is an item (parent folder 0), its
 * index and what the client was told are kept in {@code users/<name>/.calendar} or {@code .contacts}. Events carry
 * SUMMARY, LOCATION, DESCRIPTION, DTSTART and DTEND (UTC, or dates for all-day events); cards FN, N, TEL and EMAIL.
 */
final class RelayPim extends RelaySync {

    static final int CALENDAR = 257, CONTACTS = 258;
    /** Contact fields: the name (a map of vCard's N parts: 0 family, 1 given, 2 middle, 3 prefix, 4 suffix), phones, e-mails. */
    private static final int NAME = 1, PHONES = 4, EMAILS = 5;

    private final boolean m_calendar;
    private final File m_dir;
    /** The files by item id, as the last scan found them. */
    private Map<Integer, File> m_files = new LinkedHashMap<Integer, File>();

    RelayPim(RelayServer server, RelayServer.Connection connection, String user, Z7TransportAddress self,
            Z7TransportAddress client, int content) {
        super(server, connection, user, self, client, content,
                new File(server.userDir(user), content == CALENDAR ? ".calendar" : ".contacts"));
        m_calendar = content == CALENDAR;
        m_dir = new File(server.userDir(user), m_calendar ? "calendar" : "contacts");
    }

    // ------------------------------------------------------------------ server to client

    @Override
    synchronized void scan(boolean full) {
        List<Z7SyncItem> changes = new ArrayList<Z7SyncItem>();
        Map<Integer, String> now = new LinkedHashMap<Integer, String>();
        m_files = files();
        for (Map.Entry<Integer, File> e : m_files.entrySet()) {
            int id = e.getKey();
            now.put(id, "0|" + e.getValue().lastModified());
            if (!now.get(id).equals(m_known.get(id))) {
                changes.add(item(id, e.getValue(), m_known.containsKey(id) ? 2 : 1));
            }
        }
        sendChanges(changes, now, full);
    }

    private Map<Integer, File> files() {
        Map<Integer, File> found = new LinkedHashMap<Integer, File>();
        File[] files = m_dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile() && f.getName().endsWith(m_calendar ? ".ics" : ".vcf")) {
                found.put(itemId(f.getName()), f);
            }
        }
        return found;
    }

    private Z7SyncItem item(int id, File f, int updateType) {
        Z7SyncItem item = newItem(0, id, ITEM_TYPE);
        item.setUpdateType(updateType);
        Z7SyncItemData data = read(f);
        data.setCompleteObject();
        item.setItemData(data);
        return item;
    }

    @Override
    List<Z7SyncItem> itemData(List<?> items) {
        List<Z7SyncItem> answers = new ArrayList<Z7SyncItem>();
        for (Object o : items == null ? new ArrayList<Object>() : items) {
            Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
            File f = m_files.get(item.getId());
            answers.add(f != null && f.exists() ? item(item.getId(), f, 5) : result(item, Z7Result.Z7_E_NOT_FOUND));
        }
        return answers;
    }

    // ------------------------------------------------------------------ client to server

    @Override
    Z7Result apply(Z7SyncItem item) throws IOException {
        int op = item.getUpdateType();
        File f = m_files.containsKey(item.getId()) ? m_files.get(item.getId()) : files().get(item.getId());
        if (op == 3 || op == 9) {
            if (f != null) {
                f.delete();
                m_files.remove(item.getId());
            }
            m_known.remove(item.getId());
            return Z7Result.Z7_OK;
        }
        if (op != 1 && op != 2 || item.getItemData() == null) {
            return op == 6 ? Z7Result.Z7_OK : Z7Result.Z7_E_INVALID_DATA; // pruned on the client only: the file stays
        }
        IntArrayMap data = f != null && !new Z7SyncItemData(item.getItemData()).isCompleteObject() ? read(f) : new IntArrayMap();
        data.putAll(item.getItemData()); // a partial change carries the fields that changed
        if (f == null) {
            m_dir.mkdirs();
            f = new File(m_dir, UUID.randomUUID() + (m_calendar ? ".ics" : ".vcf"));
            synchronized (m_index) {
                m_index.setProperty("id." + f.getName(), Integer.toString(item.getId()));
            }
            m_files.put(item.getId(), f);
        }
        String uid = f.getName().substring(0, f.getName().lastIndexOf('.'));
        Files.write(f.toPath(), (m_calendar ? ics(new Z7Appointment(data), uid) : vcard(new Z7Contact(data)))
                .getBytes(StandardCharsets.UTF_8));
        m_known.put(item.getId(), "0|" + f.lastModified());
        return Z7Result.Z7_OK;
    }

    // ------------------------------------------------------------------ files

    private Z7SyncItemData read(File f) {
        List<String[]> lines = new ArrayList<String[]>();
        try {
            // unfolded lines as {name, parameters, value, escaped value}
            for (String line : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n")
                    .replace("\n ", "").split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String[] head = line.substring(0, colon).split(";", 2);
                    lines.add(new String[] { head[0].trim().toUpperCase(Locale.ROOT), head.length > 1 ? head[1] : "",
                            unescape(line.substring(colon + 1).trim()), line.substring(colon + 1).trim() });
                }
            }
        } catch (IOException e) {
            // unreadable file: an empty item
        }
        return m_calendar ? event(lines) : contact(lines);
    }

    private static Z7Appointment event(List<String[]> lines) {
        Z7Appointment a = new Z7Appointment();
        for (String[] l : lines) {
            if (l[0].equals("SUMMARY")) {
                a.setSummary(l[2]);
            } else if (l[0].equals("LOCATION")) {
                a.setLocation(l[2]);
            } else if (l[0].equals("DESCRIPTION")) {
                a.setDescription(l[2]);
            } else if (l[0].equals("DTSTART") || l[0].equals("DTEND")) {
                boolean day = l[2].length() == 8;
                Date d = parse(l[2]);
                if (d != null && l[0].equals("DTSTART")) {
                    a.setStartTime(d);
                    a.setAllDay(day);
                } else if (d != null) {
                    a.setEndTime(d);
                }
            }
        }
        return a;
    }

    private static String ics(Z7Appointment a, String uid) {
        boolean day = a.hasAllDay() && a.isAllDay();
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//relay stand-in//EN\r\nBEGIN:VEVENT\r\n");
        sb.append("UID:").append(uid).append("\r\n");
        line(sb, "SUMMARY", a.getSummary());
        line(sb, "LOCATION", a.getLocation());
        line(sb, "DESCRIPTION", a.getDescription());
        if (a.getStartTime() != null) {
            sb.append(day ? "DTSTART;VALUE=DATE:" : "DTSTART:").append(format(a.getStartTime(), day)).append("\r\n");
        }
        if (a.getEndTime() != null) {
            sb.append(day ? "DTEND;VALUE=DATE:" : "DTEND:").append(format(a.getEndTime(), day)).append("\r\n");
        }
        return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }

    private static Z7Contact contact(List<String[]> lines) {
        Z7Contact c = new Z7Contact();
        for (String[] l : lines) {
            if (l[0].equals("FN")) {
                c.forceDefaultValue(0, l[2]);
            } else if (l[0].equals("N")) {
                String[] parts = Arrays.copyOf(l[3].split("(?<!\\\\);", -1), 5);
                IntArrayMap name = new IntArrayMap();
                for (int i = 0; i < 5; i++) {
                    name.put(i, parts[i] == null ? "" : unescape(parts[i]));
                }
                c.forceDefaultValue(NAME, name);
            } else if (l[0].equals("TEL") || l[0].equals("EMAIL")) {
                Z7ContactParameterMap types = new Z7ContactParameterMap();
                Z7ContactParameter type = new Z7ContactParameter();
                for (String t : l[1].toUpperCase(Locale.ROOT).replace("TYPE=", "").split("[;,]")) {
                    if (t.trim().length() > 0) {
                        type.ensureValueExists(t.trim());
                    }
                }
                types.setParameter(0, type);
                c.accessValueList(l[0].equals("TEL") ? PHONES : EMAILS).add(types, l[2]);
            }
        }
        return c;
    }

    private static String vcard(Z7Contact c) {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        IntArrayMap name = c.getDefaultValue(NAME) instanceof IntArrayMap ? (IntArrayMap) c.getDefaultValue(NAME) : new IntArrayMap();
        String fn = c.getDefaultValue(0) != null ? c.getDefaultValue(0).toString()
                : (name.getString(1, "") + " " + name.getString(0, "")).trim();
        line(sb, "FN", fn);
        StringBuilder n = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            n.append(i > 0 ? ";" : "").append(escape(name.getString(i, "")));
        }
        sb.append("N:").append(n).append("\r\n");
        for (int field : new int[] { PHONES, EMAILS }) {
            List<?> values = c.hasValueList(field) ? c.getList(field) : new ArrayList<Object>();
            for (int i = 0; i + 1 < values.size(); i += 2) {
                List<?> types = values.get(i) instanceof IntArrayMap ? ((IntArrayMap) values.get(i)).getList(0) : null;
                StringBuilder t = new StringBuilder();
                for (Object o : types == null ? new ArrayList<Object>() : types) {
                    t.append(t.length() == 0 ? ";TYPE=" : ",").append(o);
                }
                sb.append(field == PHONES ? "TEL" : "EMAIL").append(t).append(':').append(escape(String.valueOf(values.get(i + 1))))
                        .append("\r\n");
            }
        }
        return sb.append("END:VCARD\r\n").toString();
    }

    private static void line(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(name).append(':').append(escape(value)).append("\r\n");
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        return s.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }

    private static SimpleDateFormat utc(boolean day) {
        SimpleDateFormat f = new SimpleDateFormat(day ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String format(Date d, boolean day) {
        return utc(day).format(d);
    }

    private static Date parse(String s) {
        try {
            return utc(s.length() == 8).parse(s.endsWith("Z") || s.length() == 8 ? s : s + "Z");
        } catch (ParseException e) {
            return null;
        }
    }
}
