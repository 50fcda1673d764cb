package com.pelvitec.sync;

/** Data object representing information about a <code>Z7SyncItem</code> object. 
 * 
 */
public class Z7SyncItemInfo
{
    private Z7SyncItemIdentifier    m_identifier;
    private Z7SyncItemChangeKey     m_changeKey;
    
    /**
     * Both references are stored as given, without copies. Null is accepted for either.
     */
    public Z7SyncItemInfo(Z7SyncItemIdentifier identifier, Z7SyncItemChangeKey changeKey)
    {
        m_identifier = identifier;
        m_changeKey = changeKey;
    }
    
    /** Returns the native identifier of this sync item. */
    public Z7SyncItemIdentifier getIdentifier()
    {
        return m_identifier;
    }

    /** Returns the change key of this sync item. */
    public Z7SyncItemChangeKey getChangeKey()
    {
        return m_changeKey;
    }
}
