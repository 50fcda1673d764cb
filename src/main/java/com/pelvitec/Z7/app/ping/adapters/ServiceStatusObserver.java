package com.pelvitec.Z7.app.ping.adapters;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvitec.Z7.app.ping.PingHomeScreen;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;

/**
 * When ping services are switched on or off, refreshes the selected contact's service grid and
 * events on the home screen.
 */
public class ServiceStatusObserver extends ContentObserver {

    private final PingHomeScreen mScreen;
    private long mNativeContactId;
    private long mPingContactId = -1;

    public ServiceStatusObserver(PingHomeScreen screen) {
        super(new Handler());
        mScreen = screen;
        screen.getContentResolver().registerContentObserver(PingContent.PingServices.CONTENT_URI, true, this);
    }

    public void updateInfo(long nativeContactId, long pingContactId) {
        mNativeContactId = nativeContactId;
        mPingContactId = pingContactId;
    }

    @Override
    public void onChange(boolean selfChange) {
        // The enabled services and the events filter built from them are cached.
        PingServicesCacheHelper.resetCache();
        if (mPingContactId > 0) {
            mScreen.updateServiceGrid(mNativeContactId, mPingContactId, true);
            mScreen.updateEventsList(mPingContactId);
        }
    }

    public void cleanup() {
        mScreen.getContentResolver().unregisterContentObserver(this);
    }
}
