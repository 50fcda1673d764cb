/*
 * Specializes item identifiers for folders: getDataType always returns the folder data type, and
 * each concrete subclass reports whether its folder is predefined.
 */
package com.pelvitec.sync;

public abstract class Z7SyncFolderIdentifier extends Z7SyncItemIdentifier
{
    public Z7SyncFolderIdentifier()
    {

        super();
    }

    public short getDataType()
    {
        return Z7SyncCommon.Z7_SYNC_DATA_TYPE_FOLDER;
    }

    public abstract boolean isFolderPredefined();
}
