/*
 * Holds one pending sync transaction in public fields; each constructor tags m_type by which
 * fields it fills: 0 for a sync map item, 2 for a sync map item with a change key, 1 for a folder,
 * item id and change key.
 */
package com.pelvitec.Z7.service.persistence;

import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncMapItem;

public class PendingTransaction 
{	
    public int  m_type;
    public Z7MailFolderIdentifier m_folderId;
    public Z7SyncItemChangeKey m_changeKey;
    public SDSyncItemIdentifier m_itemId;

    public Z7SyncMapItem m_syncMapItem;
    public byte m_priotity;
    /**
     * No constructor sets this, so it stays 0 until assigned.
     */
    public int m_recordId;
    
    // used for m_syncMapItem transactions
    public PendingTransaction (Z7SyncMapItem item, byte actionPriority)
    {
    	m_type = 0;
    	m_syncMapItem = item;
    	m_priotity = actionPriority;
    }
    
    // used for change key Transactions
    public PendingTransaction (Z7SyncMapItem item, Z7SyncItemChangeKey key, byte actionPriority)
    {
    	m_type = 2;
    	m_syncMapItem = item;
    	m_changeKey = key;
    	m_priotity = actionPriority;
    }
    
    public PendingTransaction (Z7MailFolderIdentifier folder, SDSyncItemIdentifier id, Z7SyncItemChangeKey key)
    {
    	m_type = 1;
    	m_folderId = folder;
    	m_itemId = id;
    	m_changeKey = key;
    }
    /**
     * Leaves m_type at 0 and every reference null, so the caller must fill the fields itself.
     */
    public PendingTransaction()
    {
    	
    }
}
