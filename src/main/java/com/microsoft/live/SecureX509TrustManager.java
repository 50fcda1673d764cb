/*
 * Acts as an X509TrustManager that checks server chains with the platform's default trust manager
 * first and, only when that rejects a chain, retries with a manager built from the given key
 * store. The constructor builds both managers from TrustManagerFactory, keeping the first
 * X509TrustManager each factory offers. Client checks and the accepted-issuer list go to the
 * default manager alone. Both managers sit in static fields, so each construction that builds a
 * manager replaces the one used by every instance.
 */
package com.microsoft.live;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SecureX509TrustManager implements X509TrustManager{
    public static final String LOG_TAG = "SecureTrustManager";
    /**
     * If a factory fails or offers no X509TrustManager, the field keeps its earlier value, which
     * is null until some instance has built one; the check methods call these fields without a
     * null check.
     */
    private static X509TrustManager mDefaultTrustManager = null;
    private static X509TrustManager mLocalTrustManager = null;
    private KeyStore mKeyStore = null;

    public SecureX509TrustManager(KeyStore keyStore) {
        mKeyStore = keyStore;
        initLocalTrustManager();
        initDefaultTrustManager();
    }

    private void initLocalTrustManager() {
        // A null key store skips the local manager, leaving mLocalTrustManager as an earlier
        // instance left it, or null, in which case checkServerTrusted has no fallback.
        if (mKeyStore != null) {
            LiveLogManager.d(LOG_TAG, "initializing local trust manager");
            TrustManagerFactory tmf;
            try {
                tmf = TrustManagerFactory.getInstance( "X509" );
                tmf.init(mKeyStore);
                TrustManager tms[] = tmf.getTrustManagers();
                // At least one of TrustManagers supplied must be an instance of X509TrustManager
                if (tms != null) {
                    for (TrustManager tm : tms) {
                        if (!(tm instanceof X509TrustManager)) {
                            continue;
                        }
                        mLocalTrustManager = (X509TrustManager) tm;
                        LiveLogManager.d(LOG_TAG, "local trust manager is created");
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                LiveLogManager.e(LOG_TAG, "Unable to get X509 Trust Manager ");
            } catch (KeyStoreException e) {
                LiveLogManager.e(LOG_TAG, "Key Store exception while initializing TrustManagerFactory ");
            }
        } else {
            LiveLogManager.w(LOG_TAG, "Key store is null");
        }
    }

    private void initDefaultTrustManager() {
        LiveLogManager.d(LOG_TAG, "initializing default trust manager");
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance( "X509" );
            // Initialising with a null KeyStore makes the factory use the system's default
            // certificate authorities.
            tmf.init((KeyStore)null);
            TrustManager tms[] = tmf.getTrustManagers();
            // At least one of TrustManagers supplied must be an instance of X509TrustManager
            if (tms != null) {
                for (TrustManager tm : tms) {
                    if (!(tm instanceof X509TrustManager)) {
                        continue;
                    }
                    mDefaultTrustManager = (X509TrustManager) tm;
                    LiveLogManager.d(LOG_TAG, "default trust manager is created");
                    break;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            LiveLogManager.e(LOG_TAG, "Unable to get default X509 Trust Manager ");
        } catch (KeyStoreException e) {
            LiveLogManager.e(LOG_TAG, "Key Store exception while initializing TrustManagerFactory ");
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LiveLogManager.d(LOG_TAG,  "defaultTrustManager::checkClientTrusted");
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LiveLogManager.d(LOG_TAG,  "defaultTrustManager::checkServerTrusted() - authType: " + authType);
        // The chain is accepted if the default check passes. If the default check rejects it and
        // there is no local manager, that rejection is rethrown. If the local manager also fails,
        // with any exception, the original CertificateException from the default manager is
        // rethrown, so callers and the log see the first rejection reason.
        try {
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException certEx) {
            LiveLogManager.w(LOG_TAG,  "Exception caught in defaultTrustManager.checkServerTrusted(): " +
                    certEx.toString() + "\nTry localTrustManager::checkServerTrusted() - authType: " + authType);
            if (mLocalTrustManager == null) {
                throw certEx;
            }
            try {
                mLocalTrustManager.checkServerTrusted(chain, authType);
            } catch (Exception localTrustManagerEx) {
                LiveLogManager.e(LOG_TAG,  "Exception caught in localTrustManager.checkServerTrusted(): " +
                        certEx.toString());
                throw certEx;
            }
        }
    }

    /**
     * Only the default manager's issuers are reported; certificates from the local key store are
     * not included.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return mDefaultTrustManager.getAcceptedIssuers();
    }
}
