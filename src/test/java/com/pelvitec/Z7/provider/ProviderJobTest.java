package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;

import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.email.MailAccount;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.service.ClientConfiguration;
import com.pelvitec.Z7.service.ClientConfigurationManager;

/**
 * The app's providers as Android hands them the resolver's calls (one case: the provider process keeps its
 * compiled count statements for its lifetime).
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest {

    @Rule
    public final MailAccount.Device device = new MailAccount.Device();

    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection) {
        Cursor c = cr.query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private int counted(String path) {
        Cursor c = cr.query(Uri.withAppendedPath(Z7Content.AUTHORITY_URI, "count/" + path), null, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return v;
    }

    @Test
    public void providersAnswerTheResolver() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (int account = 7; account <= 8; account++) {
            ops.add(ContentProviderOperation.newInsert(Z7ImContent.BlockedList.CONTENT_URI)
                    .withValues(values("username", "spam@x.org", "account", account)).build());
            ops.add(ContentProviderOperation.newInsert(Z7ImContent.Contacts.CONTENT_URI)
                    .withValues(values("username", "bob@x.org", "account", account)).build());
            ops.add(ContentProviderOperation.newInsert(Z7ImContent.Messages.CONTENT_URI)
                    .withValues(values("contact", "bob@x.org", "account", account, "body", "hi")).build());
            ops.add(ContentProviderOperation.newInsert(Z7ImContent.Avatars.CONTENT_URI)
                    .withValues(values("contact", "bob@x.org", "account_id", account)).build());
        }
        assertEquals(8, cr.applyBatch(Z7ImContent.AUTHORITY, ops).length);

        assertEquals(1, count(Uri.withAppendedPath(Z7ImContent.BlockedList.CONTENT_URI, "7"), null));

        assertEquals(1, cr.delete(Uri.withAppendedPath(Z7ImContent.Contacts.CONTENT_URI_CONTACTS_BY, "7"), null, null));
        assertEquals(0, count(Z7ImContent.Contacts.CONTENT_URI, "account=7"));
        cr.insert(Uri.withAppendedPath(Z7ImContent.Contacts.CONTENT_URI_CONTACTS_BY, "7"), values("username", "ann@x.org"));
        assertEquals(1, count(Z7ImContent.Contacts.CONTENT_URI, "account=7 AND username='ann@x.org'"));

        assertEquals(1, cr.update(Z7ImContent.Messages.getContentUriByContact(8, "bob@x.org"),
                values("body", "read"), null, null));
        assertEquals(1, count(Z7ImContent.Messages.CONTENT_URI, "account=8 AND body='read'"));

        Uri avatars = Z7ImContent.Avatars.CONTENT_URI.buildUpon().path("avatarsBy/1/8").build();
        assertEquals(1, count(avatars, null));
        assertEquals(1, cr.delete(avatars, null, null));
        assertEquals(0, count(Z7ImContent.Avatars.CONTENT_URI, null));

        // the engine's pending transactions of an account, deleted by a selection
        cr.insert(Z7Content.PendingTransactions.CONTENT_URI, values("account_id", 7, "type", 1));
        assertEquals(1, cr.delete(Z7Content.PendingTransactions.CONTENT_URI, "account_id=?", new String[] { "7" }));
        // a server search's result row, as the engine adds it and the next search clears it
        assertEquals(ContentUris.withAppendedId(Z7Content.SearchEmails.CONTENT_URI, 5),
                cr.insert(Z7Content.SearchEmails.CONTENT_URI, values("email_id", 5, "account", 7)));
        assertEquals(1, cr.delete(Z7Content.SearchEmails.CONTENT_URI, "account=?", new String[] { "7" }));

        // the app's mail, delivered on the Exchange stand-in: the engine counts it, and so does the app, as it queries it
        device.open().deliver("Mine", "hi");
        RelaySetup.until(() -> counted("emails") == 1);
        int seen = HostContextImpl.asUi(new Callable<Integer>() {
            public Integer call() {
                assertEquals(1, counted("emails"));
                return count(Z7Content.Accounts.CONTENT_URI, null);
            }
        });
        assertEquals(1, seen);
        try {
            HostContextImpl.asUi(new Callable<Uri>() {
                public Uri call() {
                    return cr.insert(Z7Content.Accounts.CONTENT_URI, values("account_id", 3, "client_id", 1));
                }
            });
            fail("a client wrote the engine's accounts");
        } catch (SecurityException expected) {
        }

        // Another client, one that declares encryption: the engine stores its mail's subject encrypted, it reads it plain.
        final int uid = Process.myUid() + 1;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.client";
        other.permissions = new PermissionInfo[] { new PermissionInfo() };
        other.permissions[0].name = "com.example.client.Z7";
        other.permissions[0].packageName = other.packageName;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = uid;
        other.applicationInfo.metaData = new Bundle();
        other.applicationInfo.metaData.putString(ClientConfiguration.METADATA_PERMISSION, "com.example.client.Z7");
        other.applicationInfo.metaData.putBoolean(ClientConfiguration.METADATA_ENCRYPTION_ENABLED, true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(other);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, other.packageName);
        shadowOf(app).grantPermissions(HostContextImpl.UI_PID, uid, "com.example.client.Z7");
        CallingIdentity client = CallingIdentity.newBuilder().setPid(HostContextImpl.UI_PID).setUid(uid).build();
        CallingIdentity engine = ShadowBinder.setCallingIdentityForCurrentThread(client);
        int clientId = ClientConfigurationManager.get(app).getClientIdFromBinder();
        assertEquals(0, counted("emails")); // a client counts only its own mail
        ShadowBinder.setCallingIdentityForCurrentThread(engine);
        cr.insert(Z7Content.Accounts.CONTENT_URI, values("account_id", 9, "name", "enc", "client_id", clientId));
        cr.insert(Z7Content.Emails.CONTENT_URI.buildUpon().appendQueryParameter("client_id", "" + clientId).build(),
                values("account_id", 9, "subject", "Secret"));
        ShadowBinder.setCallingIdentityForCurrentThread(client);
        assertEquals(0, count(Z7Content.Emails.CONTENT_URI, "subject='Secret'"));
        Cursor c = cr.query(Z7Content.Emails.CONTENT_URI, new String[] { "subject" }, null, null, null);
        ShadowBinder.setCallingIdentityForCurrentThread(engine);
        assertTrue(c.moveToFirst());
        assertEquals("Secret", c.getString(0));
        c.close();

        Uri resource = Uri.withAppendedPath(Z7Content.Z7Resources.CONTENT_URI, "logo");
        cr.insert(resource, values("resource_base_id", "logo", "content_type", "image/png"));
        OutputStream out = cr.openOutputStream(resource, "rwt");
        out.write("png".getBytes());
        out.close();
        InputStream in = cr.openInputStream(resource);
        assertEquals('p', in.read());
        in.close();

        File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs.zip");
        FileWriter w = new FileWriter(log);
        w.write("zip");
        w.close();
        Uri uri = Uri.parse("content://com.selnorel.Z7.provider.file" + log.getAbsolutePath());
        assertEquals("application/zip", cr.getType(uri));
        c = cr.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("logs.zip", c.getString(0));
        assertEquals(3, c.getLong(1));
        c.close();
        assertEquals('z', cr.openInputStream(uri).read());
        try {
            cr.openInputStream(Uri.parse("content://com.selnorel.Z7.provider.file/data/secret"));
            fail("a file outside the cache was served");
        } catch (SecurityException expected) {
        }
    }
}
