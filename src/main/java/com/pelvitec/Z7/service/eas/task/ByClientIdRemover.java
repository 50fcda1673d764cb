/*
 * Takes out of a pending local-delete list the first entry whose client id equals the given one;
 * with TextUtils.equals, a null id matches an entry whose client id is also null.
 */
package com.pelvitec.Z7.service.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.List;

public class ByClientIdRemover extends AbstractLocalItemRemover {
    
    private String mCriteria;

    public SyncCollection remove(String clientId, List<SyncCollection> localDeletes) {
        mCriteria = clientId;
        return removeFromList(localDeletes);
    }

    protected boolean accept(SyncCollection item) {
        return TextUtils.equals(mCriteria, item.getClientId());
    }
}
