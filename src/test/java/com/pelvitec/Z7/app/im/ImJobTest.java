package com.pelvitec.Z7.app.im;

import static com.pelvitec.Z7.app.im.ImRelay.count;
import static com.pelvitec.Z7.app.im.ImRelay.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.relay.RelayIm;

/**
 * IM: an IM account added through provisioning's IM scope at the relay, signed in from the IM home
 * screen; the relay's roster, subscription requests both ways and messages from buddies reach the provider
 * and the screens (contacts, all chats, search, imto: links, chat), and the chat screen's reply reaches the
 * buddy at the relay.
 */
@RunWith(RobolectricTestRunner.class)
public class ImJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private ImRelay im;

    @Test
    public void twoUsersChat() throws Exception {
        im = new ImRelay(tmp.newFolder("relay"), "alice secret\nbob pw\ncarol pw\ndave pw\nerin pw\n");
        tmp.stopAfter(im.relay::stop);
        im.roster("alice", "bob 1 1\ncarol 1 1\n");
        im.roster("bob", "alice 1 1\n");
        // what ProvConnectorsList (IM scope) and ProvLogin send
        final List<?>[] connectors = new List<?>[1];
        im.api.getProvisioningManager().getAvailableConnectors(new int[] { 2 },
                (ConnectorsResponse r) -> connectors[0] = r.getConnectors(), e -> { });
        until(() -> connectors[0] != null);
        Connector connector = (Connector) connectors[0].get(0);
        android.os.Bundle login = new android.os.Bundle();
        login.putString("_connector", connector.getName());
        login.putString("username", "alice");
        login.putString("password", "secret");
        login.putInt("account_scope", 5);
        im.api.getProvisioningManager().addAccount(login, null);
        until(() -> count(Z7Content.Accounts.CONTENT_URI, IMShared.IM_ACCOUNTS_WHERE) == 1);

        // the IM home screen lists the account; a tap on the signed-out row signs in, then opens its contacts
        Activity home = Robolectric.buildActivity(ImHomeActivity.class, new Intent(IMShared.Z7_START_IM_HOME)).setup().visible().get();
        ListView accounts = (ListView) home.findViewById(R.id.provider_list);
        assertEquals(1, accounts.getAdapter().getCount());
        shadowOf(accounts).performItemClick(0);
        until(() -> count(Z7ImContent.Contacts.CONTENT_URI, "username='bob'") == 1);
        Intent[] tab = new Intent[1];
        until(() -> (tab[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ContactListActivity.class.getName(), tab[0].getComponent().getClassName());

        RelayIm.send(im.relay, "bob", "alice", "hi alice");
        RelayIm.send(im.relay, "carol", "alice", "hi from carol");
        until(() -> count(Z7ImContent.Messages.CONTENT_URI, null) == 2);

        Activity contacts = Robolectric.buildActivity(ContactListActivity.class, tab[0]).setup().visible().get();
        ExpandableListView buddies = (ExpandableListView) contacts.findViewById(R.id.contactsList);
        until(() -> buddies.getExpandableListAdapter().getGroupCount() == 1);
        buddies.expandGroup(0);
        until(() -> texts(contacts).contains("bob"));
        // inviting a new buddy (the contact list's invite menu) sends a subscription request through the relay
        Robolectric.buildActivity(AddContactActivity.class, new Intent(contacts, AddContactActivity.class)
                .putExtra("accountId", tab[0].getIntExtra("account_id", 0)).putExtra("from", "alice")).setup().get();
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(invite).getView()).setText("dave");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> count(Z7ImContent.Contacts.CONTENT_URI, "username='dave' AND toSubscriptionStatus=3") == 1);
        until(() -> new String(Files.readAllBytes(new File(tmp.getRoot(), "relay/users/dave/roster.txt").toPath())).contains("alice 3 0"));
        // its Cancel closes the screen
        Activity cancelled = Robolectric.buildActivity(AddContactActivity.class, new Intent(contacts, AddContactActivity.class)
                .putExtra("accountId", tab[0].getIntExtra("account_id", 0)).putExtra("from", "alice")).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(cancelled::isFinishing);
        // a relay user's subscription request, approved on the chat screen, grants it presence through the relay
        RelayIm.invite(im.relay, "erin", "alice");
        until(() -> count(Z7ImContent.Contacts.CONTENT_URI, "username='erin' AND fromSubscriptionStatus=3") == 1);
        Activity request = Robolectric.buildActivity(ChatActivity.class, new Intent(IMShared.Z7_START_IM_CHAT)
                .putExtra("accountId", tab[0].getIntExtra("account_id", 0)).putExtra("from", "erin")).setup().visible().get();
        request.findViewById(R.id.btnApproveSubscription).performClick();
        until(() -> count(Z7ImContent.Contacts.CONTENT_URI, "username='erin' AND fromSubscriptionStatus=1") == 1);
        until(() -> new String(Files.readAllBytes(new File(tmp.getRoot(), "relay/users/erin/roster.txt").toPath())).matches("alice \\d 1\\s*"));
        Activity chats = Robolectric.buildActivity(AllChatsActivity.class, new Intent(IMShared.Z7_START_IM_ALL_CHAT)).setup().visible().get();
        ListView list = (ListView) chats.findViewById(R.id.chatsList);
        until(() -> list.getAdapter().getCount() == 2);
        // the chat opened is the tapped row's, wherever the list's cursor was left by drawing
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(list.getAdapter().getItemId(0), open.getLongExtra("chatId", -1));
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("carol", row.getString(IMShared.COLUMN_CONTACT_USERNAME)); // latest chat first
        Activity search = Robolectric.buildActivity(BuddySearchResults.class, new Intent(IMShared.Z7_START_IM_SEARCH)
                .putExtra("buddy_search", "car").putExtra("accountId", tab[0].getIntExtra("account_id", 0))).setup().visible().get();
        ListView found = (ListView) search.findViewById(R.id.searchResultList);
        assertEquals(1, found.getAdapter().getCount());
        assertFalse(texts(search).contains(search.getString(R.string.im_buddy_search_no_results)));
        shadowOf(found).performItemClick(0);
        assertEquals(open.getLongExtra("chatId", -1), shadowOf(search).getNextStartedActivity().getLongExtra("chatId", -2));
        Activity none = Robolectric.buildActivity(BuddySearchResults.class, new Intent(IMShared.Z7_START_IM_SEARCH)
                .putExtra("buddy_search", "zed").putExtra("accountId", tab[0].getIntExtra("account_id", 0))).setup().visible().get();
        assertTrue(texts(none).toString(), texts(none).contains(none.getString(R.string.im_buddy_search_no_results)));
        Activity link = Robolectric.buildActivity(ImUrlActivity.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://jabber/carol"))).setup().get();
        assertEquals(open.getLongExtra("chatId", -1), shadowOf(link).getNextStartedActivity().getLongExtra("chatId", -2));

        Activity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().visible().get();
        until(() -> texts(chat).contains("hi from carol"));
        ((EditText) chat.findViewById(R.id.edtInput)).setText("hello carol");
        chat.findViewById(R.id.btnSend).performClick();
        until(() -> RelayIm.queued(im.relay, "carol").contains("hello carol"));
        until(() -> texts(chat).contains("hello carol"));
    }

    /** The texts the screen shows (not those of hidden views). */
    static List<String> texts(Activity a) {
        List<String> texts = new ArrayList<String>();
        collect(a.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
