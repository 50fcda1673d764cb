package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.R;

/** J11: ContactSearch finds a person in the server's directory (EAS GAL search). */
@RunWith(RobolectricTestRunner.class)
public class MailContactSearchJobTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private MailAccount mAccount;

    @After
    public void tearDown() {
        mAccount.server.stop();
    }

    @Test
    public void directorySearchShowsThePerson() throws Exception {
        mAccount = new MailAccount(mTmp.newFolder());
        final ContactSearch search = MailAccount.start(ContactSearch.class,
                new Intent(mAccount.app, ContactSearch.class).setAction(Intent.ACTION_PICK));
        ((EditText) search.findViewById(R.id.contact_search)).setText("Bob");
        search.findViewById(R.id.search_button).performClick();
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(search.findViewById(android.R.id.list)).contains("Bob Stone");
            }
        });
    }
}
