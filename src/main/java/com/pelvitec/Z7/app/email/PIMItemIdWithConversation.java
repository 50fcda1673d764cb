package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.api.pim.PIMItemId;

/**
 * A version of PIMItemId which includes conversation information.
 */
public class PIMItemIdWithConversation extends PIMItemId {
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change must be made to
	 * both.
	 */
	public static final Parcelable.Creator<PIMItemIdWithConversation> CREATOR = new Parcelable.Creator<PIMItemIdWithConversation>() {
		@Override
		public PIMItemIdWithConversation createFromParcel(Parcel source) {
			long id = source.readLong();
			int folder = source.readInt();
			int account = source.readInt();
			// readString may give null, so conversationId can be null.
			String conversationId = source.readString();
			int messageCount = source.readInt();
			int messagePosition = source.readInt();
			int unreadCount = source.readInt();

			return new PIMItemIdWithConversation(id, folder, account,
					conversationId, messageCount, messagePosition, unreadCount);
		}

		@Override
		public PIMItemIdWithConversation[] newArray(int size) {
			return new PIMItemIdWithConversation[size];
		}
	};

	private final String conversationId;
	private final int messageCount;
	private final int messagePosition;
	private final int unreadCount;
	
	/**
	 * conversationMessageCount and positionInConversation use -1 for unknown.
	 */
	public PIMItemIdWithConversation(long id, int folderId, int accountId,
			String conversationId, int conversationMessageCount,
			int positionInConversation, int unreadCount) {
		super(id, folderId, accountId);
		this.conversationId = conversationId;
		this.messageCount = conversationMessageCount;
		this.messagePosition = positionInConversation;
		this.unreadCount = unreadCount;
	}

	/**
	 * Create a PIMItemIdWithConversation from a Cursor.
	 * 
	 * @param c the cursor
	 * @param conversationMessageCount the total number of messages in this message's conversation
	 * @param positionInConversation the position within the conversation or -1 if unknown
	 * @param unreadCount the total number of unread messages within this message's 
	 *        conversation.
	 */
	public PIMItemIdWithConversation(Cursor c, int conversationMessageCount,
			int positionInConversation, int unreadCount) {
		super(c);

		// Throws IllegalArgumentException if the cursor lacks a "conversation_id" column.
		this.conversationId = c.getString(c
				.getColumnIndexOrThrow("conversation_id"));
		this.messageCount = conversationMessageCount;
		this.messagePosition = positionInConversation;
		this.unreadCount = unreadCount;
	}

	/**
	 * @return the unique id of the conversation this item belongs to.
	 */
	public String getConversationId() {
		return conversationId;
	}

	/**
	 * Get the number of messages in this conversation.
	 * 
	 * @return the number of messages in this conversation or -1 if unknown.
	 */
	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * Get the position of the message within the conversation this item belongs
	 * to.
	 * <p>
	 * 0 would mean the first message in the conversation, -1 means the position
	 * is not known.
	 * 
	 * @return the position of this message in the conversation or -1 if not
	 *         known.
	 */
	public int getMessagePosition() {
		return messagePosition;
	}
	
	/**
	 * Returns the number of unread messages in the conversation this item belongs to.
	 * 
	 * @return the number of unread messages in the conversation this item belongs to
	 */
	public int getUnreadCount() {
		return unreadCount;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base-class fields are written here through getters, in the order CREATOR reads them
		// back.
		dest.writeLong(getId());
		dest.writeInt(getFolder());
		dest.writeInt(getAccount());
		dest.writeString(conversationId);
		dest.writeInt(messageCount);
		dest.writeInt(messagePosition);
		dest.writeInt(unreadCount);
	}
}
