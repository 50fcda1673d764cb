package com.pelvitec.Z7.api.account;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.shared.IAutosyncSettings;

import java.util.Date;
import java.util.HashMap;

/**
 * Facade for communicating with accounts.
 */
public interface ClientAccount {

	/**
	 * Performs a login.
	 * @param password The password to use when logging in.
	 * @param expiryDate When the password expires.
	 * @param refreshToken Refresh token.
	 */
    void login(String password, Date expiryDate, String refreshToken);
	
	/**
	 * Performs a login asynchronously.
	 * @param password The password to use when logging in.
	 * @param expiryDate When the password expires.
	 * @param refreshToken Refresh token.
	 * @param errorHandler The {@link AsyncCallListener} if an error occurs.
	 */
    void login(String password, Date expiryDate, String refreshToken, AsyncCallListener<Void> errorHandler);

	/**
	 * Checks the current login status of the account.
	 * @see #login(String, Date, String, AsyncCallListener)
	 * @return True if a login is required.
	 */
    boolean isReloginRequired();
    
	/**
	 * Saves the password.
	 * @param password The new password.
	 * @param expiryDate The password expiry date.
	 * @param refreshToken Refresh token.
	 */
    void savePassword(String password, Date expiryDate, String refreshToken);

    /**
     * Scope and port are boxed Integer values, so null can be passed for them, unlike the other
     * parameters.
     */
    void setParameters(String server, Integer scope, Integer port, String username, String securityType);

    void setSaveLoginAndPassword(boolean contentLogin, boolean contentPassword, boolean notes);

    String getType();

    void remove();
    
    /**
	 * Sets the named toggle to the given state.
	 * @param name The toggle name.
	 * @param checked The new state of the toggle.
	 */
    boolean toggleState(String name, boolean checked);

    /**
     * Checks if the account has been manually paused or not.
     */
    boolean isPaused();

    /**
     * Checks whether the account has expired.
     */
    boolean isExpired();
    
    boolean isRoaming();

    void setRoaming(boolean roaming);

    void disableAutosync(boolean disableNow);

    void enableAutosync();
    
    void enableOrDisableAutosyncBasedOnState(boolean enable);
    
    void updateAutoSync();
    
    boolean isRemoving();

    /**
     * Checks if this account is online.
     * @return True if the account is online.
     */
    boolean isOnline();

    boolean isQuiet(); // True if we're currently in quiettime

    void resume();

    /**
     * Pauses the account.
     */
    void pause();

    void relogin();

    /**
     * Declared void, so no status details are handed back through this call itself.
     */
    void getStatusDetails();

    Date getNextPushTime();

    Date getNextQuietTimeChange(); // Date/Time of next quiet time start and end

    /**
     * Same argument order as RemoteAccountManager.updateOof, which RemoteAccountManagerImpl
     * forwards with the account id to the common service.
     */
    void updateOof(boolean oofOn, boolean oofOnlyKnown, String oofMessage);

    /**
     * Update quiet time .
     */
    void updateQuietTime();

    boolean isBatteryLow();

    void setLowBattery(boolean batteryLow);

    void setNickname(String nicknameExt);

    /**
     * Same arguments as RemoteAccountManager.pairWithAccountManager, which
     * RemoteAccountManagerImpl forwards unchanged with the account id.
     */
    void pairWithAccountManager(String name, String managerType);

    /**
     * Keys are strings and values are untyped, so a wrong value type is noticed only by whatever
     * reads the map. RemoteAccountManagerImpl passes the map as is to the common service.
     */
    void updateSettings(HashMap<String, Object> settingsToUpdate);

    /**
     * Check / push contents to backend (for example, unsent, read, deleted messages)
     *
     * @param autosyncReason
     */
    void checkContentUpdates(int autosyncReason);

    /**
     * Check / update settings to backend
     */
    void retrieveSettings(int content);

    /**
     * Determines whether an account is currently syncing the content of a given
     * content type, email, pim, etc.
     * @param contentType Content type to lookup.
     * @return If the account is syncing.
     */
    boolean isSyncingContent(int contentType);

	int getId();

	IAutosyncSettings getAutoSyncSettings();

	Z7FolderSettings getFolderSyncSettings();

	/**
	 * Gets an instance of the {@link FeatureVerifier} associated with this account.
	 * @param contentScope The content scope to verify features for.
	 * @return The feature verifier.
	 */
	FeatureVerifier getFeatureVerifier(int contentScope);
}
