/*
 * Holds the currently selected account and folder as one process-wide instance, set and read
 * through plain accessors. The conversation-mode setting comes from that account's shared
 * preferences, which are loaded lazily and dropped whenever the account id changes.
 */
package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;

public class ActiveAccount  {

    /**
     * Created on the first getInstance call and reused afterwards, so context arguments passed on
     * later calls are ignored.
     */
    private static ActiveAccount mInstance = null; 

    private static final String DEFAULT_ACCOUNT_TYPE = "com.pelvitec.Z7.eas";

    private Context mContext;

    /**
     * Stays 0 until setId is called; it selects whose preferences isConversationModeEnabled loads.
     */
    private int mAccountId;

    protected String mAccountType;

    protected String mAccountEmail;

    protected int mFolderId;

    private int mFolderSpecialId;

    /**
     * Starts as an empty string rather than null, so callers get text before any folder is set.
     */
    protected String mFolderName = "";

    /**
     * Starts true and changes only through setSynced.
     */
    protected boolean isSynced = true;

    protected boolean isConversationModeEnabled = true;

    private SharedPreferences mPrefs;

    private ActiveAccount(Context context)
    {
        mContext = context;
        
    }

    public static ActiveAccount getInstance(Context context)
    {
        if (mInstance == null)
        {
            // Keeps the application context rather than the caller's, so the long-lived instance
            // does not hold onto a shorter-lived context such as an activity.
            mInstance = new ActiveAccount(context.getApplicationContext());
        }
        return mInstance;
    }

    public int getId()
    {
        return mAccountId;
    }


    public void setId(int accountId)
    {
        mAccountId = accountId;
        // Drops the cached preferences because they belong to the previous account id.
        mPrefs = null;
    }

    public String getAccountType()
    {
        // Falls back to the default type until a type is set, and again after the type is set to
        // null.
        return (mAccountType == null ? DEFAULT_ACCOUNT_TYPE : mAccountType);
    }

    public void setAccountType(String accountType)
    {
        mAccountType = accountType;
    }

    public String getAccountEmail()
    {
        return mAccountEmail;
    }

    public void setAccountEmail(String accountEmail)
    {
        mAccountEmail = accountEmail;
    }

    public int getFolderId()
    {
        return mFolderId;
    }

    public void setFolderId(int folderId)
    {
        mFolderId = folderId;
    }
    
    public int getFolderSpecialId()
    {
        return mFolderSpecialId;
    }
    
    public void setFolderSpecialId(int folderSpecialId)
    {
        mFolderSpecialId = folderSpecialId;
    }

    public String getFolderName()
    {
        return mFolderName;
    }

    public void setFolderName(String folderName)
    {
        mFolderName = folderName;
    }

    public boolean isSynced()
    {
        return isSynced;
    }

    public boolean isConversationModeEnabled()
    {
        // Preferences load for the current account id; setId makes the next call reload them. The
        // flag defaults to true when the key is absent, and the isConversationModeEnabled field is
        // not consulted.
        if (mPrefs == null)
            mPrefs = Z7DBSharedPreferenceCache.getAccountSharedPreferences(mContext, mAccountId);
        
        return mPrefs.getBoolean("checkbox_use_conversation_mode", true);
    }

    public void setSynced(boolean isSynced)
    {
        this.isSynced = isSynced;
    }
}
