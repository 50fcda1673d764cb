/*
 * Holds the values PingParser reads from a Ping response: the status, the list of folder server
 * ids to sync, the heartbeat interval and the folder limit, each set through its setter while
 * parsing.
 */
package com.pelvitec.eas.protocol.ping;

import java.util.ArrayList;

public class PingResult {

	private int mSyncStatus;
    private ArrayList<String> mSyncList;
    /**
     * Boxed, so it stays null when the response carried no heartbeat interval.
     */
    private Integer mHeartbeatInterval;
    private int mMaxFolders;

	public PingResult() {
	}
	
    public void setSyncStatus(int syncStatus) {
        mSyncStatus = syncStatus;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }

    public void setSyncList(ArrayList<String> list) {
        mSyncList = list;
    }

    public ArrayList<String> getSyncList() {
        return mSyncList;
    }
    
    public void setHeartbeatInterval(Integer heartbeatInterval) {
		mHeartbeatInterval = heartbeatInterval;
	}

	public Integer getHeartbeatInterval() {
		return mHeartbeatInterval;
	}

	public void setMaxFolders(int maxFolders) {
        mMaxFolders = maxFolders;
    }

    public int getMaxFolders() {
        return mMaxFolders;
    }
	
	@Override
    public String toString() {
		// Only the sync status is printed.
		StringBuilder sb = new StringBuilder(Integer.toString(mSyncStatus));
		return sb.toString();
	}
}
