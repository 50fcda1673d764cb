package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

/**
 * A Z7Folder represents a generic folder ( folders are used in Email, Calendar Events, Feeds ...) . 
 * 
 */
public class Z7Folder extends Z7SyncItemData
{
    /**
     * The default constructor of a Z7Folder object.
     */
    public Z7Folder()
    {
        super();
    }

    /**
     * The constructor of a Z7Folder with specific size.
     */
    public Z7Folder(int size)
    {
        super(size);
    }

    /**
     * The constructor of a Z7Folder from an existing IntArrayMap.
     */
    public Z7Folder(IntArrayMap obj)
    {
        super(obj);
    }

    /**
     * Set the name of this folder.
     */
    public Z7Result setFolderName(String folderName)
    {
        // Overwrites any earlier name under the folder-name key and always returns Z7_OK.
        put(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME,folderName); 
        
        return Z7Result.Z7_OK;
    }

    /**
     * Retrieve the name of this folder.
     */
    public String getFolderName()
    {
        // Throws ClassCastException if a non-String value sits under the name key.
        return (String)get(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME);
    }

    /**
     * Test whether the name of this folder is present in the folder. 
     */
    public boolean hasFolderName()
    {
        return containsKey(Z7Constants.Z7_KEY_SYNC_FOLDER_NAME);
    }
    
     /**
      * Identifies whether a folder is a predefined system folder or 
     * a user created folder. Folder IDs from 0 to 100 are system predefined.
     */
    public static boolean isPredefinedFolderId(int nFolderId)
    {
        // The range is inclusive: 0 and 100 are predefined, while -1 and 101 are not.
        return(nFolderId >= 0 && nFolderId <= 100); 
    }
    
    /**
     * True only for predefined ids other than 0, 1, 3, 5 and 6. Example: 2 and 100 give true,
     * while 5 and 101 give false.
     */
    public static boolean isNeverSyncPredefindedFolderId(int nFolderId)
    {
        boolean isPredefined =  isPredefinedFolderId(nFolderId);
        
        return (isPredefined) ? (nFolderId != 0 && nFolderId != 1 && nFolderId != 3 && nFolderId != 5 && nFolderId != 6) : false;
    } 
    public Z7Result applyAdds(Z7Folder adds)
    {
        return Z7Result.Z7_OK;
    }
    public Z7Result applyDeletes(Z7Folder deletes)
    {
        return Z7Result.Z7_OK;
    }
    /**
     * Copies each entry of the given folder over this one by key. Null values in the source are
     * skipped, so they never clear a key here. A null folder changes nothing and returns Z7_OK.
     */
    public Z7Result applyUpdates(Z7Folder z7Folder)
    {
        Z7Result retcode;
        
        if (z7Folder == null)
        {
            retcode =  Z7Result.Z7_OK;        
        }
        else
        {        
            int nTmp;
            Object newObj;
            int nTmpKey;
            
            nTmp = z7Folder.size();
            
            for(int i=0; i< nTmp; i++)
            {              
                newObj = z7Folder.getAt(i);
                
                if (newObj != null)
                {
                    nTmpKey = z7Folder.getKeyAt(i);                
                    
                    put(nTmpKey, newObj);
                }
            }
            
            retcode = Z7Result.Z7_OK;        
        }
        
        return retcode;
    }
    public boolean isValidObject()
    {
        return super.isValidObject();
    }
}
