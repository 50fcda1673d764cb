package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.R;

/**
 * The resources of the setup, settings, account, app lock, IM and Ping screens: every layout inflates, every
 * preference screen inflates with the keys its activity looks up, and the seeded defaults match their checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    private static final int[] LAYOUTS = { R.layout.prov_title, R.layout.prov_error_title, R.layout.prov_error,
            R.layout.prov_wait, R.layout.prov_wait_poweredbyseven, R.layout.prov_list, R.layout.provisioning_item,
            R.layout.prov_spinner_item, R.layout.prov_spinner_dropdown_item, R.layout.prov_login, R.layout.prov_login_msn,
            R.layout.prov_login_im, R.layout.prov_login_im_msn, R.layout.prov_eas_creds, R.layout.prov_eas,
            R.layout.prov_owa, R.layout.prov_work, R.layout.prov_work_select, R.layout.prov_other_protocol,
            R.layout.prov_other_incoming, R.layout.prov_other_outgoing, R.layout.prov_review, R.layout.prov_phone,
            R.layout.prov_congratulations, R.layout.prov_nickname, R.layout.prov_select_services, R.layout.prov_staged,
            R.layout.prov_welcome, R.layout.prov_disclaimer_web, R.layout.email_outlook_splash_screen,
            R.layout.email_outlook_logo_dialog, R.layout.app_lock_password_entry, R.layout.app_lock_avoid_pocket_entry,
            R.layout.app_lock_password_selection, R.layout.accounts_home_view, R.layout.account_status_details,
            R.layout.account_info, R.layout.account_relogin, R.layout.attachment_details, R.layout.dialog_wait,
            R.layout.file_browser_view, R.layout.file_browser_item, R.layout.text_prompt_dialog, R.layout.folder_list,
            R.layout.folder_list_item_edit, R.layout.im_all_chats_view, R.layout.im_buddy_search_list,
            R.layout.im_contact_view, R.layout.im_contact_list_view, R.layout.im_chat_view, R.layout.im_new_message_item,
            R.layout.im_smiley_menu_item, R.layout.im_contact_search_dropdown, R.layout.im_presence_dialog_view,
            R.layout.im_contact_presence_activity, R.layout.im_sign_out_dialog, R.layout.im_signout_account_list_item,
            R.layout.im_account_list_item, R.layout.ping_home_screen, R.layout.ping_image_item, R.layout.ping_image_item_4,
            R.layout.ping_event_item, R.layout.ping_invite_view, R.layout.ping_join, R.layout.ping_settings_screen,
            R.layout.ping_hot_buttons_settings, R.layout.ping_toggle_icon, R.layout.ping_privacy_settings_screen };

    @Test
    public void layoutsInflate() {
        assertLayoutsInflate(Robolectric.buildActivity(Activity.class).create().get(), LAYOUTS);
    }

    /** Every layout inflates in the context (the classes it names exist and its attributes resolve). */
    public static void assertLayoutsInflate(Context context, int[] layouts) {
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<String>();
        for (int id : layouts) {
            try {
                assertNotNull(inflater.inflate(id, new FrameLayout(context), false));
            } catch (Throwable t) {
                failed.add(context.getResources().getResourceEntryName(id) + ": " + t);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }

    @Test
    public void preferenceScreensHoldTheKeysTheActivitiesRead() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        check(activity, R.xml.preferences, "category_general", "pref_theme", "pref_encoding", "list_log_level",
                "action_support_tools_send_logs", "checkbox_allow_log_download", "checkbox_visual", "checkbox_vibrate",
                "screen_app_lock_change_password", "checkbox_app_lock_enabled", "pref_ringtone",
                "checkbox_save_attachments_without_file_browser", "category_prefs_support_tools_logging",
                "category_prefs_support_tools_help_screen", "category_prefs_support_tools_help", "prefs_support_tools",
                "checkbox_email_delete_confirmation", "checkbox_use_conversation_mode");
        check(activity, R.xml.account_preferences, "checkbox_sync_enabled", "long_quiet_time_weekdays_push_stop",
                "long_quiet_time_weekdays_push_start", "edittext_preference_user_sig", "edittext_preference_reply_to",
                "category_preference_email_limits", "checkbox_email_load_images", "checkbox_use_sig_new_emails",
                "checkbox_use_sig_rep_or_fwd", "email_default_from_address", "checkbox_quiet_time_nights",
                "checkbox_quiet_time_weekends", "checkbox_quiet_time_low_power", "checkbox_quiet_time_roaming",
                "weekend_days", "checkbox_weekend_sun", "checkbox_weekend_sat", "refresh_data", "sync_new_calendar",
                "remove_account", "manage_contact_sync", "edittext_preference_nickname", "autosync_mode",
                "pref_trunc_size", "pref_truc_time", "pref_email_format", "screen_email_account_oof_settings");
        check(activity, R.xml.im_preferences, "checkbox_auto_sign_in", "checkbox_new_message_notification",
                "checkbox_audio_notification", "checkbox_vibrate");
        check(activity, R.xml.im_preferences_extended, "checkbox_invisible_sign_in");
        check(activity, R.xml.oof_preferences, "oof_reply_message", "checkbox_oof_state",
                "checkbox_oof_only_reply_to_contacts");
    }

    private static void check(Activity activity, int xml, String... keys) {
        PreferenceScreen screen = new PreferenceManager(activity, 0).inflateFromResource(activity, xml, null);
        for (String key : keys) {
            assertNotNull(key, screen.findPreference(key));
        }
    }

    @Test
    public void settingsPointAtThisMachineAndDefaultsMatchTheirChecksum() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals("127.0.0.1", activity.getString(R.string.general_relay_host));
        assertEquals(7070, activity.getResources().getInteger(R.integer.general_relay_port));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = activity.getAssets().open("defaults.xml");
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) md5.update(buf, 0, n);
        in.close();
        String sum = String.format("%032x", new BigInteger(1, md5.digest()));
        java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(activity.getAssets().open("defaults.xml.md5")));
        assertEquals(r.readLine(), sum);
        r.close();

        Properties p = new Properties();
        p.loadFromXML(activity.getAssets().open("defaults.xml"));
        assertEquals("1", p.getProperty("push_weekdays.TYPE"));
        assertEquals("4", p.getProperty("list_log_level"));
    }
}
