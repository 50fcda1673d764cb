package com.pelvitec.Z7.service.eas.keymapping;

import com.pelvitec.eas.protocol.entity.SyncItem;

/**
 * KeyMapper class provides mapping between local key and server's one
 * <p>
 * Most eas server side protocol responses contain Folders and Items
 * with its corresponding server keys. This interface declares methods
 * for mapping between local key that this item/folder has on local database
 * and server key.
 * Inside client code we must use only local keys.
 * Inside server requests only server keys.
 *
 * <p>KeyMapper should be used for Folder and all kind of items (contact, calendar, etc) but not for
 * attachment and attachment's content.
 */
public interface KeyMapper {
    public static final String TMP_PREFIX = "T";
    
    /**
     * Predefined local keys for special folders fill the fixed range 101 to 114. BaseKeyMapper
     * gives some other root folder types the small keys 1 to 6.
     */
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_TASKS = 101;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_CALENDAR = 102;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_CONTACTS = 103;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_NOTES = 104;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_JOURNAL = 105;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_SUGGESTED_CONTACTS = 106;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_SYNC_ISSUES = 107;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_RSS_FEEDS = 108;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_CALENDAR = 109;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_TASKS = 110;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_JOURNAL = 111;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_USER_NOTES = 112;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_UNKNOWN = 113;
    public static final int Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE = 114;
    /**
     * Upper end of the predefined range; adding a constant above 114 needs this moved too.
     */
    public static final int LAST_PREDEFINED_KEY = Z7_SYNC_PREDEFINED_FOLDER_ID_RECIPIENT_INFORMATION_CACHE;

    /**
     * Finds local key for supplied server key
     *
     * @param serverKey
     * @return found local key or 0 if any local key match supplied server key
     */
    public abstract Integer getLocalKey(String serverKey);
    
    /**
     * Finds local key for supplied guid
     *
     * @param guid
     * @return found local key or 0 if no local key matches supplied guid
     */
    public abstract Integer getLocalKeyByGuid(String guid);

    /**
     * Finds server key for passed local key
     *
     * @param localKey
     * @param generate if true and supplied localKey is not found in DB then
     *                 new UUID will be generate as server key and saved in DB
     * @return found server key or null if input param <code>generate</code> is false
     * and any server key match supplied local key
     */
    public abstract String getServerKey(Integer localKey, boolean generate);

    /**
     * Finds server key for passed local key
     *
     * @param localKey
     * @return found server key or null if any server key match supplied local key
     */
    public abstract String getServerKey(Integer localKey);

    /**
     * Returns local key for passed syncItem object.
     *
     * @param item
     * @return local key
     */
    public abstract Integer getLocalKey(SyncItem item);

    /**
     * Updates key mapping
     *
     * @param oldServerKey
     * @param newServerKey
     * @param guid
     * @return if passed oldServerKey is not found in DB will not be done anything
     */
    public abstract boolean updateByServerKey(String oldServerKey, String newServerKey, String guid);
    
    /**
     * Updates key mapping
     *
     * @param serverKey
     * @param localKey
     * @param guid
     * @return if passed guid is not found in DB will not be done anything
     */
    public abstract boolean updateByGuidKey(String serverKey, String localKey, String guid);

    /**
     * Updates key mapping
     *
     * @param newServerKey
     * @param localKey
     * @param guid
     * @return if passed localKey is not found in DB will not be done anything
     */
    public abstract boolean updateByLocalKey(String newServerKey, Integer localKey, String guid);

    /**
     * Adds new key mapping
     * <p>May be useful while initial mapping, we've initialized by the one set of keys
     * but now we need to initialize with the other set of keys
     *
     * @param newServerKey
     * @param localKey
     * @param guid
     */
    public abstract void mapKeys(String newServerKey, Integer localKey, String guid);

    /**
     * Removes key mapping associated with supplied server key
     *
     * @param serverKey
     */
    public abstract void remove(String serverKey);

    /**
     * Removes key mapping associated with supplied local key
     *
     * @param localKey
     */
    public abstract void remove(Integer localKey);

    /**
     * Removes all key mappings
     */
    public abstract void removeAll();

    /**
     * Returns true if supplied key is present in key mapper
     *
     * @param key
     * @return true if supplied key which is server key is present in key mapper
     */
    public abstract boolean containsKey(String key);

    /**
     * Returns true if supplied key is present in key mapper
     *
     * @param key
     * @return true if supplied key is local key is present in key mapper
     */
    public abstract boolean containsKey(Integer key);
    
    /**
     * Returns guid key for passed local key.
     *
     * @param key
     * @return guid key
     */
    public abstract String getGuidKey(Integer key);
}
