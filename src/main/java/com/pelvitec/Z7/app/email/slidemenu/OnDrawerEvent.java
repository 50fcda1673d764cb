/*
 * Callbacks the drawer fragment sends to its hosting activity for account, folder, add-account and
 * settings events.
 */
package com.pelvitec.Z7.app.email.slidemenu;

import android.os.Bundle;

public interface OnDrawerEvent {
    public void onAccountItemClicked(Bundle data);
    public void onFolderItemClicked(Bundle data);
    public void onAddAccount();
    public void onSettingsItemClicked();
    public void onAllAccountsRemoved();
}
