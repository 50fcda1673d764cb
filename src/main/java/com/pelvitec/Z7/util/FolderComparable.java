package com.pelvitec.Z7.util;

/**
 * Prepare a mail folder to be sorted for display.
 */
public interface FolderComparable {
    /**
     * Return the folder type if the folder is a special folder.
     * 
     * @return the special folder id
     */
    public int getSpecialId();

    /**
     * Return the name of this mail folder.
     * 
     * @return the folder name
     */
    public String getFolderName();
}
