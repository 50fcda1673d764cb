/*
 * Binds one user name and account id to a shared connection to the device instant messaging API,
 * and turns each Buddy call into one remote call run through that connection. Unread-count resets,
 * chat endings and active-chat markers go through runConnected, while messages and roster changes
 * go through runIfConnectionAllowed with the account id. The six roster operations share one
 * helper that differs only in the action it sends. Nothing is cached locally, so each call reaches
 * the remote side anew.
 */
package com.pelvitec.Z7.api.im;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;

public class BuddyImpl implements Buddy {

    /**
     * The user name and account id are fixed at construction and sent with every remote call,
     * except endChat, which sends only the user.
     */
    private final String m_user;
    private final int m_accountId;
    private final ConnectedService<IZ7DeviceInstantMessagingAPI> m_service;
    private static final String TAG = "BuddyImpl";

    public BuddyImpl(String user, int accountId, ConnectedService<IZ7DeviceInstantMessagingAPI> service) {
        m_user = user;
        m_accountId = accountId;
        m_service = service;
    }

    @Override
    public void resetUnreadMessageCount() {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                with.resetIMUnreadMessageCount(m_accountId, m_user);
            }
        });
    }

    @Override
    public void sendMessage(final String message) {
        // The account id is passed as the second argument so the connection check is made for this
        // account; no result is reported back to the caller.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                with.sendInstantMessage(m_accountId, m_user, message);
            }
        }, m_accountId);
    }

    @Override
    public void chatActivated() {
        setChatActive(true);
    }

    @Override
    public void chatDeactivated() {
        setChatActive(false);
    }

    @Override
    public void endChat() {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                with.endChat(m_user);
            }
        });
    }

    /**
     * Shared by chatActivated and chatDeactivated; true marks the chat with this user as active
     * for the account, false clears the mark.
     */
    private void setChatActive(final boolean isActive) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                with.setActiveChat(m_accountId, m_user, isActive);
            }
        });
    }

    @Override
    public void block(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_BLOCK, callback);
    }

    @Override
    public void unblock(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_UNBLOCK, callback);
    }

    @Override
    public void acceptFriendRequest(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_APPROVE_SUBSCRIPTION, callback);
    }

    @Override
    public void declineFriendRequest(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_DECLINE_SUBSCRIPTION, callback);
    }

    @Override
    public void invite(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_REQUEST_SUBSCRIPTION, callback);
    }

    @Override
    public void removeFromContacts(ServiceCallback<Void> callback) {
        modifyRosterEntry(ImServiceConstants.ImRosterModifyAction.IM_ROSTER_REMOVE_CONTACT, callback);
    }
    
    /**
     * Maps each roster operation to one remote modifyRosterEntry call; the action is sent as its
     * toString text.
     */
    private void modifyRosterEntry (final ImServiceConstants.ImRosterModifyAction action, final ServiceCallback<Void> callback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // Any exception from the remote call, RemoteException included, is logged and not
                // rethrown, so the caller never sees the failure.
                try {
                    with.modifyRosterEntry(m_accountId, m_user, action.toString());                   	
                } catch (Exception e) {
               		Z7Logger.e(TAG, e.getMessage(), e);
                }
                // The callback is optional and receives null after the attempt whether the remote
                // call succeeded or threw, so completion does not signal success.
                if (callback != null) 
                	callback.onComplete(null);
            }
        }, m_accountId);
    }
}
