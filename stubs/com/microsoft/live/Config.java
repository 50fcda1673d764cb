// Stands in for the Live SDK's Config (not served here): keeps the sign-in service addresses; the local stand-in contacts none.
package com.microsoft.live;

import android.net.Uri;

enum Config {
    INSTANCE;

    private Uri mOAuthAuthorizeUri;
    private Uri mOAuthDesktopUri;
    private Uri mOAuthTokenUri;
    private Uri mOAuthLogoutUri;

    public void setOAuthAuthorizeUri(Uri uri) {
        mOAuthAuthorizeUri = uri;
    }

    public void setOAuthDesktopUri(Uri uri) {
        mOAuthDesktopUri = uri;
    }

    public void setOAuthTokenUri(Uri uri) {
        mOAuthTokenUri = uri;
    }

    public void setOAuthLogoutUri(Uri uri) {
        mOAuthLogoutUri = uri;
    }
}
