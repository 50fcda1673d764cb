/*
 * Reports email events as report entries. Each method runs only while isReportingEnabled is true.
 * It picks the TransactionType for the event, builds a status, size or attachment entry with that
 * entry type and passes it to addReportEntry. Attachment downloads derive their size and extension
 * from the file, using getFileExtension.
 */
package com.pelvitec.Z7.service.reporting.eas.reporting;

import com.pelvitec.Z7.service.reporting.ReportHelper;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.mapping.TransactionType;
import com.pelvitec.Z7.service.reporting.entry.base.ReportAttachmentEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportEmailSizeEntry;
import com.pelvitec.Z7.service.reporting.entry.base.ReportStatusEntry;
import com.pelvitec.asimov.reporting.IReportHandler;

import java.io.File;

/**
 * Class to handle all {@link TransactionType#EMAIL Email} related stuff<br>
 * 
 */
public class EmailReportHelper extends ReportHelper {

    public EmailReportHelper(IReportHandler reportHandler) {
        super(reportHandler);
    }

    public void reportDeleted(ReportStatus status) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportStatusEntry(
                    TransactionType.EMAIL_DELETE.getEntryType())
                    .setStatus(status));
        }
    }

    public void reportEmailSent(ReportStatus status, long size) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportEmailSizeEntry(
                    TransactionType.EMAIL_SENT.getEntryType()).setStatus(status)
                    .setSize(size));
        }
    }

    /**
     * Reply and forward take an int size and email sent takes a long; all three write a
     * ReportEmailSizeEntry.
     */
    public void reportEmailReply(ReportStatus status, int size) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportEmailSizeEntry(
                    TransactionType.EMAIL_REPLY.getEntryType()).setStatus(
                    status).setSize(size));
        }
    }

    public void reportEmailForward(ReportStatus status, int size) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportEmailSizeEntry(
                    TransactionType.EMAIL_FORWARD.getEntryType()).setStatus(
                    status).setSize(size));
        }
    }
    
    /**
     * The extension is passed as given, unlike downloads, where getFileExtension takes it from the
     * file name.
     */
    public void reportEmailAttachmentSent(ReportStatus status, long size, String fileExtension) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportAttachmentEntry(
                    TransactionType.EMAIL_ATTACHMENT_SENT.getEntryType())
                    .setStatus(status).setSize(size).setType(fileExtension));
        }
    }
    
    public void reportUpdated(ReportStatus status, boolean isOpen) {
        if (isReportingEnabled()) {
            // One method covers both read states: true writes EMAIL_MARK_READ and false writes
            // EMAIL_MARK_UNREAD.
            addReportEntry(new ReportStatusEntry((isOpen) ? 
                    TransactionType.EMAIL_MARK_READ.getEntryType() :
                        TransactionType.EMAIL_MARK_UNREAD.getEntryType())
                    .setStatus(status));
        }
    }

    public void reportEmailReadMore(ReportStatus status) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportStatusEntry(
                    TransactionType.EMAIL_READ_MORE.getEntryType())
                    .setStatus(status));
        }
    }

    public void reportNewEmail(ReportStatus status) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportStatusEntry(
                    TransactionType.EMAIL_NEW_MAIL.getEntryType())
                    .setStatus(status));
        }
    }

    public void reportNewEmailFolderReceived(ReportStatus status) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportStatusEntry(
                    TransactionType.EMAIL_NEW_FOLDER.getEntryType())
                    .setStatus(status));
        }
    }
    
    public void reportAttachmentDownloaded(ReportStatus status, File contentFile) {
        if (isReportingEnabled()) {
            // A null file is still reported, with size 0 and an empty extension.
            long size = (contentFile == null) ? 0 : contentFile.length();
            addReportEntry(new ReportAttachmentEntry(
                    TransactionType.EMAIL_DOWNLOAD_ATTACHMENT.getEntryType())
                    .setStatus(status).setSize(size).setType(getFileExtension(contentFile)));
        }
    }
    
    public void reportEmailMove(ReportStatus status) {
        if (isReportingEnabled()) {
            addReportEntry(new ReportStatusEntry(
                    TransactionType.EMAIL_MOVE.getEntryType())
                    .setStatus(status));
        }        
    }
    
    /**
     * Returns the text after the last dot of the file name, or an empty string for a null file, a
     * name shorter than two characters, or a name with no dot.
     */
    private String getFileExtension(File contentFile){
        String extension = "";
        if (contentFile != null){
            String name = contentFile.getName();
            // Example: "report.tar.gz" gives "gz", ".x" gives "x", "a." gives "" and "notes" gives
            // "".
            if (name.length() > 1){
                int i = name.lastIndexOf('.');
                if (i >= 0)
                    extension = name.substring(i + 1);
            }
        }
        return extension;
    }
}
