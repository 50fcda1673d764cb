package com.microsoft.live;

/**
 * Callback for the <code>OAuthManager</code> login operation.
 * Listener should implement this callback for handle login result
 */
public interface OAuthLoginListener {
    /**
     * Invoked when getting token and user profile successfully
     * @param userInfo The user info container object, which contains user profile and token
     */
    public void onLoginComplete(OAuthLoginUserInfo userInfo);
    /**
     * Invoked when getting token and/or profile failed
     * @param err The error code which indicates the error type, should be one of OAuthManager.ERR_LOGIN_FAILED, OAuthManager.ERR_GET_PROFILE_FAILED, OAuthManager.ERR_CANCELLED_BY_USER, OAuthManager.ERR_CONNECTION_ISSUE
     * @param errMsg The error description
     */
    public void onLoginError(int err, String errMsg);
    /**
     * Invoked when login progress has updated, typically from the implementation of login mechanism 
     * @param progressCode The progress code, share the same values as OAuthManager's PROGRESS_SHOW_* 
     * @param msg An additional progress message
     */
    public void onLoginProgressUpdate(int progressCode, String msg);
}
