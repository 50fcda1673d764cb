package com.pelvitec.Z7.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;

/** Send logs: from the general settings, the engine zips its logs and a send intent offers them through the file provider. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsJobTest {

    @Test
    public void settingsSendLogsZipsAndSharesThroughFileProvider() throws Exception {
        RelaySetup.engineBound();
        PreferenceActivity settings = Robolectric.buildActivity(GeneralPreferencesActivity.class).setup().get();
        // a tap on the item in the support tools screen
        PreferenceScreen tools = (PreferenceScreen) settings.findPreference("prefs_support_tools");
        for (int i = 0; i < tools.getRootAdapter().getCount(); i++) {
            if (tools.getRootAdapter().getItem(i) == settings.findPreference("action_support_tools_send_logs")) {
                tools.onItemClick(null, null, i, i);
            }
        }
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(SendLogs.class.getName(), start.getComponent().getClassName());

        final Activity sendLogs = Robolectric.buildActivity(SendLogs.class, start).setup().get();
        final Intent[] send = new Intent[1];
        RelaySetup.until(new Callable<Boolean>() {
            public Boolean call() {
                return (send[0] = shadowOf(sendLogs).getNextStartedActivity()) != null;
            }
        });
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        assertEquals("application/zip", send[0].getType());
        assertTrue(sendLogs.isFinishing());
        Uri zip = send[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnorel.Z7.provider.file", zip.getAuthority());
        // read without closing: closing a provider's descriptor needs --add-opens java.base/java.io under Java 17
        ZipEntry entry = new ZipInputStream(sendLogs.getContentResolver().openInputStream(zip)).getNextEntry();
        assertTrue(entry.getName().endsWith(".log"));
        // the archive is the app's alone: other apps get it only through the provider's grant
        assertTrue(!Files.getPosixFilePermissions(new File(zip.getPath()).toPath()).contains(PosixFilePermission.OTHERS_READ));
    }
}
