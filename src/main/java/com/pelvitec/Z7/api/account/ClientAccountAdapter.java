package com.pelvitec.Z7.api.account;

import android.database.Cursor;

/**
 * A simple Object adapter converting the projection from the database to 
 * an object.
 */
public class ClientAccountAdapter  {
 
	
    /**
     * Reads the row the cursor is currently on. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the nine columns is missing from the projection.
     */
    public ClientAccountAdapter(Cursor cursor) {
        this.mId = cursor.getInt(cursor.getColumnIndexOrThrow("account_id"));
        // Narrowed to byte, so a stored value outside -128..127 wraps; for example, 200 becomes
        // -56.
        this.mStatus = (byte) cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        // Any non-zero status2 counts as online.
        this.mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("status2"))!= 0;
        this.mIspName = cursor.getString(cursor.getColumnIndexOrThrow("name_id"));
        this.mAccountName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        this.mUsername = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
        this.mScope = cursor.getInt(cursor.getColumnIndexOrThrow("scope"));
        this.mEmailAddress = cursor.getString(cursor.getColumnIndexOrThrow("email"));
        this.mAccountManagerType = cursor.getString(cursor.getColumnIndexOrThrow("am_type"));
    }
    
    private final int mId;
    private final byte mStatus;
    private final boolean mOnline;
    private final String mIspName;
    private final String mAccountName;
    private String mUsername;
    private final int mScope;
    private String mEmailAddress;
    private String mAccountManagerType;
    
    
	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return the status
	 */
	public byte getStatus() {
		return mStatus;
	}

	/**
	 * @return the online
	 */
	public boolean isOnline() {
		return mOnline;
	}

	/**
	 * @return the ispName
	 */
	public String getIspName() {
		return mIspName;
	}
	
	/**
	 * @return the accountName
	 */
	public String getAccountName() {
		return mAccountName;
	}
	
	/**
	 * @return the scope
	 */
	public int getScope() {
		return mScope;
	}
	
    /**
     * @return the scope is for E-Mail
     */
    public boolean isScopeEmail() {
    	// Scopes 0 to 3 and the EAS scope 8 count as email. These numbers differ from
    	// ProvisioningManager.SCOPE_EMAIL and SCOPE_IM.
    	return (mScope == 0 ||
    			mScope == 1 ||
				mScope == 2 ||
				mScope == 3 ||
				isScopeEAS());
    }

    /**
     * @return the scope is for IM
     */
    public boolean isScopeIm() {
    	return (mScope == 5);
    }

    /**
     * @return the scope is for EAS
     */
    public boolean isScopeEAS() {
    	return (mScope == 8);
    }
    
	/**
	 * @return the username
	 */
	public String getUsername() {
		return mUsername;
	}
	
	/**
	 * @return the emailAddress
	 */
	public String getEmailAddress() {
		return mEmailAddress;
	}
	
	/**
	 * Returns the Account Manager associated with this account.
	 * @return The AM Type.
	 */
	public String getManagerType() {
		return mAccountManagerType;
	}
}
