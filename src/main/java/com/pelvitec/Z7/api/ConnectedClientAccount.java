/*
 * Wraps a local ClientAccount so that it can also reach the email engine through the bound
 * IZ7Email interface. Nearly every method forwards straight to the wrapped account and returns its
 * answer on the calling thread. enableAutosync, both login overloads and relogin work differently.
 * Each builds a UsingRemote action keyed by the stored account id and hands it to
 * ConnectedService.runIfConnectionAllowed, which may first prompt about roaming or resuming. The
 * action then runs later on the service's handler once the engine is bound, so these four return
 * before the remote call happens, and the call is dropped if a prompt is declined.
 */
package com.pelvitec.Z7.api;

import android.os.RemoteException;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7FolderSettings;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.shared.IAutosyncSettings;

import java.util.Date;
import java.util.HashMap;

/**
 * A decorator over ClientAccount; only the four remote-backed methods use m_accountId and
 * m_service, and every other method reads or writes the wrapped instance.
 */
public class ConnectedClientAccount implements ClientAccount {

    /**
     * Receives every locally handled call; it is never null, because the constructor rejects null.
     */
    private final ClientAccount           m_clientAccount;
    /**
     * Sent with each remote call and used by the service to look up the account for its prompts;
     * it is not read from m_clientAccount, and getId reports the wrapped account's value instead.
     */
    private final int                     m_accountId;
    /**
     * Gate for remote calls: it runs actions only after connectivity prompts pass and the engine
     * is bound.
     */
    private final ConnectedService<IZ7Email> m_service;

    /**
     * Package-private; service is stored as given with no null check, unlike client.
     */
    ConnectedClientAccount(int accountId, ConnectedService<IZ7Email> service, ClientAccount client) {
        if (client == null) {
            throw new NullPointerException("client account must not be null");
        }

        m_accountId = accountId;
        m_service = service;
        m_clientAccount = client;
    }

    @Override
    public void disableAutosync(boolean quiet) {
        // Handled entirely by the local account, whereas enabling autosync goes through the engine
        // below.
        m_clientAccount.disableAutosync(quiet);
    }

    @Override
    public void enableOrDisableAutosyncBasedOnState(boolean quiet) {
        m_clientAccount.enableOrDisableAutosyncBasedOnState(quiet);
    }

    @Override
    public void enableAutosync() {
        // Queued rather than run now: enablePush happens on the handler thread after any roaming
        // or resume prompt is accepted, and not at all if one is declined.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.enablePush(m_accountId);
            }
        }, m_accountId);
    }

    @Override
    public Date getNextPushTime() {
        return m_clientAccount.getNextPushTime();
    }

    @Override
    public Date getNextQuietTimeChange() {
        return m_clientAccount.getNextQuietTimeChange();
    }

    @Override
    public void getStatusDetails() {
        m_clientAccount.getStatusDetails();
    }

    @Override
    public boolean isBatteryLow() {
        return m_clientAccount.isBatteryLow();
    }

    @Override
    public boolean isPaused() {
        return m_clientAccount.isPaused();
    }

    @Override
    public boolean isQuiet() {
        return m_clientAccount.isQuiet();
    }

    @Override
    public boolean isRoaming() {
        return m_clientAccount.isRoaming();
    }

    @Override
    public void login(final String password, final Date expirationDate, final String refreshToken) {
        // Fire-and-forget relogin; the caller gets no signal whether the prompts passed or the
        // remote call ran.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // The remote interface takes a primitive long, so a null expiration date is sent
                // as 0; a date 5000 ms after the epoch is sent as 5000.
                with.relogin(m_accountId, password, expirationDate != null ? expirationDate.getTime() : 0, refreshToken);
            }
        }, m_accountId);
    }

    @Override
    public void login(final String password, final Date expirationDate, final String refreshToken,
            AsyncCallListener<Void> listener) {
        // Like the overload above, but the listener gets onCancel when a prompt is declined and
        // onStart just before the action is queued; it is not told when the remote call finishes.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.relogin(m_accountId, password, expirationDate != null ? expirationDate.getTime() : 0, refreshToken);
            }
        }, listener, m_accountId);
    }

    @Override
    public void pause() {
        m_clientAccount.pause();
    }

    @Override
    public void relogin() {
        // Asks the engine to log in again through reloginWithDoCerts with only the account id,
        // gated like the other remote calls.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.reloginWithDoCerts(m_accountId);
            }
        }, m_accountId);
    }

    @Override
    public void remove() {
        m_clientAccount.remove();
    }

    @Override
    public void resume() {
        m_clientAccount.resume();
    }

    @Override
    public void savePassword(String password, Date passwordExpirationDate, String refreshToken) {
        m_clientAccount.savePassword(password, passwordExpirationDate, refreshToken);
    }

    @Override
    public void setLowBattery(boolean b) {
        m_clientAccount.setLowBattery(b);
    }

    @Override
    public void setNickname(String name) {
        m_clientAccount.setNickname(name);
    }

    @Override
    public void setParameters(String name, Integer downloadRange, Integer downloadSize, String syncFrequency, String syncTime) {
        m_clientAccount.setParameters(name, downloadRange, downloadSize, syncFrequency, syncTime);
    }

    @Override
    public void setRoaming(boolean b) {
        m_clientAccount.setRoaming(b);
    }

    @Override
    public void setSaveLoginAndPassword(boolean saveLogin, boolean savePassword, boolean signInOnlyWhenVisible) {
        m_clientAccount.setSaveLoginAndPassword(saveLogin, savePassword, signInOnlyWhenVisible);
    }

    @Override
    public boolean toggleState(String name, boolean definitiveDecision) {
        return m_clientAccount.toggleState(name, definitiveDecision);
    }

    @Override
    public void updateQuietTime() {
        m_clientAccount.updateQuietTime();
    }

    @Override
    public void updateSettings(HashMap<String, Object> changedSettings) {
        m_clientAccount.updateSettings(changedSettings);
    }

    @Override
    public String getType() {
        return m_clientAccount.getType();
    }

    @Override
    public int getId() {
        // Comes from the wrapped account, not from the id passed to the constructor.
        return m_clientAccount.getId();
    }

    @Override
    public boolean isReloginRequired() {
        return m_clientAccount.isReloginRequired();
    }

    @Override
    public boolean isRemoving() {
        return m_clientAccount.isRemoving();
    }

    @Override
    public boolean isExpired() {
        return m_clientAccount.isExpired();
    }

    @Override
    public Z7FolderSettings getFolderSyncSettings() {
        return m_clientAccount.getFolderSyncSettings();
    }

    @Override
    public FeatureVerifier getFeatureVerifier(int featureBundle) {
        return m_clientAccount.getFeatureVerifier(featureBundle);
    }

    @Override
    public boolean isOnline() {
        return m_clientAccount.isOnline();
    }

    @Override
    public void pairWithAccountManager(String username, String accountType) {
        m_clientAccount.pairWithAccountManager(username, accountType);
    }

    @Override
    public boolean isSyncingContent(int syncContent) {
        return m_clientAccount.isSyncingContent(syncContent);
    }

    @Override
    public void updateAutoSync() {
        m_clientAccount.updateAutoSync();
    }

    @Override
    public void checkContentUpdates(int types) {
        m_clientAccount.checkContentUpdates(types);
    }

    @Override
    public IAutosyncSettings getAutoSyncSettings() {
        return m_clientAccount.getAutoSyncSettings();
    }

    @Override
    public void retrieveSettings(int types) {
        m_clientAccount.retrieveSettings(types);        
    }

    @Override
    public void updateOof(boolean enable, boolean externalMessages, String replyMessage) {
        m_clientAccount.updateOof(enable, externalMessages, replyMessage);        
    }

}
