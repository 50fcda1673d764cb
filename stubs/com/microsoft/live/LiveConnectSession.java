// Stands in for the Live SDK's LiveConnectSession (not served here): the local sign-in's tokens, made from the user's address.
package com.microsoft.live;

import java.util.Date;

public class LiveConnectSession {

    private static final String ACCESS_PREFIX = "live-at:";
    private static final String REFRESH_PREFIX = "live-rt:";
    private static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final String mAddress;
    private final Date mExpiresIn;

    LiveConnectSession(String address) {
        mAddress = address;
        mExpiresIn = new Date(System.currentTimeMillis() + LIFETIME_MS);
    }

    /** Returns the session a refresh token of this stand-in renews, or null for any other token. */
    static LiveConnectSession fromRefreshToken(String refreshToken) {
        if (refreshToken == null || !refreshToken.startsWith(REFRESH_PREFIX)
                || refreshToken.indexOf('@') < 0) {
            return null;
        }
        return new LiveConnectSession(refreshToken.substring(REFRESH_PREFIX.length()));
    }

    /**
     * The address an unexpired access token of this stand-in was made for, or null; the EAS
     * stand-in checks bearer tokens with it.
     */
    public static String addressOf(String accessToken) {
        if (accessToken == null || !accessToken.startsWith(ACCESS_PREFIX)) {
            return null;
        }
        int sep = accessToken.lastIndexOf(':');
        try {
            if (Long.parseLong(accessToken.substring(sep + 1)) < System.currentTimeMillis()) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return sep > ACCESS_PREFIX.length() ? accessToken.substring(ACCESS_PREFIX.length(), sep) : null;
    }

    String getAddress() {
        return mAddress;
    }

    public String getAccessToken() {
        return ACCESS_PREFIX + mAddress + ":" + mExpiresIn.getTime();
    }

    public String getRefreshToken() {
        return REFRESH_PREFIX + mAddress;
    }

    public Date getExpiresIn() {
        return mExpiresIn;
    }
}
