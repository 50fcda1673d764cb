package com.pelvitec.Z7.service.eas.task;

/**
 * Callback for the end of a folder sync; cancelled tells whether the sync was stopped early.
 */
public interface EasFolderSyncListener {
    
    /**
     * <p>This is called after folder sync is finished.</p>
     */
    public void folderSyncFinished(final boolean cancelled);
}
