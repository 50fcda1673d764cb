/*
 * Describes the read-only view of one email message: identity and folder, sender and recipients,
 * subject, preview and bodies, attachment access, meeting and conversation data. Recipient selects
 * which recipient field getRecipient and hasRecipient look at. EmailDataImpl supplies these values
 * from a database cursor row, with lazily loaded attachment and meeting data.
 */
package com.pelvitec.Z7.common.pim;

import java.util.Date;
import java.util.List;

public interface EmailData {

	public abstract long getId();

	public abstract String getReplyTo();

	public abstract int getFolderId();

	/**
	 * @return the specialFolderId
	 */
	public abstract int getSpecialFolderId();

	public abstract int getAccountId();

    public abstract int getShowAction();

	public abstract short getAttachmentCount();

	public abstract boolean hasAttachments();

	/**
	 * readFromCache chooses between returning a list that has already been loaded and loading it
	 * afresh.
	 */
	public abstract List<AttachmentData> getAttachments(boolean readFromCache);

	public abstract List<AttachmentData> getEmbeddedAttachments(boolean readFromCache);

	public abstract AttachmentData getAttachment(long index);

	public abstract int getImportance();

	public abstract String getFromAddress();

	public abstract String getSenderAddress();

	public abstract String getSubject();

	public abstract String getPreview();

	public abstract boolean hasPlainPart();

	public abstract String getPlainBody();

	public abstract boolean hasHtmlPart();

	public abstract String getHtmlBody();

	int getMissingHtmlBodySize();

	public abstract boolean isUnread();

	public abstract int getFollowUpStatus();

	public abstract Date getSentDate();

	public abstract int getMissingBodySize();

	public abstract boolean isCompletelyDownloaded();

	public abstract String getRecipient(Recipient recipientType);

	public abstract boolean hasRecipient(Recipient recipientType);

	public abstract boolean isMeetingRequest();

	public abstract MeetingRequestData getMeetingRequest();

	/**
	 * @return the conversationId
	 */
	public abstract String getConversationId();

	/**
	 * @return the conversationIndex
	 */
	public abstract byte[] getConversationIndex();

	/**
	 * check whether it is Voicemail
	 * @return true: Voicemail, false: not Voicemail
	 */
	public abstract boolean isVoicemail();

	public abstract String getFolderName();

	/**
	 * TO, CC and BCC each map to a separate stored recipient string.
	 */
	public static enum Recipient {TO, CC, BCC};
}
