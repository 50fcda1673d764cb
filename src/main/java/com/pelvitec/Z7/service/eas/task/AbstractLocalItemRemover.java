/*
 * Removes and returns the first list entry that a subclass's accept test matches, or null when
 * none matches; only that one entry is taken, so any duplicates stay in the list.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractLocalItemRemover {
    
    protected SyncCollection removeFromList(List<SyncCollection> localDeletes) {
        Iterator<SyncCollection> i = localDeletes.iterator();
        while (i.hasNext()) {
            SyncCollection item = i.next();
            if (accept(item)) {
                i.remove();
                return item;
            }
        }
        return null;
    }
    
    protected abstract boolean accept(SyncCollection item);
}
