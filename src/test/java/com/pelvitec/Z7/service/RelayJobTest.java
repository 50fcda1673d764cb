package com.pelvitec.Z7.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.EmailData;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

/**
 * The engine's relay jobs: an account added through IZ7Common.addAccount (as ProvLogin fills it)
 * against the relay stand-in, then mail both ways and read/delete reaching the relay's store.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private RelaySetup setup;
    private File state;
    private ActivityApiResolver api;
    private Integer provisioned;

    /** Adds the account as ProvLogin does; returns the account id the engine reports to the UI, or -1 when provisioning failed. */
    private int addAccount(String password) throws Exception {
        if (setup == null) {
            state = tmp.newFolder("relay");
            api = ClientApplication.getApplication().getApiResolver(app);
            setup = new RelaySetup(state, "alice secret alice@relay.local\nbob pw bob@relay.local\n");
            tmp.stopAfter(setup.relay::stop);
            Handler h = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    provisioned = msg.what == 98 ? msg.arg2 : -1;
                }
            };
            ClientApplication.getApplication().getServiceClient().registerCallback(98, h);
            ClientApplication.getApplication().getServiceClient().registerCallback(
                    Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(), h);
        }
        final ConnectorsResponse[] connectors = new ConnectorsResponse[1];
        api.getProvisioningManager().getAvailableConnectors(new int[] { 1 }, new ServiceCallback<ConnectorsResponse>() {
            public void onComplete(ConnectorsResponse data) {
                connectors[0] = data;
            }
        }, new ServiceCallback<ErrorResult>() {
            public void onComplete(ErrorResult data) {
                throw new AssertionError("no connectors: " + data);
            }
        });
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return connectors[0] != null;
            }
        });
        Connector c = connectors[0].getConnectors().get(0);
        Bundle b = new Bundle();
        b.putString("username", "alice");
        b.putString("password", password);
        b.putString("_connector", c.getName());
        b.putInt("isp_type", c.getIspType());
        if (Utility.getAccountTypeForIsp(c) != null) {
            b.putString("am_type", Utility.getAccountTypeForIsp(c));
        }
        b.putBoolean("ignore_cert", false);
        b.putInt("account_scope", c.getScope());
        provisioned = null;
        api.getProvisioningManager().addAccount(b, null);
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return provisioned != null;
            }
        });
        return provisioned;
    }

    /** Polls the provider until the query finds a row whose first column is first (any row if null); returns its values. */
    private Object[] await(final Uri uri, final String where, final String first, final String... columns) throws Exception {
        final Object[] row = new Object[columns.length];
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                Cursor c = app.getContentResolver().query(uri, columns, where, null, null);
                try {
                    while (c != null && c.moveToNext()) {
                        if (first == null || first.equals(c.getString(0))) {
                            for (int i = 0; i < columns.length; i++) {
                                row[i] = c.getString(i);
                            }
                            return true;
                        }
                    }
                    return false;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
        return row;
    }

    private File mailDir(String user, String folder) {
        return new File(new File(new File(new File(state, "users"), user), "mail"), folder);
    }

    private File deliver(String subject) throws Exception {
        File inbox = mailDir("alice", "Inbox");
        inbox.mkdirs();
        File f = new File(inbox, subject.replace(' ', '-') + ".eml");
        Files.write(f.toPath(), ("From: Carol <carol@example.com>\r\nTo: alice@relay.local\r\nSubject: " + subject
                + "\r\n\r\nHello Alice\r\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void accountMailBothWaysAndActionsOverTheRelay() throws Exception {
        // a wrong password is refused; the right one adds the account, with its folders from the relay
        assertEquals(-1, addAccount("wrong"));
        assertTrue(mailDir("alice", "Projects").mkdirs());
        Cursor c = app.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        int accountId = addAccount("secret");
        assertTrue(accountId > 0);
        await(Z7Content.Folders.CONTENT_URI, "account_id=" + accountId + " AND special_id=1", null, "_id");
        await(Z7Content.Folders.CONTENT_URI, "account_id=" + accountId, "Projects", "name");

        // a message file put in the Inbox reaches the provider
        final File f = deliver("Quarterly numbers");
        Object[] row = await(Z7Content.Emails.CONTENT_URI, "account_id=" + accountId, "Quarterly numbers", "subject",
                "_from_email", "is_unread", "_id", "folder_id");
        assertEquals("carol@example.com", row[1]);
        assertEquals("1", row[2]);

        // read and delete through IZ7Email reach the relay's store
        long id = Long.parseLong((String) row[3]);
        int folder = Integer.parseInt((String) row[4]);
        api.getPIMService(accountId).getItem(id, folder).markAsRead();
        final File index = new File(f.getParentFile().getParentFile(), "index.properties");
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return index.exists() && Files.readAllLines(index.toPath()).contains("flags." + f.getName() + "=R");
            }
        });
        api.getPIMService(accountId).getItem(id, folder).delete();
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return !f.exists() && new File(mailDir("alice", "Trash"), f.getName()).exists();
            }
        });

        // a mail sent with IZ7Email.sendMessage lands in Sent and in the recipient's Inbox
        EmailData mail = new EmailData();
        mail.setAccountId(accountId);
        mail.setTo("bob@relay.local");
        mail.setSubject("Lunch");
        mail.setBody("At noon?");
        final Uri[] draft = new Uri[1];
        api.getPIMService(accountId).insertDraft(mail, new ServiceCallback<Uri>() {
            public void onComplete(Uri uri) {
                draft[0] = uri;
            }
        });
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return draft[0] != null;
            }
        });
        api.getPIMService(accountId).sendMessage(draft[0], null);
        for (final String[] box : new String[][] { { "alice", "Sent" }, { "bob", "Inbox" } }) {
            RelaySetup.until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    File[] files = mailDir(box[0], box[1]).listFiles();
                    for (File m : files == null ? new File[0] : files) {
                        String text = new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8);
                        if (text.contains("Subject: Lunch") && text.contains("At noon?")) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
