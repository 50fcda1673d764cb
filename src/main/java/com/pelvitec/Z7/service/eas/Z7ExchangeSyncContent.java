/*
 * Extends the sync content with a side map that ties each queued new, deleted or changed item to
 * its change-log Z7SyncItem. The add and remove overrides update the base lists and this map
 * together, so the entries stay in step with the queued items. addChanges copies another Z7
 * content's items along with their change-log entries, and removeChanges drops both.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.sync.Z7SyncItem;

import java.util.IdentityHashMap;
import java.util.List;

public class Z7ExchangeSyncContent<T extends SyncCollection> extends ExchangeSyncContent<T> {
    /**
     * IdentityHashMap compares keys with ==, so a lookup finds an entry only for the very instance
     * that was added; equal but distinct items get separate entries.
     */
    private IdentityHashMap<SyncCollection, Z7SyncItem> mChangeLogItems = new IdentityHashMap<SyncCollection, Z7SyncItem>();
    
    public Z7SyncItem getChangeLogItem(SyncCollection item) {
        return  mChangeLogItems.get(item);
    }
    
    public void addChangeLogItem(SyncCollection item, Z7SyncItem changeLogItem) {
        mChangeLogItems.put(item, changeLogItem);
    }
    
    public Z7SyncItem removeChangeLogItem(SyncCollection item) {
        return mChangeLogItems.remove(item);
    }
    
    @Override
    public void addChanges(ExchangeSyncContent<T> changes) {
        // A plain ExchangeSyncContent carries no change-log items, so it is merged by the base
        // class alone.
        if(changes instanceof Z7ExchangeSyncContent) {
            // Merging a content into itself does nothing.
            if(changes != this) {
                Z7ExchangeSyncContent<? extends T> z7Changes = (Z7ExchangeSyncContent<? extends T>)changes;               
                for(T item : z7Changes.getNewItems()) {
                    addNewItem(item);
                    // If the source holds no entry for the item, a null value is stored under it.
                    mChangeLogItems.put(item, z7Changes.getChangeLogItem(item));
                }
                for(T item : z7Changes.getDeleted()) {
                    addDeleted(item);
                    mChangeLogItems.put(item, z7Changes.getChangeLogItem(item));
                }
                for(T item : z7Changes.getChanged()) {
                    addUpdate(item);
                    mChangeLogItems.put(item, z7Changes.getChangeLogItem(item));
                }
            }
        }
        else {
            super.addChanges(changes);
        }
    }
    
    @Override
    public void removeChanges(ExchangeSyncContent<T> changes) {
        if(changes != null) {
            // Removing another content goes through the overridden bulk removes, which also drop
            // the matching map entries.
            if(changes != this) {
                removeNewItems(changes.getNewItems());
                removeDeleted(changes.getDeleted());
                removeUpdates(changes.getChanged());
            }
            else {
                // Removing a content from itself empties the whole map before the base class
                // clears the lists.
                mChangeLogItems.clear();
                super.removeChanges(changes);
            }
        }
    }
    
    /**
     * Appends directly to the list returned by getNewItems; a null changeLogItem is stored as a
     * null value. addDeleted and addUpdate below follow the same pattern.
     */
    public void addNewItem(T msg, Z7SyncItem changeLogItem) {
        getNewItems().add(msg);
        mChangeLogItems.put(msg, changeLogItem);
    }
    
    @Override
    public void removeNewItem(T msg) {
        super.removeNewItem(msg);
        mChangeLogItems.remove(msg);
    }
    
    @Override
    public void removeNewItems(List<T> msgs) {
        // A null list changes nothing; the map entries are removed before the base class removes
        // the items.
        if(msgs != null) {
            for(T item : msgs) {
                mChangeLogItems.remove(item);
            }
            super.removeNewItems(msgs);
        }
    }
    
    public void addDeleted(T deletedItem, Z7SyncItem changeLogItem) {
        getDeleted().add(deletedItem);
        mChangeLogItems.put(deletedItem, changeLogItem);
    }
    
    @Override
    public void removeDeleted(T deletedItem) {
        super.removeDeleted(deletedItem);
        mChangeLogItems.remove(deletedItem);
    }
    
    @Override
    public void removeDeleted(List<T> items) {
        if(items != null) {
            for(T item : items) {
                mChangeLogItems.remove(item);
            }
            super.removeDeleted(items);
        }
    }
    
    public void addUpdate(T changedItem, Z7SyncItem changeLogItem) {
        getChanged().add(changedItem);
        mChangeLogItems.put(changedItem, changeLogItem);
    }
    
    @Override
    public void removeUpdate(T changedItem) {
        super.removeUpdate(changedItem);
        mChangeLogItems.remove(changedItem);
    }
    
    @Override
    public void removeUpdates(List<T> items) {
        if(items != null) {
            for(T item : items) {
                mChangeLogItems.remove(item);
            }
            super.removeUpdates(items);
        }
    }

}
