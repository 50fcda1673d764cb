/*
 * Maps string keys to string keys in a preferences store and batches writes. put and remove stage
 * changes in one editor that is opened lazily. Nothing is persisted until save commits that editor
 * and drops it. Reads go to the store directly.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import com.pelvitec.Z7.service.eas.dao.IKeyMap;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;

/**
 * Uses {@link Z7DBSharedPreferences} to persist key mapping.
 */
public class Z7PersistentKeyMap implements IKeyMap<String, String> {

    private Z7DBSharedPreferences mStore;
    private Z7DBPrefsEditor mEditor;

    public Z7PersistentKeyMap(Z7DBSharedPreferences storage) {
        mStore = storage;
    }

    @Override
    public String getMappedKey(String key) {
        return mStore.getString(key, null);
    }

    @Override
    public void put(String key, String mappedKey) {
        openSession();
        mEditor.putString(key, mappedKey);
    }

    @Override
    public String remove(String key) {
        String mappedKey = getMappedKey(key);
        // Nothing is staged when the store has no entry and no editor is open. With an editor
        // open, the removal is staged anyway, since the key may have been put in that session.
        if (mappedKey != null || mEditor != null) {
            openSession();
            mEditor.remove(key);
        }
        return mappedKey;
    }

    public void save() {
        if (mEditor != null) {
            mEditor.commit();
            // Dropping the editor makes the next put or remove open a fresh one.
            mEditor = null;
        }
    }

    private void openSession() {
        if (mEditor == null) {
            mEditor = mStore.edit();
        }
    }

}
