package com.pelvitec.Z7.api.im;

import android.os.Bundle;

import com.pelvitec.Z7.api.ServiceCallback;

/**
 * IM server related info: presence, list of buddies, invitations, etc
 */
public interface InstantMessagingService {

    /**
     * Returns a buddy representing specified user for this account.
     *
     * @param user
     * @return
     */
    Buddy getBuddy (String user);

    /**
     * Returns the status of Account connection to the gateway.
     */
    void getGatewayStatus (ServiceCallback<GatewayStatus> callback);

    /**
     * Returns the presence of signed in buddy.
     *
     * @param callback
     */
    void getPresence (ServiceCallback<Presence> callback);

    /**
     * Changes the presence for specified account
     *
     * @param presence
     * @param callback
     */
    void sendPresenceUpdate (Presence presence, ServiceCallback<Boolean> callback);

    /**
     * Set/Clear the login information for the current user.
     * @param autoLogin
     * @param savePassword
     * @param plaintextPassword
     * @param reAuthenticate
     * @param invisibleLogin
     */
    void setLoginInfo(boolean autoLogin, boolean savePassword, String plaintextPassword, boolean reAuthenticate, boolean invisibleLogin);

    /**
     * Sign out from im service.
     */
	void signOut (String message);

	/**
	 * Sends a buddy invitation through the remote service for this account. All arguments are
	 * forwarded unchanged, with the account id prepended. Failures are logged, not reported, and
	 * nothing is returned to the caller.
	 */
	void pingInviteBuddy(int inviteMode, String inviteInfo, String invitorName,
			String contactDisplayName, long nativeContactId, String userId, String phoneList,
			String emailList, String inviteMessage);

    /**
     * set buddy account parameter to service
     * @param bundle
     */
	void setAccountParameters(Bundle bundle);
}
