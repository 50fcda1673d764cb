/*
 * Contact data store for ActiveSync accounts that inherits all behavior except contact group
 * changes, which it overrides to do nothing.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientContactSyncDataStore;
import com.pelvitec.client.ClientContext;

public class EasClientContactSyncDataStore extends Z7ClientContactSyncDataStore {

    public EasClientContactSyncDataStore(ClientContext context, AccountDataCache accountCache) {
        super(context, accountCache);
    }
    
    @Override
    public void handleContactGroupChange() {
        // Contact group changes are ignored.
    }
}
