/*
 * Holds a mail folder's account, names, parent link, special-folder number and sync flag as public
 * fields filled by one constructor.
 */
package com.pelvitec.Z7.service.persistence;

public class Z7EmailFolder {
    public static final String TAG = "ANMailFolder";
    public int m_localId = 0;
    public int m_accountId;
    public int m_localParentFolderId = LOCAL_PARENT_FOLDER_ID_NONE;

    public static final int LOCAL_PARENT_FOLDER_ID_NONE = -1;
    public int m_specialFolderId = 0;

    public String m_folderName = "";
    public boolean m_keptSync = true;

    public Z7EmailFolder(int accountId, String folderName, int localParentFolderId, int specialFolderId, boolean isKeptInSync) {

        m_accountId = accountId;
        // The field initializer's 0 is replaced here with -1 for new folders.
        m_localId = -1;
        m_keptSync = isKeptInSync;
        m_specialFolderId = specialFolderId;
        m_localParentFolderId = localParentFolderId;
        m_folderName = folderName;
    }
}
