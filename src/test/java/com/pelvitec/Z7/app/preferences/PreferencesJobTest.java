package com.pelvitec.Z7.app.preferences;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

/** Preferences (J14): changes on the general and account settings screens reach the engine (pause at once, the rest when the screen is left). */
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
        } finally {
            setup.relay.stop();
        }
    }
}
