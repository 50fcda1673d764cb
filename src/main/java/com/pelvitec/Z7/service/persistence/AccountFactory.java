/*
 * Builds account objects and picks the class from the server settings and the scope. A relayless
 * server gives RelaylessEASAccount; otherwise scope 8 gives EASAccount; anything else gives a
 * plain Z7Account. The client context is fetched from the holder on each call, not kept. It also
 * holds a process-wide map of pending EAS accounts with their relay login notification info, keyed
 * by account id. Entries are stored by preserveTempAccount, and getTempAccount(Integer) removes
 * each entry as it returns it, so an entry is handed out only once.
 */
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
	 * Wrapped with Collections.synchronizedMap so that single put and remove calls from different
	 * threads do not interleave.
	 */
	private static Map<Integer, RelayLoginNotificationInfoWrapper> sPendingAccounts = Collections.synchronizedMap(
			                                         new HashMap<Integer, RelayLoginNotificationInfoWrapper>());
	
    
	public static void preserveTempAccount(EASAccount easAccount,
			                               RelayLoginNotificationInfo relayLoginNotificationInfo)
	{
		// A later call with the same account id replaces the entry stored earlier.
		sPendingAccounts.put(easAccount.m_id, 
				             new RelayLoginNotificationInfoWrapper(easAccount, 
				            		                               relayLoginNotificationInfo));
	}
	
	public static RelayLoginNotificationInfoWrapper getTempAccount(Integer id)
	{
		// Removing as it reads means a second call for the same id returns null.
		return sPendingAccounts.remove(id);
	}

	public AccountFactory(ClientContextHolder clientContextHolder) {
		m_contextHolder = clientContextHolder;
	}
	
	public Z7Account getTempAccount(boolean startOnline, int id, int clientId, int scope) {

		ClientContext m_context = m_contextHolder.getServiceContext();
        Z7Account acc;

		// Only the relayless account receives startOnline. The other two classes are always built
		// with true.
		if (m_context.getServerSettings().isRelayless()) {
			acc = new RelaylessEASAccount(m_context, startOnline, id, clientId);
		} else if (isEasScope(scope)) {
			acc = new EASAccount(m_context, true, id, clientId);
		} else {
			acc = new Z7Account(m_context, true, id, clientId);
		}

		// Scope and record id are set after construction, with the record id fixed at -1 for every
		// temporary account.
		acc.m_scope      = scope;
		acc.m_recordId   = -1;
		return acc;
	}
	
	public Z7Account getAccount(String name, int id,
			int recordId, boolean allowPasswordSave,
			boolean needsPasswordSave, String username,
			String password, Date passwordExpiration, String passwordRefreshToken,
			Z7TransportAddress endpoint,
			String email, String enterprise,
			byte status, String logoId, int scope, String url,
			long lastSyncTimestamp,int ispServerId, int mode, 
			boolean doCerts,boolean isExclusive, String provisionName, int clientId,String accountManagerType, String accountManagerName) 
	{
		
		// The same three-way choice as getTempAccount, using the full constructors with identical
		// arguments.
		ClientContext m_context = m_contextHolder.getServiceContext();	
		Z7Account acc;
		if (m_context.getServerSettings().isRelayless()) {
			acc = new RelaylessEASAccount(name, id, recordId, allowPasswordSave,
					needsPasswordSave, username, password, passwordExpiration, passwordRefreshToken, endpoint,
					email, enterprise, status, logoId, scope, url,
					lastSyncTimestamp, ispServerId, mode, doCerts, isExclusive,provisionName, clientId, accountManagerType, accountManagerName);
		} else if (isEasScope(scope)) {
            acc = new EASAccount(name, id, recordId, allowPasswordSave,
					needsPasswordSave, username, password, passwordExpiration, passwordRefreshToken, endpoint,
					email, enterprise, status, logoId, scope, url,
					lastSyncTimestamp, ispServerId, mode, doCerts, isExclusive, provisionName, clientId,accountManagerType, accountManagerName);
		} else {
			acc = new Z7Account(name, id, recordId, allowPasswordSave,
					needsPasswordSave, username, password, passwordExpiration, passwordRefreshToken, endpoint,
					email, enterprise, status, logoId, scope, url,
					lastSyncTimestamp, ispServerId, mode, doCerts, isExclusive,provisionName, clientId, accountManagerType, accountManagerName);
		}
        return acc;
            
	}
	
	/** scope 8 marks an EAS account */
	private static boolean isEasScope(int scope) {
		return scope == 8;
	}
	
	
}
