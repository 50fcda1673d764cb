/*
 * Wraps a Z7PersistentKeyMap so that every put and remove is committed at once through save, while
 * lookups pass straight through.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import com.pelvitec.Z7.service.eas.dao.IKeyMap;

/**
 * @see Z7PersistentKeyMap
 */
public class Z7ManagedPersistentKeyMap implements IKeyMap<String, String> {

    private Z7PersistentKeyMap mWrapped;

    public Z7ManagedPersistentKeyMap(Z7PersistentKeyMap wrapped) {
        mWrapped = wrapped;
    }

    @Override
    public String getMappedKey(String key) {
        return mWrapped.getMappedKey(key);
    }

    @Override
    public void put(String key, String mappedKey) {
        mWrapped.put(key, mappedKey);
        // Committing after each change keeps no staged edits pending in the wrapped map.
        mWrapped.save();
    }

    @Override
    public String remove(String key) {
        String mappedKey = mWrapped.remove(key);
        mWrapped.save();
        return mappedKey;
    }

}
