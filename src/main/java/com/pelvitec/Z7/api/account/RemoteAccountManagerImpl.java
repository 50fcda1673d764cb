/*
 * Binds remote account operations to one account id and forwards each to one of two services.
 * Login, password, parameter, removal, push and content-check calls go through the IZ7Email
 * holder, while settings updates, account-manager pairing, settings retrieval and out-of-office
 * updates go through the IZ7Common holder. Every method wraps the remote work in a UsingRemote
 * passed to runConnected along with the constructor's Handler, and every remote call receives
 * m_accountId as its first argument, so one instance only ever addresses its own account.
 */
package com.pelvitec.Z7.api.account;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.account.AccountParameters;

import java.util.Date;
import java.util.HashMap;

public class RemoteAccountManagerImpl implements RemoteAccountManager {
    public static final String TAG = "RemoteAccountManagerImpl";

    private final ServiceHolder<IZ7Email> m_service;
    private final ServiceHolder<IZ7Common> m_commonService;
    /**
     * Fixed at construction; acting on a different account needs a different instance.
     */
    private final int m_accountId;
    /**
     * Passed to every runConnected call on both holders.
     */
    private final Handler m_handler;

    public RemoteAccountManagerImpl(int accountId, Context context, ServiceHolder<IZ7Email> service, ServiceHolder<IZ7Common> commonService, Handler handler) {
        m_accountId = accountId;
        m_service = service;
        m_commonService = commonService;
        m_handler = handler;
    }

    @Override
    public void login(final String password, final Date expiryDate, final String refreshToken) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                // A null expiry is sent as 0 instead of a millisecond timestamp; a Date one second
                // after the epoch is sent as 1000. This sends the credentials through the remote's
                // relogin, whereas relogin() below calls reloginWithDoCerts.
                with.relogin(m_accountId, password, expiryDate != null ? expiryDate.getTime() : 0, refreshToken);
            }
        });
    }

    @Override
    public void relogin() {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                // Sends only the account id, with no password or token, unlike login.
                with.reloginWithDoCerts(m_accountId);
            }
        });
    }

    @Override
    public void savePassword(final String password, final Date expiryDate, final String refreshToken) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                // Uses the same null-to-0 expiry conversion as login.
                with.saveAccountPassword(m_accountId, password, expiryDate != null ? expiryDate.getTime() : 0, refreshToken);
            }
        });
    }

    @Override
    public void setParameters(final AccountParameters accountParameters) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                with.setAccountParameters(m_accountId, accountParameters);
            }
        });
    }

    @Override
    public void remove() {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                with.removeAccount(m_accountId);
            }
        });
    }

    @Override
    public void disablePush(final boolean synchronous) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                // The synchronous flag is forwarded unchanged; this method itself returns after
                // handing off the work either way.
                with.disablePush(m_accountId, synchronous);
            }
        });
    }

    @Override
    public void enablePush() {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email with) throws RemoteException {
                with.enablePush(m_accountId);
            }
        });
    }


    @Override
    public void updateSettings(final HashMap<String, Object> settingsToUpdate) {
        // Settings go to the common service rather than the email one, so this depends on the
        // second holder.
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            public void use(IZ7Common service) throws RemoteException {
                service.updateSettings(m_accountId, settingsToUpdate);
            }
        });

    }

    @Override
    public void pairWithAccountManager(final String name, final String type) {
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            public void use(IZ7Common service) throws RemoteException {
                service.pairWithAccountManager(m_accountId, name, type);
            }
        });
    }

    @Override
    public void checkContentUpdates(final int reason) {
        m_service.runConnected(m_handler, new UsingRemote<IZ7Email>() {
            public void use(IZ7Email service) throws RemoteException {
                // The middle argument is always 0 here; only the reason varies between calls.
                service.checkContentUpdates(m_accountId, 0, reason);
            }
        });
    }

    @Override
    public void retrieveSettings(final int content) {
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            public void use(IZ7Common service) throws RemoteException {
                service.retrieveSettings(m_accountId, content);
            }
        });
    }

    @Override
    public void updateOof(final boolean isEnabled, final boolean isOnlyReliedToContacts, final String replyMessage) {
        // The parameter names differ from the interface's oofOn, oofOnlyKnown and oofMessage, but
        // the values are passed in the same order.
        m_commonService.runConnected(m_handler, new UsingRemote<IZ7Common>() {
            public void use(IZ7Common service) throws RemoteException {
                service.updateOof(m_accountId, isEnabled, isOnlyReliedToContacts, replyMessage);
            }
        });
    }
}
