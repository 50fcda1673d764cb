package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.RelaylessEASAccount;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextHolder;
import com.pelvitec.transport.Z7TransportAddress;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountFactory
{
	ClientContextHolder m_contextHolder;
	
	public static class RelayLoginNotificationInfoWrapper
	{
		private EASAccount mEasAccount;
		private RelayLoginNotificationInfo mRelayLoginNotificationInfo;
		
		public RelayLoginNotificationInfoWrapper(EASAccount easAccount,
				                                 RelayLoginNotificationInfo relayLoginNotificationInfo)
		{
			mEasAccount = easAccount;
			mRelayLoginNotificationInfo = relayLoginNotificationInfo;
		}

		public EASAccount getEasAccount() {
			return mEasAccount;
		}


		public RelayLoginNotificationInfo getRelayLoginNotificationInfo() {
			return mRelayLoginNotificationInfo;
		}
		
	}
	
	
	/**
	 * Synchronized because temp accounts are stored and taken from static methods with no other
	 * locking.
	 */
	private static Map<Integer, RelayLoginNotificationInfoWrapper> sPendingAccounts = Collections.synchronizedMap(
			                                         new HashMap<Integer, RelayLoginNotificationInfoWrapper>());
	
    
	public static void preserveTempAccount(EASAccount easAccount,
			                               RelayLoginNotificationInfo relayLoginNotificationInfo)
	{
		// Keyed by account id. A second call for the same id replaces the earlier entry.
		sPendingAccounts.put(easAccount.m_id, 
				             new RelayLoginNotificationInfoWrapper(easAccount, 
				            		                               relayLoginNotificationInfo));
	}
	
	public static RelayLoginNotificationInfoWrapper getTempAccount(Integer id)
	{
		// Removes as it returns, so each preserved account can be taken only once. Later calls
		// return null.
		return sPendingAccounts.remove(id);
	}

	public AccountFactory(ClientContextHolder clientContextHolder) {
		m_contextHolder = clientContextHolder;
	}
	
	public Z7Account getTempAccount(boolean startOnline, int id, int clientId, int scope) {

		ClientContext m_context = m_contextHolder.getServiceContext();
        Z7Account acc;

		// The relayless server setting takes precedence over the account scope.
		if (m_context.getServerSettings().isRelayless()) {
			acc = new RelaylessEASAccount(m_context, startOnline, id, clientId);
		} else if (isEasScope(scope)) {
			// Only the relayless account receives startOnline. The other two are always created
			// with true.
			acc = new EASAccount(m_context, true, id, clientId);
		} else {
			acc = new Z7Account(m_context, true, id, clientId);
		}

		acc.m_scope      = scope;
		// -1 marks an account that has no stored record.
		acc.m_recordId   = -1;
		return acc;
	}
	
	public Z7Account getAccount(String uuid, int id,
			int recordId, boolean allowSave,
			boolean needsPassword, String identity,
			String almostThere, Date passwordExpiration, String passwordRefreshToken,
			Z7TransportAddress server0,
			String xService, String server1,
			byte status, String cookie, int scope, String lastGoodError,
			long lastSyncTimestamp,int serviceId, int initialSyncStatus, 
			boolean hasUserCerts,boolean isExclusive, String providerName, int clientId,String sharedAccountEmailAddress, String sharedAccountEmailLocalName) 
	{
		
		ClientContext m_context = m_contextHolder.getServiceContext();	
		Z7Account acc;
		if (m_context.getServerSettings().isRelayless()) {
			acc = new RelaylessEASAccount(uuid, id, recordId, allowSave,
					needsPassword, identity, almostThere, passwordExpiration, passwordRefreshToken, server0,
					xService, server1, status, cookie, scope, lastGoodError,
					lastSyncTimestamp, serviceId, initialSyncStatus, hasUserCerts, isExclusive,providerName, clientId, sharedAccountEmailAddress, sharedAccountEmailLocalName);
		} else if (isEasScope(scope)) {
            acc = new EASAccount(uuid, id, recordId, allowSave,
					needsPassword, identity, almostThere, passwordExpiration, passwordRefreshToken, server0,
					xService, server1, status, cookie, scope, lastGoodError,
					lastSyncTimestamp, serviceId, initialSyncStatus, hasUserCerts, isExclusive, providerName, clientId,sharedAccountEmailAddress, sharedAccountEmailLocalName);
		} else {
			acc = new Z7Account(uuid, id, recordId, allowSave,
					needsPassword, identity, almostThere, passwordExpiration, passwordRefreshToken, server0,
					xService, server1, status, cookie, scope, lastGoodError,
					lastSyncTimestamp, serviceId, initialSyncStatus, hasUserCerts, isExclusive,providerName, clientId, sharedAccountEmailAddress, sharedAccountEmailLocalName);
		}
        return acc;
            
	}
	
	/** scope 8 marks an EAS account */
	private static boolean isEasScope(int scope) {
		return scope == 8;
	}
	
	
}
