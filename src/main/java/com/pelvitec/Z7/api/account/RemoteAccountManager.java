package com.pelvitec.Z7.api.account;

import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.Date;
import java.util.HashMap;

/**
 * Facade for communicating with accounts.
 */
public interface RemoteAccountManager {

    /**
     * Performs a login.
     *
     * @param password     The password to use when logging in.
     * @param expiryDate   When the password expires.
     * @param refreshToken Refresh token.
     */
    void login(String password, Date expiryDate, String refreshToken);

    /**
     * Saves the password.
     *
     * @param password     The new password.
     * @param expiryDate   The password expiry date.
     * @param refreshToken Refresh token.
     */
    void savePassword(String password, Date expiryDate, String refreshToken);

    /**
     * @param parameters The account parameters.
     */
    void setParameters(AccountParameters parameters);

    /**
     * Removes the account.
     */
    void remove();

    /**
     * Disables push for the account.
     */
    void disablePush(boolean synchronous);

    /**
     * Enables push for the account.
     */
    void enablePush();

    /**
     * @param settingsToUpdate Updated Settings.
     */
    void updateSettings(HashMap<String, Object> settingsToUpdate);

    /**
     * Instruct an account to pair with an account manager of the supplied name and type.
     */
    void pairWithAccountManager(String name, String managerType);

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
     * Logs in again.
     */
    void relogin();

    /**
     * Sets the out-of-office flag, the oofOnlyKnown flag and the message text for this account.
     * RemoteAccountManagerImpl sends them through the common service rather than the email
     * service.
     */
    void updateOof(boolean oofOn, boolean oofOnlyKnown, String oofMessage);
}
