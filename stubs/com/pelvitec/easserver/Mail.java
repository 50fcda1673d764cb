// Stands in for an Exchange server's view of a stored RFC822 mail (for the EAS stand-in server): headers, text and
// HTML bodies, attachments and a meeting (iCalendar) part, written as EAS email ApplicationData.
package com.pelvitec.easserver;

import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.Utility;

import org.apache.james.mime4j.codec.DecoderUtil;
import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.SingleBody;
import org.apache.james.mime4j.message.TextBody;
import org.apache.james.mime4j.parser.Field;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Mail {

    /** A TIME_ZONE_INFORMATION for UTC: no bias, no names, no daylight rules. */
    static final String UTC_TZI = java.util.Base64.getEncoder().encodeToString(new byte[172]);
    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;:\"'()\\[\\]]+@[^\\s<>,;:\"'()\\[\\]]+");

    /** Body options of a request: type 1 text, 2 HTML, 4 MIME; truncation -1 for none. */
    static class Options {
        int type = 1;
        int truncation = -1;
        boolean allOrNone;
        int preview;
        boolean mime;
        double version = 14.0;
    }

    final byte[] mRaw;
    private final Message mMessage;
    String mText;
    String mHtml;
    String mIcs;
    final List<Entity> mAttachments = new ArrayList<Entity>();

    Mail(byte[] raw) throws IOException {
        mRaw = raw;
        mMessage = new Message(new ByteArrayInputStream(raw));
        walk(mMessage);
    }

    private void walk(Entity e) throws IOException {
        Body body = e.getBody();
        String type = e.getMimeType();
        if (body instanceof Multipart) {
            for (BodyPart part : ((Multipart) body).getBodyParts()) {
                walk(part);
            }
        } else if ("text/calendar".equals(type) && mIcs == null) {
            mIcs = text(e);
        } else if (e.getFilename() != null || "attachment".equals(e.getDispositionType()) || body instanceof Message
                || !type.startsWith("text/")) {
            mAttachments.add(e);
        } else if ("text/html".equals(type) && mHtml == null) {
            mHtml = text(e);
        } else if (mText == null && "text/plain".equals(type)) {
            mText = text(e);
        }
    }

    private static String text(Entity e) throws IOException {
        if (!(e.getBody() instanceof TextBody)) {
            return new String(bytes(e), "UTF-8");
        }
        StringBuilder sb = new StringBuilder();
        Reader r = ((TextBody) e.getBody()).getReader();
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    static byte[] bytes(Entity e) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Body body = e.getBody();
        if (body instanceof SingleBody) {
            ((SingleBody) body).writeTo(out);
        } else if (body instanceof Message) {
            ((Message) body).writeTo(out);
        }
        return out.toByteArray();
    }

    /** A decoded, unfolded header, or null. */
    String header(String name) {
        Field f = mMessage.getHeader().getField(name);
        return f == null ? null : DecoderUtil.decodeEncodedWords(f.getBody()).trim();
    }

    static List<String> addresses(String value) {
        List<String> result = new ArrayList<String>();
        Matcher m = ADDRESS.matcher(value == null ? "" : value);
        while (m.find()) {
            result.add(m.group().toLowerCase());
        }
        return result;
    }

    String attachmentName(int i) {
        Entity e = mAttachments.get(i);
        if (e.getFilename() != null) {
            return e.getFilename();
        }
        return e.getBody() instanceof Message ? ((Message) e.getBody()).getSubject() + ".eml" : "attachment" + (i + 1);
    }

    /** The plain text body, made from the HTML body when there is no text part. */
    String plain() {
        if (mText != null || mHtml == null) {
            return mText == null ? "" : mText;
        }
        return mHtml.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", "").replaceAll("(?i)<br[^>]*>|</p>", "\n")
                .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    /** iCalendar properties: name to {parameters, value}; the first occurrence wins. */
    Map<String, String[]> ics() {
        Map<String, String[]> props = new HashMap<String, String[]>();
        if (mIcs != null) {
            for (String line : mIcs.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
                int colon = line.indexOf(':');
                int semi = line.indexOf(';');
                if (colon > 0) {
                    int nameEnd = semi > 0 && semi < colon ? semi : colon;
                    String name = line.substring(0, nameEnd).toUpperCase();
                    if (!props.containsKey(name)) {
                        props.put(name, new String[] { line.substring(nameEnd, colon), line.substring(colon + 1) });
                    }
                }
            }
        }
        return props;
    }

    static String icsValue(Map<String, String[]> ics, String name) {
        String[] v = ics.get(name);
        return v == null ? null : v[1].replace("\\n", "\n").replace("\\N", "\n").replaceAll("\\\\([,;\\\\])", "$1");
    }

    static long icsTime(Map<String, String[]> ics, String name) {
        String v = icsValue(ics, name);
        if (v == null) {
            return 0;
        }
        return Utility.parseDateTimeToMillis(v.length() == 8 ? v + "T000000Z" : v);
    }

    String messageClass() {
        Map<String, String[]> ics = ics();
        String method = icsValue(ics, "METHOD");
        if ("REQUEST".equalsIgnoreCase(method)) {
            return "IPM.Schedule.Meeting.Request";
        } else if ("CANCEL".equalsIgnoreCase(method)) {
            return "IPM.Schedule.Meeting.Canceled";
        } else if ("REPLY".equalsIgnoreCase(method) && ics.get("ATTENDEE") != null) {
            String p = ics.get("ATTENDEE")[0].toUpperCase();
            return "IPM.Schedule.Meeting.Resp." + (p.contains("DECLINED") ? "Neg" : p.contains("TENTATIVE") ? "Tent" : "Pos");
        }
        return "IPM.Note";
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /**
     * The GlobalObjId of a meeting: the fixed class id, no instance date, and the iCalendar UID as
     * "vCal-Uid" data.
     */
    static String globalObjId(String uid) throws IOException {
        byte[] u = uid.getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 4, 0, 0, 0, (byte) 0x82, 0, (byte) 0xE0, 0, 0x74, (byte) 0xC5, (byte) 0xB7, 0x10, 0x1A,
                (byte) 0x82, (byte) 0xE0, 8 });
        out.write(new byte[20]);
        int size = 13 + u.length;
        out.write(new byte[] { (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
        out.write("vCal-Uid".getBytes("UTF-8"));
        out.write(new byte[] { 1, 0, 0, 0 });
        out.write(u);
        out.write(0);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void put(Serializer s, int tag, String value) throws IOException {
        if (value != null && value.length() > 0) {
            s.data(tag, value);
        }
    }

    /**
     * Writes the mail's properties inside the given element (ApplicationData, Search or
     * ItemOperations Properties). Attachment file references are "serverId:index".
     */
    void write(Serializer s, int dataTag, String serverId, int flags, long received, Options o) throws IOException {
        s.start(dataTag);
        put(s, 150, header("To")); // To
        put(s, 151, header("Cc")); // Cc
        put(s, 152, header("From")); // From
        s.data(148, header("Subject") == null ? "" : header("Subject")); // Subject
        put(s, 153, header("Reply-To")); // ReplyTo
        s.data(143, date(received)); // DateReceived
        put(s, 145, header("To")); // DisplayTo
        String imp = header("Importance"), prio = header("X-Priority");
        s.data(146, imp != null ? (imp.equalsIgnoreCase("high") ? "2" : imp.equalsIgnoreCase("low") ? "0" : "1") // Importance
                : prio != null && prio.matches("[12].*") ? "2" : prio != null && prio.matches("[45].*") ? "0" : "1");
        s.data(149, (flags & 1) != 0 ? "1" : "0"); // Read
        if (o.version < 12) {
            writeBody25(s, serverId, o);
        } else {
            writeAttachments(s, serverId);
            writeBody(s, o);
        }
        s.data(147, messageClass()); // MessageClass
        writeMeetingRequest(s);
        s.data(185, "65001"); // InternetCPID
        if (o.version >= 12) {
            if ((flags & 2) != 0) {
                s.start(186).data(187, "2").data(189, "Follow up").end(); // Flag, FlagStatus, FlagType
            } else {
                s.tag(186);
            }
            s.data(188, "urn:content-classes:message"); // ContentClass
            s.data(1110, mHtml != null ? "2" : "1"); // NativeBodyType
        }
        if (o.version >= 14) {
            // ConversationId: the thread of the subject without reply/forward prefixes; ConversationIndex: the time
            String topic = (header("Subject") == null ? "" : header("Subject")).replaceAll("(?i)^((re|fwd?|aw|wg)\\s*:\\s*)+", "");
            s.data(1417, String.format("%08x", topic.trim().toLowerCase().hashCode()));
            s.data(1418, Long.toHexString(received / 1000));
        }
        s.end();
    }

    private void writeBody25(Serializer s, String serverId, Options o) throws IOException {
        if (o.mime) {
            String mime = new String(mRaw, "UTF-8");
            boolean cut = o.truncation >= 0 && mime.length() > o.truncation;
            s.data(183, cut ? "1" : "0"); // MIMETruncated
            s.data(184, mRaw.length); // MIMESize
            s.data(182, cut ? mime.substring(0, o.truncation) : mime); // MIMEData
        } else {
            String text = plain();
            boolean cut = o.truncation >= 0 && text.length() > o.truncation;
            s.data(140, cut ? text.substring(0, o.truncation) : text); // Body
            s.data(141, text.length()); // BodySize
            s.data(142, cut ? "1" : "0"); // BodyTruncated
        }
        if (!mAttachments.isEmpty()) {
            s.start(134); // Attachments
            for (int i = 0; i < mAttachments.size(); i++) {
                s.start(133).data(138, "1").data(136, bytes(mAttachments.get(i)).length) // AttMethod, AttSize
                        .data(144, attachmentName(i)).data(135, serverId + ":" + i).end(); // DisplayName, AttName
            }
            s.end();
        }
    }

    private void writeAttachments(Serializer s, String serverId) throws IOException {
        if (mAttachments.isEmpty()) {
            return;
        }
        s.start(1102); // Attachments
        for (int i = 0; i < mAttachments.size(); i++) {
            Entity e = mAttachments.get(i);
            s.start(1103).data(1104, attachmentName(i)).data(1105, serverId + ":" + i) // DisplayName, FileReference
                    .data(1106, e.getBody() instanceof Message ? "5" : "1") // Method
                    .data(1100, bytes(e).length); // EstimatedDataSize
            String cid = e.getHeader().getField("Content-ID") == null ? null
                    : e.getHeader().getField("Content-ID").getBody().replaceAll("[<>\\s]", "");
            if (cid != null && "inline".equals(e.getDispositionType())) {
                s.data(1107, cid).data(1109, "1"); // ContentId, IsInline
            }
            s.end();
        }
        s.end();
    }

    private void writeBody(Serializer s, Options o) throws IOException {
        int type = o.type == 4 ? 4 : o.type == 2 && mHtml != null ? 2 : 1;
        String data = type == 4 ? new String(mRaw, "UTF-8") : type == 2 ? mHtml : plain();
        boolean cut = o.truncation >= 0 && data.length() > o.truncation;
        s.start(1098).data(1094, type).data(1100, data.length()); // Body, Type, EstimatedDataSize
        s.data(1101, cut ? "1" : "0"); // Truncated
        if (!cut || !o.allOrNone) {
            s.data(1099, cut ? data.substring(0, o.truncation) : data); // Data
        }
        if (o.preview > 0) {
            String p = plain().replaceAll("\\s+", " ").trim();
            s.data(1112, p.length() > o.preview ? p.substring(0, o.preview) : p); // Preview
        }
        s.end();
    }

    private void writeMeetingRequest(Serializer s) throws IOException {
        Map<String, String[]> ics = ics();
        if (!"IPM.Schedule.Meeting.Request".equals(messageClass()) && !"IPM.Schedule.Meeting.Canceled".equals(messageClass())) {
            return;
        }
        s.start(162); // MeetingRequest
        String start = icsValue(ics, "DTSTART");
        s.data(154, start != null && start.length() == 8 ? "1" : "0"); // AllDayEvent
        s.data(177, date(icsTime(ics, "DTSTART"))); // StartTime
        s.data(157, date(ics.get("DTSTAMP") != null ? icsTime(ics, "DTSTAMP") : System.currentTimeMillis())); // DtStamp
        s.data(158, date(icsTime(ics, "DTEND") != 0 ? icsTime(ics, "DTEND") : icsTime(ics, "DTSTART"))); // EndTime
        s.data(159, "0"); // InstanceType
        put(s, 161, icsValue(ics, "LOCATION")); // Location
        String organizer = icsValue(ics, "ORGANIZER");
        put(s, 163, organizer == null ? null : organizer.replaceFirst("(?i)^mailto:", "")); // Organizer
        s.data(166, "1").data(178, "0").data(160, "2"); // ResponseRequested, Sensitivity, BusyStatus
        s.data(179, UTC_TZI); // TimeZone
        String uid = icsValue(ics, "UID");
        if (uid != null) {
            s.data(180, globalObjId(uid)); // GlobalObjId
        }
        s.end();
    }
}
