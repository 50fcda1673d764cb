/*
 * Implements the IZ7Common binder interface that client processes call into the service. Each
 * entry point logs the call, resolves the caller's ClientContext from the binder client id
 * (rejecting callers without a valid id), then either answers directly or hands work to that
 * client's task manager or executor. Asynchronous results return through CallbackHandler
 * dispatches addressed by client id, or through callback objects the caller passed in. Connector
 * discovery runs as a 100 ms delayed task followed by a GET_AVAILABLE_CONNECTORS task; its pruned
 * result is cached in the SystemDataCache and later read by submitValidateUrlTask. Settings
 * updates write the client or account preference store, push values into settings mediators, then
 * submit one sync task for every mediator touched.
 */
package com.pelvitec.Z7.service;

import android.accounts.Account;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7CallbackFilter;
import com.pelvitec.Z7.common.Z7Preference;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.common.provisioning.MigratedAccountInfo;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;
import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.provisioning.Z7Connector;
import com.pelvitec.Z7.service.provisioning.Z7Invitation;
import com.pelvitec.Z7.service.provisioning.Z7MigrationInfo;
import com.pelvitec.Z7.service.settings.ANSettingsHelper;
import com.pelvitec.Z7.service.settings.Z7ClientSettingsMediator;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.SystemContext;
import com.pelvitec.client.Z7GACResponse;
import com.pelvitec.client.connection.Z7ClientConnectionManager;
import com.pelvitec.setting.Z7Setting;
import com.pelvitec.setting.Z7SettingValue;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

/**
 * <p>
 * This class provides the common service interface to client
 * </p>
 * 
 */
public class Z7CommonAdapter extends IZ7Common.Stub {
    public static final String TAG = "Z7CommonAdapter";

    /**
     * Turns a provisioning outcome id into a callback for the client that started the request,
     * then sends a REPORT_PROVISIONING bundle after every outcome. The client id is captured at
     * construction, so dispatching never needs the binder caller identity at the moment proceed
     * runs.
     */
    private static class ProvisionResponseListener implements ResponseListener {
        private final CallbackHandler mCallbackHandler;
        private final int mClientId;
        
        public ProvisionResponseListener(final CallbackHandler callbackHandler, final int clientId) {
            super();
            mCallbackHandler = callbackHandler;
            mClientId = clientId;
        }

        @Override
        public void proceed(int id, boolean proceed) {
            Z7Logger.d(TAG, "AddAccountResponseListener id:" + id + " proceed:" + proceed);
            // Status starts at 5, and only the default branch can change it, to 4 when proceed is
            // true. Example: id 6 gives the certificate-required callback with status 5; id 0 with
            // proceed true gives the success callback with status 4.
            int status = 5;
            // Ids 6 and 7 select the certificate-required and failed callbacks; every other id,
            // including unknown ones, is reported as success.
            switch (id) {
            case 6:
                mCallbackHandler.dispatchCallback(
                        mCallbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED.getEventId(), id), mClientId);
                break;
            case 7:
                mCallbackHandler.dispatchCallback(
                        mCallbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(), id), mClientId);
                break;
            default:
                mCallbackHandler.dispatchCallback(
                        mCallbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_SUCCESS.getEventId(), id), mClientId);
                status = proceed ? 4 : 5;
                break;
            }
            // report the provisioning state
            Bundle b = new Bundle();
            // The outcome id travels in the extra bundle so the receiver of the report can tell
            // which outcome produced the status passed alongside it.
            b.putInt("id", id);
            b = mCallbackHandler.obtain(ANSharedConstants.REPORT_PROVISIONING, status, 0, null, b);
            mCallbackHandler.dispatchCallback(b, mClientId);
        }
    }

    /**
     * Shared by checkForUpgrade and getAvailableConnectors. It reacts only to a failed result,
     * broadcasting an upgrade-available callback with upgrade_type -1 to client id 0; a successful
     * check produces no callback from here.
     */
    private final CoreTaskListener mUpgradeCheckListener = new CoreTaskListener() {

        @Override
        public void taskFinished(SDTask task, Z7Result res) {
            Z7Logger.v(TAG, "upgrade check finished with result: " + res);
            if (Z7Result.Z7_FAILED(res)) {
                Z7Logger.w(TAG, "Upgrade check failed, reporting no upgrade available");
                Bundle b = mContext.getCallbackHandler().obtain(
                        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_UPGRADE_AVAILABLE.getEventId(), 0);
                b.putInt("upgrade_type", -1);
                mContext.getCallbackHandler().dispatchCallback(b, 0);
            }
        }
    };

    private final SystemContext mContext;
    private final ClientContextManager mClientContextManager;

    // pre-allocated exceptions
    protected static final RemoteException E_ACCOUNT_ID_NOT_FOUND = new RemoteException();
    protected static final RemoteException E_ACCOUNT_ID_NOT_INITIALIZED = new RemoteException();
    protected static final RemoteException E_CONNECTION_MANAGER_NOT_INITIALIZED = new RemoteException();
    protected static final RemoteException E_SERVICE_NOT_INITIALIZED = new RemoteException();

    static {
        // Each cause is attached once, here; Throwable.initCause throws if called a second time on
        // the same instance, so these shared exceptions must not be given a cause anywhere else.
        E_ACCOUNT_ID_NOT_FOUND.initCause(new Exception("account id not found"));
        E_ACCOUNT_ID_NOT_INITIALIZED.initCause(new Exception("account not initialized"));
        E_CONNECTION_MANAGER_NOT_INITIALIZED.initCause(new Exception("connection manager not yet initialized"));
        E_SERVICE_NOT_INITIALIZED.initCause(new Exception("service is not yet initialized"));
    }

    /**
     * Passed to Z7LogFileHelper by setLogLevel and zipLogs.
     */
    private Z7Service mService = null;

    /**
     * Source of the caller's client id and of the id and ownership assertions that guard most
     * entry points.
     */
    private ClientConfigurationManager mClientConfigurationManager;

    public Z7CommonAdapter(SystemContext context, ClientContextManager clientContextManager, 
            Z7Service service, ClientConfigurationManager clients) {
        mContext = context;
        mClientContextManager = clientContextManager;
        mService = service;
        mClientConfigurationManager = clients;
    }

    /**
     * Reads the client id from the current binder call, so it only identifies the right client on
     * the incoming IPC thread; the task listeners below therefore capture the client id beforehand
     * and look the context up by that id instead.
     */
    private ClientContext getClientContext() {
        mClientConfigurationManager.assertHasValidClientId();
        return mClientContextManager.getClientContext(mClientConfigurationManager.getClientIdFromBinder());
    }

    public void onDestroy() {
        Z7Logger.v(TAG, "onDestory.");
    }

    /**
     * A null callback is ignored after the id check; register receives null in the filter position
     * rather than the filter argument.
     */
    @Override
    public void registerCallback(IZ7ServiceCallback cb, Z7CallbackFilter filter) throws RemoteException {
        Utils.logIpc(TAG, "registerCallback cb=" + cb);
        mClientConfigurationManager.assertHasValidClientId();
        if (cb != null) {
            mContext.getCallbackHandler().register(cb, null, mClientConfigurationManager.getClientIdFromBinder());
        }
    }

    @Override
    public void unregisterCallback(IZ7ServiceCallback cb) throws RemoteException {
        Utils.logIpc(TAG, "unregisterCallbackCallback cb=" + cb);
        mClientConfigurationManager.assertHasValidClientId();
        if (cb != null) {
            mContext.getCallbackHandler().unregister(cb, mClientConfigurationManager.getClientIdFromBinder());
        }
    }

    /**
     * Builds log text of the form "{[key=value]...)", printing *** for the password and
     * password_refresh_token values; a null bundle gives "null". Example: email=a and password=x
     * produce "{[email=a][password=***])".
     */
    private static String bundleToString(Bundle b) {
        String s;
        if (b == null) {
            s = "null";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            Set<String> keys = b.keySet();
            for (String key : keys) {
                sb.append('[').append(key).append('=');
                if (key.equals("password") || key.equals("password_refresh_token")) {
                    sb.append("***");
                } else {
                    sb.append(b.get(key));
                }
                sb.append(']');
            }
            sb.append(')');
            s = sb.toString();
        }
        return s;
    }

	/**
	 * Returns -1 when an existing account blocks provisioning, otherwise the value from doLogin.
	 * Order matters: stale status 0/1 accounts are cleaned up, the new account is created and
	 * filled from params, the duplicate check runs, and only then is the login submitted.
	 */
	@Override
	public int addAccount(Bundle params) throws RemoteException {
		int result = -1;
		Utils.logIpc(TAG, "addAccount params=" + bundleToString(params));



		final ClientContext clientContext = getClientContext();

		// Scope stays -1 when params is null or has no account_scope key, which matches neither
		// duplicate-check branch below.
		int scope = -1;
		String accountType = null;
		if (params != null) {
			if (params.containsKey("account_scope")) {
				scope = params.getInt("account_scope");
			}

			// am_type is removed before params become the login parameters, so it is kept only in
			// m_accountManagerType.
			accountType = params.getString("am_type");
			params.remove("am_type");
		}

		
		// NULL account cleanup
		ClientConfigurationManager.runAsSelf(new Runnable() {
			@Override
			public void run() {
				removeNullAccounts(clientContext);
			}
		});



		String sMail = null;
		// Created after the cleanup so accounts left in status 0 or 1 are already gone from the
		// cache.
		Z7Account tmpAccount = clientContext.createAccount(scope);
		tmpAccount.m_accountManagerType = accountType;

		if(accountType != null) {
			clientContext.testSupportCalendarSync(accountType);
		}
		// The account always receives a Bundle, an empty one when the caller sent none.
		tmpAccount.setLoginParameters(params != null ? params : new Bundle());
		if (params != null && params.containsKey("email")) {
			sMail = params.getString("email");
			tmpAccount.m_email = sMail;
		}

		String queryString;
		// When params has no username this is null, and String.valueOf turns it into the text
		// "null" for the query argument.
		String userName = params != null ? params.getString("username") : null;
		String reqHost = null;
		if (params != null && params.containsKey("url")) {
			String url = params.getString("url");
			// reqHost stays null when there is no url key or the url has no host part; a null host
			// makes easAlreadyProvisioned block on any live email-scope match.
			reqHost = Uri.parse(url).getHost();
		}


		// Additional provisioning condition. if user_name is found, no new
		// provisioning
		if (8 == scope) {
			 // A scope 8 request is blocked by any live email-scope account with the same user
			 // name, compared case-insensitively.
			 queryString = "LOWER(user_name)=LOWER(?)";
			if (easAlreadyProvisioned(queryString, new String[] {String.valueOf(userName)}, reqHost)) { return result; }
		}
		else if (isEmailScope(scope)) {
			// Other email scopes are blocked only by existing scope 8 accounts. Example: an
			// existing scope 8 row for user BOB on host h1 and a scope 0 request for bob with a
			// url on host H1 match, so addAccount returns -1.
			queryString = "LOWER(user_name)=LOWER(?)";
			queryString += "AND scope=8";
			if (easAlreadyProvisioned(queryString, new String[] {String.valueOf(userName)}, reqHost)) { return result; }
		}

		// The listener is bound to this caller's client id, so provisioning callbacks reach this
		// client only.
		result = clientContext.getProvisioningContentHandler().doLogin(tmpAccount
				, new ProvisionResponseListener(mContext.getCallbackHandler(), clientContext.getClientId()));
		
		return result;
	}

    /**
     * Queries account rows in status 0 or 1 and, using the account_id column (index 1, not _id),
     * deletes each one the cache knows about. The cache account list is reset first, but only when
     * at least one row came back. An exception inside the loop ends the loop; the cursor is closed
     * in every case.
     */
    private void removeNullAccounts(ClientContext clientContext) {
        Cursor bCursor;
        String[] strP;
        String queryString;
        // search all accounts with status 0 or 1
        queryString = "status = 0 OR status = 1";
        strP = new String[] {"_id", "account_id"};
        bCursor = mContext.getContext().getContentResolver().query(Z7Content.Accounts.CONTENT_URI, strP, queryString, null, null);
 
        if(bCursor != null) {
            SystemDataCache systemDataCashe = clientContext.getSystemDataCache();
            if (bCursor.getCount() > 0) systemDataCashe.resetAccountList();
            try {
                while (bCursor.moveToNext()) {
                    int accountID = bCursor.getInt(1);
                    Z7Account account = systemDataCashe.getAccountById(accountID);
                    if(account != null) {
                        Z7Logger.w(TAG, "Remove null-state account: " + accountID);
                        systemDataCashe.deleteAccount(account);
                    }
                }
            }
            catch(Exception e) {
            }
            finally {
                bCursor.close();
            }
        }
    }

	
	/**
	 * True when a row matching the query is not deleted (status 5 rows are skipped), has an email
	 * scope, and either the request has no host or the row's url host equals reqHost ignoring
	 * case. Rows with non-email scopes never count, and the first match stops the scan.
	 */
	private boolean easAlreadyProvisioned(String queryString, String[] selectionArgs, String reqHost) {
		boolean bAlreadyProvisioned = false;
		String[] strP;
		Cursor bCursor;

		strP = new String[] {"_id", "url", "scope", "status" };
		bCursor = mContext.getContext().getContentResolver().query(Z7Content.Accounts.CONTENT_URI, strP, queryString, selectionArgs, null);


		if(bCursor != null) {
			try {
				if (bCursor.getCount() > 0) { 
					while (bCursor.moveToNext()) {
						String uriString = bCursor.getString(1);
						int existingScope = bCursor.getInt(2);
						int status = bCursor.getInt(3);

						// skip deleted accounts
						if(5 == status) continue;
						if (isEmailScope(existingScope)) {
							if(Z7Logger.isLoggable(Level.WARNING))
								Z7Logger.log(Level.WARNING, TAG, "found another Email account: url=" + uriString + ", scope=" + existingScope);

							if(reqHost == null) {
								if(Z7Logger.isLoggable(Level.WARNING))
									Z7Logger.log(Level.WARNING, TAG, "account already provisioned because host=NULL");
								bAlreadyProvisioned = true;
								break;
							}

							if (null != uriString && reqHost.equalsIgnoreCase(Uri.parse(uriString).getHost())) {
								if(Z7Logger.isLoggable(Level.WARNING))
									Z7Logger.log(Level.WARNING, TAG, "account already provisioned with " + uriString);
								bAlreadyProvisioned = true;
								break;
							}
						}
					}
				}
			}
			finally {
				bCursor.close();
			}
		}

		return bAlreadyProvisioned;
	}

	/**
	 * Membership test against EmailScope (0, 1, 2, 3, 8); each Integer element is unboxed for the
	 * comparison.
	 */
	private boolean isEmailScope(int scope) {
		for (int scopeValue : EmailScope) {
			if (scope == scopeValue) {
				return true;
			}
		}

		return false;
	}

    /**
     * Returns the task token. The url goes into the first suitable cached connector map; a
     * relayless server without such a connector gets an empty map instead, while any other server
     * throws a RemoteException.
     */
    @Override
    public int submitValidateUrlTask(String url) throws RemoteException {
        Utils.logIpc(TAG, "submitValidateUrlTask url=" + url);
        ClientContext clientContext = getClientContext();
        
        IntArrayMap connector = findWorkConnector();

        if (connector == null && !clientContext.getServerSettings().isRelayless()) {
            RemoteException re = new RemoteException();
            re.initCause(new Exception("submitValidateUrlTask can't get connector"));
            throw re;
        }

        if (connector == null) {
            connector = new IntArrayMap();
        }
        // The url is stored under key 24 of the connector map that is handed to the validation
        // task.
        connector.put(24, url);

        int tokenId = clientContext.getProvisioningContentHandler().submitValidateUrlTask(connector, 
                new ProvisionResponseListener(mContext.getCallbackHandler(), clientContext.getClientId()));

        Z7Logger.i(TAG, "Validate URL submitted. " + url + " Token:" + tokenId);
        return tokenId;
    }

    @Override
    public void cancelTask(int taskId) throws RemoteException {
        Utils.logIpc(TAG, "cancelTask taskId=" + taskId);
        // cancel returns the affected task, which is only logged here; the caller gets no result.
        SDTask task = getClientContext().getTaskManager().cancel(taskId);
        Z7Logger.v(TAG, "cancelling task " + task);
    }

    @Override
    public void downloadResourceData(List<ResourceId> resources) throws RemoteException {
        Utils.logIpc(TAG, "downloadResourceData");
        getClientContext().getResourceContentHandler().downloadResources(resources);
    }

    /**
     * The delayed fetch is scheduled before the filter is checked, so it runs even when
     * Z7_E_UNSUPPORTED is returned. The filter is empty only for a null or empty scopes array,
     * because unknown scope values fall back to EmailScope. With a non-empty filter and zero
     * cached accounts an upgrade check is also submitted, whose failure reaches
     * mUpgradeCheckListener.
     */
    @Override
    public int getAvailableConnectors(int[] scopes, AvailableConnectorsCallback cb) throws RemoteException {
        Utils.logIpc(TAG, "getAvailableConnectors params=" + Arrays.toString(scopes));
        ClientContext clientContext = getClientContext();
        List<Integer> filter = getConnectorFilter(scopes);

        fetchConnectorsAfterDelay(clientContext, filter, cb);

        if (filter.isEmpty()) {
            return Z7Result.Z7_E_UNSUPPORTED.getValue();
        } else {
            SystemDataCache systemDataCache = clientContext.getSystemDataCache();
            if (systemDataCache != null && systemDataCache.getAccountsCount() == 0) {
                clientContext.getTaskExecutor().submitUpgradeCheck(true, false, true,
                        clientContext.getServerSettings(), mUpgradeCheckListener);
            }
            return Z7Result.Z7_OK.getValue();
        }
    }

    /**
     * Schedules a TIMEOUT task 100 ms out at the connectors task priority. When it fires, the
     * context is looked up again by the captured id; an open connection that has sent a keepalive
     * is scheduled to disconnect. Then either a -100 error is sent (no accounts, no SIM card, SIM
     * required) or doGetConnectors starts the real request. Exceptions are only logged, so in that
     * case cb receives nothing.
     */
    private void fetchConnectorsAfterDelay(final ClientContext clientContext, final List<Integer> filter, final AvailableConnectorsCallback cb) {
        SDTask timeout = new SDTask(SDTask.Type.TIMEOUT, null);
        // Copies the GET_AVAILABLE_CONNECTORS priority onto the priority of this task's type.
        timeout.getType().priority = SDTask.Type.GET_AVAILABLE_CONNECTORS.priority;
        final int clientId = clientContext.getClientId();
        timeout.setCoreTaskListener(new CoreTaskListener() {
            @Override
            public void taskFinished(SDTask task, Z7Result res) {
                try {
                    ClientContext clientContext = mClientContextManager.getClientContext(clientId);
                    Z7ClientConnectionManager connectionManager = clientContext.getConnectionManager();
                    if (connectionManager.isConnected() && connectionManager.getTransport().getLastSentKeepaliveTick() != 0) {
                        connectionManager.scheduleDisconnect(true);
                    }
                    if (clientContext.getSystemDataCache().getAccountsCount() == 0
                            && !clientContext.getTelephonyInformation().hasSimCard() 
                            && clientContext.getServerSettings().simCardRequired()) {
                        // no accounts and no sim card inserted
                        Z7Logger.i(TAG, "No sim card inserted, notifying UI");
                        ErrorResult error = new ErrorResult(-100, "", "");
                        cb.onError(error);
                    } else {
                        doGetConnectors(clientContext, filter, cb);
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, "fetchConnectorsAfterDelay", e);
                }
            }
        });
        // The filter is also stored under key 1 of the timeout task; the listener itself uses the
        // captured filter.
        timeout.put(1, filter);
        clientContext.getTaskManager().submitTaskDelayed(timeout, 100L);
    }

    /**
     * Submits a GET_AVAILABLE_CONNECTORS task in connection mode 3. Its listener forwards only
     * Z7_E_NO_CONNECTION for a SEND_UPDATE_PROFILE task. For the connectors task, success goes to
     * processConnectorsResponse, and failure goes to cb.onError with a code taken from the Z7Error
     * result data when present, otherwise from the result value.
     */
    private void doGetConnectors(ClientContext clientContext, final List<Integer> filter, final AvailableConnectorsCallback cb) {
        final int clientId = clientContext.getClientId();
        SDTask t = new SDTask(SDTask.Type.GET_AVAILABLE_CONNECTORS, null);
        t.setCoreTaskListener(new CoreTaskListener() {
            @Override
            public void taskFinished(SDTask task, Z7Result res) {
                Z7Logger.v(TAG, "----------> notifyCoreTaskListener Task:" + task + " result:" + res + "   handler:" + mContext.getServiceHandler());
                try {
                    if (task.getType() == SDTask.Type.SEND_UPDATE_PROFILE) {
                        if (res == Z7Result.Z7_E_NO_CONNECTION) {
                            cb.onError(new ErrorResult(res.getValue(), "", ""));
                        }
                    } else if (task.getType() == SDTask.Type.GET_AVAILABLE_CONNECTORS) {
                        if (Z7Result.Z7_SUCCEEDED(res)) {
                            IntArrayMap provisioningInfo = task.getIntArrayMap(SDTask.RESULT_DATA);
                            processConnectorsResponse(clientId, filter, cb, provisioningInfo);
                        } else {
                            if (task.get(SDTask.RESULT_DATA) instanceof Z7Error) {
                                Z7Error error = (Z7Error) task.get(SDTask.RESULT_DATA);
                                cb.onError(new ErrorResult(error.getErrorCode().hashCode(), "", ""));
                            } else {
                                cb.onError(new ErrorResult(res.getValue(), "", ""));
                            }
                        }
                    } else {
                        Z7Logger.e(TAG, "[doGetConnectors] Unexpected task type " + task.getType());
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, "doGetConnectors", e);
                }
            }
        });
        t.setConnectionMode(3);
        clientContext.getTaskExecutor().getAvailableConnectors(t, true, filter);
        Z7Logger.v(TAG, "Task submitted: " + t.getToken());
    }

    /**
     * Reads connectors from key 36 and staged accounts from key 27, then drops the first connector
     * whose key 49 string is "mylife". The break ends the for-each right after the removal, so the
     * iterator never moves on over the changed list. connectorListReceived runs before the
     * Invitation objects are built because it prunes the staged list in place.
     */
    private void processConnectorsResponse(int clientId, final List<Integer> filter, final AvailableConnectorsCallback cb, IntArrayMap provisioningInfo)
            throws RemoteException {
        List<IntArrayMap> connectorMaps = provisioningInfo.getList(36);
        List<IntArrayMap> stagedAccountMaps = provisioningInfo.getList(27);
        
        for (IntArrayMap c : connectorMaps) {
            // remove mylife
            if ("mylife".equals(c.getString(49))) {
                connectorMaps.remove(c);
                break;
            }
        }
        connectorListReceived(clientId, filter, connectorMaps, stagedAccountMaps);

        List<Connector> connectors = Z7Connector.create(connectorMaps);
        List<Invitation> invitations = Z7Invitation.create(stagedAccountMaps);
        cb.onConnectorsReceived(new ConnectorsResponse(connectors, invitations));
    }

    /**
     * Prunes the staged account list in place and stores connectors and staged accounts in the
     * SystemDataCache under the requested filter. Both removal loops walk indices downward so a
     * removal never shifts an entry that is still to be visited.
     */
    private void connectorListReceived(int clientId, final List<Integer> filter, List<IntArrayMap> connectors, List<IntArrayMap> stagedAccounts) {
        Z7Logger.i(TAG, "Connectors list received: " + connectors);
        Z7Logger.i(TAG, "Staged accounts: " + stagedAccounts);

        // sanity check
        Cursor c = mContext.getContext().getContentResolver().query(Z7Content.Accounts.COUNT_URI, new String[] {"scope"},
                                    "scope=1", null, null);
        if (c != null) {
            try {
                // The count comes from the first column of the first row; an empty cursor counts
                // as 0.
                long count = c.moveToFirst() ? c.getLong(0) : 0;
                Z7Logger.d(TAG, "EE provisioned?" + count);
                if (0 != count) {
                    // EE has been already provisioned, so clear staged accounts
                    if (stagedAccounts != null) {
                        int size = stagedAccounts.size();
                        for (int i = size - 1; i >= 0; i--) {
                            // The default of 1 means staged entries with no key 10 are also
                            // removed. Example: with a scope 1 account present, entries A (key 10
                            // = 1) and C (no key 10) are both dropped here.
                            if (stagedAccounts.get(i).getShort(10, (short)1) == 1) {
                                stagedAccounts.remove(i);
                            }
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        if (stagedAccounts != null) {
            int size = stagedAccounts.size();
            for (int i = size - 1; i >= 0; i--) {
                IntArrayMap connector = stagedAccounts.get(i);
                // The default of -1 means an entry without key 10 is never treated as scope 8.
                // Example: entry B with key 10 = 8, key 60 set and key 20 missing is removed as
                // corrupted.
                if (connector.getShort(10, (short)-1) == 8
                        && (connector.getString(60, null) == null
                                || connector.getString(20, null) == null)) {
                    Z7Logger.e(TAG, "EAS staged account is corrupted : " + connector);
                    stagedAccounts.remove(i);
                }
            }
        }

        // The context is looked up by the captured client id, because this runs from a task
        // listener.
        SystemDataCache sdc = mClientContextManager.getClientContext(clientId).getSystemDataCache();
        sdc.updateCacheGAC(filter, new Z7GACResponse(connectors, stagedAccounts));

        if (stagedAccounts != null) {
            Z7Logger.v(TAG, "staged accounts :" + (stagedAccounts).size() + " ," + stagedAccounts);
        } else {
            Z7Logger.v(TAG, "no staged accounts.");
        }
    }

    /**
     * Queues a GET_MIGRATION_INFORMATION task, with msisdn under key 1 and imsi under key 2,
     * through the task manager with a 100 ms delay and connection mode 3. Success converts the
     * list under key 24; failure reports an error code chosen the same way as for connectors. A
     * RemoteException thrown by the callback is dropped.
     */
    @Override
    public void getMigrationInfo(String msisdn, String imsi, final MigrationInfoCallback cb) throws RemoteException {
        Utils.logIpc(TAG, "getMigrationInfo");
        ClientContext clientContext = getClientContext();
        final int clientId = clientContext.getClientId();
        SDTask t = new SDTask(SDTask.Type.GET_MIGRATION_INFORMATION, null);
        t.put(1, msisdn);
        t.put(2, imsi);
        t.setCoreTaskListener(new CoreTaskListener() {
            @Override
            public void taskFinished(SDTask task, Z7Result res) {
                try {
                    if (Z7Result.Z7_SUCCEEDED(res)) {
                        IntArrayMap migrationRespData = task.getIntArrayMap(SDTask.RESULT_DATA);
                        processMigrationInfoResponse(clientId, cb, migrationRespData);
                    } else {
                        Object data = task.get(SDTask.RESULT_DATA);
                        if (data instanceof Z7Error) {
                            Z7Error error = (Z7Error) data;
                            cb.onError(new ErrorResult(error.getErrorCode().hashCode(), "", ""));
                        } else {
                            cb.onError(new ErrorResult(res.getValue(), "", ""));
                        }
                    }
                } catch (RemoteException e) {
                }
            }
        });
        t.setConnectionMode(3);
        clientContext.getTaskManager().submitTaskDelayed(t, 100L);
        Z7Logger.v(TAG, "Task submitted: " + t.getToken());
    }

    private void processMigrationInfoResponse(int clientId, final MigrationInfoCallback cb, IntArrayMap migrationRespData)
            throws RemoteException {
        List<IntArrayMap> map = migrationRespData.getList(24);
        List<MigratedAccountInfo> infoList = Z7MigrationInfo.create(map);
        cb.onMigrationInfoReceived(new MigrationInfoResponse(infoList));
    }

    /**
     * Consults only the GAC response cached under the EmailScope list; getAvailableConnectors
     * produces exactly that list when called with one scope value other than 2, 3 or 4. It returns
     * the first connector whose key 10 scope is 0, 1, 3 or 8, and a connector without key 10
     * defaults to 1 and so qualifies. Scope 2 connectors are passed over.
     */
    private IntArrayMap findWorkConnector() {
        ClientContext clientContext = getClientContext();
        SystemDataCache systemDataCache = clientContext.getSystemDataCache();
        Z7GACResponse cachedResponse = systemDataCache.getCachedGACResponse(EmailScope);
        if (cachedResponse != null) {
            List<IntArrayMap> connectorsList = cachedResponse.getConnectors();
            if (connectorsList != null) {
                for (IntArrayMap map : connectorsList) {
                    short scope = map.getShort(10, (short) 1);
                    if (scope == 0 || scope == 1 || scope == 3 || scope == 8) {
                        return map;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fixed-size lists from Arrays.asList; getConnectorFilter copies their elements with addAll,
     * so it never changes these shared lists.
     */
    public static final List<Integer> EmailScope = Arrays.asList(0, 1, 2, 3, 8);
    public static final List<Integer> ImScope = Arrays.asList(5);
    public static final List<Integer> FeedScope = Arrays.asList(7);
    public static final List<Integer> PingScope = Arrays.asList(6);

    /**
     * Maps request scope codes to connector scope lists (2 to ImScope, 3 to FeedScope, 4 to
     * PingScope, anything else to EmailScope) and concatenates them, keeping duplicates. Example:
     * {2, 0} gives [5, 0, 1, 2, 3, 8]; null or an empty array gives an empty list.
     */
    private static List<Integer> getConnectorFilter(int[] scopes) {
        List<Integer> filter = new ArrayList<Integer>();
        if (scopes != null && scopes.length > 0) {
            for (int scopeType : scopes) {
                switch (scopeType) {
                case 2:
                    filter.addAll(ImScope);
                    break;
                case 3:
                    filter.addAll(FeedScope);
                    break;
                case 4:
                    filter.addAll(PingScope);
                    break;
                default:
                    filter.addAll(EmailScope);
                    break;
                }
            }
        }
        return filter;
    }

    @Override
    public int checkForUpgrade(boolean isSilent, boolean isForceConnect) throws RemoteException {
        Utils.logIpc(TAG, "checkForUpgrade isSilent:" + isSilent + " isForceConnect:" + isForceConnect);
        ClientContext clientContext = getClientContext();
        // Returns the value from submitUpgradeCheck; a failed check is reported asynchronously by
        // mUpgradeCheckListener.
        return clientContext.getTaskExecutor().submitUpgradeCheck(true, isSilent, isForceConnect,
                clientContext.getServerSettings(), mUpgradeCheckListener);
    }

    /**
     * Submits one DOWNLOAD_NEXT_UPGRADE_PIECE task and returns its token, which the client can
     * pass to cancelTask. Whatever the result, the listener dispatches UPGRADE_DOWNLOADED with the
     * result code plus the total and downloaded byte counts read from the upgrade configuration at
     * that moment.
     */
    @Override
    public int upgradeDownload() throws RemoteException {
        Utils.logIpc(TAG, "upgradeDownload");
        final ClientContext clientContext = getClientContext();
        SDTask task = new SDTask(SDTask.Type.DOWNLOAD_NEXT_UPGRADE_PIECE, null);
        task.setConnectionMode(3);
        task.setCoreTaskListener(new CoreTaskListener() {
            @Override
            public void taskFinished(SDTask task, Z7Result res) {
                CallbackHandler cbHandler = mContext.getCallbackHandler();
                Z7ServiceCallback callback = new Z7ServiceCallback<>(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_UPGRADE_DOWNLOADED);
                callback.putErrorCode(res.getValue());
                callback.putInt("totalSize", clientContext.getUpgradeConfiguration().getActiveUpgradeTotalSize());
                callback.putInt("downloadedSize", clientContext.getUpgradeConfiguration().getActiveUpgradeDownloadedBytes());
                cbHandler.dispatchCallback(callback, clientContext.getClientId());
            };
        });
        clientContext.getTaskManager().submitTask(task);
        return task.getToken();
    }

    @Override
    public void setLogLevel(int logLevel) throws RemoteException {
        Utils.logIpc(TAG, "setLogLevel logLevel=" + logLevel);
        mClientConfigurationManager.assertHasValidClientId();
        // The level applies in this process at once and is also persisted, as a string under
        // list_log_level in the global preferences; level 0 additionally deletes every log under
        // the branded log path.
        Z7Logger.setLogLevel(logLevel);
        Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(mContext.getContext());
        Z7DBPrefsEditor editor = prefs.edit();
        editor.putString("list_log_level",Integer.toString(logLevel));
        editor.commit();
        if (logLevel == 0) {
            Utils.logIpc(TAG, "Deleting log files");

            Z7LogFileHelper helper = new Z7LogFileHelper(mService, getClientContext().getServerSettings().getBrandedLogPath());
            helper.cleanupAllLogs();
        }

    }

    @Override
    public boolean isNetworkAvailable() throws RemoteException {
        Utils.logIpc(TAG, "isNetworkAvailable()");
        mClientConfigurationManager.assertHasValidClientId();
        // assertConnectionManager throws the shared not-initialized exception when there is no
        // connection manager.
        return assertConnectionManager().isNetworkAvailable();
    }

    @Override
    public boolean isMsisdnValidationBlocked() throws RemoteException {
        Utils.logIpc(TAG, "isMsisdnValidationBlocked()");
        Z7ClientConnectionManager cm = getClientContext().getConnectionManager();
        // Unlike the other connection queries, a missing connection manager yields false here
        // instead of an exception.
        return cm == null ? false : cm.isConnectionBlockedByValidationFailure();
    }

    @Override
    public boolean retryMsisdnValidation() throws RemoteException {
        Utils.logIpc(TAG, "retryMsisdnValidation");
        mClientConfigurationManager.assertHasValidClientId();
        return assertConnectionManager().retryMsisdnValidation();
    }

    @Override
    public boolean forceMsisdnValidation() throws RemoteException {
        Utils.logIpc(TAG, "forceMsisdnValidation");
        mClientConfigurationManager.assertHasValidClientId();
        return assertConnectionManager().forceMsisdnValidation();
    }

    @Override
    public void setMSISDN(String msisdn) throws RemoteException {
        Utils.logIpc(TAG, "setMSISDN msisdn=" + msisdn);
        ClientContext clientContext = getClientContext();
        // The msisdn is stored per client, and the client context then runs updateProfile.
        Z7DBSharedPreferences prefs = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(
                mContext.getContext(), clientContext.getClientId());
        Z7DBPrefsEditor editor = prefs.edit();
        editor.putString("msisdn", msisdn);
        editor.commit();
        clientContext.updateProfile();
    }

    @Override
    public String zipLogs(String path) throws RemoteException {
        Utils.logIpc(TAG, "zipLogs file=" + path);
        ClientContext clientContext = getClientContext();
        Z7LogFileHelper helper = new Z7LogFileHelper(mService, clientContext.getServerSettings().getBrandedLogPath());
        // Traces are copied before compression so the copy exists when the archive is built; a
        // null or empty path passes null as the target file.
        helper.copyTracesTxt();
        return helper.compressLogs(!TextUtils.isEmpty(path) ? new File(path) : null);
    }

    /**
     * Check if preference key belongs to email quite time settings.
     * 
     * @param key key to the setting
     * @return boolean type
     */
    protected boolean isQuiteTimePreference(String key) {
        return PreferenceConstants.EmailAccountPreferences.QUIET_TIME_KEYS.contains(key);
    }
    
    private Z7ClientConnectionManager assertConnectionManager() throws RemoteException {
        Z7ClientConnectionManager cm = getClientContext().getConnectionManager();
	if (cm == null) { 
            // fillInStackTrace returns Throwable, hence the cast; it resets the shared exception's
            // stack trace to this call before rethrowing it.
            throw (RemoteException) E_CONNECTION_MANAGER_NOT_INITIALIZED.fillInStackTrace(); 
       	}
       	return cm;
    }

    @Override
    public boolean isRelayConnected() throws RemoteException {
        mClientConfigurationManager.assertHasValidClientId();
        return assertConnectionManager().isConnected();
    }

    /**
     * accountId 0 means client-wide: the client preference store is written and every cached
     * account's mediator receives the value. Any other id must name a cached, initialized account
     * the caller owns. Each value is normalized, written to the editor, converted for the settings
     * layer, and routed by its mapped setting. Touched mediators are collected without duplicates,
     * and one sync task is submitted for them after the commit.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void updateSettings(int accountId, Map changedSettings) throws RemoteException {
        Utils.logIpc(TAG, "updateSettings accountId=" + accountId + " changedSettings=" + changedSettings);
        mClientConfigurationManager.assertHasValidClientId();
        Z7Account account = null;
        if (accountId != 0) {
            account = assertAccount(accountId);
            mClientConfigurationManager.assertCallerOwnsAccount(accountId);
        }

        Z7DBSharedPreferences preferences = getPreferencesFor(accountId);
        Z7DBPrefsEditor editor = preferences.edit();
        Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
        for (Object keyObject : changedSettings.keySet()) {
            String key = (String) keyObject;
            Object settingValue = changedSettings.get(key);
            
            // String values are converted by key name: a key containing checkbox_ becomes a
            // Boolean, one containing long_ becomes a Long, and an unparsable long throws
            // NumberFormatException out of the call. Example: checkbox_x with "true" becomes
            // Boolean.TRUE, and setPreference picks the editor method from Z7Preference.getType.
            if (settingValue instanceof String) {
                if (key.contains("checkbox_")) { 
                    settingValue = Boolean.parseBoolean((String) settingValue);
                } else if (key.contains("long_")) {
                    Z7Logger.w(TAG, "value for " + key + " should be long");
                    settingValue = Long.parseLong((String) settingValue);
                }
            } else if (settingValue instanceof Integer) {
                settingValue = Integer.parseInt(String.valueOf(settingValue));
            } else if (settingValue instanceof Long) {
                settingValue = Long.parseLong(String.valueOf(settingValue));
            }
            // The preference is written before the setting lookup, so an unrecognized key is still
            // stored even though no mediator changes.
            setPreference(editor, accountId, key, settingValue);
            Object value = ANSettingsHelper.createValueForZ7Settings(key, settingValue);

            Z7Setting setting = ANSettingsHelper.mapKeyToSetting(key);
            if (setting == null) {
                Z7Logger.i(TAG, "Unrecognized setting: " + key);
                continue;
            }
            int prop = setting.getProperty();
            short contentId = setting.getContentId();
            int context = setting.getContext();
            // Client-wide path: every cached account receives the value, each with its own forced
            // flag. Negative properties are not diverted to local storage on this path.
            if (account == null) {
                for (Z7Account accountItem : getClientContext().getSystemDataCache().getAccounts()) {
                    Z7SettingsMediator mediator = accountItem.getSettingsMediator(contentId);
                    boolean isForced = isForced(accountItem.getLocalMediator(), setting);
                    mediator.setValue(context, prop, value, isForced);
                    if (!dirtyMediators.contains(mediator)) dirtyMediators.addElement(mediator);
                }
            } else {
                Z7SettingsMediator mediator = account.getSettingsMediator(contentId);
                boolean callSetValue = true;
                // On the account path a negative property is written only through setLocalValue,
                // and that mediator is not marked dirty, so it triggers no sync.
                if (prop < 0) {
                    // negative properties are stored locally only
                    mediator.setLocalValue(context, prop, value, false);
                    callSetValue = false;
                }
                if (callSetValue) {
                    Z7ClientSettingsMediator localMediator = account.getLocalMediator();
                    boolean isForced = isForced(localMediator, setting);
                    mediator.setValue(context, prop, value, isForced);
                    if (!dirtyMediators.contains(mediator)) dirtyMediators.addElement(mediator);
                }
            }
        }

        // A single commit writes all preference changes together, before the sync task is
        // submitted.
        editor.commit();

        if (dirtyMediators != null && !dirtyMediators.isEmpty()) {
            ((account != null) ? account.getServiceContext().getTaskExecutor() 
                                    : getClientContext().getTaskExecutor()).submitSettingSyncTask(dirtyMediators);
        }
    }

    /**
     * Check if setting marked as forced
     * 
     * @param m collection of local settings
     * @param setting setting to the check
     * @return true if forced, false otherwise
     */
    private boolean isForced(Z7ClientSettingsMediator m, Z7Setting setting) {
        boolean forced = false;

        Z7SettingValue localSettingValue = m.getLocalSettingValue(setting);
        // Forced when bit 0 of the local value's flags is set; with no local value the setting is
        // not forced. Example: flags 3 give forced, flags 2 do not.
        if (localSettingValue != null) forced = ((localSettingValue.getFlags() & 1) != 0) ? true : false;

        return forced;
    }

    /**
     * Checks in order that the cache exists, the id is cached, and the initial setup is complete,
     * throwing a RuntimeException rather than a RemoteException for each failure; it never returns
     * null.
     */
    private Z7Account assertAccount(int accountId) {
        SystemDataCache sdc = getClientContext().getSystemDataCache();
        if (sdc == null) {
            throw new RuntimeException("service is not yet initialized");
        }
        Z7Account account = sdc.getAccountById(accountId);
        if (account == null) {
            throw new RuntimeException("account id not found");
        }
        if (!account.isInitialSetupCompleted()) {
            throw new RuntimeException("account not initialized");
        }
        return account;
    }

    private Z7DBSharedPreferences getPreferencesFor(int accountId) {
        Utils.logIpc(TAG, "getPreferencesFor accountId=" + accountId);
        // Id 0 selects the client's preference store; any other id selects that account's store,
        // also keyed by the client id.
        return (accountId == 0) ? Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(mContext.getContext(), 
                getClientContext().getClientId())
                : Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(mContext.getContext(), accountId,
                        getClientContext().getClientId());
    }

    /**
     * Type codes: 3 String, 1 int, 2 long, 4 boolean; any other code writes nothing. The cast
     * throws ClassCastException if the value does not match the code.
     */
    private void setPreference(Z7DBPrefsEditor preferences, int accountId, int type, String key, Object value) {
        Z7Logger.v(TAG, "Setting preference " + key + " with value " + value);
        switch (type) {
        case 3:
            preferences.putString(key, (String) value);
            break;
        case 1:
            preferences.putInt(key, (Integer) value);
            break;
        case 2:
            preferences.putLong(key, (Long) value);
            break;
        case 4:
            preferences.putBoolean(key, (Boolean) value);
            break;
        }
    }


    /**
     * Check if preference key belongs to email quite time settings.
     * 
     * @param key key to the setting
     * @return boolean type
     */
    protected boolean isQuietTimePreference(String key) {
        return PreferenceConstants.EmailAccountPreferences.QUIET_TIME_KEYS.contains(key);
    }

    protected void setPreference(Z7DBPrefsEditor preferences, int accountId, String key, Object value) {
        // The type code is derived from the runtime class of the value, so the normalization in
        // updateSettings decides which editor method is used.
        setPreference(preferences, accountId, Z7Preference.getType(value), key, value);
    }

    /**
     * Looks the account up directly instead of through assertAccount, so an unknown id is only
     * logged, and the pairing also proceeds for accounts whose setup is incomplete.
     */
    @Override
    public void pairWithAccountManager(final int accountId, final String name, final String type) {
        Utils.logIpc(TAG, "pairWithAccountManager()");
        Z7Logger.d(TAG, "Pairing account " + accountId + " with [" + name + "|" + type + "]");
        final Z7Account account = getClientContext().getSystemDataCache().getAccountById(accountId);
        if (account != null) {
            ClientConfigurationManager.runAsSelf(new Runnable() {
                @Override
                public void run() {
                    account.setAMaccount(new Account(name, type));
                }
            });
        } else {
            Z7Logger.w(TAG, "no account found with id " + accountId + " to pair with [" + name + "|" + type + "]");
        }
    }

	/**
	 * Only positive ids are handled; assertAccount throws for unknown or uninitialized accounts.
	 * The cast relies on isEASScope accounts being EASAccount instances, and accounts of other
	 * scopes are ignored without any result.
	 */
	@Override
	public void retrieveSettings(int accountId, int context)
			throws RemoteException {
		if (accountId > 0) {
	            Z7Account account = assertAccount(accountId);
	            if (account != null) {
	            	if (account.isEASScope()) {
		            	EASAccount easAccount = (EASAccount)account;
		            	easAccount.retrieveSettings(context);
	            	}
	            }
		}
	}

	/**
	 * Same gating as retrieveSettings: a positive id of an initialized account whose isEASScope is
	 * true; the out-of-office values are handed unchanged to EASAccount.updateOof.
	 */
	@Override
	public void updateOof(int accountId, boolean enabled,
			boolean onlyRepliesToContacts, String text) throws RemoteException {
		if (accountId > 0) {
	            Z7Account account = assertAccount(accountId);
	            if (account != null) {
	            	if (account.isEASScope()) {
		            	EASAccount easAccount = (EASAccount)account;
		            	easAccount.updateOof(enabled, onlyRepliesToContacts, text);
	            	}
	            }
		}
	}
}
