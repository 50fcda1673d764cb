package com.pelvitec.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.eas.log.*;
import com.pelvitec.eas.protocol.entity.*;
import com.pelvitec.eas.protocol.parser.*;
import com.pelvitec.eas.protocol.sync.*;
import com.pelvitec.eas.protocol.provision.*;
import com.pelvitec.eas.util.*;
import java.io.*;
import java.util.*;

import org.junit.Test;

/** The ActiveSync library's own rules: WBXML both ways, the policy documents, recurrences and time zones. */
public class EasLibraryTest {

  static void check(boolean b, String m) { assertTrue(m, b); }

  @Test
  public void wbxmlPoliciesRecurrencesAndTimeZonesRoundTrip() throws Exception {
    EasLogger.setDefaultLogger(new Logger() {
      public void v(String t, String m) {} public void d(String t, String m) {} public void i(String t, String m) {}
      public void w(String t, String m) {} public void w(String t, String m, Throwable e) {}
      public void e(String t, String m) { } public void e(String t, String m, Throwable e) { }
      public boolean isLoggable(LogLevel l) { return true; } });
    Address.setAddressHelper(new EmailAddressHelper() {
      public boolean isAllValid(String e) { return true; }
      public Address[] parse(String e) { return new Address[] { new Address(e.replaceAll(".*<|>.*", ""), null) }; } });
    // FolderSync
    Serializer s = new Serializer();
    s.start(470).data(460, 1).data(466, "key1").start(462).data(471, 2)
     .start(463).data(456, "1").data(457, "0").data(455, "Inbox").data(458, 2).end()
     .start(463).data(456, "2").data(457, "1").data(455, "Sub").data(458, 12).tag(999).end()
     .end().end().done();
    byte[] b = s.toByteArray();
    check(b[0] == 3 && b[1] == 1 && b[2] == 0x6A && b[3] == 0 && b[4] == 0 && b[5] == 7 && b[6] == (0x16 | 0x40), "header+page switch");
    FolderSyncProvider fsp = new FolderSyncProvider(new ByteArrayInputStream(b));
    EasSyncRequest<Folder> req = new EasSyncRequest<Folder>();
    EasSyncResponse<Folder> resp = fsp.sync(req);
    check("key1".equals(resp.getSyncKey()), "folder key");
    check(resp.getCommands().getNewItems().size() == 2, "folders " + resp.getCommands().getNewItems());
    // Sync shape with empty element, opaque, nested page switch
    s = new Serializer();
    s.start(5).start(15).start(28).data(11, "k2").data(18, "1").data(14, 1).start(22)
     .start(7).data(13, "1:1").start(29).data(148, "Hello").tag(149).data(152, "A <a@b.c>")
     .data(183, 0).writeBLOB(182, new ByteArrayInputStream("Subject: x\r\n\r\nbody".getBytes())).end().end()
     .end().end().end().end().done();
    Parser p = new Parser();
    p.setInput(new ByteArrayInputStream(s.toByteArray()));
    check(p.nextTag(0) == 5 && p.nextTag(0) == 15 && p.nextTag(0) == 28, "descend");
    check(p.nextTag(0) == 11 && "k2".equals(p.getValue()), "synckey");
    p.nextTag(0); p.skipTag();
    check(p.nextTag(0) == 14 && p.getValueInt() == 1, "status");
    check(p.nextTag(0) == 22, "commands");
    check(p.nextTag(22) == 7 && p.nextTag(7) == 13 && "1:1".equals(p.getValue()), "serverid");
    check(p.nextTag(7) == 29 && p.nextTag(29) == 148 && "Hello".equals(p.getValue()), "subject");
    check(p.nextTag(29) == 149 && p.getValue() == null, "empty value null");
    check(p.nextTag(29) == 152, "from"); p.skipTag();
    check(p.nextTag(29) == 183 && p.getValueInt() == 0, "trunc");
    check(p.nextTag(29) == 182, "mime");
    InputStream in = p.getStream(); byte[] buf = new byte[100]; int n = in.read(buf);
    check(new String(buf, 0, n).endsWith("body"), "opaque");
    check(p.nextTag(29) == 3 && p.nextTag(7) == 3 && p.nextTag(22) == 3, "ends");
    check(p.nextTag(0) == 3, "eod");
    // empty element descent
    s = new Serializer(); s.start(5).tag(22).data(11, "x").end().done();
    p.setInput(new ByteArrayInputStream(s.toByteArray()));
    check(p.nextTag(0) == 5 && p.nextTag(0) == 22 && p.nextTag(22) == 3 && p.nextTag(0) == 11, "empty descend");
    // EmailParser through a sync
    s = new Serializer();
    s.start(7).data(13, "1:1").start(29).data(148, "Hello").data(149, 1).data(152, "A <a@b.c>").end().end().done();
    p.setInput(new ByteArrayInputStream(s.toByteArray())); p.nextTag(0);
    EmailMessage m = new EmailParser(p).readEmail(7);
    check("1:1".equals(m.getServerId()) && "Hello".equals(m.getSubject()) && "a@b.c".equals(m.getFrom().getAddress()), "email " + m);
    // Provision
    s = new Serializer();
    s.start(901).data(907, 1).start(902).start(903).data(904, "MS-EAS-Provisioning-WBXML").data(907, 1).data(905, "1234")
     .start(906).start(909).data(910, 1).data(911, 1).data(916, 6).data(917, 900).data(918, 8).end().end().end().end().end().done();
    ProvisionParser pp = new ProvisionParser();
    check(pp.parse(new ByteArrayInputStream(s.toByteArray())), "provision ok");
    PolicySet ps = pp.getProvisionData().getPolicySet();
    check("1234".equals(pp.getProvisionData().getPolicyKey()) && ps.getMinPasswordLength() == 6 && ps.getPasswordMode() == PolicySet.PASSWORD_MODE_STRONG
        && ps.getMaxScreenLockTime() == 900 && ps.getMaxPasswordFails() == 8 && !ps.isRequireRemoteWipe(), "policy " + ps);
    String xml = "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\"><parm name=\"4131\" value=\"0\"/></characteristic>"
      + "<characteristic type=\"Registry\"><characteristic type=\"x\"><parm name=\"AEFrequencyValue\" value=\"5\"/></characteristic>"
      + "<parm name=\"DeviceWipeThreshold\" value=\"4\"/><parm name=\"MinimumPasswordLength\" value=\"4\"/><parm name=\"PasswordComplexity\" value=\"2\"/></characteristic></wap-provisioningdoc>";
    s = new Serializer();
    s.start(901).data(907, 1).start(902).start(903).data(904, "MS-WAP-Provisioning-XML").data(907, 1).data(905, "99")
     .data(906, xml).end().end().tag(908).end().done();
    pp = new ProvisionParser();
    check(pp.parse(new ByteArrayInputStream(s.toByteArray())), "provision 2.5");
    ps = pp.getProvisionData().getPolicySet();
    check(ps.getPasswordMode() == PolicySet.PASSWORD_MODE_SIMPLE && ps.getMaxScreenLockTime() == 300 && ps.getMaxPasswordFails() == 4 && ps.isRequireRemoteWipe(), "policy xml " + ps);
    // RRULE
    String[] rules = { "FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU", "FREQ=WEEKLY;COUNT=10;BYDAY=MO,WE,FR", "FREQ=YEARLY;BYDAY=-1SU;BYMONTH=10",
        "FREQ=MONTHLY;BYMONTHDAY=15", "FREQ=DAILY;INTERVAL=2;UNTIL=20301231T000000Z", "FREQ=YEARLY;BYMONTHDAY=4;BYMONTH=7" };
    for (String r : rules) {
      s = new Serializer(); CalendarUtilities.recurrenceFromRrule(r, System.currentTimeMillis(), 0, TimeZone.getTimeZone("UTC"), s); s.done();
      p.setInput(new ByteArrayInputStream(s.toByteArray())); p.nextTag(0);
      int[] v = { -1, -1, -1, -1, -1, -1, -1, -1 }; String until = null;
      while (p.nextTag(283) != 3) { if (p.tag == 285) until = p.getValue(); else v[p.tag - 284] = p.getValueInt(); }
      String back = CalendarUtilities.rruleFromRecurrence(v[0], v[2], v[3], v[4], v[5], v[6], v[7], until);
      assertEquals(r, back);
    }
    // TZI
    for (String id : new String[] { "America/New_York", "Europe/Berlin", "Australia/Sydney", "Asia/Kolkata", "America/St_Johns", "UTC" }) {
      TimeZone tz = TimeZone.getTimeZone(id);
      String tzi = CalendarUtilities.timeZoneToTziString(tz);
      TimeZone back = CalendarUtilities.tziStringToTimeZone(tzi);
      boolean same = true; long t0 = System.currentTimeMillis();
      for (long t = t0; t < t0 + 365L * 86400000; t += 3600000) if (tz.getOffset(t) != back.getOffset(t)) same = false;
      check(same, id + " -> " + back.getID());
    }
  }

  @Test
  public void tziWithAbsoluteDatesGivesNoZone() {
    // UTC+1 with its switches as absolute dates (year 2024, day of month): Oct 27 03:00 back, Mar 31 02:00 forward
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(172).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.putInt(0, -60).putShort(68, (short) 2024).putShort(70, (short) 10).putShort(74, (short) 27).putShort(76, (short) 3);
    b.putShort(152, (short) 2024).putShort(154, (short) 3).putShort(158, (short) 31).putShort(160, (short) 2).putInt(168, -60);
    assertEquals(null, CalendarUtilities.tziStringToTimeZone(java.util.Base64.getEncoder().encodeToString(b.array())));
  }
}
