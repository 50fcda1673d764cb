/*
 * Immutable record of one raw contact row from the device address book, whose identity is its
 * aggregate contact id.
 */
package com.pelvitec.Z7.common.ping.shared;

/*
 * Class holds information about contact, used by phone's address book.
 */
public class ABRawDataEntry {
	private long rawContactId;
	private long contactId;
	private String displayName;
	private String lookupKey;

    public ABRawDataEntry(long rawContactId, long contactId, String displayName, String lookupKey) {
    	this.rawContactId = rawContactId;
    	this.contactId    = contactId;
    	this.displayName  = displayName;
    	this.lookupKey    = lookupKey;
    }

    public long getRawContactId() {
    	return rawContactId;
    }
    
    public long getContactId() {
    	return contactId;
    }
    
    public String getDisplayName() {
    	return displayName;
    }
    
    public String getLookupKey() {
    	return lookupKey;
    }
    
	/**
	 * Truncates the long contactId to int, consistent with equals using only contactId.
	 */
	@Override
	public int hashCode() {
		return (int)contactId;
	}

	@Override
	public boolean equals(Object o) {
		// Rows with the same contactId but different rawContactId, name or lookup key are equal,
		// so a HashSet keeps one row per aggregate contact.
		return (o != null) && (o instanceof ABRawDataEntry)
		    && (contactId == ((ABRawDataEntry)o).getContactId());
	}	
}
