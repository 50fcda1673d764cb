package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides functionality for managing multiple concurrent provisioning process instances
 */
public class ProvisioningState {
	
	public static final String TAG = "ProvisioningState";

	// List of all concurrent provisioning flows currently active in the system
	private static Object lock = new Object();
	/**
	 * IDs start at 0 and only grow, so -1 (the dummy's ID and the missing-ID default) never
	 * collides with a registered state.
	 */
	private static int nextProvisioningId = 0; // incementing ID for new objects
	private static Map<Integer, ProvisioningState> map = new HashMap<Integer, ProvisioningState>();
	
	/** Factory method that creates an empty placeholder provisioning state object */
	static ProvisioningState createDummyProvisioning() {
		// The dummy is never put in the map, so getProvisioning cannot return it. Its strings are
		// empty and its lists are empty but non-null.
		ProvisioningState ps = new ProvisioningState(-1);
		ps.mTitleName = "";
		ps.mBrandName = "";
		ps.mConnectorId = "";
		ps.mConnectors = new ArrayList<Connector>();
		ps.mStaged = new ArrayList<Invitation>();
		return ps;
	}
	
	/** Factory method that can be used to create a new provisioning state object */
	static ProvisioningState createProvisioning(int scope) {
		ProvisioningState ps = null;
		int id;
		synchronized(lock) {
			id = nextProvisioningId;
			nextProvisioningId++;
		}
		ps = new ProvisioningState(id);
		ps.mScope = scope;
		int count;
		synchronized(lock) {
			map.put(id, ps);
			count = map.size();
		}
		Z7Logger.d(ProvisioningState.TAG,"Created provisioning state object with id=" + id + ", active count=" + count);
		return ps;
	}
	
	/** Return the provisioning object with matching ID */
	static ProvisioningState getProvisioning(int id) { synchronized(lock) { return map.get(id); } }
	
	/** Remove the provisioning object with matching ID */
	static void releaseProvisioning(int id) { synchronized(lock) { map.remove(id); } }
	
	private int mId;
	private int mScope;

	/** Connector ID, set to the brand of an invitation matched through a sub-connector */
	String mConnectorId;
	/** Display name of the source organization */
	String mTitleName;
	/** Display name of the product brand displayed for the user */
	String mBrandName;
	
	/** List of connectors from configuration or discovery session */
	List<Connector> mConnectors = null;
	
	/** List of invitations from server communication session */
	List<Invitation> mStaged = null;
	
	/** Optional activity that was active when the provisioning process started */ 
	ProvActivity mActivityThatCalledAddAccount = null; 
    private ProvAccount mAccountInfo;	

    /** Private constructor, used by factory methods only */
	private ProvisioningState(int id) {
		mId = id;
	}
	
	/** Return the globally unique ID of this provisioning process */
	int getId() { return mId; }
	
	/** Return this activities user defined scope */
	int getScope() { return mScope; }
	
	/** Return true if this scope is for IM, false if not */
	boolean isImScope() { return mScope == 2; }
	
	/** Get the shared reference object for account information */
	public ProvAccount getAccountInfo() { return mAccountInfo; }
	
	/** Set the shared reference object for account information */
	public void setAccountInfo(ProvAccount accountInfo) { mAccountInfo = accountInfo; }
	
	/** Reset the connector or invitation discovery data (used for re-discovery process */
    void clearConnectors() {
    	// After clearing, getInvitationInfoForConnector returns null until mStaged is set again.
    	mConnectors = null;
    	mStaged = null;
    }    
    
	/** Return true if there is an invitation (staged) for the given connector, false if not */
	boolean hasStagedAccountInfo(Connector connectorInfo) {
		return getInvitationInfoForConnector(connectorInfo) != null;
	}
	
	/** Return an invitation (if there is one) that is for the given connector, or null if not */
	Invitation getInvitationInfoForConnector(Connector connectorInfo) {
		// If we have account discovery data (!=null) AND we have some data that was returned from the server
		// then see if the server returned an invitation that matches the selected brand (if any)
		if ((mStaged != null) && (mStaged.size() != 0)) {
			// Returns the first match in list order. For each invitation a direct match is tried
			// before the sub-connectors.
			for (Invitation invitation : mStaged) {
				if (invitationMatchesConnector(connectorInfo, invitation)) {
					return invitation;
				}
				// Exchange-Generic connectors can host multiple simple connectors
				if (connectorInfo.hasSubConnectors()) {
					List<Connector> subConnectors = connectorInfo.getSubConnectors();
					for (Connector subConnector : subConnectors) {
						// connectorInfo is passed as the parent here. A match also overwrites
						// mConnectorId with the invitation's brand.
						if (invitationMatchesConnector(connectorInfo, subConnector, invitation)) {
							mConnectorId = invitation.getBrand();
							return invitation;
						}
					}					
				}
			}
		}
		return null;
	}
	
	/**
	 * Return true if an invitation was returned from the server that can "drive" the user into provisioning a specific
	 * connector.
	 */
	public static boolean invitationMatchesConnector(Connector connectorInfo, Invitation stagedInfo) {
		return invitationMatchesConnector(null, connectorInfo, stagedInfo);
	}

	public static boolean invitationMatchesConnector(Connector parentConnector, Connector connectorInfo, Invitation stagedInfo) {
		boolean match = false;
		
		if (connectorInfo != null && stagedInfo != null && connectorInfo.hasScope() && stagedInfo.hasScope()) {
			// In the case of Exchange-Generic, which hosts multiple sub-connectors, we can't match the generic one
			if (!connectorInfo.isEAS() || parentConnector == null) {
				
				short connectorScope = connectorInfo.getScope();
				short stagedScope = stagedInfo.getScope();
				
				// Treat scope 1 the same as scope 0
				if (connectorScope == 1) {
					connectorScope = 0;
				}
				if (stagedScope == 1) {
					stagedScope = 0;
				}
				
				// Same scope?
				if (connectorScope == stagedScope) {
					
					// Scopes 0 (which includes 1) and 2 match on name, and scopes 3 and 8 on
					// brand, both ignoring case. A missing name or brand on either side, or any
					// other scope, gives false.
					switch (connectorScope) {
					case 0:
					case 1:
					case 2:
						if (connectorInfo.hasName() && stagedInfo.hasName()) {
							match = connectorInfo.getName().equalsIgnoreCase(stagedInfo.getName());
						}
						break;
					case 3:
					case 8:
						if (connectorInfo.hasBrand() && stagedInfo.hasBrand()) {
							match = connectorInfo.getBrand().equalsIgnoreCase(stagedInfo.getBrand());
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		return match;
	}
}
