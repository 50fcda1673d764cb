package com.pelvitec.Z7.provider;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7Preference;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.shared.ImServiceConstants.ImCallbackType;
import com.pelvitec.Z7.shared.Z7ServiceConstants.SystemCallbackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** Shared contracts: content URIs against the provider's matcher, event ids, binder round trips. */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    /** A binder that hides its local interface, so asInterface gives the generated proxy. */
    private static IBinder remote(final Binder stub) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void contentUrisMatchTheProvider() {
        Z7UriMatcher m = new Z7UriMatcher();
        assertEquals(Z7UriMatcherConstants.MATCH_ACCOUNTS, m.match(Z7Content.Accounts.CONTENT_URI));
        assertEquals(Z7UriMatcherConstants.MATCH_COUNT, m.match(Z7Content.Accounts.COUNT_URI));
        assertEquals(Z7UriMatcherConstants.MATCH_COUNT, m.match(Z7Content.Attachment.COUNT_URI));
        assertEquals(Z7UriMatcherConstants.MATCH_EMAILS, m.match(Z7Content.Emails.getUri(3, 7, 42)));
        assertEquals("7", Z7Content.Emails.getUri(3, 7).getQueryParameter("account_id"));
        assertEquals("3", Z7Content.Emails.getUri(3, 7).getQueryParameter("client_id"));
        assertEquals(Z7UriMatcherConstants.MATCH_EMAIL_UNIFIED, m.match(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX));
        assertEquals(Z7UriMatcherConstants.MATCH_EMAIL_CONVERSATION_CURRENTFOLDER,
                m.match(Z7Content.Emails.CONTENT_URI_CONVERSATION_CURRENTFOLDER));
        assertEquals(Z7UriMatcherConstants.MATCH_EMAIL_FOLDER_IN_SYNC, m.match(Z7Content.Emails.CONTENT_URI_FOLDER_IN_SYNC));
        assertEquals(Z7UriMatcherConstants.MATCH_FOLDERS, m.match(Uri.withAppendedPath(
                Z7Content.Folders.CONTENT_URI_UPDATED_WITH_EMAILS_PROCESSED, "7")));
        assertEquals(Z7UriMatcherConstants.MATCH_RESOURCES, m.match(Uri.withAppendedPath(Z7Content.Z7Resources.CONTENT_URI, "r1")));
        assertEquals(Z7UriMatcherConstants.MATCH_SEARCH_EMAILS_RESULT, m.match(Z7Content.SearchEmails.CONTENT_URI_SEARCH_EMAILS_RESULT));
        assertEquals(Z7UriMatcherConstants.MATCH_SYNC_JOIN_EASKEYMAP, m.match(Z7Content.SearchEmails.CONTENT_URI_SYNC_EASKEYMAP));
        assertEquals(Z7UriMatcherConstants.MATCH_FIELD_MAP, m.match(Z7Content.ContactFieldMapping.CONTENT_URI));
        assertEquals(Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS, m.match(Z7ImContent.Contacts.CONTENT_URI_CHAT_CONTACTS));
        assertEquals(Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT,
                m.match(Uri.withAppendedPath(Z7ImContent.Contacts.CONTENT_URI_CONTACTS_BY, "7")));
        Uri byContact = Z7ImContent.Messages.getContentUriByContact(7, "a b+c@x.org");
        assertEquals(Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT, m.match(byContact));
        assertEquals("a b+c@x.org", byContact.getPathSegments().get(2));
        assertEquals(Z7ImContent.ImProviders.MSN, Z7ImContent.ImProviders.get("hotmail"));
        assertEquals(Z7ImContent.ImProviders.GTALK, Z7ImContent.ImProviders.getProviderNameForCategory("com.android.im.category.GTALK"));
    }

    @Test
    public void eventIdsKeepClearOfTheLiteralIds() {
        Set<Integer> ids = new HashSet<Integer>();
        for (int literal : new int[] { 42, 43, 49, 50, 51, 60, 67, 68, 71, 80, 81, 82, 88, 93, 98, 99, 400, 401, 402, 403, 450, 451 }) {
            ids.add(literal);
        }
        for (SystemCallbackType t : SystemCallbackType.values()) {
            assertTrue(t.name(), ids.add(t.getEventId()));
            assertSame(t, SystemCallbackType.fromId(t.getEventId()));
        }
        for (ImCallbackType t : ImCallbackType.values()) {
            assertTrue(t.name(), ids.add(t.getEventId()));
            assertSame(t, ImCallbackType.fromId(t.getEventId()));
        }
        assertNull(SystemCallbackType.fromId(98));
        assertEquals(1, Z7Preference.getType(5));
        assertEquals(2, Z7Preference.getType(5L));
        assertEquals(3, Z7Preference.getType("x"));
        assertEquals(4, Z7Preference.getType(true));
    }

    @Test
    public void parcelablesSurviveTheGeneratedProxies() throws Exception {
        final Bundle[] received = new Bundle[1];
        final Z7ServiceCallback<?>[] received2 = new Z7ServiceCallback<?>[1];
        IZ7ServiceCallback.Stub callbackStub = new IZ7ServiceCallback.Stub() {
            public void callback(Bundle data) {
                received[0] = data;
            }

            public void callback2(Z7ServiceCallback callback) {
                received2[0] = callback;
            }
        };
        IZ7ServiceCallback callback = IZ7ServiceCallback.Stub.asInterface(remote(callbackStub));
        assertNotSame(callbackStub, callback);
        Z7ServiceCallback<Z7EmailId> event = new Z7ServiceCallback<Z7EmailId>(SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED, 7);
        event.putObject(new Z7EmailId(7, 12, 1L << 40));
        callback.callback2(event);
        assertEquals(SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED, received2[0].getSystemCallbackType());
        assertEquals(7, received2[0].getAccountId());
        assertEquals(new Z7EmailId(7, 12, 1L << 40), received2[0].getObject());
        Bundle b = new Bundle();
        b.putInt("event-id", 98);
        callback.callback(b);
        assertEquals(98, received[0].getInt("event-id"));

        final byte[][] avatar = new byte[1][];
        IZ7DeviceInstantMessagingAPI.Stub imStub = new IZ7DeviceInstantMessagingAPI.Stub() {
            public void setIMOperationMode(int accountId, int mode) {}
            public int sendIMPresenceUpdate(int accountId, int presence, String status, boolean isLogin) { return 0; }
            public void sendInstantMessage(int accountId, String toUserId, String message) {}
            public void resetIMUnreadMessageCount(int accountId, String userId) {}
            public int getIMOperationMode(int accountId) { return accountId + 1; }
            public int getGatewayStatus(int accountId) { return 0; }
            public Z7ImPresence getUserPresence(int accountId) { return new Z7ImPresence(3, "busy", 2, "away", true); }
            public boolean getSaveThreadFlag(int accountId, String userId) { return false; }
            public void setSaveThreadFlag(int accountId, String userId, boolean saveFlag) {}
            public void modifyRosterEntry(int accountId, String userId, String actionString) {}
            public void endChat(String userId) {}
            public void setLoginInfo(int accountId, boolean a, boolean s, String p, boolean u, boolean i) {}
            public void setAvatar(int accountId, String userId, byte[] ba) { avatar[0] = ba; }
            public void setUIStateActive(boolean isActive) {}
            public void setActiveChat(int accountId, String contactAddress, boolean isActive) {}
            public void pingInviteBuddy(int a, int m, String i, String n, String d, long c, String u, String p, String e, String msg) {}
            public void setAccountParameters(Bundle bundle) {}
        };
        IZ7DeviceInstantMessagingAPI im = IZ7DeviceInstantMessagingAPI.Stub.asInterface(remote(imStub));
        Z7ImPresence presence = im.getUserPresence(7);
        assertEquals(3, presence.getStatus());
        assertEquals("busy", presence.getStatusText());
        assertEquals(2, presence.getInactiveStatus());
        assertEquals("away", presence.getInactiveStatusText());
        assertTrue(presence.isLogin());
        assertEquals(8, im.getIMOperationMode(7));
        im.setAvatar(7, "u", new byte[] { 1, 2 });
        assertArrayEquals(new byte[] { 1, 2 }, avatar[0]);
    }
}
