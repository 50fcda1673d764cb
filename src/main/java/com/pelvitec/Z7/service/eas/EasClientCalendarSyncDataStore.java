/*
 * Handles calendar folder changes for Exchange ActiveSync accounts by passing the current folder
 * sync modes to the account, which decides how to apply them. Contact and mail changes are handled
 * by separate data stores.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;

import java.util.Map;

public class EasClientCalendarSyncDataStore extends Z7ClientCalendarSyncDataStore {

    public static final String TAG = "EasClientCalendarSyncDataStore";

    public EasClientCalendarSyncDataStore(ClientContext context, AccountDataCache accountCache) {
        super(context, accountCache);
    }

    @Override
    public void handleCalendarChanges() {
        /*-
         * Looks up folder sync modes from Z7ClientSyncDataStore and passes them to
         * m_account.updateCalendarFolderSyncMode(Map<Z7SyncFolderIdentifier, Boolean>)
         */
        mCalendarChangeProcessingTaskScheduled = false;

        if (!accountSupportsMultiCalendarSync()) {
            Z7Logger.v(TAG, "no multi-calendar support; not handling changes");
        } else {
            Z7SyncContentHandler handler = getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
            // Without a calendar content handler the run stops here and the account's folder sync
            // modes stay unchanged.
            if (handler == null) {
                Z7Logger.w(TAG, "Not running handleCalendarChanges without calendar content handler");
            } else {
                // get current folder states
                Map<Z7SyncFolderIdentifier, Boolean> newStates = getFolderSyncModes();
                // send them to the account so it can decide what to do with them
                m_account.updateCalendarFolderSyncMode(newStates);
            }
        }
    }
}
