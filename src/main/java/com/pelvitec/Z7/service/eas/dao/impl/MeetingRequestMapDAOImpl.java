/*
 * Stores meeting request map items in a key/value preferences store, with one string entry per
 * item keyed by its uid. Each item is flattened to "collectionId|requestId|STATUS" on write and
 * parsed back on read. Create and update both overwrite the same key and commit at once, and
 * delete removes the key.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.entity.MeetingRequestMapItem;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

public class MeetingRequestMapDAOImpl implements IMeetingRequestMapDAO {

    private Z7DBSharedPreferences mPreferences;

    public MeetingRequestMapDAOImpl(Z7DBSharedPreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public void create(MeetingRequestMapItem item) {
        mPreferences.edit().putString(item.getUid(), serialize(item)).commit();
    }

    @Override
    public MeetingRequestMapItem findById(String uid) {
        // A missing key reads as the empty string, which deserialize turns into null.
        return deserialize(uid, mPreferences.getString(uid, ""));
    }

    @Override
    public void update(MeetingRequestMapItem item) {
        Z7DBPrefsEditor pref = mPreferences.edit();
        pref.putString(item.getUid(), serialize(item));
        pref.commit();
    }

    @Override
    public void delete(String uid) {
        mPreferences.edit().remove(uid).commit();
    }

    private static String serialize(MeetingRequestMapItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.getCollectionId()).append("|");
        sb.append(item.getRequestId()).append("|");
        // The status is written by enum name so that valueOf can restore it.
        sb.append(item.getStatus().name());
        return sb.toString();
    }

    /**
     * Deserialize meeting request map item.
     */
    private static MeetingRequestMapItem deserialize(String uid, String itemData) {
        if (itemData.length() > 0) {
            // The fields must not contain '|', or they split into extra parts and shift the values
            // read back.
            String[] data = itemData.split("\\|");
            // Fewer than three parts yields null, and a status name that is not a constant makes
            // valueOf throw IllegalArgumentException.
            if (data.length >= 3) {
                return new MeetingRequestMapItem(uid, data[0], data[1],
                        MeetingRequestMapItem.MeetingRequestStatus.valueOf(data[2]));
            }
        }
        return null;
    }

}
