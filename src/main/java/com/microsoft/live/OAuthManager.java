/*
 * Wraps an OAuth login and token-refresh flow behind one process-wide instance. getInstance copies
 * any non-empty URLs from a Configuration into Config.INSTANCE and builds the manager, which keeps
 * the client id, the comma-split scopes and a key store loaded from a raw resource. login opens an
 * auth dialog through LiveAuthClient and, on a connected status, updateUserInfo fetches the "me"
 * profile and hands either an OAuthLoginUserInfo or an error code to the OAuthLoginListener.
 * refreshToken exchanges a refresh token for new tokens and reports through
 * OAuthRefreshTokenListener. Two deprecated helpers read and remove entries in the "auth_tokens"
 * shared preferences.
 */
package com.microsoft.live;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthManager {
    public final static String TAG = "OAuthManager";

    /**
     * Error codes reported to both listener types: ERR_NONE is 0 and the rest count up from it, so
     * ERR_REFRESH_FAILED is 1 and ERR_CONNECTION_ISSUE is 6.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_REFRESH_FAILED = ERR_NONE + 1;
    public static final int ERR_INITIALIZE_FAILED = ERR_NONE + 2;
    public static final int ERR_GET_PROFILE_FAILED = ERR_NONE + 3;
    public static final int ERR_LOGIN_FAILED = ERR_NONE + 4;
    public static final int ERR_CANCELLED_BY_USER = ERR_NONE + 5;
    public static final int ERR_CONNECTION_ISSUE = ERR_NONE + 6;

    /**
     * These reuse LiveAuthProgressUpdate's codes, so they are 1, 2 and 3;
     * PROGRESS_SHOW_VALIDATION_ACCOUNT_PAGE carries the end-URI page code, 3.
     */
    public static final int PROGRESS_SHOW_USERNAME_PASSWD_PAGE  = LiveAuthProgressUpdate.PROGRESS_CODE_USERNAME_PASSWD_PAGE;
    public static final int PROGRESS_SHOW_PERMISSION_CONFIRM_PAGE= LiveAuthProgressUpdate.PROGRESS_CODE_PERMISSION_CONFIRM_PAGE;
    public static final int PROGRESS_SHOW_VALIDATION_ACCOUNT_PAGE = LiveAuthProgressUpdate.PROGRESS_CODE_END_URI_PAGE;

    /**
     * Container for config info
     *
     */
    public static class Configuration {
        /**
         * The client id is the ID used by the Live SDK. (required)
         */
        public final String clientId;
        /**
         * The scopes is all the permission scopes for this application, separated by comma. (required)
         */
        public final String scopes;
        /**
         *  The token refresh/get url. (optional)
         */
        public final String tokenUrl;
        /**
         * The auth url. (optional)
         */
        public final String authUrl;
        /**
         * The desktop token get url. (optional)
         */
        public final String desktopUrl;
        /**
         * The logout url. (optional)
         */
        public final String logoutUrl;

        /**
         * Only stores the values; a null or empty optional URL later leaves the matching Config
         * setting untouched, because getInstance skips it.
         */
        public Configuration(String aClientId, String aScopes, String aAuthUrl, String aDesktopUrl,
                             String aTokenUrl, String aLogoutUrl) {
            clientId = aClientId;
            scopes = aScopes;
            authUrl = aAuthUrl;
            desktopUrl = aDesktopUrl;
            tokenUrl = aTokenUrl;
            logoutUrl = aLogoutUrl;
        }
    }

    /**
     * mClientId and mScopes are static, so they belong to the class, but only the constructor
     * writes them and it runs once, when gInstance is first built.
     */
    private static OAuthManager gInstance = null;
    private Context mContext;
    private static String mClientId;
    private static String[] mScopes;
    private KeyStore mKeyStore;

    /**
     * Only the first call's context and Configuration take effect; later calls return the existing
     * instance and ignore their arguments, including any new URLs. TextUtils.isEmpty treats null
     * and "" alike, so optional URLs may be either, but c itself must be non-null on the first
     * call.
     */
    public static synchronized OAuthManager getInstance(Context context, Configuration c) { 
        if (gInstance == null) {
            if (!TextUtils.isEmpty(c.authUrl)) {
            	Config.INSTANCE.setOAuthAuthorizeUri(Uri.parse(c.authUrl));
            }
            if (!TextUtils.isEmpty(c.desktopUrl)) {
            	Config.INSTANCE.setOAuthDesktopUri(Uri.parse(c.desktopUrl));
            }
            if (!TextUtils.isEmpty(c.tokenUrl)) {
            	Config.INSTANCE.setOAuthTokenUri(Uri.parse(c.tokenUrl));
            }
            if (!TextUtils.isEmpty(c.logoutUrl)) {
            	Config.INSTANCE.setOAuthLogoutUri(Uri.parse(c.logoutUrl));
            }
            gInstance = new OAuthManager(context, c.clientId, c.scopes);
        }
        return gInstance;
    }

    private OAuthManager(Context context, String clientId, String scopes) {
        // Holding the application context rather than the caller's context keeps the long-lived
        // instance from holding on to one Activity.
        mContext = context.getApplicationContext();
        mClientId = clientId;
        // The split does not trim, so "wl.signin,wl.emails" gives two scopes but "a, b" gives "a"
        // and " b"; a null scopes string throws NullPointerException here.
        mScopes = scopes.split(",");
        // loadLocalKeyStore returns null on any checked load failure, and that null is passed on
        // unchanged to LiveConnectClient.
        mKeyStore = loadLocalKeyStore(context);
    }

    public boolean refreshToken(String refreshToken, final OAuthRefreshTokenListener listener) {
        // The return value mirrors what the listener hears: true only after onSuccess, false after
        // onFailure. The listener may be null, and then the boolean is the only result.
        boolean result = true;
        LiveLogManager.i(TAG, "Refreshing token");

        try {
            LiveAuthClient appClient = new LiveAuthClient(mContext, mClientId);
            // A new client is built on each call and seeded with the configured scopes and the
            // given refresh token, so it does not reuse the client that login created.
            appClient.initialize(Arrays.asList(mScopes), null, refreshToken, null);
            boolean retVal = appClient.refresh();
            if (retVal) {
                LiveLogManager.i(TAG, "Token is refreshed");
                String accessToken = appClient.getSession().getAccessToken();
                String newRefreshToken = appClient.getSession().getRefreshToken();
                // The three session values, read after a successful refresh, become the OAuthToken
                // passed to onSuccess, which includes the refresh token the session now holds.
                Date exprTime = appClient.getSession().getExpiresIn();
                if (listener != null) {
                    listener.onSuccess(new OAuthLoginUserInfo.OAuthToken(accessToken, newRefreshToken, exprTime));
                }
            } else {
                LiveLogManager.e(TAG, "Failed to refresh token.");
                if (listener != null) {
                    listener.onFailure(ERR_REFRESH_FAILED);
                }
                result = false;
            }
        } catch (LiveAuthException e) {
            LiveLogManager.e(TAG, "Error occurred during refreshing token. Reason: " + e.getMessage());
            // Only a LiveAuthException caused by an IOException becomes ERR_CONNECTION_ISSUE; any
            // other cause, or none, becomes ERR_REFRESH_FAILED.
            if ((e.getCause() != null) && (e.getCause() instanceof IOException)) {
                if (listener != null) {
                    listener.onFailure(ERR_CONNECTION_ISSUE);
                }
            } else {
                if (listener != null) {
                    listener.onFailure(ERR_REFRESH_FAILED);
                }
            }
            result = false;
        }
        return result;
    }

    public Dialog login(Activity context, final OAuthLoginListener listener) {
        // Returns the dialog from LiveAuthClient.login, or null if creating the client or starting
        // login threw; in that case onLoginError(ERR_LOGIN_FAILED) has already been called. Later
        // results arrive through the anonymous LiveAuthListener, which calls the listener without
        // a null check, so the listener must be non-null.
        LiveAuthClient client = null;
        Dialog authDialog = null;

        LiveLogManager.i(TAG, "Start login...");
        try {
            client = new LiveAuthClient(mContext, mClientId);
            // logout runs on the fresh client before login is started.
            client.logout(null);
            authDialog = client.login(context, Arrays.asList(mScopes), new LiveAuthListener() {

                @Override
                public void onAuthComplete(LiveStatus status,
                        LiveConnectSession session, Object userState) {
                    // Only CONNECTED goes on to the profile request; any other status is reported
                    // as ERR_CONNECTION_ISSUE with the status in the message.
                    if (status == LiveStatus.CONNECTED) {
                        LiveLogManager.i(TAG, "Login done. Get user profile...");
                        updateUserInfo(session, listener);
                    } else {
                        String errMsg = "Login failed. Unexpected live status: "
                                        + status;
                        LiveLogManager.e(TAG, errMsg);
                        listener.onLoginError(ERR_CONNECTION_ISSUE, errMsg);
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    LiveLogManager.e(TAG, "Login failed. " + exception);

                    // Make sure the error message passed to the listener is not null.
                    String errMsg = exception.getMessage();
                    errMsg = errMsg == null ? "" : errMsg;

                    // Mapping: "err_connection" gives ERR_CONNECTION_ISSUE; "err_cancelled", or
                    // exactly the cancel message text, gives ERR_CANCELLED_BY_USER; anything else
                    // stays ERR_LOGIN_FAILED. The exception is expected to carry a non-null error
                    // string, because equals is called on it directly.
                    String error = exception.getError();
                    int errReason = ERR_LOGIN_FAILED;
                    if (error.equals("err_connection")) {
                        errReason = ERR_CONNECTION_ISSUE;
                    } else if (error.equals("err_cancelled")) {
                        errReason = ERR_CANCELLED_BY_USER;
                    } else if (errMsg.equals("The user cancelled the login operation.")) {
                        errReason = ERR_CANCELLED_BY_USER;
                    }

                    listener.onLoginError(errReason, errMsg);
                }

                @Override
                public void onAuthProgressUpdate(LiveAuthProgressUpdate progUpdate) {
                    LiveLogManager.d(TAG, "Update the oauth progress to UI. " + progUpdate);
                    int oauthProgressCode = progUpdate.getProgressCode();
                    // Only the end-URI page code, 3, reaches the listener; the username/password
                    // page (1) and the permission page (2) are logged and dropped.
                    if(oauthProgressCode == PROGRESS_SHOW_VALIDATION_ACCOUNT_PAGE){
                        listener.onLoginProgressUpdate(oauthProgressCode, progUpdate.getProgressMsg());
                    }
                }
            });
        } catch (Exception e) {
            String errMsg = "Login failed. " + e;
            LiveLogManager.e(TAG, errMsg);
            listener.onLoginError(ERR_LOGIN_FAILED, errMsg);
        }

        return authDialog;
    }

    /**
     * The tokens come from the session and the profile comes from the async "me" request. Each
     * request ends in exactly one listener call: onLoginComplete on success, or onLoginError with
     * ERR_GET_PROFILE_FAILED on each failure path.
     */
    private void updateUserInfo(
            final LiveConnectSession session, final OAuthLoginListener listener) {
        // mKeyStore may be null here if loading the keystore resource failed.
        LiveConnectClient client = new LiveConnectClient(session, mKeyStore);
        client.getAsync("me", new LiveOperationListener() {
            @Override
            public void onComplete(LiveOperation operation) {
                String accessToken = session.getAccessToken();
                String refreshToken = session.getRefreshToken();
                Date exprTime = session.getExpiresIn();
                JSONObject info = operation.getResult();
                // A result that contains "error" is a failed profile call even though onComplete
                // ran; its "message" goes to the listener, while "code" only goes to the log.
                if (info.has("error")) {
                    JSONObject error = info.optJSONObject("error");
                    String errCode = error.optString("code");
                    String errMsg = error.optString("message");
                    LiveLogManager.e(TAG, "Error in parsing user profile. Reason: " + errMsg
                            + " Error code: " + errCode);
                    listener.onLoginError(ERR_GET_PROFILE_FAILED, errMsg);
                } else {
                    try {
                        // "emails" must be a JSON object, or getJSONObject throws and the catch
                        // below reports ERR_GET_PROFILE_FAILED; a missing "account" only yields ""
                        // from optString.
                        JSONObject emailList = info.getJSONObject("emails");
                        String emailAddress = emailList.optString("account");
                        String nickName = null;
                        // A missing "name", a JSON null and an empty string all leave nickName
                        // null, so callers get either a non-empty name or null.
                        if (!info.isNull("name")) {
                            nickName = info.getString("name");
                            if (TextUtils.isEmpty(nickName)) {
                                nickName = null;
                            }
                        }
                        listener.onLoginComplete(new OAuthLoginUserInfo(emailAddress, nickName, accessToken, refreshToken, exprTime));
                    } catch (JSONException e) {
                        String errMsg = "Error in parsing user profile. Reason: " + e.getMessage();
                        LiveLogManager.e(TAG, errMsg);
                        listener.onLoginError(ERR_GET_PROFILE_FAILED, errMsg);
                    }
                }
            }

            @Override
            public void onError(LiveOperationException exception, LiveOperation operation) {
                LiveLogManager.e(TAG, "Failed to get user profile. Reason: " + exception.getMessage());
                listener.onLoginError(ERR_GET_PROFILE_FAILED, exception.getMessage());
            }
        });
    }

    /**
     * Clear saved token information when the user logs out
     * @param emailAddress Target user's email address, will use it as key to clean its relevant data
     */
    @Deprecated
    public boolean clearData(String emailAddress) {
        // Removes two keys derived from the address: the address itself, which getOAuthToken reads
        // as the refresh token, and the address plus "_refresh_deadline". The result is what
        // commit reports.
        boolean result = true;
        LiveLogManager.i(TAG, "clearing data");
        // The same preferences file, mode and key scheme are used by getOAuthToken, so these
        // removals make it return null for that address.
        SharedPreferences settings = mContext.getSharedPreferences("auth_tokens",
                        Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(emailAddress);
        editor.remove(emailAddress + "_refresh_deadline");
        result = editor.commit();
        return result;
    }

    /**
     * Retrieve saved token information for given email address
     * @param context Application context
     * @param emailAddress Target user's email address, used as key to look up its relevant data
     * @return A OAuthToken object which contains the refresh token and refresh deadline, or null if nothing found.
     */
    @Deprecated
    public static OAuthLoginUserInfo.OAuthToken getOAuthToken(Context context, String emailAddress) {
        SharedPreferences settings = context.getSharedPreferences("auth_tokens",
                Context.MODE_MULTI_PROCESS);
        // Returns null when no refresh token is stored, or when the stored token is empty. The
        // access token in the result is always null.
        String refreshToken = settings.getString(emailAddress, null);
        long ttlSeconds = settings.getLong(emailAddress + "_refresh_deadline", 0);
        // A stored value of 0, or a missing one, gives a null expiration; any other value goes to
        // new Date, which reads it as milliseconds since the epoch.
        Date exprTime = ttlSeconds != 0 ? new Date(ttlSeconds) : null;
        if (!TextUtils.isEmpty(refreshToken)) {
            return new OAuthLoginUserInfo.OAuthToken(null, refreshToken, exprTime);
        }
        return null;
    }

    /**
     * Loads the bundled keystore resource using the platform's default key store type. Each
     * checked failure is logged and turns into a null result, and the stream is closed in finally
     * even if load throws; a failure to close is only logged.
     */
    private KeyStore loadLocalKeyStore(Context context) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream keyFileInput = context.getResources().openRawResource(R.raw.keystore);
            try {
                keyStore.load(keyFileInput, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                try {
                    keyFileInput.close();
                } catch (IOException e) {
                    LiveLogManager.e(TAG, "cannot close the keystore file " + e.toString());
                }
            }
        } catch (KeyStoreException e) {
            LiveLogManager.e(TAG, "Key Store exception while initializing TrustManagerFactory ");
            keyStore = null;
        } catch (IOException  e) {
            LiveLogManager.e(TAG, "cannot open the keystore file " + e.toString());
            keyStore = null;
        } catch (NoSuchAlgorithmException e) {
            LiveLogManager.e(TAG, "failed to load key store due to algorithm exception " + e.toString());
            keyStore = null;
        } catch (CertificateException e) {
            LiveLogManager.e(TAG, "failed to load key store due to certificate exception " + e.toString());
            keyStore = null;
        }
        return  keyStore;
    }
}
