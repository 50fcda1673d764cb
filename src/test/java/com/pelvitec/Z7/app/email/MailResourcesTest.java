package com.pelvitec.Z7.app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppResourcesTest;

/**
 * The resources of the mail screens: every mail layout inflates under each mail theme's base, every theme
 * satisfies the action bar activities, the styleables keep the indexes the views read, and the fonts load.
 * A plain Application keeps the app's start out of these resource checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MailResourcesTest {

    private static final int[] LAYOUTS = { R.layout.abm__screen_actionbar, R.layout.abm__action_menu_layout,
            R.layout.abm__action_menu_item_layout, R.layout.decommission_page, R.layout.decommission_desc_item,
            R.layout.contact_search, R.layout.contact_search_item, R.layout.contact_search_v2,
            R.layout.contact_search_item_v2, R.layout.email_sender_list, R.layout.email_sender_item,
            R.layout.email_folder_list, R.layout.email_address_item, R.layout.email_editor_account_spinner,
            R.layout.email_account_spinner_item, R.layout.outlook_messagefilter_spinner,
            R.layout.outlook_messagefilter_spinner_item, R.layout.email_headers, R.layout.bottom_notification_frame,
            R.layout.email_headers_item, R.layout.email_headers_conversation, R.layout.email_headers_conversation_item,
            R.layout.main_menu_fragment, R.layout.account_item, R.layout.folder_item, R.layout.email_viewer_switch,
            R.layout.email_viewer2, R.layout.email_meeting_info, R.layout.email_viewer_attachments,
            R.layout.attachment_list_item, R.layout.attachment_list_item_editor, R.layout.email_editor,
            R.layout.mail_appwidget };

    private static final int[] THEMES = { R.style.Z7_Theme_Email_0, R.style.Z7_Theme_Email_1, R.style.Z7_Theme_Email_2,
            R.style.Z7_Theme_Email_3, R.style.Z7_Theme_Email_4, R.style.Z7_Theme_Email_5, R.style.Z7_Theme_Email_6,
            R.style.Z7_Theme_Email_7, R.style.Z7_Theme_Email_8, R.style.Z7_Theme_Email_9, R.style.Z7_Theme_Email_10 };

    @Test
    public void layoutsInflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AppResourcesTest.assertLayoutsInflate(new ContextThemeWrapper(activity, R.style.Z7_Theme_Email_0), LAYOUTS);
    }

    @Test
    public void themesAndStyleables() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        for (int theme : THEMES) {
            TypedArray a = new ContextThemeWrapper(activity, theme).getTheme().obtainStyledAttributes(R.styleable.MycroftTheme);
            assertTrue(a.hasValue(42));
            assertTrue(a.hasValue(R.styleable.MycroftTheme_actionBarWidgetTheme));
            a.recycle();
        }
        assertEquals(0, R.styleable.TextViewCustom_sdkFont);
        assertEquals(1, R.styleable.TextViewCustom_customFont);
        assertEquals(2, R.styleable.TextViewCustom_textCase);
        assertEquals(3, R.styleable.TextViewCustom_customColor);
        assertEquals(0, R.styleable.CustomPreference_titleFont);
        assertEquals(1, R.styleable.CustomPreference_titleFontSize);
        assertEquals(2, R.styleable.CustomPreference_summaryFont);
        assertEquals(3, R.styleable.CustomPreference_summaryFontSize);
    }

    @Test
    public void fontsDecommissionPageAndLinks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        for (String font : new String[] { "SegoeWP", "SegoeWP-Semibold", "calibri" }) {
            activity.getAssets().open("fonts/" + font + ".ttf").close();
        }
        TypedArray bullets = activity.getResources().obtainTypedArray(R.array.decommission_desc_bullets);
        String[] texts = activity.getResources().getStringArray(R.array.decommission_desc_texts);
        assertEquals(texts.length, bullets.length());
        for (int i = 0; i < bullets.length(); i++) {
            assertTrue(bullets.getResourceId(i, 0) != 0);
        }
        bullets.recycle();
        assertTrue(activity.getString(R.string.decommission_new_app_link).startsWith("http://127.0.0.1"));
        assertTrue(activity.getString(R.string.decommission_feedback_url).startsWith("http://127.0.0.1"));
    }
}
