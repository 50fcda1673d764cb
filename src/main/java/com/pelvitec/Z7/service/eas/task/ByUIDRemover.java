/*
 * Takes out of the pending local-delete list the first calendar event whose UID equals the local
 * id of an add response, returning it or null.
 */
package com.pelvitec.Z7.service.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.protocol.entity.AddResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;

import java.util.List;

public class ByUIDRemover extends AbstractLocalItemRemover {
    
    private String mCriteria;

    public SyncCollection remove(AddResponse localAdd, List<SyncCollection> localDeletes) {
        mCriteria = localAdd.getLocalId();
        return removeFromList(localDeletes);
    }

    protected boolean accept(SyncCollection item) {
        // Every entry reached in the scan must be an EasCalendarEvent, or this cast throws.
        return TextUtils.equals(mCriteria, ((EasCalendarEvent)item).getUid());
    }
}
