/*
 * Provides per-account instant messaging operations by wrapping each request in a UsingRemote body
 * run on a shared connection to the device API. Queries use runConnected and report through an
 * optional callback; state changes use runIfConnectionAllowed keyed by the account id. Several
 * methods catch and log remote failures, handing the callback a default value instead of throwing.
 * getBuddy and signOut build on other types: one creates a BuddyImpl with the same account and
 * connection, the other sends a fixed presence update.
 */
package com.pelvitec.Z7.api.im;

import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.shared.Z7Logger;

public class InstantMessagingServiceImpl implements InstantMessagingService {

    private final int m_accountId;
    private final ConnectedService<IZ7DeviceInstantMessagingAPI> m_service;
    public static final String TAG = "InstantMessagingServiceImpl";

    public InstantMessagingServiceImpl(int accountId, ConnectedService<IZ7DeviceInstantMessagingAPI> service) {
        m_accountId = accountId;
        m_service = service;
    }

    @Override
    public Buddy getBuddy(String user) {
        // Each call builds a new BuddyImpl; no buddy objects are cached or reused.
        return new BuddyImpl(user, m_accountId, m_service);
    }

    @Override
    public void getGatewayStatus(final ServiceCallback<GatewayStatus> statusCallback) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // UNKNOWN is the value reported when the response cannot be mapped.
                GatewayStatus gatewayStatus = GatewayStatus.UNKNOWN;
                int statusResponse = 0;
                try {
                    statusResponse = with.getGatewayStatus(m_accountId);
                    // The int response is used as a GatewayStatus ordinal: 1 maps to ONLINE, while
                    // 6 or a negative value throws ArrayIndexOutOfBoundsException, is logged, and
                    // leaves UNKNOWN.
                    gatewayStatus = GatewayStatus.values()[statusResponse];
                } catch (ArrayIndexOutOfBoundsException e) {
                    Z7Logger.e(TAG, "Invalid gateway status " + statusResponse + " for account " + m_accountId);
                } finally {
                    // Running in finally means the callback also receives UNKNOWN when
                    // getGatewayStatus throws RemoteException, which is not caught here and still
                    // propagates to runConnected after the callback.
                    if (statusCallback != null) {
                        statusCallback.onComplete(gatewayStatus);
                    }
                }
            }
        });
    }

    @Override
    public void getPresence(final ServiceCallback<Presence> callback) {
        m_service.runConnected(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                try {
                    Z7ImPresence presence = with.getUserPresence(m_accountId);                   	
                    if (callback != null) {
                        // A null presence from the remote side throws NullPointerException here
                        // and falls into the catch below.
                        callback.onComplete(new PresenceImpl(presence.getStatus(), presence.getStatusText(), false));
                    }
                } catch (Exception e) {
                	Z7Logger.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        // Any failure yields a fallback PresenceImpl with presence 0 and a null
                        // status, so a non-null callback is given a value either way.
                        callback.onComplete(new PresenceImpl(0, null, false));
                    }                	
                }
                
            }
        });
    }

    @Override
    public void sendPresenceUpdate(final Presence presence, final ServiceCallback<Boolean> callback) {
    	m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
            	try {
                    // A null presence argument throws here and is reported as false like any
                    // remote failure.
                    with.sendIMPresenceUpdate(m_accountId, presence.getPresence(), presence.getStatus(), presence.isLogin());                   	
                    if (callback != null) {
                        // true means only that the remote call returned without throwing.
                        callback.onComplete(true);
                    } 
            	} catch (Exception e) {
               		Z7Logger.e(TAG, e.getMessage(), e);
                    if (callback != null) {
                        callback.onComplete(false);
                    }                			
            	}
            }
        }, m_accountId);
    }

    @Override
    public void setLoginInfo(final boolean autoLogin, final boolean isSavePassword, 
    		final String password, final boolean usedSavedPassword, final boolean invisibleSignin) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                // The booleans are forwarded in the order received; RemoteException is not caught
                // here and propagates to runIfConnectionAllowed.
                with.setLoginInfo(m_accountId, autoLogin, isSavePassword, password, usedSavedPassword, invisibleSignin);
            }
        }, m_accountId);
    }
    
    @Override
    public void signOut(final String message) {
    	Z7Logger.d(TAG, "Signing out from account " + m_accountId);
    	// Sign-out is a presence update with code 7 and the message as status text; the null
    	// callback means the outcome is not reported.
    	sendPresenceUpdate(new PresenceImpl(7, message, false), null);
    }

	@Override
	public void pingInviteBuddy(final int inviteMode, final String inviteInfo,
			final String invitorName, final String contactDisplayName,
			final long nativeContactId, final String userId, final String phoneList,
			final String emailList, final String inviteMessage) {
        UsingRemote<IZ7DeviceInstantMessagingAPI> ur = new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
            	try {
            		// Forwards all invite fields with the account id prepended; failures are
            		// logged only, since there is no callback to report them.
            		with.pingInviteBuddy(m_accountId, inviteMode, inviteInfo, 
            				invitorName, contactDisplayName, nativeContactId, 
            				userId, phoneList, emailList, inviteMessage);
            	} catch(Exception e) {
            		Z7Logger.e(TAG, "exception occurred in pingInviteBuddy: ", e);
            	}
            }
        };
        m_service.runIfConnectionAllowed(ur, m_accountId);			
 	
	}

	@Override
	public void setAccountParameters(final Bundle bundle) {
		
        UsingRemote<IZ7DeviceInstantMessagingAPI> ur = new UsingRemote<IZ7DeviceInstantMessagingAPI>() {
            @Override
            public void use(IZ7DeviceInstantMessagingAPI with) throws RemoteException {
                 try {
                	 // Only the bundle is sent; the account id is used for the connection check
                	 // below, not passed to the remote call.
                	 with.setAccountParameters(bundle);
                 } catch(Exception e) {
                	 Z7Logger.e(TAG, "exception occurred in setAccountParameters: ", e);
                 }
            }
        };
        m_service.runIfConnectionAllowed(ur, m_accountId);
		
	}

}
