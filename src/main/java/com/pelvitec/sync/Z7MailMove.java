package com.pelvitec.sync;

import com.pelvitec.util.IntArrayMap;

/**
 * Mail move item. Mail requires more info (the folder name) than what's
 * captured in Z7Folder, so it is carried here.
 */
public class Z7MailMove extends Z7Mail
{
    /**
     * Stays null until setFolderName is called.
     */
    protected String folderName = null;

    public Z7MailMove()
    {
        super();
    }

    public Z7MailMove(int capacity)
    {
        super(capacity);
    }

    public Z7MailMove(IntArrayMap map)
    {
        super(map);
    }

    public void setFolderName(String fName)
    {
        this.folderName = fName;
    }

    public String getFolderName()
    {
        return folderName;
    }        
    
}
