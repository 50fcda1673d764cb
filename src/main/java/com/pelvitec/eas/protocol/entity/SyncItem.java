package com.pelvitec.eas.protocol.entity;

/**
 * Holds the three IDs that place an item: its own server ID, its parent's server ID and a
 * client-side ID.
 */
public class SyncItem {

    private String  mServerId;
    private String mParentServerId;
    private String mClientId;

    public SyncItem(){
    }
    
    public SyncItem(String serverId){
    	setServerId(serverId);
    }
    
    /** Returns Sync Item's primary server ID
     * @return server ID
     */
    public String getServerId() {
        return mServerId;
    }
    
    /** Sets primary server ID
     * @param serverId server ID
     */
    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    /** Returns parent id
     * @return parent id
     */
    public String getParentId() {
        return mParentServerId;
    }

    /**
     * Sets parent server ID
     * @param parentId parent id
     */
    public void setParentId(String parentId) {
        mParentServerId = parentId;
    }
    
    public String getClientId() {
		return mClientId;
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}
	
	/**
	 * An item with no parent ID, or with parent ID "0", counts as root.
	 */
	public boolean isRoot() {
		return (mParentServerId == null || "0".equals(mParentServerId));
	}
	
	@Override
	public String toString() {
		// Unset IDs print as "null".
		return new StringBuilder(128).append(">>>Item ServerId: ").append(getServerId()).append(" parentId: " + getParentId()).toString();		
	}
}
