/*
 * Holds the client services of one account, keyed by content id, creating each on demand through
 * the account. For syncable services it also keeps two things per content id: an in-memory sync
 * transaction log loaded from store 5, and a negative client sync id counter saved in the
 * account's shared preferences. A content id must pass through initializeDataStore before
 * getSyncDataStore, getTxStore or commitSyncTxLog can find anything for it. Until init or
 * initializeDataStore creates m_syncTxStores, that map is null. Item delete, change and add
 * notices resolve native folder ids through the content handler's sync map and then forward to
 * that handler. The destroy and delete methods drop the logs and counters held in memory.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.HashMap;
import java.util.Set;

/**
 * @brief Keeps track of all the registered service stores.
 */
public class AccountDataCache {
	public final static byte HIGH_ACTION = 0;
	public final static byte LOW_ACTION = 1;

	public final static byte PENDING_TX_STORE = -2;
	public final static byte SYNC_TX_STORE = -1;

	public final static byte DELETE_PENDING = 0;
	public final static byte ADD_PENDING = 1;
	public final static byte UPDATE_PENDING = 2;

	public static final int MAX_PENDING_PACKET_SIZE = 10;

	static final short INDEXING_DATA_SIZE = 10;
	
	private static final String TAG = "AccountDataCache";
	
	/**
	 * client id current start value
	 */
	private static final int SYNC_ID_CLIENT_START = -1;
	/**
	 * client id current end value
	 */
	private static final int SYNC_ID_CLIENT_END   = Integer.MIN_VALUE;


	/**
	 * data stores
	 */
    private final HashMap <Short, Z7ClientService> m_dataStores;
    
    /**
     * Sync transaction log stores.
     * Only initialized and used in case of syncable data store's.
     */
    private IntArrayMap m_syncTxStores;
    
    /**
     * Generate current start value for clientId
     */
    private HashMap <Short, Integer>  m_currentSyncIds;
    
    /** current save state for account data cache */
    volatile boolean m_initialized = false;
    
    /**
     * linked service context
     */
    private final ClientContext m_context;
    
    /**
     * linked account record id
     */
    private final int m_accId;

    /**
     * linked account
     */
    private final Z7Account m_account;
    
    /**
     *  Used to generate transaction Id for the records received from the server 
     */
    private int m_transactionId;
    
    /**
     * assign the next client id
     * @param contentId type
     * @return next client id for content
     */
    protected int nextSyncId(short contentId)
    {

    	// A missing counter (content never initialized) or one that has reached Integer.MIN_VALUE
    	// is reset to -1. Because the next step decrements before storing, issued ids run from -2
    	// down to Integer.MIN_VALUE, and -1 is never returned.
    	if(m_currentSyncIds.get(contentId) == null || m_currentSyncIds.get(contentId) <= SYNC_ID_CLIENT_END )
    	{
    		/** Wrap around if all the Ids are used */
    		Z7Logger.v(TAG,"Used up all sync ids, Wrapping to the start");
    		m_currentSyncIds.put(contentId, SYNC_ID_CLIENT_START);
    	}

    	
    	int currentSyncId = m_currentSyncIds.get(contentId);
    	// Pre-decrement makes the stored value equal the returned one. For example, a counter of
    	// -5 becomes -6, and -6 is both saved and returned.
    	m_currentSyncIds.put(contentId, --currentSyncId);
    	
    	Z7Logger.d(TAG, "[Z7SyncMapDataStore.nextSyncId()] = "+ currentSyncId);
        
        // Saving on every call lets a restarted cache continue from the last issued id, because
        // initializeDataStore reads the counter back through getSyncIdCounter.
        persistSyncIdCounter(contentId);
    	return currentSyncId;
    	
    }
    
   
    /**
     * assign the transaction Id for locally received items
     * @return next client transaction Id for the locally received items
     */
    protected int nextTransactionId()
    {
    	// Post-increment hands out the current value and then advances it. The field starts at 0
    	// and is never saved, so each new cache instance restarts at 0.
    	return m_transactionId++;
    }

    
    /**
     * m_syncTxStores stays null here. It is created later by init or by initializeDataStore for a
     * syncable service.
     */
    public AccountDataCache (ClientContext context, Z7Account account)
    {
        m_context = context;
    	m_accId = account.m_id;
    	m_account = account;
        m_dataStores = new HashMap<Short, Z7ClientService>();
        m_currentSyncIds = new HashMap<Short, Integer>();
    }
    
    /**
     * Returns null both for an unregistered content id and for a non-syncable service. The cast
     * relies on isSyncable implying Z7ClientSyncDataStore.
     */
    public Z7ClientSyncDataStore getSyncDataStore(short contentId)
    {
        Z7ClientService dataStore = m_dataStores.get(contentId);
        
        if (dataStore == null)
        {
            return null;
        }

        if (dataStore.isSyncable())
        {
            return (Z7ClientSyncDataStore)dataStore;
        }

        return null;

    }
    
    /**
     * Services stay in m_dataStores, so getClientService still returns them. Only their
     * transaction logs and sync id counters are dropped, and sync stores are released.
     */
    public void destroyDataStores()
    {
        for (Z7ClientService dataStore : m_dataStores.values()) {
            short contentId = dataStore.m_contentId;
            if (m_syncTxStores != null) {
                m_syncTxStores.remove(contentId);
            }
            if (dataStore instanceof Z7ClientSyncDataStore) {
                 ((Z7ClientSyncDataStore) dataStore).releaseStore();
            } 
            m_currentSyncIds.remove(contentId);
        }
    }

    /**
     * Unlike destroyDataStores, this removes the service itself, so a later initializeDataStore
     * builds a fresh one. The store 5 record is untouched and is reloaded at that point.
     */
    public void destroyDataStore(short contentId) {
        Z7ClientService dataStore = m_dataStores.remove(contentId);
        if (m_syncTxStores != null) {
            m_syncTxStores.remove(contentId);
        }
        if (dataStore instanceof Z7ClientSyncDataStore) {
            ((Z7ClientSyncDataStore) dataStore).releaseStore();
       } 
       m_currentSyncIds.remove(contentId);
   }
    
    /**
     * Clears the maps without releasing or destroying any service. onDestroy calls onDestory on
     * each service before calling this.
     */
    public void destroyAllDataStore()
    {
    	if (m_dataStores != null)
    	{
    		m_dataStores.clear();
    	}
    	if (m_syncTxStores != null)
    	{
    		m_syncTxStores.clear();
    	}
    	if (m_currentSyncIds != null)
    	{
    		m_currentSyncIds.clear();
    	}
	}
    
    /**
     * Does nothing but log if the content id is already registered. A new service is added to
     * m_dataStores only after initialize() returns, so a throwing initialize leaves nothing
     * registered.
     */
    public void initializeDataStore(short contentId)
    {
        Z7ClientService dataStore = m_dataStores.get(contentId);
        
        if (dataStore == null)
        {
        	// Throws IllegalArgumentException when the account cannot create a service for this
        	// content id.
        	dataStore = createClientService(contentId);
            
            if (dataStore.isSyncable())
            {
            	if(m_syncTxStores == null)
            	{
            		m_syncTxStores = new IntArrayMap();
            	}
            	
            	// A log already held in memory is kept rather than reread from store 5.
            	if(!m_syncTxStores.containsKey(contentId))
            	{
                	IntArrayMap txlogs = null;
                	
                	try
                	{
                		/** store type 5 holds the sync transaction logs */
                		txlogs = (IntArrayMap)m_context.getStore(5, m_accId).getRecord(contentId);
                		
                	} 
                	catch(Exception e)
                	{
                		// A failed read is only logged, and the code falls through to an empty log
                		// below.
                		Z7Logger.e(TAG,"ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
                	}
                	
                	if(txlogs == null)
                	{
                		txlogs = new IntArrayMap();
                	}
                	
                    // The log is wrapped in a map under "tx_logs", the key that commitSyncTxLog
                    // reads it back from.
                    HashMap<String, Object> syncTxStore = new HashMap<String, Object>(2);
                    syncTxStore.put("tx_logs", txlogs);
                    
                	m_syncTxStores.put(contentId, syncTxStore);
            	}
            	
            	// Restores the saved counter, or -1 if none is saved. With -1, the first
            	// nextSyncId call returns -2.
            	m_currentSyncIds.put(contentId, getSyncIdCounter(contentId));
            }
            
            dataStore.initialize();
            
            Z7Logger.d(TAG, "Datastore " + dataStore.getClass().getName() + " added for id:" + contentId);
            
            m_dataStores.put(contentId, dataStore);
            
        }
        
        Z7Logger.i(TAG, "DataStore initialized for content ID: " + contentId + ", account=" + m_account);
    }    
        
    
    private Z7ClientService createClientService(short contentId)
    {
        Z7ClientService service = m_account.createClientService(contentId);

        if (service == null)
        {
            throw new IllegalArgumentException("Failed to create service for content " + contentId);
        }
        return service;
    }
    
    /**
     * Initializes every registered service whose m_isInitialized flag is false. It also makes sure
     * m_syncTxStores exists, so that later getTxStore and commitSyncTxLog calls find a map.
     */
    public void init()
    {
    	Z7Logger.d(TAG, "init begin: m_initialized: " + m_initialized);
    	for(Z7ClientService dataStore: m_dataStores.values()){
    		if(!dataStore.m_isInitialized){
    			dataStore.initialize();
    		} else {
    			Z7Logger.d(TAG, "Service:" + dataStore + " has initialized");
    		}
    	}
    	if(m_syncTxStores == null)
    	{
    		m_syncTxStores = new IntArrayMap();
    	}
    	// m_initialized is volatile, so other threads see the completed state.
    	m_initialized = true;
    	Z7Logger.d(TAG, "init end: m_initialized: " + m_initialized);
    }
    
    
    public Z7ClientService getClientService(short contentId)
    {
        return m_dataStores.get(contentId);
    }
    
    public Z7ClientSyncDataStore getDataStore(short contentId)
    {
        return getSyncDataStore(contentId);
    }
    
    /**
     * Only syncable services are pruned. Each one interprets itemTTL in its own pruneOldItems.
     */
    public void pruneStores(int itemTTL)
    {
        for (Z7ClientService service : m_dataStores.values())
        {
            if(service.isSyncable())
            {
                Z7ClientSyncDataStore dataStore = (Z7ClientSyncDataStore)service;
                dataStore.pruneOldItems(itemTTL);
            }
        }
    }
    
	/**
	 * Re-intilialize the data stores for this cache with new client id base 
	 * @param resetCounter - also persist the counters reset to SYNC_ID_CLIENT_START
	 */
	void initDataStores(boolean resetCounter)
	{
    	// Putting values for keys that already exist does not change the key set, so updating
    	// while iterating it is allowed.
    	Set<Short> contentIds = m_currentSyncIds.keySet();
    
    	for(Short contentId : contentIds)
    	{
    		// After a reset, the next nextSyncId call for this content returns -2.
    		m_currentSyncIds.put(contentId, SYNC_ID_CLIENT_START);

            // Without resetCounter, the old counters stay in preferences, and a later
            // initializeDataStore for a fresh service restores them.
            if(resetCounter){
            	persistSyncIdCounter(contentId);
            }
    	}
	}
	
    /**
     * Clears the handler's pending changes and drops the in-memory transaction log. The record in
     * store 5 stays. oblitSyncTxLog is what empties that record. Store data is deleted only when
     * clearStore is true and the service is syncable.
     */
    public synchronized void deleteData(short contentType, boolean clearStore )
    {

        Z7SyncContentHandler handler = m_account.getSyncContentHandler(contentType);
        if(handler != null)
        {
            handler.clearPendingChanges();
        }
        
        if(m_syncTxStores != null)
        {
            short key = contentType;
            m_syncTxStores.remove(key);
        }
    	
		Z7ClientService mapStore = m_dataStores.get(contentType);
        if (clearStore && mapStore != null && mapStore.isSyncable())
        {
        	((Z7ClientSyncDataStore)mapStore).deleteAllData();
        }
        
        Z7Logger.i(TAG, "DataStore deleted for content ID: " + contentType);
        
    }

	public synchronized void deleteAllData()
	{
		for(Z7ClientService store : m_dataStores.values()) 
		{
			if (store.isSyncable())
			{
				((Z7ClientSyncDataStore)store).deleteAllData();
			}
		}
		
		// After clearing each sync store, deletes the search content rows whose client_id matches
		// this account's client id.
		m_context.getContext().getContentResolver().delete(Z7Content.Search.CONTENT_URI, 
		           "client_id=" + m_account.getClientId(), null);
	}
	
   public synchronized void closeStores(){
    }

    public void itemDeleted(short contentId, Z7SyncMapItem mapItem)
    {
        // The native id is cast to SDSyncItemIdentifier. Only a non-null id leads to a delete
        // notice.
        Z7SyncItemIdentifier id = mapItem.getNativeId();
        SDSyncItemIdentifier nativeId = (SDSyncItemIdentifier)id;
        
        if (null != nativeId)
        {
            // Cloning lets setParentFolderId below change the copy without touching the map item's
            // own id.
            nativeId = nativeId.clone();
            
            Z7SyncContentHandler handler = m_account.getSyncContentHandler(contentId);
            if(handler != null)
            {
                	Z7Result syncVal;
                	Z7ClientSyncDataStore dataStore = (Z7ClientSyncDataStore)handler.getDataStore();
                	Z7SyncFolderIdentifier[] syncFolderIdentifier = {null};

                	// The folder lookup and the handler call run under the handler's lock, so the
                	// sync map cannot change between them.
                	synchronized(handler)
                	{
                		syncVal = handler.getSyncMap().getNativeFolderIdFromSyncFolderId(mapItem.getLatestParentFolderId(), syncFolderIdentifier);

                		if(Z7Result.Z7_SUCCEEDED(syncVal))
                		{
                			// If the lookup succeeds but yields no folder, the handler is still
                			// notified, with a null folder and no parent id set. If the lookup
                			// fails, nothing is forwarded.
                			if(syncFolderIdentifier[0] != null)
                			{
                				/*
                				 * API needs the native parent id to be set in Z7SyncItemIdentifier
                				 */
                				nativeId.setParentFolderId(Integer.parseInt(syncFolderIdentifier[0].toNativeId()));
                			}
                			handler.itemDeleted(syncFolderIdentifier[0], nativeId);
                		}

                	}
            }
        }
    }
    
    /**
     * handle the item change 
     * @param contentId content type
     * @param mapItem sync map item
     * @param changeKey change key
     * @param deltaData changed mail data
     */
    public void itemChanged (short contentId, 
                             Z7SyncMapItem mapItem, 
                             Z7ClientMailChangeKey changeKey, 
                             Z7Mail deltaData)
    {
        // Passes a null folder, so the full overload looks up the item's current parent folder.
        itemChanged(contentId, mapItem, (Z7SyncItemChangeKey)changeKey, null, deltaData);
    }
   
    /**
     * handle the item change
     * @param contentId content type
     * @param mapItem sync map item
     * @param changeKey change key
     * @param newFolder id of the new parent folder, or null to look it up
     * @param deltaData changed mail data
     */
    public void itemChanged (short contentId, 
                             Z7SyncMapItem mapItem, 
                             Z7SyncItemChangeKey changeKey, 
                             Z7MailFolderIdentifier newFolder,
                             Z7Mail deltaData)
    {  
        Z7SyncItemIdentifier  itemIdentifier = mapItem.getNativeId();
      
        if (null != itemIdentifier)
        {
            // Cloned for the same reason as in itemDeleted: the parent folder id is set on the
            // copy only.
            itemIdentifier = itemIdentifier.clone();
        }
            
        /** 256 = mail */
        if (contentId == Z7Constants.Z7_CONTENT_ID_MAIL)
        {
        	Z7MailFolderIdentifier folderIdentifier = newFolder;
        	// No new folder given: look up the item's current parent folder
        	if (folderIdentifier == null)
        	{
        		Z7SyncContentHandler handler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
        		if (handler != null)
        		{
        		Z7MailFolderIdentifier[] mailFolderIdentifier  = {null};
        		Z7Result syncVal;
        		// Here the lock covers only the lookup, not the later handler call.
        		synchronized(handler)
        		{
        			syncVal = handler.getSyncMap().getNativeFolderIdFromSyncFolderId(mapItem.getLatestParentFolderId(), mailFolderIdentifier);
        		}
        		// If the lookup fails, folderIdentifier stays null and the handler is still
        		// notified with a null folder.
        		if (Z7Result.Z7_SUCCEEDED(syncVal))
        		{
        			folderIdentifier = mailFolderIdentifier[0];
        		}
        		}
        	}
        	
        	// The parent folder id is set only when both an SDSyncItemIdentifier id and a folder
        	// are available.
        	if (itemIdentifier instanceof SDSyncItemIdentifier && folderIdentifier != null)
        	{
        		((SDSyncItemIdentifier)itemIdentifier).setParentFolderId(folderIdentifier.getId());	
        	}
            itemChanged(Z7Constants.Z7_CONTENT_ID_MAIL, folderIdentifier, itemIdentifier, changeKey, deltaData);
        }
        /** 258 = contacts */
        else if (contentId == Z7Constants.Z7_CONTENT_ID_CONTACTS)
        {
            Z7ClientContactSyncDataStore  contactDataStore = (Z7ClientContactSyncDataStore )m_dataStores.get(Z7Constants.Z7_CONTENT_ID_CONTACTS);
            
            // No contacts store registered means the change is dropped.
            if (contactDataStore == null)
            {
                return;
            }
            else
            { 
                // The id is read from the map item's original native id, which must be an
                // SDSyncItemIdentifier.
                Integer Id = mapItem.getNativeId() == null ? null : ((SDSyncItemIdentifier)mapItem.getNativeId()).getId();
                if(Id != null)
                {
                // The delta data is the local contact that the contact manager fetches by that id,
                // as a string, for this account.
                itemChanged(Z7Constants.Z7_CONTENT_ID_CONTACTS, null, itemIdentifier, changeKey, m_context.getContactManager().getLocalContact(String.valueOf(Id), m_accId));
                }

            }
        }
        /** 257 = calendar */
        else if (contentId == Z7Constants.Z7_CONTENT_ID_CALENDAR)
        {
            // For calendar the change is only logged. No handler is notified.
            Z7ClientCalendarSyncDataStore calendarDataStore = (Z7ClientCalendarSyncDataStore)m_dataStores.get(Z7Constants.Z7_CONTENT_ID_CALENDAR);
            if (calendarDataStore != null)
            {
                Z7Logger.w(TAG, "itemChanged Calendar");
            }
        }
    }
    
    private void itemChanged(short contentId, 
                             Z7MailFolderIdentifier folderIdentifier,
                             Z7SyncItemIdentifier syncItemIdentifier, 
                             Z7SyncItemChangeKey changeKey,
                             Z7SyncItemData deltaData)
    {

        Z7SyncContentHandler handler = m_account.getSyncContentHandler(contentId);
        
        if(handler != null)
        {
            // Always forwards a null fourth argument and flags of 0, unlike itemAdded.
            handler.itemChanged(folderIdentifier, syncItemIdentifier, changeKey, null, deltaData, 0);
        }
    }
    
  
    /**
     * handle the item addition
     * @param contentId content type
     * @param folderId id of sync folder
     * @param itemIdentifier item identifier
     * @param changeKey change key
     */
    public void itemAdded(short contentId,Z7MailFolderIdentifier folderId,SDSyncItemIdentifier itemIdentifier,Z7SyncItemChangeKey changeKey)
    {
        SDSyncItemIdentifier idData = itemIdentifier;

        // An addition is forwarded only when a syncable store is registered for this content id.
        Z7ClientSyncDataStore dataStore = getSyncDataStore(contentId);
        if(dataStore != null )
        {

            Z7SyncContentHandler handler = m_account.getSyncContentHandler(contentId);
            int flags = 0;
            switch(contentId)
            {
                /** calendar and contacts additions carry flag 4 */
                case Z7Constants.Z7_CONTENT_ID_CALENDAR:
                case Z7Constants.Z7_CONTENT_ID_CONTACTS:
                    // For example, a calendar addition forwards flags 4, and a mail addition
                    // forwards flags 0.
                    flags|= 4;
                    break;

                default:
                    break;

            }

            if(handler != null)
            {
                // The handler gets a null delta; only the identifiers and the change key are
                // passed on.
                handler.itemChanged(folderId, idData, changeKey, null, null, flags);
            }
        }
    }
        
	/**
	 * return linked account id
	 * @return there account id
	 */
	public int getAccountId()
	{
        // Reads m_account.m_id live. Store and preference lookups instead use m_accId, which was
        // captured in the constructor.
        return m_account.m_id;
    }

	private void persistSyncIdCounter(short key){
        // Preferences are scoped by account id and client id. The key is "sync_id_counter_" plus
        // the content id, for example "sync_id_counter_256". The counter must be present in
        // m_currentSyncIds, because the value is unboxed.
        Z7DBSharedPreferences sharedPreferences = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_accId, m_account.getClientId());
        sharedPreferences.edit().putInt("sync_id_counter_" + key, m_currentSyncIds.get(key)).commit();
        Z7Logger.v(TAG,"persisted the m_currentSyncId " + m_currentSyncIds.get(key));
    }

	private int getSyncIdCounter(short key){
        Z7DBSharedPreferences sharedPreferences = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_accId, m_account.getClientId());
        // Returns -1 when nothing has been saved for this content id.
        int id = sharedPreferences.getInt("sync_id_counter_" + key, SYNC_ID_CLIENT_START);
        Z7Logger.v(TAG,"retrieved sync id " + id + " for contentId " + key);
        return id;
	}

    public void commitSyncTxLog(short contentId) throws Exception 
    {
        int key = contentId;
        // m_syncTxStores must already exist, which init or initializeDataStore ensures.
        HashMap syncTxStore = (HashMap)m_syncTxStores.get(key);
        
        // Nothing is written when no log is held in memory for this content id.
        if(syncTxStore != null)
        {
            IntArrayMap txlogs = (IntArrayMap)syncTxStore.get("tx_logs");
            // The log content is masked through SensitiveDataPrinter before it is logged.
            Z7Logger.d("AccountDataCache","SAVING SYNC_TX_LOG:"+contentId+" "+SensitiveDataPrinter.getMaskedTxLog(txlogs));
            // The log is written to store 5, with the content id widened to int as the record key.
            m_context.getStore(5,m_accId).setRecord(key, txlogs);
        }
    }

    public void oblitSyncTxLog(short contentId) throws Exception 
    {
        int key = contentId;
        // Overwrites the saved log with an empty map. The in-memory log is left as it is.
        m_context.getStore(5,m_accId).setRecord(key, new IntArrayMap());
    }
    
    public HashMap getTxStore(short contentId)
    {
        int key = contentId;
        // Returns the map that holds the log under "tx_logs", or null if no log is held for this
        // content id.
        HashMap syncTxStore = (HashMap)m_syncTxStores.get(key);

        return syncTxStore;
    }

    public Z7Account getAccount() {
        return m_account;
    }
    
    public void onDestroy() {
        if (m_dataStores != null) {
            for (Z7ClientService service : m_dataStores.values()) {
                // Each service gets onDestory before the maps are cleared. Sync stores are not
                // released here.
                service.onDestory();
            }
        }
        destroyAllDataStore();
    }

}
