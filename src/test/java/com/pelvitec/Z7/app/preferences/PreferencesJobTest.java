package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.app.im.IMShared;
import com.pelvitec.Z7.app.provisioning.ProvisioningJobTest;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/**
 * Preferences: changes on the general and account settings screens reach the engine (pause at once, the rest when the
 * screen is left), the IM account's settings too; the terms of use open from the general settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generalSettingReachesEngine() throws Exception {
        RelaySetup.engineBound();
        ActivityController<GeneralPreferencesActivity> screen = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup();
        assertFalse(Z7DBSharedPreferenceCache.getGlobalSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("checkbox_vibrate", false));
        ((CheckBoxPreference) screen.get().getPreferenceScreen().findPreference("checkbox_vibrate")).setChecked(true);
        // the terms of use open from their item, and OK closes them
        screen.get().onPreferenceTreeClick(screen.get().getPreferenceScreen(),
                screen.get().getPreferenceScreen().findPreference("screen_terms_of_use"));
        Intent terms = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(TermsPreferencesActivity.class.getName(), terms.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(TermsPreferencesActivity.class, terms).setup().get();
        assertEquals(shown.getString(R.string.license_page_tb_text), ((TextView) shown.findViewById(R.id.body_sub)).getText().toString());
        shown.findViewById(R.id.next_button).performClick();
        assertTrue(shown.isFinishing());
        screen.pause();
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return Z7DBSharedPreferenceCache.getGlobalSharedPreferences(RuntimeEnvironment.getApplication())
                        .getBoolean("checkbox_vibrate", false);
            }
        });
    }

    @Test
    public void accountPauseAndQuietTimeReachEngine() throws Exception {
        RelaySetup setup = new RelaySetup(tmp.newFolder("relay"), "alice secret\n");
        try {
            final int id = RelaySetup.addAccount("alice", "secret");
            final ActivityApiResolver api = ClientApplication.getApplication().getApiResolver(RuntimeEnvironment.getApplication());
            ActivityController<EmailAccountPreferencesActivity> screen = Robolectric.buildActivity(EmailAccountPreferencesActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), EmailAccountPreferencesActivity.class).putExtra("account_id", id))
                    .setup();
            assertFalse(api.getAccount(id).isPaused());
            ((CheckBoxPreference) screen.get().getPreferenceScreen().findPreference("checkbox_sync_enabled")).setChecked(false);
            RelaySetup.until(new Callable<Boolean>() {
                public Boolean call() {
                    return api.getAccount(id).isPaused();
                }
            });
            ((CheckBoxPreference) screen.get().getPreferenceScreen().findPreference("checkbox_quiet_time_nights")).setChecked(true);
            screen.pause();
            RelaySetup.until(new Callable<Boolean>() {
                public Boolean call() {
                    return Z7DBSharedPreferenceCache.getAccountSharedPreferences(RuntimeEnvironment.getApplication(), id)
                            .getBoolean("checkbox_quiet_time_nights", false);
                }
            });
            // left and opened again, the screen shows the account still paused
            screen.stop().destroy();
            screen = Robolectric.buildActivity(EmailAccountPreferencesActivity.class, screen.getIntent()).setup();
            assertFalse(((CheckBoxPreference) screen.get().getPreferenceScreen().findPreference("checkbox_sync_enabled")).isChecked());

            // an IM account of the same user set up in the IM connector list, then its settings as ImHomeActivity opens them
            ProvisioningJobTest.login(ProvisioningJobTest.connector(2, 0), null, "secret");
            final int[] im = new int[1];
            RelaySetup.until(() -> (im[0] = imAccount()) > 0 && Z7DBSharedPreferenceCache.getAccountSharedPreferences(
                    RuntimeEnvironment.getApplication(), im[0]).contains("checkbox_save_password"));
            ActivityController<ImAccountPreferencesActivity> imScreen = Robolectric.buildActivity(ImAccountPreferencesActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ImAccountPreferencesActivity.class).putExtra("account_id", im[0]))
                    .setup();
            ((CheckBoxPreference) imScreen.get().getPreferenceScreen().findPreference("checkbox_vibrate")).setChecked(true);
            imScreen.pause();
            RelaySetup.until(() -> Z7DBSharedPreferenceCache.getAccountSharedPreferences(RuntimeEnvironment.getApplication(), im[0])
                    .getBoolean("checkbox_vibrate", false));
        } finally {
            setup.relay.stop();
        }
    }

    private static int imAccount() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                new String[] { "account_id" }, IMShared.IM_ACCOUNTS_WHERE, null, null);
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }
}
