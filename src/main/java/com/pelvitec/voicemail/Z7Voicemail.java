package com.pelvitec.voicemail;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;

/** Voicemail item data (content 281). */
public class Z7Voicemail extends Z7SyncItemData {

    public Z7Voicemail(IntArrayMap map) {
        super(map);
    }

    public String getBody() {
        return getString(Z7Constants.Z7_KEY_VOICEMAIL_BODY);
    }

    public boolean getSeen() {
        return getBoolean(Z7Constants.Z7_KEY_VOICEMAIL_SEEN, false);
    }
}
