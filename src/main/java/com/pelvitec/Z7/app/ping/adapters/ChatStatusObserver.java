package com.pelvitec.Z7.app.ping.adapters;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

import com.pelvitec.Z7.app.ping.PingHomeScreen;
import com.pelvitec.Z7.app.ping.commons.PingUIConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;

/**
 * Shows changes of the selected ping contact's chat status on the home screen.
 */
public class ChatStatusObserver extends ContentObserver {

    private final PingHomeScreen mScreen;
    private long mPingContactId = -1;

    public ChatStatusObserver(PingHomeScreen screen) {
        super(new Handler());
        mScreen = screen;
        screen.getContentResolver().registerContentObserver(PingContent.PingContacts.CONTENT_URI, true, this);
    }

    public void updateContact(long pingContactId) {
        mPingContactId = pingContactId;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mPingContactId <= 0) {
            return;
        }
        Cursor c = mScreen.getContentResolver().query(
                ContentUris.withAppendedId(PingContent.PingContacts.CONTENT_URI, mPingContactId),
                PingUIConstants.PING_CONTACT_CHAT_STATUS_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mScreen.updateChatStatus(c.getInt(0));
                }
            } finally {
                c.close();
            }
        }
    }

    public void cleanup() {
        mScreen.getContentResolver().unregisterContentObserver(this);
    }
}
