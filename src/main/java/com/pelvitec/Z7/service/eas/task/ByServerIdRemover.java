/*
 * Takes out of the pending local-delete list the first entry with the same server id as a local
 * change response and returns it, or null if none matches; a null server id matches an entry whose
 * server id is also null.
 */
package com.pelvitec.Z7.service.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.protocol.entity.BaseCommandResponse;
import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.List;

public class ByServerIdRemover extends AbstractLocalItemRemover {
    
    private String mCriteria;

    public SyncCollection remove(BaseCommandResponse localChange, List<SyncCollection> localDeletes) {
        mCriteria = localChange.getServerId();
        return removeFromList(localDeletes);
    }

    protected boolean accept(SyncCollection item) {
        return TextUtils.equals(mCriteria, item.getServerId());
    }
}
