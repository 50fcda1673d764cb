package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowInstrumentation;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.pelvitec.Z7.R;

/** Mail that reached the provider shows in EmailListActivity, and check mail brings in new mail. */
@RunWith(RobolectricTestRunner.class)
public class MailListJobTest {

    @Rule
    public final MailAccount.Device mDevice = new MailAccount.Device();
    private MailAccount mAccount;

    @Test
    public void listShowsServerMailAndChecksForNew() throws Exception {
        mAccount = mDevice.open();
        mAccount.deliver("Hello Alice", "See you");
        mAccount.deliver("Plans", "Friday?");
        mAccount.deliver("Re: Plans", "Friday it is");
        final EmailListActivity list = mAccount.inbox("Hello Alice");
        final View root = list.getWindow().getDecorView();
        mAccount.deliver("Second news", "More");
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_check_email)));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(root).contains("Second news");
            }
        });
        assertTrue(MailAccount.texts(root).contains("Hello Alice"));

        // a conversation row expands in place when its anchor is tapped
        View conversation = MailAccount.row(list, "Re: Plans");
        assertEquals(View.GONE, conversation.findViewById(R.id.conversation_email_list).getVisibility());
        conversation.findViewById(R.id.conversation_anchor).performClick();
        assertEquals(View.VISIBLE, conversation.findViewById(R.id.conversation_email_list).getVisibility());
        assertTrue(MailAccount.texts(conversation.findViewById(R.id.conversation_email_list)).contains("Plans"));

        // the drawer: home opens the sliding menu with the account's folders, a second press closes it
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
        assertTrue(list.getSlidingMenu().isMenuShowing());
        assertTrue(MailAccount.texts(list.getSlidingMenu()).contains("Inbox"));
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(android.R.id.home)));
        assertFalse(list.getSlidingMenu().isMenuShowing());

        // covered for a while by a dialog-style screen (paused, not stopped), the list still shows new mail
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(list);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(list);
        mAccount.deliver("Third news", "Later");
        list.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.email_menu_check_email)));
        MailAccount.until(new Callable<Boolean>() {
            public Boolean call() {
                return MailAccount.texts(root).contains("Third news");
            }
        });
    }
}
