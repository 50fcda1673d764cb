package com.microsoft.live;

/**
 * Callback for the <code>OAuthManager</code> refresh operation.
 * Listener should implement this callback for handle refresh token result
 */
public interface OAuthRefreshTokenListener {
    /**
     * Both tokens and the expiration come from the refreshed session.
     */
    public void onSuccess(OAuthLoginUserInfo.OAuthToken newToken);
    /**
     * err is ERR_REFRESH_FAILED or ERR_CONNECTION_ISSUE.
     */
    public void onFailure(int err);
}
