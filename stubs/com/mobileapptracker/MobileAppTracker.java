// Stands in for the MobileAppTracker SDK (not served here): records nothing, sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {

    private static MobileAppTracker sInstance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new MobileAppTracker();
        }
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setExistingUser(boolean existing) {
    }

    public void setGoogleAdvertisingId(String adId, boolean limitAdTracking) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setDeviceId(String deviceId) {
    }

    public void setMacAddress(String macAddress) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }
}
