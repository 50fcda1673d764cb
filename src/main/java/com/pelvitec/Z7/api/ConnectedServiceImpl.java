/*
 * Implements ConnectedService on top of a ServiceHolder and adds a gate for calls tied to an
 * account. runIfConnectionAllowed first checks roaming and then paused state through the
 * ConnectivityHandler, chaining the asynchronous prompts with ServiceCallback<Boolean>. Only a
 * final true lets the action be queued on the holder's handler. Each step is started from inside
 * the previous prompt's callback, so the order is always roaming, then resume, then run.
 */
package com.pelvitec.Z7.api;

import android.content.Context;
import android.os.Handler;

import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.network.Network;

public class ConnectedServiceImpl<X> implements ConnectedService<X> {

    private final ClientAccountManager m_accountManager;
    private final ConnectivityHandler m_connectionPrompter;
    private final ServiceHolder<X> m_service;
    private final Context m_context;
    private final Handler m_handler;
    private ApiResolver m_api;

    public ConnectedServiceImpl(Context context, Handler handler, ServiceHolder<X> service,
            ApiResolver api, ConnectivityHandler connectionPrompter) {
        m_context = context;
        m_handler = handler;
        m_service = service;
        
        // Read once here; promptForConnectivity uses it to map an account id to a ClientAccount.
        m_accountManager = api.getAccountManager();
        m_connectionPrompter = connectionPrompter;
        m_api = api;
    }

    @Override
    public X getService() {
        return m_service.getService();
    }

    @Override
    public boolean isConnected() {
        return m_service.isConnected();
    }

    @Override
    public void runConnected(UsingRemote<X> usingWith) {
        m_service.runConnected(m_handler, usingWith);
    }

    @Override
    public void runIfConnectionAllowed(final UsingRemote<X> action, int accountId) {
        promptForConnectivity(new ServiceCallback<Boolean>() {
            @Override
            public void onComplete(Boolean complete) {
                // On false the action is discarded without any notice.
                if (complete) {
                    m_service.runConnected(m_handler, action);
                }
            }
        }, accountId);
    }
    
    @Override
    public <T> void runIfConnectionAllowed(final UsingRemote<X> action, final AsyncCallListener<T> listener, int accountId) {
        promptForConnectivity(new ServiceCallback<Boolean>() {
            @Override
            public void onComplete(Boolean complete) {
                // A declined prompt ends in onCancel; the listener is optional, so each use is
                // null-guarded.
                if (!complete) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else {
                    if (listener != null) {
                        listener.onStart();
                    }
                    m_service.runConnected(m_handler, action);
                }
            }
        }, accountId);
    }

    private void promptForConnectivity(final ServiceCallback<Boolean> canConnect, int accountId) {
        // May be null for an unknown id; both later checks handle that case.
        final ClientAccount account = m_accountManager.getAccount(accountId);
        boolean isRoaming = Network.isRoaming(m_context);
        boolean shouldPromptForConnectivity = shouldPromptForRoamingConnection(account, isRoaming);

        if (shouldPromptForConnectivity) {
            m_connectionPrompter.requireRoaming(new ServiceCallback<Boolean>() {

                @Override
                public void onComplete(Boolean success) {
                    if (success) {
                        // Accepting roaming still leads to the resume check, while declining ends
                        // the chain with false and never asks about resuming.
                        promptForResume(canConnect, account);
                    } else {
                        canConnect.onComplete(false);
                    }
                }
            });
        }
        else {
            promptForResume(canConnect, account);
        }
    }

    private void promptForResume(final ServiceCallback<Boolean> canConnect, final ClientAccount account) {
        // An unknown account, or one that is not paused, needs no prompt and passes straight
        // through with true.
        if (account != null && account.isPaused()) {
            m_connectionPrompter.requireResume(new ServiceCallback<Boolean>() {
                @Override
                public void onComplete(Boolean success) {
                    if (success) {
                        // The account is resumed before the caller's callback runs, so the queued
                        // action meets an account that is no longer paused.
                        account.resume();
                    }
                    canConnect.onComplete(success);
                }
            });
        } else {
            canConnect.onComplete(true);
        }
    }

    private boolean shouldPromptForRoamingConnection(ClientAccount account, boolean isRoaming) {
        boolean shouldPromptForConnectivity;
        if (account != null) {
            // For a known account, a prompt needs both the device roaming and the account's own
            // roaming flag; a roaming device with the flag false gets no prompt.
            shouldPromptForConnectivity = isRoaming && account.isRoaming();
        } else {
            // With no account, a roaming device is prompted unless isRelayless is false and
            // isRelayConnected is true; with isRelayless true it is prompted whenever roaming.
            shouldPromptForConnectivity = isRoaming
                    && !(!m_api.isRelayless() && m_api.isRelayConnected());
        }
        return shouldPromptForConnectivity;
    }

}
