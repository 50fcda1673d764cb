package com.microsoft.live;

import java.util.Date;

/**
 * Information collection of the login result
 *
 */
public class OAuthLoginUserInfo {

    /**
     * Tokens structure
     */
    public static class OAuthToken {
        /**
         * The access token to access the protected user info resource
         */
        public final String accessToken;
        /**
         * The refresh token for future refresh call
         */
        public final String refreshToken;
        /**
         * The expiration time of the <code>accessToken</code>
         */
        public final Date expiration;
        
        /**
         * Any field may be null: getOAuthToken builds tokens with no access token and possibly no
         * expiration.
         */
        public OAuthToken(String aToken, String rToken, Date exprTime) {
            accessToken = aToken;
            refreshToken = rToken;
            expiration = exprTime;
        }
    }
    protected String mEmailAddress;
    protected String mNickName;
    protected OAuthToken mToken;

    public OAuthLoginUserInfo(String emailAddr, String nickName,
            String aToken, String rToken, Date exprTime) {
        mEmailAddress = emailAddr;
        // updateUserInfo passes null when the profile name is missing or empty.
        mNickName = nickName;
        // The token values are wrapped once here and read back through getToken().
        mToken = new OAuthToken(aToken, rToken, exprTime);
    }

    /**
     * The user email address
     * @return email address of the user
     */
    public String getEmailAddress() {
        return mEmailAddress;
    }
    /**
     * The user nick name.
     * @return The user's nick name, might be null
     */
    public String getNickName() {
        return mNickName;
    }
    /**
     * Access and refresh tokens of the user
     * @return The user access and refresh tokens
     */
    public OAuthToken getToken() {
        return mToken;
    }
}
