/*
 * Wraps the com.mobileapptracker SDK tracker for the app. createInstance builds a wrapper and
 * initializes the SDK with advertiser credentials, and marks an existing user when an email
 * account is present. It then hands the SDK device identifiers: the advertising ID from a
 * background thread, then the Android ID, telephony device ID and Wi-Fi MAC address synchronously.
 * measureSession later passes an activity for referral sources and records a session. Errors in
 * either step are logged, not thrown.
 */
package com.pelvitec.Z7.app.tracking;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.IOException;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    /**
     * Null until init obtains the SDK instance; if init fails before that, the catch in
     * measureSession absorbs the resulting exception.
     */
    private com.mobileapptracker.MobileAppTracker tracker = null;

    /**
     * Private so instances come only from createInstance, which initializes them before returning.
     */
    private MobileAppTracker() {
    }

    public static MobileAppTracker createInstance(Context appContext) {
        MobileAppTracker tracker = new MobileAppTracker();
        tracker.init(appContext);
        return tracker;
    }

    private void init(final Context appContext) {
        try {
            com.mobileapptracker.MobileAppTracker.init(appContext, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");

            tracker = com.mobileapptracker.MobileAppTracker.getInstance();

            // Only sets the flag when an email account exists; otherwise the SDK's default is left
            // in place.
            if (Utility.hasEmailAccount(appContext)) {
                tracker.setExistingUser(true);
            }

            // Get Google Advertising ID
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fetching the advertising ID blocks, so it runs on its own thread alongside
                    // the setters below; if Play services is unavailable, this thread sets the
                    // Android ID instead.
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                                .getAdvertisingIdInfo(appContext);
                        tracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    }
                    catch (IOException exception) {
                        // Unrecoverable error connecting to Google Play services.
                    }
                    catch (GooglePlayServicesNotAvailableException exception) {
                        // Google Play services is not available entirely.
                        tracker.setAndroidId(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                    }
                    catch (GooglePlayServicesRepairableException exception) {
                        // Encountered a recoverable error connecting to Google Play services.
                    }
                    catch (Exception e) {
                        Z7Logger.w(TAG, "Failed to set AID in MobileAppTracker", e);
                    }
                }
            }).start();

            // Get Android Device ID
            tracker.setAndroidId(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));

            // Get IMEI
            TelephonyManager tManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            // A SecurityException here, e.g. without the phone-state permission, goes to the outer
            // catch and skips the MAC address step.
            String uid = tManager.getDeviceId();
            tracker.setDeviceId(uid);

            // Get MAC address
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            tracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
        }
        catch (Exception e) {
            // One catch covers all of init, so the first failing step leaves every later
            // identifier unset.
            Z7Logger.w(TAG, "Error occurred when initializing MobileAppTracker", e);
        }
    }

    public void measureSession(Activity activity) {
        // specify referral source and call measure session
        Z7Logger.d(TAG, "Start measureSession");

        try {
            tracker.setReferralSources(activity);
            tracker.measureSession();
        }
        catch (Exception e) {
            Z7Logger.w(TAG, "Failed to call measureSssion of MobileAppTracker", e);
        }

        Z7Logger.d(TAG, "End measureSession");
    }

}
