package com.pelvitec.sync;

public abstract class Z7SyncFolderIdentifier extends Z7SyncItemIdentifier
{
    public Z7SyncFolderIdentifier()
    {

        super();
    }

    /**
     * Reports data type 1 for every subclass that does not override this.
     */
    public short getDataType()
    {
        return 1;
    }

    public abstract boolean isFolderPredefined();
}
