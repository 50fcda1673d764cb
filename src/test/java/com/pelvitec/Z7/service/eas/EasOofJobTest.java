package com.pelvitec.Z7.service.eas;

import static org.junit.Assert.assertEquals;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvitec.Z7.app.StandInFolder;
import com.pelvitec.Z7.host.HostContextImpl;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.easserver.Mailbox;

/** Out of office over EAS Settings (issue 13): the server's setting reaches the account's preferences, the app's reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class EasOofJobTest {

    @Rule
    public final StandInFolder tmp = new StandInFolder();
    private EasJob job;

    @Test
    public void outOfOfficeRoundTrips() throws Exception {
        job = new EasJob(tmp.newFolder("eas"));
        tmp.stopAfter(job.server::stop);
        final Mailbox alice = job.server.mailbox("alice@example.com");
        Properties away = new Properties();
        away.setProperty("1162", "1"); // OofState on, message for internal and external senders
        for (String audience : new String[] { "0.", "1.", "2." }) {
            away.setProperty(audience + "1169", "1");
            away.setProperty(audience + "1170", "Away until Monday");
        }
        alice.saveOof(away);
        final int account = job.aliceAccount();
        job.api.getAccount(account).retrieveSettings(1); // as VacationReplyPreferencesActivity opens
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                Z7DBSharedPreferences prefs = HostContextImpl.asUi(new Callable<Z7DBSharedPreferences>() {
                    public Z7DBSharedPreferences call() {
                        return Z7DBSharedPreferenceCache.getAccountSharedPreferences(job.app, account);
                    }
                });
                return prefs.getBoolean("checkbox_oof_state", false) && "Away until Monday".equals(prefs.getString("oof_reply_message", null));
            }
        });

        job.api.getAccount(account).updateOof(true, false, "Back on Tuesday");
        EasJob.until(new Callable<Boolean>() {
            public Boolean call() {
                return "Back on Tuesday".equals(alice.oof().getProperty("2.1170"));
            }
        });
        assertEquals("1", alice.oof().getProperty("1162"));
    }
}
