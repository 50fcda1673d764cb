package com.pelvitec.eas.protocol.entity;

/**
 * An instance of this class contains the necessary data to perform a single Move Items operation.
 */
public class MoveItemDTO {
	// message id for the source side of the message
	private final String		mSourceMessageId;
	// the source folder of the intended move
	private final String		mSourceFolderId;

	// the destination folder id for the message
	private final String		mDestintationFolderId;

	/**
	 * All fields are final and set only here, so an instance never changes. No argument is
	 * checked, so nulls pass through to the getters.
	 */
	public MoveItemDTO(String sourceMessageId, String sourceFolderId, String destinationFolderId) {
		super();
		this.mSourceMessageId = sourceMessageId;
		this.mSourceFolderId = sourceFolderId;
		this.mDestintationFolderId = destinationFolderId;
	}

	public String getSourceMessageId() {
		return this.mSourceMessageId;
	}

	public String getSourceFolderId() {
		return this.mSourceFolderId;
	}

	public String getDestinationFolderId() {
		return this.mDestintationFolderId;
	}
}
