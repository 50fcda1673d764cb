/*
 * Keeps one Z7ContactFieldMapItem per contact in a HashMap keyed by sync item identifier, so
 * lookups rely on that identifier's equals and hashCode.
 */
package com.pelvitec.contact;

import com.pelvitec.sync.Z7SyncItemIdentifier;

import java.util.HashMap;

public class Z7ContactFieldMap {
	
	private HashMap m_map;
	
	public Z7ContactFieldMap() {
		m_map = new HashMap();
	};
	
	/**
	 * Replaces any earlier item for the contact and always returns true.
	 */
	public boolean put(Z7SyncItemIdentifier contactId, Z7ContactFieldMapItem item) {
		Z7ContactFieldMapItem oldItem = (Z7ContactFieldMapItem)m_map.put(contactId, item);
		return true;
	}
	
	public Z7ContactFieldMapItem getContactItem(Z7SyncItemIdentifier contactId) {
		return (Z7ContactFieldMapItem)m_map.get(contactId);
	}
	
	public boolean contains(Z7SyncItemIdentifier contactId) {
		return m_map.containsKey(contactId);
	}
	
	/**
	 * Returns false when no item was mapped for the contact.
	 */
	public boolean remove(Z7SyncItemIdentifier contactId) {
		Z7ContactFieldMapItem oldItem = (Z7ContactFieldMapItem)m_map.remove(contactId);
		return oldItem != null;
	}

	public void clear() {
		m_map.clear();
	}
}
