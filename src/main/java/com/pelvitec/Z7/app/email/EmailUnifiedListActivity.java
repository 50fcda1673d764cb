/*
 * Unified email list that behaves like EmailListActivity except for its options menu. After the
 * parent prepares the menu, the settings, check-email, pause and resume items are removed, and the
 * menu is always shown.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class EmailUnifiedListActivity extends EmailListActivity {

    private static final String TAG = "EmailUnifiedListActivity";

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Z7Logger.v(TAG, "onCreate done.");
    }

    @Override
    public boolean onPrepareSupportOptionsMenu(Menu menu) {
        super.onPrepareSupportOptionsMenu(menu);
        menu.removeItem(R.id.email_menu_settings);
        menu.removeItem(R.id.email_menu_check_email);
        // removing pause/resume options too
        menu.removeItem(R.id.account_menu_pause);
        menu.removeItem(R.id.account_menu_resume);
        return true;
    }
}
