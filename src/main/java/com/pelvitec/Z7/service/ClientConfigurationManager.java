package com.pelvitec.Z7.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.pelvitec.Z7.common.Using;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that maps Binder callers to client ids and caches each client's configuration from the
 * clients table. A caller becomes a client on its first call, once its uid is mapped to a client
 * id.
 */
public final class ClientConfigurationManager {
    static final String TAG = "ClientConfigMgr";

    public static final int INTERNAL_CALL = 0;
    public static final int CLIENT_ID_ALL = 0;
    public static final int INVALID_CLIENT = -1;

    private static ClientConfigurationManager instance = null;

    private final Context mContext;
    private PackageManager mPackageManager;

    /**
     * Maps uids to client ids for the client which uses this uid to make all calls into the service.
     */
    private Map<Integer, Integer> verifiedUidToClientIdMapping = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Map client IDs to ClientConfiguration's.
     */
    private Map<Integer, ClientConfiguration> clientIdToClientConfigurationMapping = new ConcurrentHashMap<Integer, ClientConfiguration>();

    /**
     * @param context
     * @return The only instance of this class.
     */
    public static ClientConfigurationManager get(Context context) {
        // The first context passed in builds the only instance; later calls ignore their context
        // argument.
        if (instance == null) {
            instance = new ClientConfigurationManager(context);
        }
        return instance;
    }

    private ClientConfigurationManager(Context context) {
        // The application context is kept so the singleton does not hold on to whichever component
        // first asked for it.
        mContext = context.getApplicationContext();
        mPackageManager = context.getPackageManager();
    }

    /**
     * Get client id from binder if available.
     *
     * @return INVALID_CLIENT if caller is not a valid client.
     *         INTERNAL_CALL for internal service calls.
     *         Otherwise the packet initiator's client id.
     */
    public int getClientIdFromBinder() {
        int ret;
        // Only calls from this same process, where both uid and pid match, count as internal and
        // skip the client lookup.
        if (isCallingBinderSelf()) {
            // invoked from this process
            ret = INTERNAL_CALL;
        }
        else {
            int uid = Binder.getCallingUid();
            // The unlocked check lets known uids skip the lock. The second check under the lock
            // keeps two first calls from one uid from both running registration.
            if (!verifiedUidToClientIdMapping.containsKey(uid)) {
                synchronized (this) {
                    if (!verifiedUidToClientIdMapping.containsKey(uid)) {
                        // Registration must come first. It inserts the caller's packages into the
                        // clients table, and findMatchingPermission reads that table to map the
                        // uid. If nothing matches, the uid stays unmapped and the next call tries
                        // again.
                        tryToRegisterClient(uid);
                        findMatchingPermission();
                        Z7Logger.v(TAG, "getClientIdFromBinder, uid="+uid);
                    }
                }
            }
            // Either step can leave the uid unmapped, and then the caller is INVALID_CLIENT.
            Integer i = verifiedUidToClientIdMapping.get(uid);
            ret = i!=null ? i : INVALID_CLIENT;
        }
        return ret;
    }

    /**
     * Get client id for the specified package.
     * @param packageName Package for which the client id will be retrieved.
     * @return Client id for the package specified, or INVALID_CLIENT if the package is unknown.
     */
    public int getClientIdForPackage(String packageName) {
        // A query exception, a null cursor or no matching row all give INVALID_CLIENT. Only the
        // first matching row is used.
        int clientId = INVALID_CLIENT;
        try {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(Z7Content.Clients.CONTENT_URI, new String[] { "_id" },
                    "package_name=?", new String[] { packageName }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        clientId = c.getInt(0);
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        catch (Exception e) {
            Z7Logger.w(TAG, "Failed to retrieve client id for package" + packageName, e);
        }
        return clientId;
    }

    /**
     * @param clientId
     * @return The permission needed to access the clients data.
     */
    public String getClientPermission(int clientId) {
        ClientConfiguration cc = getClientConfiguration(clientId);
        return cc!=null ? cc.permission : null;
    }

    /**
     * @return All client ids currently known.
     */
    public Set<Integer> getRegisteredClientIds() {
        // This reloads every row on each call, so clients added elsewhere appear. Cached entries
        // are replaced, but entries whose rows are gone stay until packageRemoved.
        loadClientConfigurationsFromDB();

        // The view is read-only but live, so it follows later changes to the cache.
        return Collections.unmodifiableSet(clientIdToClientConfigurationMapping.keySet());
    }

    /**
     * Cache all clients (client id and configuration).
     */
    private void loadClientConfigurationsFromDB() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(Z7Content.Clients.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int clientId = c.getInt(c.getColumnIndex("_id"));
                    ClientConfiguration cc = new ClientConfiguration(c);
                    clientIdToClientConfigurationMapping.put(clientId, cc);
                }
            }
            finally {
                if (c!=null) c.close();
            }
        }
    }

    /**
     * @return The client configuration for this clientId.
     */
    public ClientConfiguration getClientConfiguration(final int clientId) {
        // Only a cache miss queries the database, as this service. An id with no row is not
        // cached, so each lookup of it queries again. Passing INTERNAL_CALL or INVALID_CLIENT
        // throws IllegalArgumentException.
        if (!clientIdToClientConfigurationMapping.containsKey(clientId)) {
            // if not found, try to get information from db
            // to avoid cross process access in local process we must call clear/restore calling identity
            runAsSelf(new Runnable() {
                @Override
                public void run() {
                    ClientConfiguration cc = getClientConfigurationFromDB(clientId);
                    if (cc != null) {
                        clientIdToClientConfigurationMapping.put(clientId, cc);
                    }
                }
            });
        }
        return clientIdToClientConfigurationMapping.get(clientId);
    }

    /**
     * Returns INTERNAL_CALL (0) for calls from this process, otherwise the caller's client id.
     * Throws SecurityException when the caller maps to no client.
     */
    public int assertHasValidClientId() throws SecurityException {
        int clientId = getClientIdFromBinder();
        if (clientId == INVALID_CLIENT) {
            throw new SecurityException("No client found for uid "+Binder.getCallingUid());
        }
        return clientId;
    }

    /**
     * Map system-wide permissions to client ids.
     */
    private void findMatchingPermission()
    {
        // This must run with the Binder caller's identity in place, because checkCallingPermission
        // checks that caller. The first granted permission wins. HashMap order is unspecified, so
        // a caller holding several client permissions gets no fixed choice.
        Map<String, Integer> permissionMap = getPermissionMap();
        for (String permission : permissionMap.keySet()) {
            if (PackageManager.PERMISSION_GRANTED == mContext.checkCallingPermission(permission)) {
                int uid = Binder.getCallingUid();
                int clientId = permissionMap.get(permission);
                Z7Logger.d(TAG, "Permission "+permission+" matches for uid "+uid+", clientId="+clientId);

                verifiedUidToClientIdMapping.put(uid, clientId);
                return;
            }
        }
    }

    /**
     * @return The ClientConfiguration for this id, or null if the id is unknown
     */
    private ClientConfiguration getClientConfigurationFromDB(int id) {
        // 0 and -1 are reserved markers, not table rows.
        if ((id == INTERNAL_CALL) || (id == INVALID_CLIENT)) {
            throw new IllegalArgumentException("No client configuration for id " + id);
        }

        ClientConfiguration configuration = null;
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(Z7Content.Clients.CONTENT_URI, null, "_id=" + id, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    configuration = new ClientConfiguration(c);
                }
            }
            finally {
                if (c!=null) c.close();
            }
        }

        return configuration;
    }

    /**
     * @return All <permission name, id> pairs.
     */
    private Map<String, Integer> getPermissionMap()
    {
        // Rows sharing a permission overwrite each other, so each permission keeps a single client
        // id.
        Map<String, Integer> permissionToIdMap = new HashMap<String, Integer>();

        // Query the database without worrying about permissions.
        long origCallingIdentity = Binder.clearCallingIdentity();
        // The query runs as this service. The identity is restored in finally so the permission
        // checks that follow still see the real caller.
        try {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(Z7Content.Clients.CONTENT_URI,
                    new String[] { "_id", "permission" },
                    null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        permissionToIdMap.put(c.getString(1), c.getInt(0));
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        finally {
            Binder.restoreCallingIdentity(origCallingIdentity);
        }

        return permissionToIdMap;
    }

    /**
     * @return All packages names which have clients configured.
     */
    private Set<String> getRegisteredPackages()
    {
        Set<String> packages = new HashSet<String>();

        // Query the database without worrying about permissions.
        long origCallingIdentity = Binder.clearCallingIdentity();
        try {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(Z7Content.Clients.CONTENT_URI,
                    new String[] { "_id", "package_name" },
                    null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        packages.add(c.getString(1));
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        finally {
            Binder.restoreCallingIdentity(origCallingIdentity);
        }

        return packages;
    }

    /**
     * Looks up all packages belonging to the caller and tries to register them as clients.
     * @param uid caller uid
     */
    private void tryToRegisterClient(int uid)
    {
        // One uid can own several packages, and each one is tried. Packages already in the table
        // are skipped, so they are never inserted twice.
        Set<String> registeredPackages = getRegisteredPackages();
        String[] packages = mPackageManager.getPackagesForUid(uid);
        // If the package manager knows no packages for this uid, there is nothing to register.
        if (packages == null) {
            return;
        }
        for (String pkg : packages) {
            if (!registeredPackages.contains(pkg)) {
                tryToRegisterClient(pkg);
            }
        }
    }

    /**
     * Try to register client
     * @param packageName package name of the client
     */
    private void tryToRegisterClient(String packageName)
    {
        // Check if package name defines a valid client.
        try {
            ClientConfiguration newClientConfig = ClientConfiguration.parseClientConfig(mContext, packageName);
            // if this is not a valid client we are done
            if (newClientConfig != null) {
                // Check that the package defines the permission used by the client and that this
                // permission is granted to the caller.
                boolean definesPermission = checkPackageDefinesPermission(newClientConfig.packageName, newClientConfig.permission);
                // Without the first check, a package could claim a permission that another package
                // declares. Both checks must pass before anything is inserted.
                boolean permissionGranted = checkCallerHasPermission(newClientConfig.permission);

                if (definesPermission && permissionGranted) {
                    // Try to insert the client
                    int clientId = addClient(newClientConfig);
                    if (clientId != INVALID_CLIENT) {
                        // The cache is only filled when the insert produced a row id.
                        clientIdToClientConfigurationMapping.put(clientId, newClientConfig);
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Z7Logger.w(TAG, "Package to register not found: "+packageName);
        }
    }

    /**
     * Verify that the specified package name matches the package name in the specified
     * permission definition
     *
     */
    private boolean checkPackageDefinesPermission(String packageName, String permission) {
        boolean verified = false;
        try {
            // Any failure, such as an unknown permission name, counts as not defined.
            PermissionInfo pi = mPackageManager.getPermissionInfo(permission, 0);
            verified = packageName.equals(pi.packageName);
        }
        catch (Exception e) {
            Z7Logger.e(TAG, "Could not verify package "+packageName+" defines permission "+permission, e);
        }
        return verified;
    }

    private boolean checkCallerHasPermission(String permission) {
        // This checks the Binder caller, so it must not run inside a cleared calling identity.
        return PackageManager.PERMISSION_GRANTED == mContext.checkCallingPermission(permission);
    }

    /**
     * Implementation of client registration for the contents provider. Can only be called by
     * internal service code.
     *
     * @param configuration New client configuration.
     * @return The _id of the inserted client, or INVALID_CLIENT if the insert failed.
     */
    private int addClient(ClientConfiguration configuration) {
        int clientId = INVALID_CLIENT;
        // The insert runs as this service. The identity is restored in finally even if the insert
        // throws.
        long origCallingIdentity = Binder.clearCallingIdentity();
        try {
            ContentValues cv = configuration.getAsContentValues();
            ContentResolver cr = mContext.getContentResolver();
            Uri newClientUri = cr.insert(Z7Content.Clients.CONTENT_URI, cv);
            Z7Logger.d( TAG,
                        "client added with permission "+configuration.permission+"/"+configuration.packageName+
                        " from:"+ Binder.getCallingUid());
            // parseId reads the last path segment, so a Uri ending in /12 gives 12. A failed
            // insert or an unparsable Uri ends in the catch and leaves INVALID_CLIENT.
            clientId = (int) ContentUris.parseId(newClientUri);
        }
        catch (Exception e) {
            Z7Logger.w(TAG, "Could not insert client", e);
        }
        finally {
            Binder.restoreCallingIdentity(origCallingIdentity);
        }
        return clientId;
    }

    /**
     * Implementation of client removal for the contents provider. Can only be called by
     * internal service code.
     *
     * @param packageName package to remove
     * @return The number of deleted clients
     */
    private int removeClient(String packageName) {
        // Deletes every row for the package and returns 0 when none matched.
        ContentResolver cr = mContext.getContentResolver();

        int clientsDeleted = cr.delete(Z7Content.Clients.CONTENT_URI,
                                       "package_name=?",
                                       new String[] { packageName });

        return clientsDeleted;
    }

    /**
     * Remove a uid entry from the uid -> client id mapping.
     * @param uid
     */
    public void invalidateUid(int uid) {
        // The next call from this uid goes through registration again.
        verifiedUidToClientIdMapping.remove(Integer.valueOf(uid));
    }

    /**
     * Remove the client registered for a removed package.
     * @param packageName
     * @param uid
     * @return the deleted client id.
     */
    public int packageRemoved(final String packageName, final int uid) {
        Z7Logger.i(TAG, "packageRemoved, package="+packageName+", uid="+uid);
        int clientIdToRemove = INVALID_CLIENT;

        // invalidate this uid
        invalidateUid(uid);

        // update client table
        clientIdToRemove = getClientIdForPackage(packageName);
        // Order: the uid mapping was dropped first, then the cache entry and the table rows go. A
        // package with no client returns INVALID_CLIENT and changes nothing else.
        if (clientIdToRemove != INVALID_CLIENT) {
            clientIdToClientConfigurationMapping.remove(clientIdToRemove);
            int clientsDeleted = removeClient(packageName);
            Z7Logger.d(TAG, "packageRemoved:"+packageName+" removed clients:"+clientsDeleted);
        }
        return clientIdToRemove;
    }

    public void assertSelf() {
        if (!isCallingBinderSelf()) {
            Z7Logger.e(TAG, Arrays.toString(Thread.currentThread().getStackTrace()));
            throw new SecurityException("Not a self-call");
        }
    }

    public boolean isCallingBinderSelf() {
        // Another process sharing this uid is not treated as self, because the pid must match too.
        return Binder.getCallingUid() == android.os.Process.myUid() && Binder.getCallingPid() == android.os.Process.myPid();
    }

    /**
     * Execute this Runnable as local internal calling id
     * @param r
     */
    public static void runAsSelf(Runnable r) {
        // Inside r, Binder.getCallingUid and getCallingPid return this process, so
        // isCallingBinderSelf is true there. The token is restored even if r throws.
        long callingIdentityToken = Binder.clearCallingIdentity();
        try {
            r.run();
        }
        finally {
            Binder.restoreCallingIdentity(callingIdentityToken);
        }
    }

    /**
     * Get the client id of the given account id.
     *
     * @param accountId
     * @return The client id associated with the specified account id, or -1 if the account does not exist.
     */
    public int getClientIdOfAccount(int accountId) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(Z7Content.Accounts.CONTENT_URI, new String[] { "client_id" },
                "account_id=?", new String[] { String.valueOf(accountId) }, null);
        try {
            // Uses the first matching account row, or -1 when there is none.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
        finally {
            if (c != null) c.close();
        }
    }

    public void assertCallerOwnsAccount(int accountId) {
        // do nothing for internal service calls
        if (!isCallingBinderSelf()) {
            // call to content provider with this info
            ContentResolver cr = mContext.getContentResolver();
            Cursor cursor = cr.query(Z7Content.Accounts.COUNT_URI, new String[] { },
                        "account_id=? AND client_id=?",
                        new String[]{String.valueOf(accountId), String.valueOf(getClientIdFromBinder())},
                        null);
            try {
                long count = cursor.moveToFirst() ? cursor.getLong(0) : 0;
                // Exactly one row must match both the account and the caller's client id. An empty
                // cursor counts as zero rows.
                if (count != 1) {
                    throw new SecurityException("Caller does not own account " + accountId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private List<Integer> getAllClientIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        Cursor c = mContext.getContentResolver()
                .query(Z7Content.Clients.CONTENT_URI, new String[] {"_id"},
                       null, null, null);
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                // Keeps each id once, in the order the rows are read.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        } finally {
            if (c!=null) c.close();
        }
        return ids;
    }

    /**
     * Perform an action for each client on the device.
     *
     * @param using the action to apply
     */
    public void forEachClient(final Using<Integer> using) {
        // Both the query and every using.use call run with the cleared identity, so permission
        // checks inside them see this process.
        runAsSelf(new Runnable() {
            @Override
            public void run() {
                for (int i : getAllClientIds()) {
                    using.use(i);
                }
            }
        });
    }
}
