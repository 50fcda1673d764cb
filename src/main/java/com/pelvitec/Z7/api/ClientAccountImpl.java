/*
 * Represents one account id on the client. Remote operations such as login, settings, removal and
 * content checks are forwarded to a per-account remote account manager. Pause, quiet time, roaming
 * and low battery are stored as boolean flags in the account's own shared preferences. Every flag
 * write goes through toggleState, which writes only when the value differs and then notifies the
 * status listener. After a change, the four flags together decide whether the current autosync
 * strategy is enabled or disabled, and updateAutoSync swaps in a new strategy when the autosync
 * settings change.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.account.RemoteAccountManager;
import com.pelvitec.Z7.api.autosync.AutosyncStrategyFactory;
import com.pelvitec.Z7.api.autosync.IAutosyncStrategy;
import com.pelvitec.Z7.api.connection.PushWindow;
import com.pelvitec.Z7.api.connection.PushWindowChangedListener;
import com.pelvitec.Z7.api.connection.PushWindowSettingsImpl;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.network.Network;
import com.pelvitec.Z7.common.settings.AbstractFeatureSettings;
import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.EmailFeatureSettings;
import com.pelvitec.Z7.common.settings.ImFeatureSettings;
import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.AutosyncSettingsImpl;
import com.pelvitec.Z7.shared.BatteryConfiguration;
import com.pelvitec.Z7.shared.FilteredFolderSettings;
import com.pelvitec.Z7.shared.IAutosyncSettings;
import com.pelvitec.Z7.shared.PreferenceConstants;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;

import java.util.Date;
import java.util.HashMap;

public class ClientAccountImpl implements ClientAccount
{
    private static final String TAG = "ClientAccount";
    
    private final Context mContext;
    private final int mAccountId;
    
    /**
     * Per-account preference store taken from a cache by account id; it holds the state flags read
     * by isPaused, isQuiet, isRoaming and isBatteryLow and backs m_configuration.
     */
    private final Z7DBSharedPreferences m_sharedPreferences;
    private final RemoteAccountManager m_remoteAccount;
    private final PushWindow m_pushWindow;
    private final BatteryConfiguration m_batteryConfiguration;
    /**
     * Configuration view over m_sharedPreferences that the push window, battery, autosync, folder
     * and feature settings objects all read, so they see the same stored values.
     */
    private final Configuration m_configuration;
   
    /**
     * Receives the account id after each flag change that toggleState actually writes; it is null
     * until the constructor assigns it.
     */
    private AccountStatusChangeListener mStatusListener;
    private IAutosyncSettings mAccountAutosyncSettings;
    private AutosyncStrategyFactory mAutoSyncStrategyFactory;
    /**
     * Target of the enableAutosync and disableAutosync calls; it is replaced in updateAutoSync and
     * may be null, and each use checks for that.
     */
    private IAutosyncStrategy mCurrentAutosyncStrategy;
    /**
     * These three settings objects are built on first request from getType() and m_configuration
     * and are reused on later calls.
     */
    private EmailFeatureSettings mEmailFeatureSettings;
    private ImFeatureSettings mImFeatureSettings;
    private Z7FolderSettings mFolderSettings;
    
    
    /**
     * Order matters here: preferences and configuration come first because every settings object
     * below reads them, then the push window and battery configuration, then the initial flags,
     * the preference listener and finally the autosync strategy.
     */
    ClientAccountImpl(final int accountId, final Context context, final ApiResolver resolver, final AccountStatusChangeListener statusListener)
    {
        mAccountId = accountId;
        mContext = context;
        m_remoteAccount = resolver.getRemoteAccountManager(accountId);
        m_sharedPreferences = Z7DBSharedPreferenceCache.getAccountSharedPreferences(context, accountId);
        m_configuration = new SharedPreferencesConfiguration(m_sharedPreferences);
        final PushWindowSettingsImpl pushConfiguration = new PushWindowSettingsImpl(m_configuration);
        // Any push window change asks the resolver's quiet time handler to recompute quiet times
        // and the next alarm.
        pushConfiguration.addPushWindowChangedListener(new PushWindowChangedListener() 
        {
            
            @Override
            public void onPushWindowChanged() 
            {
                resolver.getQuietTimeHandler().updateQuietTimesAndUpdateNextAlarm();
                
            }
        });
        
        m_pushWindow = new PushWindow(pushConfiguration);
        m_batteryConfiguration = new BatteryConfiguration(m_configuration);
        // The initial flags use the private setters, not setLowBattery or setRoaming, so autosync
        // is not re-evaluated here; mStatusListener is also still null, so these writes notify
        // nobody.
        setLowBatteryState(m_batteryConfiguration.isQuietWhenLowPower() && isLowPower(context));
        setRoamingState(m_batteryConfiguration.isQuietWhenRoaming() && Network.isRoaming(context));
        // Only keys in the quiet time key set react. Push window values are reloaded first, then
        // the battery and roaming flags are re-evaluated through the public setters, which re-run
        // the autosync decision when a flag really changes.
        m_sharedPreferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
            {
                if(PreferenceConstants.EmailAccountPreferences.QUIET_TIME_KEYS.contains(key))
                {
                    pushConfiguration.refreshValues();
                    setLowBattery(m_batteryConfiguration.isQuietWhenLowPower() && isLowPower(context));
                    setRoaming(m_batteryConfiguration.isQuietWhenRoaming() && Network.isRoaming(context));
                    
                }
            }
        });
        this.mStatusListener = statusListener;
        mAccountAutosyncSettings = new AutosyncSettingsImpl(m_configuration);
        mAutoSyncStrategyFactory = resolver.getAutosyncStrategyFactory();
        mCurrentAutosyncStrategy = mAutoSyncStrategyFactory.createAutosyncStrategy(accountId, mAccountAutosyncSettings);
        // Clears any stored email syncing flag for this account; if it was set, the listener
        // assigned above is notified.
        toggleState("syncing_email", false);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#getType()
     */
    @Override
    public String getType() 
    {
        // Looks up the account row on every call and returns null when the query finds no row.
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        return adapter == null ? null : adapter.getIspName();
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so nothing stays
     * registered. A missing broadcast counts as not low, and a charging device is never low.
     */
    private boolean isLowPower(Context context)
    {
        boolean res = false;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null)
        {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            if (scale > 0)
            {
                // Integer percent with truncation, for example level 149 and scale 1000 give 14900
                // / 1000 = 14, which is below 15. With scale 0 the raw level is compared
                // unchanged.
                level = (level * 100) / scale;
            }
            res = (level < 15) && !isCharging; 
        }
        return res;
    }

    
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#login(java.lang.String, java.util.Date, java.lang.String)
     */
    @Override
    public void login(String password, Date expireDate, String authToken) 
    {
        m_remoteAccount.login(password, expireDate, authToken);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#login(java.lang.String, java.util.Date, java.lang.String, com.pelvitec.Z7.api.AsyncCallListener)
     */
    @Override
    public void login(String password, Date expireDate, String authToken, AsyncCallListener<Void> listener) 
    {
        if(listener != null)
        {
            listener.onStart();
        }
        m_remoteAccount.login(password, expireDate, authToken);
        if(listener != null)
        {
            listener.onComplete(null);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#relogin()
     */
    @Override
    public void relogin() 
    {
        m_remoteAccount.relogin();
        
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#savePassword(java.lang.String, java.util.Date, java.lang.String)
     */
    @Override
    public void savePassword(String password, Date expireDate, String authToken) 
    {
        m_remoteAccount.savePassword(password, expireDate, authToken);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#setNickname(java.lang.String)
     */
    @Override
    public void setNickname(String nickname) 
    {
        // Only the nickname is filled in; duration, truncation size and both autosync values are
        // passed as null.
        setParameters(nickname, null, null, null, null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#setSaveLoginAndPassword(boolean, boolean, boolean)
     */
    @Override
    public void setSaveLoginAndPassword(boolean autoLogin, boolean savePassword, boolean signinInvisible) 
    {
        // Auto-login is sent as true only when the password is saved too; for example autoLogin
        // true with savePassword false sends false for both.
        m_remoteAccount.setParameters(new AccountParameters(Boolean.valueOf(savePassword && autoLogin), Boolean.valueOf(savePassword), Boolean.valueOf(signinInvisible)));
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#setParameters(java.lang.String, java.lang.Integer, java.lang.Integer, java.lang.String, java.lang.String)
     */
    @Override
    public void setParameters(String nickname, Integer duration, Integer truncationSize, String autosyncMode, String autosyncInterval) 
    {
        m_remoteAccount.setParameters(new AccountParameters(nickname, duration, truncationSize, autosyncMode, autosyncInterval));
        
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#remove()
     */
    @Override
    public void remove() 
    {
        m_remoteAccount.remove();
    }
    
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#disableAutosync(boolean)
     */
    @Override
    public void disableAutosync(final boolean disconnectImmediately)
    {
       // Does nothing when no strategy exists.
       if(mCurrentAutosyncStrategy != null)
       {
           mCurrentAutosyncStrategy.disableAutosync(disconnectImmediately);
       }
    }
    
      /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#enableAutosync()
     */
    @Override
    public void enableAutosync() 
    {
        if(mCurrentAutosyncStrategy != null)
        {
            mCurrentAutosyncStrategy.enableAutosync();
        }
    }    
        
   
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#getStatusDetails()
     */
    @Override
    public void getStatusDetails() 
    {
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#isPaused()
     */
    @Override
    public boolean isPaused() 
    {
        // A key that was never written reads as false, so a new account counts as not paused, not
        // quiet, not roaming and not low on battery.
        return m_sharedPreferences.getBoolean("paused", false);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#isQuiet()
     */
    @Override
    public boolean isQuiet() 
    {
        return m_sharedPreferences.getBoolean("is_quiet_time", false);
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#isRoaming()
     */
    @Override
    public boolean isRoaming() 
    {
        return m_sharedPreferences.getBoolean("roaming", false);
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#isBatteryLow()
     */
    @Override
    public boolean isBatteryLow() 
    {
        return m_sharedPreferences.getBoolean("battery_low", false);
    }
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#pause()
     */
    @Override
    public void pause() 
    {
        // Autosync is re-evaluated only if the paused flag actually changed, and a resulting
        // disable disconnects immediately.
        if(toggleState("paused", true))
        {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#resume()
     */
    @Override
    public void resume() 
    {
        if(toggleState("paused", false))
        {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#updateQuietTime()
     */
    @Override
    public void updateQuietTime() 
    {
        // Quiet is stored as the inverse of the push window's active state; the autosync decision
        // is re-run only on a transition.
        if(setQuietTimeState())
        {
            enableOrDisableAutosyncBasedOnState(true);
        }
        
    }
    
    

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#getNextQuietTimeChange()
     */
    @Override
    public Date getNextQuietTimeChange() 
    {
        // Delegates to the push window, which owns the quiet time schedule.
        return m_pushWindow.getNextPushTimeChange();
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#getNextPushTime()
     */
    @Override
    public Date getNextPushTime() 
    {
        return m_pushWindow.getNextPushTime();
    }

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#setLowBattery(boolean)
     */
    @Override
    public void setLowBattery(boolean isQuiet) 
    {
        // Goes through setLowBatteryState, so entering low battery is dropped unless
        // quiet-when-low-power is configured; only a recorded change re-runs the autosync
        // decision.
        if(setLowBatteryState(isQuiet))
        {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

 
    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#setRoaming(boolean)
     */
    @Override
    public void setRoaming(boolean isRoaming) 
    {
        if(setRoamingState(isRoaming))
        {
            enableOrDisableAutosyncBasedOnState(true);
        }
    }

    
    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#enableOrDisableAutosyncBasedOnState(boolean)
     */
    @Override
    public void enableOrDisableAutosyncBasedOnState(boolean immediateDisconnect)
    {
        // Autosync is enabled only when none of paused, quiet, roaming or low battery is set;
        // otherwise it is disabled, with immediateDisconnect passed to the strategy.
        if(shouldAutosyncBeEnabled())
        {
            enableAutosync();
        }
        else
        {
            disableAutosync(immediateDisconnect);
        }
    }

    
    
    /**
     * Returns true only when the stored flag was written. For example, with stored false,
     * isRoaming true and quiet-when-roaming off, nothing is written and the result is false; with
     * stored true and isRoaming false, the flag is cleared whatever the configuration.
     */
    private boolean setRoamingState(boolean isRoaming)
    {
        boolean changed = false;
        boolean isNotSafeToConnect = m_sharedPreferences.getBoolean("roaming", false);
        if(isNotSafeToConnect != isRoaming)
        {
            boolean wasConnectable = !isNotSafeToConnect;
            boolean isNowConnectable = !isRoaming;
            // Leaving the roaming state is always recorded, entering it only when configured
            if((!wasConnectable && isNowConnectable) || (m_batteryConfiguration.isQuietWhenRoaming()))
            {
                changed = toggleState("roaming", isRoaming);
            }
        }
        return changed;
    }
    
    /**
     * Same rules as setRoamingState, applied to the battery_low flag and the quiet-when-low-power
     * setting.
     */
    private boolean setLowBatteryState(boolean isQuiet)
    {
        boolean changed = false;
        boolean isNotSafeToConnect = m_sharedPreferences.getBoolean("battery_low", false);
        if(isNotSafeToConnect != isQuiet)
        {
            
            boolean wasConnectable = !isNotSafeToConnect;
            boolean isNowConnectable = !isQuiet;
            // Leaving the low battery state is always recorded, entering it only when configured
            if((!wasConnectable && isNowConnectable) || (m_batteryConfiguration.isQuietWhenLowPower()))
            {
                changed = toggleState("battery_low", isQuiet);
            }
        }
        return changed;
    }
    
    /**
     * Quiet when push is not active; returns whether the stored flag changed.
     */
    private boolean setQuietTimeState()
    {
       return toggleState("is_quiet_time", !m_pushWindow.shouldPushBeActive()); 
    }
    

    /*
     * (non-Javadoc)
     * @see com.pelvitec.Z7.api.ClientAccount#toggleState(java.lang.String, boolean)
     */
    @Override
    public boolean toggleState(String state, boolean value) 
    {
        // Setting false on a key that was never written changes nothing and returns false. A real
        // change is committed before the listener runs, so a listener that reads the preferences
        // sees the new value.
        boolean res = false;
        Z7Logger.d(TAG, "toggleState for account [" + mAccountId +  "] " + state + " to " + value);
        if(m_sharedPreferences.getBoolean(state, false) == value)
        {
            Z7Logger.d(TAG, "No state update needed");
        }
        else
        {
            Z7DBPrefsEditor editor = m_sharedPreferences.edit();
            editor.putBoolean(state, value);
            // Entering pause also records the wall-clock time in paused_since in the same commit;
            // resuming leaves the old timestamp in place.
            if (value && "paused".equals(state))
            {
               editor.putLong("paused_since", System.currentTimeMillis());
            }
            editor.commit();
            res = true;
            if(mStatusListener != null)
            {
                mStatusListener.accountStatusChanged(mAccountId);
            }
        }
        return res;
    }
    
    /**
     * Reads all four flags from preferences on each call, so it always reflects the latest
     * commits.
     */
    private boolean shouldAutosyncBeEnabled()
    {
        return !isPaused() && !isQuiet() && !isRoaming() && !isBatteryLow();
    }

    @Override
    public void updateSettings(HashMap<String, Object> settings)
    {
        m_remoteAccount.updateSettings(settings);
    }

    @Override
    public int getId() {
        return mAccountId;
    }

    @Override
    public boolean isReloginRequired() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        return adapter != null && adapter.getStatus() == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN;
    }

    @Override
    public boolean isRemoving() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        // Unlike the other status checks, a missing account row counts as removing.
        return adapter == null || adapter.getStatus() == ANSharedConstants.ACCOUNT_STATUS_REMOVING;
    }
    
    @Override
    public boolean isExpired() {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        return adapter != null && adapter.getStatus() == 6;
    }
    
    @Override
    public Z7FolderSettings getFolderSyncSettings()
    {
        // The account type is read only on the first call.
        if(this.mFolderSettings == null)
        {
            this.mFolderSettings = new FilteredFolderSettings(getType(), m_configuration);
        }
        return this.mFolderSettings;
    }

    @Override
    public FeatureVerifier getFeatureVerifier(int contentType) 
    {
        // Returns null for any content type other than mail or instant messaging; each of the two
        // settings objects is created once and then cached.
        AbstractFeatureSettings settings = null;
        switch(contentType)
        {
        case Z7Constants.Z7_CONTENT_ID_MAIL:
            if(this.mEmailFeatureSettings == null)
            {
                this.mEmailFeatureSettings = new EmailFeatureSettings(getType(), m_configuration);
            }
            settings = this.mEmailFeatureSettings;
            break;
        case Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING:
            if(this.mImFeatureSettings == null)
            {
                this.mImFeatureSettings = new ImFeatureSettings(getType(), m_configuration);
            }
            settings = this.mImFeatureSettings;
            break;
        default:
            break;
        }
        return settings;
    }
    
    @Override
    public boolean isOnline()
    {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(mAccountId, mContext);
        // An account whose row is not found is reported offline.
        return adapter != null ? adapter.isOnline() : false;
    }

    @Override
    public void pairWithAccountManager(final String name, final String type)
    {
        m_remoteAccount.pairWithAccountManager(name, type);
    }

    @Override
    public boolean isSyncingContent(int contentType)
    {
        // Only the mail and folder content types have syncing flags; every other type reports
        // false.
        boolean res = false;
        switch(contentType)
        {
        case Z7Constants.Z7_CONTENT_ID_MAIL:
            res = m_sharedPreferences.getBoolean("syncing_email", false);
            break;
        case Z7Constants.Z7_CONTENT_ID_FOLDER:
            res = m_sharedPreferences.getBoolean("syncing_folder", false);
            break;
        }
        return res;
        
    }
    
    /**
     * Recreates the autosync strategy from the refreshed account settings and
     * enables it if the account state allows autosync.
     */
    @Override
    public void updateAutoSync() 
    {
        // Settings are refreshed before the factory runs so that the new strategy is built from
        // the current values.
        mAccountAutosyncSettings.refresh();
        IAutosyncStrategy newStrategy = mAutoSyncStrategyFactory.createAutosyncStrategy(mAccountId, mAccountAutosyncSettings);
        Z7Logger.d(TAG, "updateAutoSync() " + safeGetAutosyncMode(mCurrentAutosyncStrategy) + " -> " + safeGetAutosyncMode(newStrategy));
        // Stop the old strategy immediately before switching to the new one
        if(mCurrentAutosyncStrategy != null)
        {
            mCurrentAutosyncStrategy.disableAutosync(true);
        }
        mCurrentAutosyncStrategy = newStrategy;
        // The factory may return null, leaving the account with no strategy; while any blocking
        // flag is set, no enable call is made on the new strategy.
        if(mCurrentAutosyncStrategy != null && shouldAutosyncBeEnabled())
        {
            enableAutosync();
        }
    }
    
    private static AutosyncMode safeGetAutosyncMode(IAutosyncStrategy strategy)
    {
        // A null strategy is logged as MANUAL.
        return  strategy != null ? strategy.getAutosyncMode() : AutosyncMode.MANUAL; 
    }

    @Override
    public void checkContentUpdates(int contentType)
    {
        m_remoteAccount.checkContentUpdates(contentType);
    }

    @Override
    public IAutosyncSettings getAutoSyncSettings() 
    {
        return mAccountAutosyncSettings;
    }

    @Override
    public void retrieveSettings(final int contentId)
    {
        m_remoteAccount.retrieveSettings(contentId);  
    }

    @Override
    public void updateOof(boolean isEnabled, boolean onlyContacts, String message)
    {
        m_remoteAccount.updateOof(isEnabled, onlyContacts, message);
    }
     
}
