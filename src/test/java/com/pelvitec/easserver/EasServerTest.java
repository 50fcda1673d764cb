package com.pelvitec.easserver;

import static org.junit.Assert.*;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.EasSyncServiceImpl;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasConnector;
import com.pelvitec.eas.network.impl.android.apache.ApacheHttpClientEasConnector;
import com.pelvitec.eas.network.impl.android.apache.ILock;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailAddressHelper;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.SearchMailResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.protocol.gal.GalResult;
import com.pelvitec.eas.protocol.ping.PingResult;
import com.pelvitec.eas.protocol.provision.PolicySet;
import com.pelvitec.eas.protocol.provision.ProvisionData;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.service.ExchangeActiveSyncServiceImpl;
import com.pelvitec.eas.task.AcknowledgeProvisionTask;
import com.pelvitec.eas.task.AttachmentDownloadTask;
import com.pelvitec.eas.task.CanProvisionTask;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.eas.task.GalTask;
import com.pelvitec.eas.task.PingTask;
import com.pelvitec.eas.task.SearchMailTask;
import com.pelvitec.eas.task.SendEmailTask;
import com.pelvitec.eas.task.ValidateAccountTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the EAS stand-in server through the client's own EAS classes. */
public class EasServerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private EasServer mServer;
    private EasConnectionInfo mInfo;
    private EasSyncService mService;
    private ConnectionManager mManager;

    private static final String MAIL = "From: \"Bob Stone\" <bob@example.com>\r\nTo: alice@example.com\r\n"
            + "Subject: Hello Alice\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b\"\r\n\r\n"
            + "--b\r\nContent-Type: text/plain\r\n\r\nSee the report.\r\n--b\r\nContent-Type: application/pdf; name=r.pdf\r\n"
            + "Content-Disposition: attachment; filename=r.pdf\r\nContent-Transfer-Encoding: base64\r\n\r\nJVBERi0xLjQK\r\n--b--\r\n";

    @Before
    public void setUp() throws Exception {
        EasLogger.setDefaultLogger(new Logger() {
            public void v(String t, String m) { }
            public void d(String t, String m) { }
            public void i(String t, String m) { }
            public void w(String t, String m) { }
            public void w(String t, String m, Throwable e) { }
            public void e(String t, String m) { }
            public void e(String t, String m, Throwable e) { }
            public boolean isLoggable(LogLevel level) { return false; }
        });
        Address.setAddressHelper(new EmailAddressHelper() {
            public boolean isAllValid(String emails) { return true; }
            public Address[] parse(String emails) {
                List<Address> list = new ArrayList<Address>();
                Matcher m = Pattern.compile("(?:\"?([^\",<]*)\"?\\s*<)?([^\\s<>,]+@[^\\s<>,]+)").matcher(emails == null ? "" : emails);
                while (m.find()) {
                    list.add(new Address(m.group(2), m.group(1) == null ? null : m.group(1).trim()));
                }
                return list.toArray(new Address[0]);
            }
        });
        mServer = new EasServer(mTmp.newFolder("state"));
        mServer.addUser("alice@example.com", "secret", "Alice Smith");
        mServer.addUser("bob@example.com", "pw", "Bob Stone");
        final int port = mServer.start(0);
        mInfo = new EasConnectionInfo() {
            public String getDeviceType() { return "Android"; }
            public String getDeviceManufacturer() { return "test"; }
            public String getDeviceModel() { return "test"; }
            public String getUserAgent() { return "Android-EAS/test"; }
        };
        mInfo.setHostName("http://127.0.0.1:" + port);
        mInfo.setLogin("alice@example.com");
        mInfo.setPassword("secret", EasConnectionInfo.AuthType.AUTH_TYPE_BASIC);
        mInfo.setDeviceId("dev1");
        final EasConnector connector = new ApacheHttpClientEasConnector(EasLogger.getDefaultLogger());
        mManager = new ConnectionManager() {
            public long elapsedRealtime() { return System.nanoTime() / 1000000; }
            public ILock getWakeLock() { return null; }
            public EasConnector getEasConnector() { return connector; }
            public EasConnectionInfo getEasConnectionInfo() { return mInfo; }
        };
        mService = new EasSyncServiceImpl(mManager);
    }

    @After
    public void tearDown() {
        mService.shutdown();
        mServer.stop();
    }

    private Object run(EASTask task) throws EasException {
        task.setSyncService(mService);
        return task.execute();
    }

    /** OPTIONS, then the policy download and acknowledge; returns the folders of a first FolderSync. */
    @SuppressWarnings("unchecked")
    private List<Folder> signIn() throws Exception {
        Map<String, String> options = (Map<String, String>) run(new ValidateAccountTask());
        assertFalse(options.get("MS-ASProtocolVersions").contains(" "));
        assertEquals("14.0", mInfo.getProtocolVersion());
        assertTrue(mInfo.isProvisionSupported());
        ProvisionData policy = (ProvisionData) run(new CanProvisionTask());
        assertEquals(PolicySet.PASSWORD_MODE_SIMPLE, policy.getPolicySet().getPasswordMode());
        assertEquals(4, policy.getPolicySet().getMinPasswordLength());
        String temporaryKey = policy.getPolicyKey();
        ProvisionData acknowledged = (ProvisionData) run(new AcknowledgeProvisionTask(policy));
        assertNotEquals(temporaryKey, acknowledged.getPolicyKey());
        mInfo.setPolicyKey(acknowledged.getPolicyKey());
        EasSyncResponse<Folder> folders = (EasSyncResponse<Folder>) run(new ExchangeSyncTask());
        assertEquals("1", folders.getSyncKey());
        return folders.getCommands().getNewItems();
    }

    private static Folder folder(List<Folder> folders, int type) {
        for (Folder f : folders) {
            if (f.getType() == type) {
                return f;
            }
        }
        throw new AssertionError("no folder of type " + type);
    }

    /** Keeps a folder's sync key and the mail that arrives, as the engine's content handler does. */
    private static class Handler implements IEasContentHandler {
        String mKey = "0";
        final List<EmailMessage> mMail = new ArrayList<EmailMessage>();
        public String getSyncKey(Folder f) { return mKey; }
        public SyncProperties getSyncProperties() { return null; }
        public ExchangeSyncContent<? extends SyncCollection> getLocalChanges(Folder f) { return null; }
        public boolean hasLocalChangeToSend(Folder f) { return false; }
        @SuppressWarnings("unchecked")
        public void handleSyncResponse(Folder f, EasSyncResponse r) {
            mKey = r.getSyncKey();
            mMail.addAll(r.getCommands().getNewItems());
        }
    }

    private void sync(Folder folder, Handler handler) throws Exception {
        EasSyncRequest<EmailMessage> request = new EasSyncRequest<EmailMessage>(folder);
        request.setContentHandler(handler);
        run(new ExchangeSyncTask(request));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        mInfo.setPassword("wrong", EasConnectionInfo.AuthType.AUTH_TYPE_BASIC);
        try {
            run(new ValidateAccountTask());
            fail("wrong password accepted");
        } catch (EasAuthorizationException e) {
            assertEquals(401, e.getCode());
        }
        mInfo.setPassword("live-at:alice@example.com:" + (System.currentTimeMillis() + 60000),
                EasConnectionInfo.AuthType.AUTH_TYPE_TOKEN); // the sign-in stand-in's access token
        assertNotNull(run(new ValidateAccountTask()));
    }

    @Test
    public void unprovisionedDeviceIsSentToProvisioning() throws Exception {
        run(new ValidateAccountTask());
        try {
            run(new ExchangeSyncTask());
            fail("FolderSync without policy key accepted");
        } catch (EasException e) {
            assertEquals(37, e.getCode()); // 449: provisioning required
        }
    }

    @Test
    public void inboxMailArrivesBySyncAndPing() throws Exception {
        Folder inbox = folder(signIn(), Folder.INBOX_TYPE);
        mServer.deliver("alice@example.com", MAIL.getBytes("UTF-8"));
        Handler handler = new Handler();
        sync(inbox, handler);
        assertEquals(1, handler.mMail.size());
        EmailMessage mail = handler.mMail.get(0);
        assertEquals("Hello Alice", mail.getSubject());
        assertEquals("bob@example.com", mail.getFrom().getAddress());
        assertTrue(mail.getText().contains("See the report."));
        assertEquals("r.pdf", mail.getAttachments().get(0).mFileName);

        File pdf = mTmp.newFile("r.pdf");
        run(new AttachmentDownloadTask(mail.getAttachments().get(0).mLocation, 0, pdf, null));
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(pdf.toPath()), "UTF-8"));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> ping = executor.submit(() -> run(new PingTask(new Folder[] { inbox }, 300, true)));
        Thread.sleep(500);
        assertFalse(ping.isDone());
        mServer.deliver("alice@example.com", MAIL.replace("Hello Alice", "Second").getBytes("UTF-8"));
        PingResult result = (PingResult) ping.get(20, TimeUnit.SECONDS);
        executor.shutdown();
        assertEquals(2, result.getSyncStatus());
        assertEquals(inbox.getServerId(), result.getSyncList().get(0));
        sync(inbox, handler);
        assertEquals("Second", handler.mMail.get(1).getSubject());
    }

    @Test
    public void sentMailLandsInSentAndReachesLocalRecipient() throws Exception {
        List<Folder> folders = signIn();
        EmailMessage mail = new EmailMessage();
        mail.setFrom(new Address("alice@example.com", "Alice Smith"));
        mail.setTo(new Address[] { new Address("bob@example.com", "Bob Stone") });
        mail.setSubject("Lunch?");
        mail.setText("At noon.");
        mail.generateClientId();
        run(new SendEmailTask(mail));
        Mailbox alice = mServer.mailbox("alice@example.com");
        List<String> sent = alice.items(folder(folders, Folder.SENT_TYPE).getServerId());
        assertEquals(1, sent.size());
        assertTrue(new String(alice.read(sent.get(0)), "UTF-8").contains("Subject: Lunch?"));
        Mailbox bob = mServer.mailbox("bob@example.com");
        assertEquals(1, bob.items(bob.folderOfType(Folder.INBOX_TYPE)).size());
        GalResult gal = (GalResult) run(new GalTask("bob"));
        assertEquals(1, gal.total);
    }

    @Test
    public void outOfOfficeRoundTrips() throws Exception {
        signIn();
        ExchangeActiveSyncServiceImpl service = new ExchangeActiveSyncServiceImpl(mManager);
        VacationReply reply = new VacationReply();
        reply.setState(1);
        OofMessage message = new OofMessage();
        message.setEnabled(true);
        message.setRelyMessage("Back on Monday");
        reply.setMsgAppliesToInternal(message);
        reply.setMsgAppliesToExternalUnknown(message);
        EasSettings set = new EasSettings();
        set.setOperationMode(EasSettings.SettingOperationMode.SETTING_SET);
        set.setOperationContent(1);
        set.setVacationReply(reply);
        assertEquals(Integer.valueOf(1), service.syncSettings(set, a -> { }).getStatus());
        EasSettings get = new EasSettings();
        get.setOperationMode(EasSettings.SettingOperationMode.SETTING_GET);
        get.setOperationContent(3);
        EasSettingsResponse response = service.syncSettings(get, a -> { });
        assertEquals(1, response.getVacationReply().getState());
        assertEquals("Back on Monday", response.getVacationReply().getMsgAppliesToExternalUnknown().getRelyMessage());
        assertTrue(response.getVacationReply().getMsgAppliesToInternal().isEnabled());
    }

    @Test
    public void searchMoveAndMeetingResponseReachTheServer() throws Exception {
        List<Folder> folders = signIn();
        Folder inbox = folder(folders, Folder.INBOX_TYPE), junk = folder(folders, Folder.USER_MAILBOX_TYPE);
        String id = mServer.deliver("alice@example.com", MAIL.getBytes("UTF-8"));
        SearchMailResponse found = (SearchMailResponse) run(new SearchMailTask(new SearchMailTask.SearchCondition(
                "report", null, null, null, null), new SearchMailTask.SearchOptions(true, true, "0-9", -1, false, true)));
        assertEquals(id, found.getMailList().get(0).getServerId());
        ExchangeActiveSyncServiceImpl service = new ExchangeActiveSyncServiceImpl(mManager);
        MoveItemResponse moved = service.moveItems(Collections.singletonList(
                new MoveItemDTO(id, inbox.getServerId(), junk.getServerId())), a -> { }).get(0);
        assertEquals(Integer.valueOf(3), moved.getStatus());
        assertNotNull(mServer.mailbox("alice@example.com").file(moved.getDstMsgId()));
        String invite = "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Sync up\r\nContent-Type: text/calendar; "
                + "method=REQUEST\r\n\r\nBEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:abc-123\r\n"
                + "DTSTART:20301010T100000Z\r\nDTEND:20301010T110000Z\r\nSUMMARY:Sync up\r\nORGANIZER:MAILTO:bob@example.com\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
        String request = mServer.deliver("alice@example.com", invite.getBytes("UTF-8"));
        Handler handler = new Handler();
        sync(inbox, handler);
        assertEquals("abc-123", handler.mMail.get(0).getMeetingRequest().getUid());
        EasMeetingResponse accept = new EasMeetingResponse();
        accept.setRequestId(request);
        accept.setCollectionId(inbox.getServerId());
        accept.setUserResponse(EasMeetingResponse.UserResponse.valueOf(1));
        assertEquals(Integer.valueOf(1), service.sendMeetingResponse(accept, a -> { }).getStatus());
        Mailbox alice = mServer.mailbox("alice@example.com"), bob = mServer.mailbox("bob@example.com");
        assertEquals(1, alice.items(folder(folders, Folder.CALENDAR_TYPE).getServerId()).size());
        assertTrue(new String(bob.read(bob.items("1").get(0)), "UTF-8").contains("Subject: Accepted: Sync up"));
    }
}
