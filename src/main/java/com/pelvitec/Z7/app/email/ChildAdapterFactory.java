package com.pelvitec.Z7.app.email;

import android.widget.ListAdapter;

/**
 * Allows creation of the adapter to show in the "child pane".
 */
public interface ChildAdapterFactory {
    
    /**
     * Create the adapter to show in the "child pane" for the given folder
     */
    public ListAdapter create(String folderId);
    
}
