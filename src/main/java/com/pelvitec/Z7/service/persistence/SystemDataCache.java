/*
 * Keeps an in-memory cache of Z7Account objects for one client id, backed by the accounts table
 * reached through the content resolver. initializeAccountList loads the rows filtered by client_id
 * once, and later reads such as getAccounts, getAccountById and getExpiredAccounts are served from
 * the map; resetAccountList clears the map and reloads it. New accounts start in a separate
 * in-provisioning map from createAccount. addAccount then moves each one into the main map, saves
 * it with saveOrUpdateDbAccount and broadcasts an added intent. deleteAccount reverses this and
 * broadcasts only when a database row was actually removed. Access to both maps goes through one
 * ReentrantLock, and the class also offers a duplicate-account check and a small GAC response
 * cache.
 */
package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.EventBroadcaster;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.Z7GACResponse;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Implements AccountsCache. The two account maps are read and written under m_accountListLock,
 * which is reentrant, so a method can call getAccounts or addAccountLocally while it already holds
 * the lock, as getExpiredAccounts and initializeAccountList do.
 */
public class SystemDataCache implements AccountsCache {
    private static final String TAG = "SystemDataCache";
    
    private AccountManager mAccountManager;

    /**
     * Column order matters: initializeAccountList reads most columns by their position in this
     * array (for example, index 17 is account_id, 18 is service_states and 20 is _id), so
     * inserting or reordering entries would misread every later field. Only password_expiration,
     * password_refresh_token, am_type and am_name are looked up by name.
     */
    private static final String[] ACCOUNT_PROJECTION = new String[] { "name", "allow_pwd_save", "user_name",
                                                                      "password", "endpoint", "email",
                                                                      "enterprise", "status", "name_id",
                                                                      "scope", "url", "last_sync",
                                                                      "isp_server_id", "mode", "do_certs",
                                                                      "is_expired", "is_exclusive", "account_id",
                                                                      "service_states", "needs_pwd_save", "_id",
                                                                      "provision_name", "client_id",
                                                                      "am_type", "am_name", 
                                                                      "password_expiration", "password_refresh_token"};
    
    /**
     * Logo ids compared in isAccountProvisioned. The suffix constants are matched with indexOf
     * inside lower-cased user names, so YAHOO_SUFFIX matches any name containing that text after
     * its first character, and YAHOO_CN_SUFFIX excludes one specific domain.
     */
    private static final String GMAIL_LOGOID = "gmail";
    private static final String YAHOO_LOGOID = "yahoo";
    private static final String YAHOO_SUFFIX = "yahoo.";
    private static final String YAHOO_CN_SUFFIX = "yahoo.cn";

    private final Context m_androidContext;
    /**
     * Guards both account maps and the initialized flag while they are read or changed.
     */
    private ReentrantLock m_accountListLock;   
    /**
     * Accounts that have finished provisioning, keyed by account id (m_id) rather than by database
     * record id.
     */
    private final Map<Integer, Z7Account> m_accountsList;
    /**
     * Accounts handed out by createAccount and not yet passed to addAccount or deleteAccount. They
     * are kept here so that new ids avoid them and getAnyAccountById can find them.
     */
    private final Map<Integer, Z7Account> m_inProvisioningAccountList;
    private final EventBroadcaster m_broadcaster;    
    private final CallbackHandler m_callbackHandler;
    private final int m_clientId;  
    /**
     * Set once a load query completes without an exception, so the database is read only once;
     * resetAccountList clears it to force a reload.
     */
    private boolean m_accountListInitialized = false;

    /**
     * Keyed by the filter list itself, so lookups depend on List.equals: a different list holding
     * the same integers in the same order finds the same entry.
     */
    private HashMap<List<Integer>, Z7GACResponse> cacheGAC = new HashMap<List<Integer>, Z7GACResponse>();
    private AccountFactory m_accountFactory;

    /**
     * Stores the collaborators and creates empty maps. The database is not touched here; accounts
     * are loaded lazily on the first getAccounts or initializeAccountList call.
     */
    public SystemDataCache(int clientId, 
                           Context context, 
                           EventBroadcaster broadcaster,
                           CallbackHandler callbackHandler,
                           AccountFactory accountFactory) {
        m_clientId = clientId;
        m_broadcaster = broadcaster;
        m_androidContext = context;
        m_callbackHandler = callbackHandler;
        
        // account management
        mAccountManager = AccountManager.get(m_androidContext);
        
        m_accountListLock = new ReentrantLock();
        m_accountsList = new HashMap<Integer, Z7Account>();
        m_inProvisioningAccountList = new HashMap<Integer, Z7Account>();
        
        m_accountFactory = accountFactory;
    }
    
    /**
     * Lets each loaded account release its own resources while the lock is held. Accounts still in
     * provisioning are not visited, and both maps are left populated.
     */
    public void onDestroy() {

        if ( m_accountListLock != null ) {
            m_accountListLock.lock();
            try {
                if ( m_accountsList != null ) {
                    for (Z7Account act : m_accountsList.values()) {
                        act.onDestroy();
                    }
                }
            }
            finally {
                m_accountListLock.unlock();
            }
        }
    }

    /**
     * Returns current number of accounts in the cache.
     * 
     * @return Number of accounts in the cache
     */
    public int getAccountsCount() {
        // Counts only the loaded map and does not trigger a load, so it returns 0 before
        // initializeAccountList has run.
        return m_accountsList.size();
    }
    
    /**
     * Filters a snapshot from getAccounts for accounts with status 6. Locking first is allowed
     * because the same thread can lock again inside getAccounts. The result is a new list that the
     * cache does not keep.
     */
    public Collection<Z7Account> getExpiredAccounts() {
        m_accountListLock.lock();
        Collection<Z7Account> expiredAccount = new ArrayList<Z7Account>();
        try {
            for (Z7Account a: getAccounts()) {
                if ( a.m_accountStatus == 6 ) {
                    expiredAccount.add(a);
                }
            }
        }
        finally {
            m_accountListLock.unlock();
        }
        return expiredAccount;
    }
    
    /**
     * Provides a copy of all accounts cached, loading them from the database first if needed.
     * 
     * @return Collection of accounts in the cache.
     */
    public Collection<Z7Account> getAccounts() {
        m_accountListLock.lock();
        try {
            initializeAccountList();
            // Returns a copy, so callers can iterate after the lock is released without racing
            // later puts or removes. The Z7Account objects themselves are shared with the cache.
            return new ArrayList<Z7Account>(m_accountsList.values());
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    public void initializeAccountList() {
        m_accountListLock.lock();
        try {
            // After a successful load, later calls return at once. A failed load leaves the flag
            // false, so the next call runs the query again.
            if ( m_accountListInitialized ) {
                return;
            }
            String account_id = String.valueOf(m_clientId);
            // Loads only rows whose client_id equals this cache's client id, so caches with
            // different ids can share one table.
            Cursor cursor = m_androidContext.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, ACCOUNT_PROJECTION, "client_id=?", new String[] {account_id}, null);
            
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // A stored value of 0 is taken as no expiration and is passed on as a null
                        // Date.
                        long passwordExpiration = cursor.getLong(cursor.getColumnIndexOrThrow("password_expiration"));
                        String passwordRefreshToken = cursor.getString(cursor.getColumnIndexOrThrow("password_refresh_token"));
                        // The positional indices follow ACCOUNT_PROJECTION. Boolean columns are
                        // stored as integers, and only the value 1 counts as true.
                        Z7Account account = m_accountFactory.getAccount( cursor.getString(0),// name
                                                                         cursor.getInt(17),// account_id    
                                                                         cursor.getInt(20),// id
                                                                         cursor.getInt(1) == 1 ? true : false,// allow_pwd_save
                                                                         cursor.getInt(19) == 1 ? true : false,// needs_pwd_save
                                                                         cursor.getString(2),// user_name
                                                                         cursor.getString(3),// password
                                                                         passwordExpiration != 0 ? new Date(passwordExpiration) : null, // password_expiration
                                                                         passwordRefreshToken, // refresh_token
                                                                         new Z7TransportAddress(cursor.getString(4)),// endpoint
                                                                         cursor.getString(5),// email
                                                                         cursor.getString(6),// enterprise 
                                                                         (byte) cursor.getInt(7),// status
                                                                         cursor.getString(8),// name_id
                                                                         cursor.getInt(9),// scope
                                                                         cursor.getString(10),// url
                                                                         cursor.getInt(11),// last_sync
                                                                         cursor.getInt(12),// isp_server_id
                                                                         cursor.getInt(13),// mode
                                                                         cursor.getInt(14) == 1,// do certs
                                                                         cursor.getInt(16) == 1,// is_exclusive
                                                                         cursor.getString(21),// provision_name
                                                                         cursor.getInt(22), // cid
                                                                         cursor.getString(cursor.getColumnIndexOrThrow("am_type")), // am_type
                                                                         cursor.getString(cursor.getColumnIndexOrThrow("am_name")));// am_name
                        // read the blob only after account is initialized
                        account.createServiceStates(cursor.getBlob(18));

                        // addAccountLocally takes the lock again, which the reentrant lock permits
                        // while this method already holds it.
                        addAccountLocally(account);
                    } while (cursor.moveToNext());
                }
                else {
                    Z7Logger.v(TAG, "no accounts found");
                }
                // Also set when the query returns no rows, so an empty table is not queried again
                // on every call.
                m_accountListInitialized = true;
            }
            catch (Exception e) {
                // Any failure, including a column missing for getColumnIndexOrThrow, is logged and
                // swallowed; accounts added before it stay in the map.
                Z7Logger.e( TAG , "Failed to get account" + cursor , e );
            }
            finally {
                // The query may return null, so the cursor is closed only when one exists.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Clears cache of accounts.
     */
    public void clearAccountsList() {
        // Empties only the loaded map. The initialized flag and the in-provisioning map are left
        // untouched, so getAccounts will not reload on its own after this call.
        m_accountListLock.lock();
        try {
            m_accountsList.clear();
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * reset account list
     */
    public void resetAccountList() {
        // clear account list
        clearAccountsList();

        // Clearing the flag is what makes initializeAccountList query the database again instead
        // of returning early.
        m_accountListInitialized =false;
        initializeAccountList();

    }
    
    /**
     * Returns account with given id if it is valid.
     * 
     * @param accountID Id of account
     * @return Cached Z7Account, otherwise null
     */
    @Override
    public Z7Account getAccountById(int accountID) {

        m_accountListLock.lock();
        try {
            Z7Account acc = m_accountsList.get(accountID);
            if ( acc==null )
                return null;
            // An account that is present but fails isValid is reported as absent, so callers
            // cannot tell the two cases apart; getAnyAccountById makes no such check.
            if ( acc.isValid() )
                return acc;
            return null;
        }
        finally {
            m_accountListLock.unlock();
        }

    }
    
    /**
     * Synchronized on this cache, so concurrent createAccount calls run one at a time and cannot
     * both pick the same free id before either records it.
     */
    public synchronized Z7Account createAccount(ClientContext inContext, int scope) {
        // Normally the id comes straight from the client context; the search below replaces it
        // only when the id has reached 255.
        int accountId = inContext.getNextAccountId();
        boolean valueReset = false;
        
        // Account ids are limited to a byte worth of values.
        if (accountId >= 255) {
            valueReset = true;
        }

        if (valueReset) {
            m_accountListLock.lock();
            try {
                // The search restarts from 1. For example, with ids 1 and 2 cached it stops at 3.
                // It then steps past ids held by in-provisioning accounts and rechecks both maps
                // at each step: if 3 is provisioning and 4 is cached, it ends at 5.
                accountId = 0;

                // First lookup into the list of completed accounts.
                do {
                    accountId++;
                } while (m_accountsList.get(accountId) != null);
                
                // An id of 255 or more is logged as an error but is still used for the account
                // created below.
                if (accountId >= 255) {
                    Z7Logger.e(TAG, "Could not find valid account identifier, using invalid id " + accountId);
                }

                // Next lookup into the list of accounts that are being initialized.
                if (m_inProvisioningAccountList.get(accountId) != null) {
                    do {
                        accountId++;
                    } while (m_inProvisioningAccountList.get(accountId) != null || m_accountsList.get(accountId) != null);
                }
                
                if (accountId >= 255) {
                    Z7Logger.e(TAG, "Could not find valid account identifier, using invalid id " + accountId);
                }
            }
            finally {
                m_accountListLock.unlock();
            }
        }

        // The temporary account gets the chosen id and this client id. It stays tracked as
        // in-provisioning until addAccount or deleteAccount removes it.
        Z7Account account = m_accountFactory.getTempAccount(true, accountId,
                                                            m_clientId, scope);
        
        m_accountListLock.lock();
        try {
            m_inProvisioningAccountList.put(accountId, account);
        }
        finally {
            m_accountListLock.unlock();
        }
        return account;
    }

    /**
     * Promotes a provisioned account in four steps. It removes the account from the
     * in-provisioning map, writes it to the database (which fills m_recordId for a new row), adds
     * it to the loaded map, and broadcasts the added intent with the id, user name and logo id.
     */
    public void addAccount(Z7Account account) {
        Z7Logger.v(TAG, "addAccount " + account);
        try {
            m_accountListLock.lock();
            try {
                m_inProvisioningAccountList.remove(account.m_id);
            }
            finally {
                m_accountListLock.unlock();
            }
            // saveOrUpdateDbAccount catches its own errors and returns -1, so a failed write does
            // not reach the catch below; the account is still cached and announced.
            saveOrUpdateDbAccount(account);
            addAccountLocally(account);
            Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_ADDED");
            intent.putExtra("account_id", account.m_id);
            intent.putExtra("account_name", account.m_username);
            intent.putExtra("isp", account.m_logoId);
            // For IM-scope accounts the provider code is looked up from the logo id. If that
            // lookup or any earlier step throws, the catch below removes the account again.
            if (account.isIMScope()) {
                intent.putExtra("isp_type",
                                Z7ImContent.ImProviders.get(account.m_logoId).id);
            }
            m_broadcaster.broadcastEvent(intent, m_clientId);
        } catch (Exception e) {
            Z7Logger.e(TAG, "Not able to save account ", e);
            // The account has already left the in-provisioning map at this point, so deleteAccount
            // broadcasts a removal if a row had been inserted.
            account.deleteAccountData(); // Clean up any artifacts account left behind
            deleteAccount(account);
        }
    }

    /**
     * Keyed by m_id, so an account with the same id replaces the earlier entry.
     */
    private void addAccountLocally(Z7Account account) {
        Z7Logger.v( TAG , "account added " + account.m_name + " ,id:" + account.m_id + "," + account.m_recordId);
        m_accountListLock.lock();
        try {
            m_accountsList.put(account.m_id, account);
        }
        finally {
            m_accountListLock.unlock();
        }
    }

    /**
     * Appends a counter, starting at 2, until no loaded account with the same logo id uses the
     * name. For example, if "Mail" and "Mail 2" are taken, the result is "Mail 3". The name
     * changes only in memory; nothing is saved here.
     */
    public void makeUniqueAccountName(Z7Account account) {
        String name = account.m_name;
        int i = 2;
        while(isNameExist(name, account.m_logoId)) {
            name = account.m_name + " " + i++;
        }
        account.m_name = name;
    }

    /**
     * The comparison is case-sensitive and skips accounts with status 5, so their names can be
     * reused. Only the loaded map is checked, not accounts in provisioning.
     */
    boolean isNameExist(String name, String logoId) {
        m_accountListLock.lock();
        try {
            for (Z7Account existingAccount : m_accountsList.values()) {
                if (name.equals(existingAccount.m_name) &&
                    logoId.equals(existingAccount.m_logoId) &&
                    existingAccount.m_accountStatus != 5 ) {
                    return true;
                }
            }
            return false;
        }
        finally {
            m_accountListLock.unlock();
        }

    }
    
    /**
     * Removes the account from both maps and deletes its row when it has a record id. It
     * broadcasts and dispatches a removal callback only when a row was deleted and the account was
     * not in provisioning. The endpoint disconnect and onAccountRemoved run in every case.
     */
    public void deleteAccount(Z7Account act) {
        Z7Logger.d( TAG , "[SDC] Deleting account " + act );
        boolean provAccountRemoved = false;
        m_accountListLock.lock();
        try {
            m_accountsList.remove(act.m_id);
            Object removedAcct = m_inProvisioningAccountList.remove(act.m_id);
            if (removedAcct != null) {
                provAccountRemoved = true;
            }
        }
        finally {
            m_accountListLock.unlock();
        }
        int rowsAffected = 0;
        // A record id of -1 means no row was ever inserted, so rowsAffected stays 0 and no removal
        // is announced.
        if ( act.m_recordId != -1 ) {
            Uri accountUri = ContentUris.withAppendedId(Z7Content.Accounts.CONTENT_URI, act.m_recordId);
            rowsAffected = m_androidContext.getContentResolver().delete(accountUri, null, null);
        }

        Z7Logger.v( TAG , "account removed" );

        if ((rowsAffected > 0) && !provAccountRemoved) {
            // Broadcast an account removed Intent.
            Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_REMOVED");
            intent.putExtra("account_id", act.m_id);
            intent.putExtra("account_name", act.m_username);
            intent.putExtra("isp", act.m_logoId);
            if (act.isIMScope()) {
                Z7ImContent.ImProviders improvider = Z7ImContent.ImProviders.get(act.m_logoId);
                int providerCode = improvider.id;
                intent.putExtra("isp_type", providerCode);

                // The provider name is compared without regard to case; on a match,
                // PingServiceCommons.obliteratePingCentralService is called with the Android
                // context.
                if ("mylife".equalsIgnoreCase(improvider.name)) {
                    PingServiceCommons.obliteratePingCentralService(m_androidContext);
                }
            }
            
            // Extras for the platform account are added only when the Z7Account has one.
            Account amAccount = act.getAccount();
            if ( amAccount != null ) {
                intent.putExtra("am_account_name", amAccount.name);
                intent.putExtra("am_account_type", amAccount.type);
            }

            // The broadcast uses this cache's client id, while the callback below is dispatched to
            // the account's own client id.
            m_broadcaster.broadcastEvent(intent, m_clientId);

            // send account removed callback
            m_callbackHandler.dispatchCallback(
                    m_callbackHandler.obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_ACCOUNT_REMOVED.getEventId(),
                                             act.m_id),
                    act.getClientId());

        }
        
        // Runs even when nothing was deleted or announced, so calling this for an unsaved or
        // provisioning account still disconnects it.
        act.getEndpointState().disconnect(false);
        act.onAccountRemoved();
    }

    /**
     * Accounts without a database row are skipped rather than inserted; addAccount or
     * saveOrUpdateDbAccount handles those. Failures are logged, not thrown.
     */
    @Override
    public void updateAccount(Z7Account account) {
        if ( account.m_recordId != -1 ) {
            Z7Logger.d( TAG , "Updating account " + account + " data" );
            try {
                saveOrUpdateDbAccount( account );
            }
            catch (Exception ex) {
                Z7Logger.e(TAG, "[SystemDataCache.updateAccount]", ex);
            }
        }
    }
    
    /**
     * Decides whether a connector description duplicates an account already loaded. It reads
     * fields from the IntArrayMap by numeric key, lower-casing the user name, OWA URL and
     * connector id. Each account not in status 5 and with a compatible scope is then tested by a
     * chain of rules, and the first rule that matches returns true. Any exception is logged and
     * gives false.
     */
    public boolean isAccountProvisioned(IntArrayMap connector) {
        
        String username = connector.getString(20, "").toLowerCase();
        int scope = connector.getInt(10, -1);
        String owaUrl = connector.getString(24, "").toLowerCase();
        String connector_id = connector.getString(38, "").toLowerCase();
        String logoid = connector.getString(49);
        String eASIdentity_address = connector.getString(12, "");
        List ispServers = connector.getList(46);
        
        // getAccounts loads from the database if needed and returns a copy, so the loop below runs
        // without holding the lock.
        Collection<Z7Account> existingAccounts = getAccounts();
        try { 
            int ispServerId = -1;
            if(ispServers!=null){
                // Only the first ISP server entry counts. With no list, the id stays -1, which can
                // never match because accounts whose ISP server id is -1 are excluded by the ISP
                // server id rule.
                IntArrayMap firstIspServer_info = ((IntArrayMap)(ispServers.iterator().next()));
                ispServerId = firstIspServer_info.getInt(34, -1);
            }
            for (Z7Account oldA : existingAccounts) {
                // skip accounts with status 5
                if ( oldA.m_accountStatus == 5 )
                    continue;
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, TAG, "Old A enterprise " + oldA.m_enterprise + " username:"
                            + oldA.m_username + " logo:" + oldA.m_logoId );
                }

                // check scope; scopes 8 and 3 are treated as matching each other
                if (oldA.m_scope != scope) {
                    // Any other scope mismatch skips the account; for example, an incoming scope 3
                    // against a stored scope 5 is not compared further.
                    if (scope == 8 && oldA.m_scope == 3) {
                        // do nothing
                    } else if (scope == 3 && oldA.m_scope == 8) {
                        // do nothing
                    }
                    else
                        continue;
                }

                // The stored name is lower-cased so it can be compared with the lower-cased
                // incoming name.
                String oldUserName_L = oldA.m_username.toLowerCase();
                // user name is the same, check owa url and connector_id
                if (oldUserName_L.equals(username)) {
                    // check owa URL
                    if (!"".equals(owaUrl) && !TextUtils.isEmpty(oldA.m_url)
                            && oldA.m_url.toLowerCase().equals(owaUrl)) {
                        return true;
                    }
                    
                    // check connector Id
                    if (!"".equals(connector_id)
                           && "".equals(owaUrl)
                           && !TextUtils.isEmpty(oldA.m_enterprise)
                           && oldA.m_enterprise.toLowerCase().equals(connector_id)
                           && oldA.m_enterprise.toLowerCase().indexOf("isp")==-1){
                        // The connector id rule applies only when there is no OWA URL, and it
                        // ignores enterprise values containing "isp"; those are left to the later
                        // rules.
                        return true;
                    }
                    
                    // check ispServerId
                    if (oldA.m_ispServerId != -1 && "".equals(owaUrl) && oldA.m_ispServerId == ispServerId) {
                        return true;
                    }
                    
                    // check logoid
                    if(!TextUtils.isEmpty(oldA.m_logoId)
                        && "".equals(owaUrl)
                        && "".equals(connector_id)
                        && oldA.m_logoId.equals(logoid)  ) {
                        return true;
                    }
                    
                    // This rule compares the stored email with the EAS identity address
                    // case-sensitively and, unlike the rules above it, does not require an empty
                    // OWA URL.
                    if(!TextUtils.isEmpty(oldA.m_email)
                            && oldA.m_email.equals(eASIdentity_address)){
                        return true;
                    }
                    
                } else {
                    // check owa URL
                    if (!TextUtils.isEmpty(oldA.m_url) && oldA.m_url.toLowerCase().equals(owaUrl)) {
                        String olduser = oldUserName_L;
                        String newuser = username;
                        if(!(oldUserName_L.indexOf('@')>0&&username.indexOf('@')>0)){
                            olduser=getEmailAccount(oldUserName_L);
                            newuser=getEmailAccount(username);
                        }
                        if (olduser.equals(newuser)) {
                            return true;
                        }
                    }

                    // check logoid
                    if(!TextUtils.isEmpty(oldA.m_logoId)
                        && oldA.m_logoId.equals(logoid)
                        && "".equals(owaUrl)
                        && "".equals(connector_id) 
                        && getEmailAccount(oldUserName_L).equals(getEmailAccount(username))){
                        if(oldA.m_logoId.equals(GMAIL_LOGOID)){
                            return true;
                        }else if(oldA.m_logoId.equals(YAHOO_LOGOID)){

                            // yahoo.XX is always a yahoo account(except yahoo.cn is a freemail)
                            int maet_pos=oldUserName_L.indexOf('@');
                            // When both names contain '@', each must contain YAHOO_SUFFIX after
                            // its first character and neither may contain YAHOO_CN_SUFFIX.
                            // Otherwise it is enough for one of them to contain YAHOO_SUFFIX,
                            // still with YAHOO_CN_SUFFIX in neither.
                            if(maet_pos>=0 && username.indexOf('@')>=0){
                                if(oldUserName_L.indexOf(YAHOO_SUFFIX)>0
                                   && username.indexOf(YAHOO_SUFFIX)>0 
                                   && oldUserName_L.indexOf(YAHOO_CN_SUFFIX)<0
                                        && username.indexOf(YAHOO_CN_SUFFIX)<0){
                                    
                                    return true;
                                }
                            }else{
                                if((oldUserName_L.indexOf(YAHOO_SUFFIX)>0
                                        || username.indexOf(YAHOO_SUFFIX)>0)
                                        && oldUserName_L.indexOf(YAHOO_CN_SUFFIX)<0
                                        && username.indexOf(YAHOO_CN_SUFFIX)<0){
                                    return true;
                                }
                            }
                            
                        }
                    }
                    
                    // With no OWA URL and no connector id, an exact match between the stored email
                    // and the EAS identity address also counts.
                    if("".equals(owaUrl)
                            && "".equals(connector_id)
                            && !TextUtils.isEmpty(oldA.m_email)
                            && oldA.m_email.equals(eASIdentity_address)){
                        return true;
                    }
                }
                
                
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "Failed to get account", e);
        }
        return false;
    }

    private String getEmailAccount(String emailAddress) {
        int index = emailAddress.indexOf('@');
        if (index > 0)
            return emailAddress.substring(0, index);
        return emailAddress;
    }
    
    /**
     * Stores the response per filter list. Because the list is the map key, changing it after the
     * put can leave the entry unreachable.
     */
    public void updateCacheGAC(List<Integer> gacfilter, Z7GACResponse response) {
        cacheGAC.put(gacfilter, response);
    }
    
    public Z7GACResponse getCachedGACResponse(List<Integer> gacfilter) {
        // A null filter returns null without touching the map; a filter with no entry also gives
        // null.
        return gacfilter == null ? null : cacheGAC.get(gacfilter);
    }
    
    /**
     * Updates the service state for every account currently in the cache, except those with status 5.
     */
    public synchronized void updateAccountServicesFromExternalStates() {
        // Iterates over the copy from getAccounts, so the account lock is not held while each
        // account refreshes its states. The synchronized modifier shares this object's monitor
        // with createAccount.
        for (Z7Account account : getAccounts()) {
            if(account.m_accountStatus == 5)
                continue;
            account.updateServiceStatesFromExternalStates();
        }
    }
    
    @Override
    public Z7Account getAnyAccountById(byte t) {
        m_accountListLock.lock();
        try {
            Z7Account a = m_accountsList.get((int)t);
            if (a == null) {
                a = m_inProvisioningAccountList.get((int)t);
            }

            return a;
        }
        finally {
            m_accountListLock.unlock();
        }
    }


    /**
     * Writes every persisted field of the account. A record id of -1 means insert: the new row id
     * is parsed from the last segment of the returned URI and stored back into m_recordId.
     * Otherwise the row with that _id is updated. Returns the record id, or -1 if any step throws,
     * in which case the error is only logged.
     */
    public int saveOrUpdateDbAccount(Z7Account inAccount) {

        Z7Logger.d( TAG , "Update Account:" + inAccount );
        int retval = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("status", inAccount.m_accountStatus);
            values.put("name", inAccount.m_name);
            values.put("account_id", inAccount.m_id);
            values.put("email", inAccount.m_email);
            values.put("endpoint", inAccount.getConnection().getAddress().toString() );
            values.put("name_id", inAccount.m_logoId);
            values.put("provision_name", inAccount.m_provisionName);
            values.put("user_name", inAccount.m_username);
            values.put("needs_pwd_save", inAccount.m_needsPasswordSave);
            values.put("allow_pwd_save", inAccount.m_allowPasswordSave);
            // The password is written only when saving is allowed; otherwise an empty string
            // overwrites any previously stored one.
            values.put("password", inAccount.m_allowPasswordSave ? inAccount.getAccountPw() : "");
            // Stored as epoch milliseconds from Date.getTime, or null when the account has no
            // expiration.
            values.put("password_expiration", inAccount.m_passwordExpiration != null ? inAccount.m_passwordExpiration.getTime() : null);
            values.put("password_refresh_token", inAccount.m_passwordRefreshToken);
            values.put("scope", inAccount.m_scope);
            values.put("url", inAccount.m_url);
            values.put("isp_server_id", inAccount.m_ispServerId);
            values.put("mode", inAccount.m_mode);
            values.put("do_certs", inAccount.m_doCerts);
            values.put("is_exclusive", inAccount.isExclusive());
            values.put("enterprise", inAccount.m_enterprise );
            // The serialized service states are read back as a blob by createServiceStates when
            // the list is loaded.
            values.put("service_states", inAccount.getSerializedServiceStates());
            values.put("client_id", inAccount.getClientId());
            values.put("am_type", inAccount.m_accountManagerType);
            values.put("am_name", inAccount.m_accountManagerName);

            final ContentResolver resolver = m_androidContext.getContentResolver();
            if ( inAccount.m_recordId == -1 ) {
                Uri insertedItem = resolver.insert(Z7Content.Accounts.CONTENT_URI, values);
                Z7Logger.i( TAG , "New settings item added:" + insertedItem+" DATA:"+insertedItem.getLastPathSegment() );
                // Requires the returned URI to end in the numeric row id. A non-numeric segment
                // throws NumberFormatException, which is caught below with m_recordId still -1.
                int insertedItemId = Integer.parseInt(insertedItem.getLastPathSegment());
                inAccount.m_recordId = insertedItemId;
                retval = inAccount.m_recordId;
            }
            else {
                int updateCount = resolver.update(Z7Content.Accounts.CONTENT_URI, 
                                                  values, 
                                                  "_id=" + inAccount.m_recordId, 
                                                  null);
                Z7Logger.i( TAG , "Sync item update." );
                // An update count other than 1 (for example 0, when no row has that _id) is only
                // logged, and the record id is still returned.
                if( updateCount != 1 ) {
                    Z7Logger.e( TAG , "!Error updating record " + inAccount.m_recordId );
                }
                retval = inAccount.m_recordId;
            }
        }
        catch ( Exception e ) {
            Z7Logger.e( TAG , "Failed to store Account " + inAccount.m_recordId , e );
        }
        return retval;
    }

    /**
     * Updates only the four password-related columns of an existing row. An account with no row
     * yet is fully inserted through saveOrUpdateDbAccount instead. Returns the record id, or -1 on
     * failure.
     */
    public int saveAccountPassword(Z7Account inAccount){
        Z7Logger.d( TAG , "Save password for account:" + inAccount );
        int retval = -1;
        if ( inAccount.m_recordId == -1) {
            retval = saveOrUpdateDbAccount(inAccount);
        }
        else{
            try{
                ContentValues values = new ContentValues();
                values.put("allow_pwd_save", inAccount.m_allowPasswordSave);
                values.put("password", inAccount.m_allowPasswordSave ? inAccount.getAccountPw() : "");
                values.put("password_expiration", inAccount.m_passwordExpiration != null ? inAccount.m_passwordExpiration.getTime() : null);
                values.put("password_refresh_token", inAccount.m_passwordRefreshToken);
    
                final ContentResolver resolver = m_androidContext.getContentResolver();
    
                int updateCount = resolver.update(Z7Content.Accounts.CONTENT_URI, 
                                                  values, 
                                                  "_id=" + inAccount.m_recordId, 
                                                  null);
                if( updateCount != 1 ) {
                    Z7Logger.e( TAG , "!Error updating record " + inAccount.m_recordId );
                }
                retval = inAccount.m_recordId;
            }
            catch ( Exception e ) {
                Z7Logger.e( TAG , "Failed to store Account " + inAccount.m_recordId , e );
            }
        }
        return retval;
    }
}
