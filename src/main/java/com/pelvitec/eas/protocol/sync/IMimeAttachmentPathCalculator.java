package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.protocol.entity.EmailMessage;

import java.io.File;

/**
 * This class is used to tell the Parser where attachments are to be stored.
 * One implementation typically would associate the file with a
 * <code>Attachment</code> object already present in the database.
 */

public interface IMimeAttachmentPathCalculator {
    /**
     * Returns the File where an attachment's data is to be saved.
     * @param m the EmailMessage whose attachment data is to be saved
     * @param partId the attachment's part ID
     * @return the File where the data is to be stored
     */
    public abstract File getAttachmentPath(EmailMessage m, String partId);
    
    
    /**
     * Returns the File where an attachment's data is to be saved.
     * This method override is to support permanent download on external storage.
     * @param m the EmailMessage whose attachment data is to be saved
     * @param partId the attachment's part ID
     * @return the File where the data is to be stored
     */
    public abstract File getExternalAttachmentPath(EmailMessage m, String partId);
}
