package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.CustomEmailRecipientToField;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.host.HostContactsProvider;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.easserver.Mailbox;

/**
 * ContactSearch finds a person in the server's directory (EAS GAL search). In EmailEditor, a recipient
 * picked from the phone's contacts (ContactSearchV2) and a sender alias (EmailSenderList) reach the sent mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MailContactSearchJobTest {

    private static final String ALIAS = "a.smith@example.com";
    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    /** Taps the row of the list that shows the text, as a finger does. */
    static void tap(ListView lv, String text) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (MailAccount.texts(lv.getChildAt(i)).contains(text)) {
                lv.performItemClick(lv.getChildAt(i), i + lv.getFirstVisiblePosition(), lv.getItemIdAtPosition(i));
                MailAccount.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + MailAccount.texts(lv));
    }

    /** Starts the screen the editor asked for, taps the row with the text and hands the result back to the editor. */
    static void pick(Activity editor, String list, final String text) throws Exception {
        IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        Intent chosen = Intent.ACTION_CHOOSER.equals(asked.intent.getAction()) // the user picks the app's own screen
                ? (Intent) asked.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0] : asked.intent;
        final Activity picker = MailAccount.start(Class.forName(chosen.getComponent().getClassName()).asSubclass(Activity.class), chosen);
        final ListView lv = (ListView) picker.findViewById(picker.getResources().getIdentifier(list, "id", picker.getPackageName()));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(lv).contains(text);
            }
        });
        tap(lv, text);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(editor).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** EmailEditor started with the intent the list's "new mail" sends, once it has made its draft (handed back as its result). */
    static ActivityController<EmailEditor> compose(MailAccount account) throws Exception {
        final ActivityController<EmailEditor> editor = Robolectric.buildActivity(EmailEditor.class, new Intent(Intent.ACTION_INSERT,
                Z7Content.Emails.CONTENT_URI).putExtra("account_id", account.accountId)).setup().visible();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(editor.get()).getResultIntent() != null;
            }
        });
        return editor;
    }

    /** Waits until a mail in Bob's Inbox on the server matches the pattern. */
    static void untilBobGets(MailAccount account, String pattern) throws Exception {
        final Mailbox bob = account.server.mailbox("bob@example.com");
        final Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String id : bob.items(bob.folderOfType(2))) {
                    if (p.matcher(new String(bob.read(id), "UTF-8")).find()) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** The search's wait dialog ("Searching the directory…") has come and gone, and no other dialog shows. */
    static boolean searched() {
        return ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing();
    }

    /** Types the words into the directory search, taps Search and waits until the search has ended and the screen shows what is asked. */
    public static void search(ContactSearch screen, String words, Callable<Boolean> shows) throws Exception {
        ((EditText) screen.findViewById(R.id.contact_search)).setText(words);
        screen.findViewById(R.id.search_button).performClick();
        MailAccount.until(() -> searched() && shows.call());
    }

    /** The names the directory search lists. */
    public static List<String> listed(ContactSearch screen) {
        return MailAccount.texts(screen.findViewById(android.R.id.list));
    }

    @Test
    public void directorySearchShowsThePersonAndEditorPicksRecipientAndSender() throws Exception {
        mAccount = mDevice.open();
        final ContactSearch search = MailAccount.start(ContactSearch.class,
                new Intent(mAccount.app, ContactSearch.class).setAction(Intent.ACTION_PICK));
        search(search, "Zyxw", () -> search.findViewById(R.id.no_result).isShown());
        search(search, "Bob", () -> listed(search).contains("Bob Stone"));
        assertFalse(search.findViewById(R.id.no_result).isShown());
        // no match after a search that found people: the text shows with the emptied list
        search(search, "Zyxw", () -> search.findViewById(R.id.no_result).isShown() && !listed(search).contains("Bob Stone"));
        // Bob in the phone's contacts; the server reports Alice's alias, fetched as the account settings fetch it.
        Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY);
        Uri raw = mAccount.app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues email = new ContentValues();
        email.put("raw_contact_id", Long.parseLong(raw.getLastPathSegment()));
        email.put("mimetype", Email.CONTENT_ITEM_TYPE);
        email.put("data1", "bob@example.com");
        email.put("display_name", "Bob Stone");
        email.put("sort_key", "Bob Stone");
        mAccount.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);
        mAccount.server.mailbox(MailAccount.USER).addAlias(ALIAS);
        mAccount.api.getAccount(mAccount.accountId).retrieveSettings(2);
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return Z7DBSharedPreferenceCache.getAccountSharedPreferences(mAccount.app, mAccount.accountId)
                        .getString("email_addresses", "").contains(ALIAS);
            }
        });
        ActivityController<EmailEditor> controller = compose(mAccount);
        EmailEditor editor = controller.get();
        CustomEmailRecipientToField toField = (CustomEmailRecipientToField) editor.findViewById(R.id.to_auto_complete);
        EditText to = toField.getRecipientInputView();
        to.requestFocus();
        assertEquals(View.VISIBLE, toField.getMoreContactButton().getVisibility());
        toField.getMoreContactButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the frames a device draws before the picker covers the editor
        controller.pause().stop();
        pick(editor, "email_addr_list_view", "bob@example.com");
        controller.restart().resume();
        MailAccount.idle();
        assertEquals("bob@example.com, ", to.getText().toString());
        TextView from = (TextView) editor.findViewById(R.id.email_from_address);
        assertEquals(MailAccount.USER, from.getText().toString());
        from.performClick();
        pick(editor, "sender_list", ALIAS);
        assertEquals(ALIAS, from.getText().toString());
        ((EditText) editor.findViewById(R.id.email_body)).setText("Picked");
        editor.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_send)));
        untilBobGets(mAccount, "From:[^\n]*" + Pattern.quote(ALIAS));
    }
}
