package com.pelvitec.Z7.app.email;

/**
 * Allows injection of cursors for searching.
 */
public interface ConversationItemCursorFactory {
    
    /**
     * Returns the CursorFactory used to search within the named folder.
     */
    public CursorFactory create(String folderName);

}
