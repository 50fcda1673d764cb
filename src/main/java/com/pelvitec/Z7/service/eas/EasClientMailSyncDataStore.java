/*
 * Mail data store for ActiveSync accounts that adds no behavior of its own and only passes its
 * constructor arguments to the base class.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.client.ClientContext;

public class EasClientMailSyncDataStore extends Z7ClientMailSyncDataStore {

	public EasClientMailSyncDataStore(ClientContext context, AccountDataCache accountCache) {
		super(context, accountCache);
	}

}
