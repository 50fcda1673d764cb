/*
 * Represents one chat session by its id and account id and routes each Chat call through a shared
 * connection to the instant messaging API. The invite, join and decline methods only complete the
 * caller's optional callback with null once the connection runs their body, and the other actions
 * run bodies that issue no remote call. getBuddies builds a new empty list on each call, and
 * isGroupChat is derived from that list.
 */
package com.pelvitec.Z7.api.im;

import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;

import java.util.ArrayList;
import java.util.List;

public class ChatImpl implements Chat {

    /**
     * Chat id and account id are fixed at construction; the constructor is package-private, so
     * instances are created from within this package.
     */
    private final long mChatId;
    private final int mAccountId;
    private final ConnectedService<IZ7DeviceInstantMessagingAPI> mService;
    private static final String TAG = "ChatImpl";

    /* package */ ChatImpl(long id, int accountId, ConnectedService<IZ7DeviceInstantMessagingAPI> service) {
        mChatId = id;
        mService = service;
        mAccountId = accountId;
    }

    @Override
    public void invite(Buddy buddy, final ServiceCallback<Void> callback) {
        // The callback is optional; when present it is completed with null from inside use, so it
        // fires only when the connection runs this body.
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. this does not exist yet
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
    }

    @Override
    public void invite(List<String> buddies, final ServiceCallback<Void> callback) {
        // Behaves like the single-buddy invite: the optional callback completes with null from
        // inside use.
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. this does not exist yet
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
    }

    @Override
    public void leave() {
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. this does not exist yet
            }
        });
    }

    @Override
    public void join(final ServiceCallback<Void> callback) {
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // Join completes the optional callback with null, reporting completion without a
                // remote call.
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
    }

    @Override
    public void decline(final ServiceCallback<Void> callback) {
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // Decline follows the same pattern as join.
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
    }

    @Override
    public List<Buddy> getBuddies() {
        // A fresh list is returned on each call, so callers may modify it without affecting later
        // calls.
        final List<Buddy> result = new ArrayList<Buddy>();
        // TODO: implement group chat API. this does not exist yet
        return result;
    }

    @Override
    public void sendMessage(final String message) {
        // Like BuddyImpl.sendMessage, this goes through runIfConnectionAllowed keyed by the
        // account id.
        mService.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. This does not exist yet
            }
        }, mAccountId);
    }

    @Override
    public boolean isGroupChat() {
        // getBuddies is called twice; with it returning a new empty list each time, size 0 makes
        // this false.
        return getBuddies() != null && getBuddies().size() > 0;
    }

    @Override
    public void resetUnreadMessageCount() {
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. This does not exist yet
            }
        });
    }

    @Override
    public void chatActivated() {
        setChatActive(true);
    }

    @Override
    public void chatDeactivated() {
        setChatActive(false);
    }

    /**
     * Shared by chatActivated and chatDeactivated; the flag is captured by the body but no remote
     * call is made.
     */
    private void setChatActive(final boolean isActive) {
        mService.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // TODO: implement group chat API. This does not exist yet
            }
        });
    }
}
