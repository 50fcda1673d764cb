package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.StringUtils;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class implements a Z7Mail object
 * 
 */
public class Z7Mail
extends Z7SyncItemData
implements Comparable, Z7MailConstants
{
    /** Log4j based logger */
	private static final Logger m_logger = Logger.getLogger(Z7Mail.class.getName());

	/** Standard mail flags */
	private Z7MailFlags m_flags;

	/** Mail ID */
	private String m_id;

	// Constructors
	public Z7Mail()
	{
		super();
	}

	/**
	 * The capacity is passed to the base class.
	 */
	public Z7Mail(int initialCapacity)
	{
		super(initialCapacity);
	}

	/**
	 * This builds the mail on an existing attribute map, passed to the base class.
	 */
	public Z7Mail(IntArrayMap attrMap)
	{
		super(attrMap);
	}

	// Get/set methods
	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		// The ID is held in a field outside the attribute map, so isValidObject never checks it.
		m_id = id;
	}

	public Z7MailFlags getFlags()
	{
		return m_flags;
	}

	public void setFlags(Z7MailFlags flags)
	{
		// The flags are held in a field outside the attribute map and are not part of
		// isValidObject.
		m_flags = flags;
	}

	/** @see #getMessageType */
	public Z7Result setMessageType(short type)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE, new Short(type));
		return Z7Result.Z7_OK;
	}

	/** This gets the message type, 0 if not set.
	 *  @see #setMessageType
	 */
	public short getMessageType()
	{
		// When the attribute is absent, 0 is returned, so a stored 0 cannot be told apart from a
		// missing one. Use hasMessageType to tell them apart.
		return this.getShort(Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE,
				(short) 0);
	}

	/** This checks if there is a message type attribute.
	 *  @return boolean
	 */
	public boolean hasMessageType()
	{
		return (containsKey(Z7Constants.Z7_KEY_MAIL_MESSAGE_TYPE));
	}

	/** This sets the subject attribute.
	 *  @param subject
	 *  @return Z7Result
	 */
	public Z7Result setSubject(String subject)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_SUBJECT, subject);
		return Z7Result.Z7_OK;
	}

	/** This gets the subject attribute. 
	 *  @return String
	 */
	public String getSubject()
	{
		return this.getString(Z7Constants.Z7_KEY_MAIL_SUBJECT);
	}

	/** This gets the partial subject attribute for printing.
	 *  If the subject line is less than 10 chars, just return the string.
	 *  Otherwise, return <first 7 chars> + "..." + <last 3 chars>
	 * 
	 *  @return String
	 */
	public String getPrintableSubject()
	{
		// return reduced subject for debug printing
		String subject = this.getSubject();
		// A null subject and an empty subject are handled the same way and both come back as "".
		int len = (subject == null) ? 0 : subject.length();

		if (len == 0)
		{
			subject = "";
		}
		else if (len < 10) {}
		else
		{
			// first 7, then "...", then last 3
			subject = subject.substring(0, 7) + "..." + subject.substring(len - 3);
		}

		return subject;
	}

	/** This checks if there is a subject attribute.
	 *  @return boolean
	 */
	public boolean hasSubject()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_SUBJECT));
	}

	/** This sets the body for the mail object
	 *  @param body
	 *  @return Z7Result
	 */
	public Z7Result setBody(String body)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_BODY, body);
		return Z7Result.Z7_OK;
	}

	/** This gets the body for the mail object
	 *  @return String
	 */
	public String getBody()
	{
		return this.getString(Z7Constants.Z7_KEY_MAIL_BODY);
	}

	/** This checks if there is a body attribute.
	 *  @return boolean
	 */
	public boolean hasBody()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_BODY));
	}

	/** This sets the content type for the mail object
	 * 
	 *  @param content
	 *  @return Z7Result
	 */
	public Z7Result setContentType(String content)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE, content);
		return Z7Result.Z7_OK;
	}

	/** This gets the content type for the mail object
	 *  @return String
	 */
	public String getContentType()
	{
		return this.getString(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE);
	}

	/** This checks if there is a content type attribute.
	 *  @return boolean
	 */
	public boolean hasContentType()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE));
	}

	/** This adds an available content type for the mail object
	 * 
	 *  @param content
	 *  @return Z7Result
	 */
	public Z7Result addAvailableContentType(String content)
	{
		// The list is created and stored on first use. Later calls append to it without checking
		// for duplicates.
		List list = this.getList(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES);
		if (list == null)
		{
			list = new ArrayList();
			this.put(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES, list);
		}

		list.add(content);
		return Z7Result.Z7_OK;
	}

	/** This checks if a content type is available.
	 * 
	 *  @param content
	 *  @return boolean
	 */
	public boolean isContentTypeAvailable(String content)
	{
		List list = this.getList(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES);
		if (list != null)
		{
			for (int i = 0; i < list.size(); i++)
			{
				// The match is exact and case-sensitive. A null content throws once the list has
				// an entry, and an absent list returns false without touching content.
				if (content.equals((String)list.get(i)))
					return true;
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/** This gets the available content types for the mail object
	 *  @return List
	 */
	public List getAvailableContentTypes()
	{
		return this.getList(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES);
	}

	/** This checks if there is an available content types attribute.
	 *  @return boolean
	 */
	public boolean hasAvailableContentTypes()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES));
	}

	/** This sets the preview attribute.
	 *  @param preview
	 *  @return Z7Result
	 */
	public Z7Result setPreview(String preview)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_PREVIEW, preview);
		return Z7Result.Z7_OK;
	}

	/** This gets the preview attribute. 
	 *  @return String
	 */
	public String getPreview()
	{
		return this.getString(Z7Constants.Z7_KEY_MAIL_PREVIEW);
	}

	/** This checks if there is a preview attribute.
	 *  @return boolean
	 */
	public boolean hasPreview()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_PREVIEW));
	}

	/** This sets the delivery time for the mail object
	 *  @see #getDeliveryTime
	 */
	public Z7Result setDeliveryTime(Date date)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME, date);
		return Z7Result.Z7_OK;
	}

	/** This gets the delivery time for the mail object
	 *  @return Date
	 */
	public Date getDeliveryTime()
	{
		return this.getDate(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME);
	}

	/** This checks if there is a delivery time attribute.
	 *  @return boolean
	 */
	public boolean hasDeliveryTime()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME));
	}

	/** This sets whether the mail object is unread.
	 */
	public Z7Result setUnread(boolean unread)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_UNREAD, new Boolean(unread));
		return Z7Result.Z7_OK;
	}

	/** This gets whether this mail object is unread. Defaults to true
	 *  if the attribute is not set.
	 */
	public boolean getUnread()
	{
		// A mail with no unread attribute is treated as unread.
		return this.getBoolean(Z7Constants.Z7_KEY_MAIL_UNREAD, true);
	}

	/** This checks if there is an unread attribute.
	 *  @see #getUnread
	 */
	public boolean hasUnread()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_UNREAD));
	}

	/**
	 * Sets the importance. Values above 5 are high, below 5 are low.
	 *
	 * @param importance Importance to be set.
	 */
	public Z7Result setImportance(short importance)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_IMPORTANCE, new Short(importance));
		return Z7Result.Z7_OK;
	}

	/**
	 * Gets the importance, 5 (normal) if not set.
	 *
	 * @return the importance
	 */
	public short getImportance()
	{
		// Importance 5 is normal. An unset value reads as 5, so it is neither high nor low.
		return this.getShort(Z7Constants.Z7_KEY_MAIL_IMPORTANCE, (short) 5);
	}

	/**
	 * Checks if the importance attribute is set
	 * 
	 * @return TRUE if importance attribute exists
	 */
	public boolean hasImportance()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_IMPORTANCE));
	}

	/**
	 * Checks if the importance of this mail is above normal.
	 */
	public boolean isHighImportance()
	{
		// Only values strictly above 5 count, so 5 itself is not high.
		return getImportance() > 5;
	}

	/**
	 * Checks if the importance of this mail is below normal.
	 */
	public boolean isLowImportance()
	{
		// Only values strictly below 5 count, so 5 itself is not low.
		return getImportance() < 5;
	}

	/**
	 * Checks if the given importance value is above normal.
	 *
	 * @param importance importance property value
	 */
	static public boolean isHighImportance(short importance)
	{
		// This applies the same threshold as the instance method to a raw value that has not been
		// stored on a mail.
		return importance > 5;
	}

	/**
	 * Checks if the given importance value is below normal.
	 *
	 * @param importance importance property value
	 */
	static public boolean isLowImportance(short importance)
	{
		// This uses the same threshold as the instance method, strictly below 5.
		return importance < 5;
	}

	/** Sets the id of the original mail message.
	 * 
	 *  @param origMsgId
	 *  @return Z7Result        
	 */
	public Z7Result setOriginalMessageId(int origMsgId)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID, new Integer(origMsgId));
		return Z7Result.Z7_OK;
	}

	/**
	 * Gets the id of the original mail message, 0 if not set.
	 * 
	 * @return int
	 */
	public int getOriginalMessageId()
	{
		// An unset ID reads as 0. Call hasOriginalMessageId to tell that apart from a stored 0.
		return this.getInt(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID, 0);
	}

	/**
	 * Checks if the original messageId attribute is set
	 * 
	 * @return TRUE iff the message ID attribute is set
	 */
	public boolean hasOriginalMessageId()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID));
	}

	/**
	 *  Sets the action taken on the original message.
	 * 
	 *  @param action
	 *  @return Z7Result
	 */

	public Z7Result setOriginalMessageAction(int action)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION, new Integer(action));
		return Z7Result.Z7_OK;
	}

	/**
	 *  Gets the action taken on the original message, 0 if not set.
	 * 
	 *  @return int
	 */
	public int getOriginalMessageAction()
	{
		return this.getInt(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION, 0);
	}

	/**
	 * Checks if the original msg action attribute is set
	 * 
	 * @return TRUE iff the msg action attribute is set
	 */
	public boolean hasOriginalMessageAction()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION));
	}

	/**
	 * Follow-up flag status
	 * 
	 * @param status Follow-up status
	 */
	public Z7Result setFollowUpStatus(int status)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS, new Integer(status));
		return Z7Result.Z7_OK;
	}

	/**
	 * Follow-up flag status, 0 if not set
	 * 
	 * @return int
	 */
	public int getFollowUpStatus()
	{
		return this.getInt(Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS, 0);
	}

	/**
	 * Checks if the follow-up status attribute is set
	 * 
	 * @return TRUE iff the follow-up attribute is set
	 */
	public boolean hasFollowUpStatus()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_FOLLOW_UP_STATUS));
	}

	/**
	 * Conversation ID from binary data, stored as a hex string.
	 * 
	 * @param conversationId conversation ID
	 *
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setConversationId(byte[] conversationId)
	{
		// The bytes are stored in hex form, so getConversationId returns a String whichever setter
		// was used.
		return setConversationId(StringUtils.toHexString(conversationId));
	}

	/**
	 * Conversation ID.
	 * 
	 * @param conversationId conversation ID
	 *
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setConversationId(String conversationId)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_CONVERSATION_ID, conversationId);
		return Z7Result.Z7_OK;
	}

	/**
	 * Conversation ID.
	 * 
	 * @return String conversationId
	 */
	public String getConversationId()
	{
		return getString(Z7Constants.Z7_KEY_MAIL_CONVERSATION_ID);
	}

	/**
	 * Checks if the conversation ID attribute is set
	 * 
	 * @return TRUE iff the attribute is set
	 */
	public boolean hasConversationId()
	{
		// Unlike most has* methods here, a key that is present but mapped to null counts as
		// absent.
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_CONVERSATION_ID) &&
				this.get(Z7Constants.Z7_KEY_MAIL_CONVERSATION_ID) != null);
	}

	/**
	 * Conversation index, binary.
	 * 
	 * @param conversationIndex conversation index
	 *
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setConversationIndex(byte[] conversationIndex)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_CONVERSATION_INDEX, conversationIndex);
		return Z7Result.Z7_OK;
	}

	/**
	 * Conversation index, binary.
	 * 
	 * @return byte[] conversationIndex
	 */
	public byte[] getConversationIndex()
	{
		// The cast throws ClassCastException if something other than a byte array was stored under
		// this key.
		return (byte[])this.get(Z7Constants.Z7_KEY_MAIL_CONVERSATION_INDEX);
	}

	/**
	 * Checks if the conversation index attribute is set
	 * 
	 * @return TRUE iff the attribute is set
	 */
	public boolean hasConversationIndex()
	{
		// A key mapped to null counts as absent, the same as for the conversation ID.
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_CONVERSATION_INDEX) &&
				this.get(Z7Constants.Z7_KEY_MAIL_CONVERSATION_INDEX) != null);
	}

	/**
	 * Read-receipt pending flag.
	 * 
	 * @param readReceiptPending read-receipt pending flag (boolean)
	 *
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setReadReceiptPending(boolean readReceiptPending)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING, new Boolean(readReceiptPending));
		return Z7Result.Z7_OK;
	}

	/**
	 * Read-receipt pending flag, false if not set.
	 * 
	 * @return read-receipt pending flag (boolean)
	 */
	public boolean getReadReceiptPending()
	{
		// An unset flag reads as false.
		return this.getBoolean(Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING,
				false);
	}

	/**
	 * Checks if the read-receipt pending attribute is set
	 * 
	 * @return TRUE iff the read-receipt pending attribute is set
	 */
	public boolean hasReadReceiptPending()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_READ_RECEIPT_PENDING));
	}

	/**
	 * Sets the "Omit Read Receipt" flag
	 * 
	 * @param omitReadReceipt omit read-receipt flag (boolean)
	 *
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setOmitReadReceipt(boolean omitReadReceipt)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT, new Boolean(omitReadReceipt));
		return Z7Result.Z7_OK;
	}

	/**
	 * Gets the "Omit Read Receipt" flag, false if not set
	 * 
	 * @return omit read-receipt boolean flag
	 */
	public boolean omitReadRceipt()
	{
		// An unset flag reads as false.
		return this.getBoolean(Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT,
				false);
	}

	/**
	 * Checks if the omit read-receipt attribute is set
	 * 
	 * @return TRUE iff the omit read-receipt attribute is set
	 */
	public boolean hasOmitReadReceipt()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_OMIT_READ_RECEIPT));
	}

	/** Sets the sender attribute.
	 *  @return Z7Result       
	 *  @see #getSender
	 */
	public Z7Result setSender(Z7MailAddress mailAddress)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_SENDER, mailAddress);
		return Z7Result.Z7_OK;
	}

	/** Gets sender attribute.
	 *  @return Z7MailAddress
	 *  @see #setSender
	 */
	public Z7MailAddress getSender()
	{
		// This always builds a new wrapper and never returns null, even when no sender is set.
		// Check hasSender first.
		return new Z7MailAddress(getIntArrayMap(Z7Constants.Z7_KEY_MAIL_SENDER));
	}

	/** Checks if there is a sender attribute. */
	public boolean hasSender()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_SENDER));
	}

	/** This adds a reply to address for this Z7Mail object.
	 *  @return Z7Result
	 *  @see #getReplyToAddress
	 */
	public Z7Result addReplyToAddress(Z7MailAddress mailAddress)
	{
		List replyTo = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		if (replyTo == null)
		{
			replyTo = new ArrayList();
		}
		// No duplicate check is made, and the list is put back in case it was just created.
		replyTo.add(mailAddress);
		this.put(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST, replyTo);
		return Z7Result.Z7_OK;
	}

	/** Get the number of reply to addresses for this Z7Mail object,
	 *  -1 if there is no reply to list.
	 *  @return int
	 *  @see #getReplyToAddress
	 */
	public int getReplyToAddressCount()
	{
		List replyTo = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		// A return of -1 means no list exists, while 0 means the list exists but is empty.
		// hasReplyToAddress is true in the second case and hasReplyTo is not.
		return (replyTo == null) ? -1 : replyTo.size();
	}

	/** Get a reply to address from a Z7Mail object.
	 *  @return Z7MailAddress with the reply to address
	 *  @see #getReplyToAddressCount
	 */
	public Z7MailAddress getReplyToAddress(int ordinal)
	{
		List replyTo = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		if (replyTo != null)
		{
			// Past the end of the list this returns null, but a negative ordinal throws from
			// List.get.
			if (ordinal < replyTo.size())
			{
				return new Z7MailAddress((IntArrayMap)replyTo.get(ordinal));
			}
		}
		return null;
	}

	/** Checks if a reply to attribute exists.
	 *  @return boolean
	 */
	public boolean hasReplyToAddress()
	{
		List replyTo = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		// An empty reply-to list still counts as present here.
		return (replyTo != null);
	}

	/** Sets the agentSender attribute.
	 * 
	 *  @return Z7Result
	 *  @see #getAgentSender
	 */
	public Z7Result setAgentSender(Z7MailAddress mailAddress)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_AGENT_SENDER, mailAddress);
		return Z7Result.Z7_OK;
	}

	/** This gets the agentSender attribute.
	 *  @return Z7MailAddress         
	 *  @see #setAgentSender
	 */
	public Z7MailAddress getAgentSender()
	{
		// As with getSender, a wrapper is built whether or not the attribute exists.
		return new Z7MailAddress(getIntArrayMap(Z7Constants.Z7_KEY_MAIL_AGENT_SENDER));
	}

	/** This checks if there is a agentSender attribute.
	 *  @return boolean
	 */
	public boolean hasAgentSender()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_AGENT_SENDER));
	}

	/**
	 * Replaces any existing setting of the "replyto" attribute from this Z7Mail object,
	 * 
	 * @param mailAddress
	 * @return Z7Result.Z7_OK
	 * 
	 * Note: to add more reply to addresses to this Z7Mail object, use
	 * the addReplyToAddress method.
	 *
	 * @see #addReplyToAddress
	 * @see #getReplyToAddress
	 */
	public Z7Result setReplyTo(Z7MailAddress mailAddress)
	{
		List replyTo = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		if (replyTo == null)
		{
			replyTo = new ArrayList();
		}
		// Clearing in place drops every earlier reply-to address, so after this call the list
		// holds exactly one entry.
		replyTo.clear();
		replyTo.add(mailAddress);
		this.put(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST, replyTo);
		return Z7Result.Z7_OK;
	}

	/**
	 *  Gets the first "replyto" attribute from this Z7Mail object.
	 * 
	 *  @return Z7MailAddress
	 * 
	 *  @see #setReplyTo
	 */
	public Z7MailAddress getReplyTo()
	{
		return getReplyToAddress(0);
	}

	/** This checks if there is a "replyto" attribute.
	 * 
	 *  @return boolean
	 */
	public boolean hasReplyTo()
	{
		List list = getList(Z7Constants.Z7_KEY_MAIL_REPLY_TO_LIST);
		// This requires a non-empty list, which is stricter than hasReplyToAddress.
		return (list != null && list.size() != 0);
	}

	/** Add a recipient to the recipient list.
	 *  @param type   0 = to, 1 = cc, 2 = bcc
	 *  @param mailAddress
	 *  @return Z7Result
	 */
	public Z7Result addRecipient(int type, Z7MailAddress mailAddress)
	{
		// Any type other than 1 or 2, including negative values, falls through to the "to" list.
		int nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO;

		if (type == 1)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC;
		}
		else if (type == 2)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC;
		}

		List list = getList(nKey);
		if (list == null)
		{
			list = new ArrayList();
		}
		// Duplicates are not checked, so the same address can appear twice in a list.
		list.add(mailAddress);

		// The list is put back on every call, so a list created just above is stored as well.
		this.put(nKey, list);
		return Z7Result.Z7_OK;
	}

	/** Checks that this Z7Mail has a to, cc or bcc recipient attribute.
	 *  @return boolean
	 */
	public boolean hasRecipients()
	{
		return ((this.containsKey(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO)) ||
				(this.containsKey(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC)) ||
				(this.containsKey(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC)));
	}

	/**
	 *  @param type   Type of recipient addresses (0 = to, 1 = cc, 2 = bcc)
	 *  @return Z7PartialSyncListInfo       
	 *  @see #setRecipientInfo
	 */
	public Z7PartialSyncListInfo getRecipientInfo(int type)
	{
		// Any type other than 0, 1 or 2 returns null here. setRecipientInfo, addRecipient,
		// getRecipient and getRecipientCount instead treat such a type as "to".
		IntArrayMap listInfo = null;

		if (type == 0)
		{
			listInfo = (IntArrayMap)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO);
		}
		else if (type == 1)
		{
			listInfo = (IntArrayMap)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC);
		}
		else if (type == 2)
		{
			listInfo = (IntArrayMap)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC);
		}

		// This wraps the stored map on each call and returns null when that type has no info.
		return (listInfo != null) ? new Z7PartialSyncListInfo(listInfo) : null;
	}

	/**
	 *  @param type  Type of recipient addresses (1 = cc, 2 = bcc, otherwise to)
	 *  @param listInfo   Partial sync list information to set
	 *  @return Z7Result       
	 *  @see #getRecipientInfo
	 */
	public Z7Result setRecipientInfo(int type, Z7PartialSyncListInfo listInfo)
	{
		// Any type other than 1 or 2 writes the "to" info, matching addRecipient.
		int nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO;

		if (type == 1)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC;
		}
		else if (type == 2)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC;
		}

		this.put(nKey, listInfo);
		return Z7Result.Z7_OK;
	}

	/**
	 *  Sets the partial sync information for the reply to list of this mail.
	 * 
	 *  @param	listInfo   Partial sync list information to set
	 *  @return Z7Result
	 */
	public Z7Result setReplyToInfo(Z7PartialSyncListInfo listInfo)
	{
		int nKey = Z7Constants.Z7_KEY_MAIL_REPLYTO_INFO;
		this.put(nKey, listInfo);
		return Z7Result.Z7_OK;
	}

	/**
	 *  @param bodyInfo   Partial sync data information to set
	 *  @return Z7Result       
	 *  @see #getBodyInfo
	 */
	public Z7Result setBodyInfo(Z7PartialSyncDataInfo bodyInfo)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_BODY_INFO, bodyInfo);
		return Z7Result.Z7_OK;
	}

	/** This gets the partial sync body information for a mail object
	 *  @return Z7PartialSyncDataInfo   
	 *  @see #setBodyInfo
	 */
	public Z7PartialSyncDataInfo getBodyInfo()
	{
		IntArrayMap bodyInfo = (IntArrayMap)this.get(Z7Constants.Z7_KEY_MAIL_BODY_INFO);
		// Each call builds a new wrapper around the stored map, and the result is null when no
		// body info is set.
		return (bodyInfo != null) ? new Z7PartialSyncDataInfo(bodyInfo) : null;
	}

	/** This checks if there is a body info attribute.
	 *  @return boolean
	 */
	public boolean hasBodyInfo()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_BODY_INFO));
	}

	/** Gets a recipient from the recipient list.
	 *  @param type   0 = to, 1 = cc, 2 = bcc
	 *  @param ordinal
	 *  @return Z7MailAddress
	 */
	public Z7MailAddress getRecipient(int type, int ordinal)
	{
		// The type mapping matches addRecipient, so unknown types read the "to" list.
		int nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO;

		if (type == 1)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC;
		}
		else if (type == 2)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC;
		}

		List list = getList(nKey);
		if (list != null)
		{
			// Past the end of the list this returns null, but a negative ordinal reaches List.get
			// and throws.
			if (ordinal < list.size())
			{
				return new Z7MailAddress((IntArrayMap)list.get(ordinal));
			}
		}
		return null;
	}

	/** Gets the size of a recipient list.
	 *  @param type   0 = to, 1 = cc, 2 = bcc
	 *  @return int
	 */
	public int getRecipientCount(int type)
	{
		int nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO;

		if (type == 1)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC;
		}
		else if (type == 2)
		{
			nKey = Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC;
		}

		List list = getList(nKey);
		// A missing list counts as 0 here, whereas getReplyToAddressCount uses -1 for the same
		// case.
		return ((list == null) ? 0 : list.size());
	}

	/** Returns a printable name for a key, or null if unknown.
	 * 
	 *  @param key
	 *  @return String
	 */
	public String getNameForKey(int key)
	{
		// Only these eight keys have printable names. Every other key, including the ones for
		// other mail attributes, returns null.
		if (key == Z7Constants.Z7_KEY_MAIL_SUBJECT) return "subject";
		else if (key == Z7Constants.Z7_KEY_MAIL_BODY) return "body";
		else if (key == Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME) return "delivery_time";
		else if (key == Z7Constants.Z7_KEY_MAIL_UNREAD) return "unread";
		else if (key == Z7Constants.Z7_KEY_MAIL_SENDER) return "sender";
		else if (key == Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) return "to";
		else if (key == Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) return "cc";
		else if (key == Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) return "bcc";
		else return null;
	}

	// Source Isp
	public String getSourceIsp()
	{
		// An absent value returns the null default.
		return getString(Z7Constants.Z7_KEY_MAIL_SOURCE_ISP, null);
	}

	public void setSourceIsp(String isp)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_SOURCE_ISP, isp);
	}

	// Username
	public String getUsername()
	{
		return getString(Z7Constants.Z7_KEY_MAIL_USERNAME);
	}

	public void setUsername(String userName)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_USERNAME, userName);
	}

	// Get Source Uid
	public String getSourceUID()
	{
		// An absent value returns the null default.
		return getString(Z7Constants.Z7_KEY_MAIL_SOURCE_UID, null);
	}

	/**
	 * Sets the source UID.
	 */
	public void setSourceUID(String sourceUID)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_SOURCE_UID, sourceUID);
	}

	/** This sets the unique message id for the mail object
	 * 
	 *  @param uid
	 *  @return Z7Result
	 */
	public Z7Result setUniqueMessageId(byte[] uid)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_UID, uid);
		return Z7Result.Z7_OK;
	}

	/** This gets the unique message id for the mail object
	 *  @return byte[]
	 */
	public byte[] getUniqueMessageId()
	{
		// This reads the value that setUniqueMessageId stores as a byte array.
		return this.getBytes(Z7Constants.Z7_KEY_MAIL_UID);
	}

	/** This checks if there is a unique message id attribute.
	 *  @return boolean
	 * 
	 *  @see #getUniqueMessageId
	 */
	public boolean hasUniqueMessageId()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_UID));
	}

	/**
	 * Sets the value of original body action for this mail.
	 * 
	 * @param action original body action
	 * @return Z7Result.Z7_OK
	 */
	public Z7Result setOriginalBodyAction(int action)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_ORIGINAL_BODY_ACTION, new Integer(action));
		return Z7Result.Z7_OK;
	}

	/**
	 * Returns the value of original body action for this mail.
	 * 
	 * @return the original body action, 0 if not set
	 */
	public int getOriginalBodyAction()
	{
		return this.getInt(Z7Constants.Z7_KEY_MAIL_ORIGINAL_BODY_ACTION, 0);
	}

	/**
	 * Checks if the original body action attribute is set.
	 * 
	 * @return TRUE iff the original body action attribute is set
	 */
	public boolean hasOriginalBodyAction()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_ORIGINAL_BODY_ACTION));
	}

	// Sets the flag to check if encoding type was unknown while fetching
	public void setIsEncodingUnknow(boolean isEncodingUnknown)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_IS_ENCODING_UNKNOWN, new Boolean(isEncodingUnknown));
	}

	// Returns the size of the mail. If nothing is set the value is -1
	public int getSize()
	{
		// A value of -1 marks an unset size, so a stored size of 0 is still distinguishable from
		// one that was never set.
		return this.getInt(Z7Constants.Z7_KEY_MAIL_SIZE, -1);
	}

	// sets the size of the mail
	public Z7Result setSize(int size)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_SIZE, new Integer(size));
		return Z7Result.Z7_OK;
	}

	// Checks if the mail has size set
	public boolean hasSize()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_SIZE));
	}

	// Returns the Internet Message Id
	public String getInternetMessageId()
	{
		// An absent value returns the null default.
		return getString(Z7Constants.Z7_KEY_MAIL_INTERNET_MESSAGE_ID, null);
	}

	// Sets the Internet Message Id
	public Z7Result setInternetMessageId(String mesageId)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_INTERNET_MESSAGE_ID, mesageId);
		return Z7Result.Z7_OK;
	}

	// Checks if the mail has Internet message Id
	public boolean hasInternetMessageId()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_INTERNET_MESSAGE_ID));
	}

	// Returns In Reply To
	public String getInReplyTo()
	{
		// An absent value returns the null default.
		return getString(Z7Constants.Z7_KEY_MAIL_IN_REPLY_TO, null);
	}

	// Sets in reply to
	public Z7Result setInReplyTo(String replyTo)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_IN_REPLY_TO, replyTo);
		return Z7Result.Z7_OK;
	}

	// Checks if the mail has in reply to
	public boolean hasInReplyTo()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_IN_REPLY_TO));
	}

	// Returns the references values
	public List getReferences()
	{
		return getList(Z7Constants.Z7_KEY_MAIL_REFERENCES);
	}

	// Sets the references values
	public Z7Result setReferences(List refs)
	{
		this.put(Z7Constants.Z7_KEY_MAIL_REFERENCES, refs);
		return Z7Result.Z7_OK;
	}

	// Checks if the mail has in references
	public boolean hasReferences()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_REFERENCES));
	}

	// Checks to see if the sync attribute flag has been set
	public boolean hasSyncFlag()
	{
		return (this.containsKey(Z7Constants.Z7_KEY_MAIL_SYNC_FLAG));
	}

	// Returns the sync attribute flag field value
	public int getSyncFlag()
	{
		// An unset flag reads as 0.
		return this.getInt(Z7Constants.Z7_KEY_MAIL_SYNC_FLAG, 0);
	}

	// Sets the value of the sync attribute flag field
	public Z7Result setSyncFlag(int syncFlag)
	{
		// The int is autoboxed to an Integer, the same type the other int setters store
		// explicitly.
		this.put(Z7Constants.Z7_KEY_MAIL_SYNC_FLAG, syncFlag);
		return Z7Result.Z7_OK;
	}

	/** @see java.lang.Comparable */
	public int compareTo(Object o)
	{
		// Any other type in the argument throws ClassCastException.
		Z7Mail other = (Z7Mail)o;
		// Orders mails by delivery time, earliest first. The comparison is spelled out instead of
		// subtracting the two longs, because casting that difference to int could overflow and
		// flip the sign. The argument must be a Z7Mail, and both mails need a delivery time.
		return ((this.getDeliveryTime().getTime() < other.getDeliveryTime().getTime()) ? -1 :
			 (this.getDeliveryTime().getTime() > other.getDeliveryTime().getTime()) ? 1 : 0);
	}

	/** @see com.pelvitec.sync.Z7SyncItemData#isValidObject */
	public boolean isValidObject()
	{
		Z7MailAddress sender;
		Z7MailAddress recipient;

		// Check entries in base object
		if (!super.isValidObject())
		{
			return false;
		}

		// Check subject line
		if (this.isCompleteObject())
		{
			// A missing subject fails this instanceof test too, so null is rejected for complete
			// objects.
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_SUBJECT)) instanceof String))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT)" +
						" is invalid type or null");
				return false;
			}
		}
		else
		{
			// A partial object may omit the subject. It is type-checked only when present.
			if ((this.get(Z7Constants.Z7_KEY_MAIL_SUBJECT)) != null)
			{
				if (!((this.get(Z7Constants.Z7_KEY_MAIL_SUBJECT)) instanceof String))
				{
					m_logger.error("get(Z7Constants.Z7_KEY_MAIL_SUBJECT)" +
							" is invalid type");
					return false;
				}
			}
		}

		// Check body
		if ((this.get(Z7Constants.Z7_KEY_MAIL_BODY)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_BODY)) instanceof String))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_BODY)" +
						" is invalid type");
				return false;
			}
		}

		// Check delivery time
		if ((this.get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME)) instanceof Date))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_DELIVERY_TIME)"+
						" is invalid type");
				return false;
			}
		}

		// Check unread
		if ((this.get(Z7Constants.Z7_KEY_MAIL_UNREAD)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_UNREAD)) instanceof Boolean))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_UNREAD)" +
						" is invalid type");
				return false;
			}
		}

		// Check sender
		if ((this.get(Z7Constants.Z7_KEY_MAIL_SENDER)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_SENDER)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_SENDER)" +
						" is invalid type");
				return false;
			}
		}

		// Check recipient "to" list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO)) instanceof List))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO)" +
						" is invalid type");
				return false;
			}
		}

		// Check recipient "cc" list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC)) instanceof List))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC)" +
						" is invalid type");
				return false;
			}
		}

		// Check recipient "bcc" list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC)) instanceof List))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC)" +
						" is invalid type");
				return false;
			}
		}

		// Check content type
		if ((this.get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE)) instanceof String))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_CONTENT_TYPE)"+
						" is invalid type");
				return false;
			}
		}

		// Check available content types
		if ((this.get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES)) instanceof List))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_AVAILABLE_CONTENT_TYPES)"+
						" is invalid type");
				return false;
			}
		}

		// Check sent time
		if ((this.get(Z7Constants.Z7_KEY_MAIL_SENT_TIME)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_SENT_TIME)) instanceof Date))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_SENT_TIME)"+
						" is invalid type");
				return false;
			}
		}

		// Check importance
		if ((this.get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE)) != null)
		{
			// Importance must be stored as a Short, which is the type setImportance writes. An
			// Integer here fails validation.
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE)) instanceof Short))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_IMPORTANCE)"+
						" is invalid type");
				return false;
			}
		}

		// Check original message ID
		if ((this.get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID)) != null)
		{
			// Original message ID must be an Integer, matching setOriginalMessageId.
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID)) instanceof Integer))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ID)"+
						" is invalid type");
				return false;
			}
		}

		// Check recipient "to" information list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO)"+
						" is invalid type");
				return false;
			}
		}
		// Check recipient "cc" information list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC)"+
						" is invalid type");
				return false;
			}
		}
		// Check recipient "bcc" information list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC)"+
						" is invalid type");
				return false;
			}
		}
		// Check body information, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_BODY_INFO)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_BODY_INFO)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_BODY_INFO)"+
						" is invalid type");
				return false;
			}
		}

		// Check original message action
		if ((this.get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION)) instanceof Integer))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_ORIGINAL_MSG_ACTION)" +
						" is invalid type");
				return false;
			}
		}

		// Check recipient "recipient info - all (to/cc/bcc)" information list, if present
		if ((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL)) != null)
		{
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL)) instanceof IntArrayMap))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL)"+
						" is invalid type");
				return false;
			}
		}

		// Check unique message id
		if ((this.get(Z7Constants.Z7_KEY_MAIL_UID)) != null)
		{
			// The unique ID must be a byte array, matching setUniqueMessageId.
			if (!((this.get(Z7Constants.Z7_KEY_MAIL_UID)) instanceof byte[]))
			{
				m_logger.error("get(Z7Constants.Z7_KEY_MAIL_UID)"+
						" is invalid type");
				return false;
			}
		}

		// This second pass casts without checking, which is only sound because the type checks
		// above already returned false for any sender, recipient list or info entry of the wrong
		// type. Keep both passes in this order.
		if (get(Z7Constants.Z7_KEY_MAIL_SENDER) != null)
		{
			sender = new Z7MailAddress((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_SENDER));
			if (!sender.isValidObject())
			{
				return false;
			}
		}

		// Check recipient "to" list, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO) != null)
		{
			// This cast is sound because the first pass already confirmed this value is a List.
			List recipientList = (List)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_TO);
			int recipientCount = recipientList.size();
			for (int i = 0; i < recipientCount; i++)
			{
				// A null entry fails instanceof as well, so a recipient list holding a null
				// element makes the whole mail invalid.
				if (!((recipientList.get(i)) instanceof IntArrayMap))
				{
					m_logger.error("recipientList.get(i)" +
							" is invalid type or null");
					return false;
				}
				recipient =
						new Z7MailAddress((IntArrayMap)recipientList.get(i));
				if (!recipient.isValidObject())
				{
					return false;
				}
			}
		}

		// Check recipient "cc" list, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC) != null)
		{
			List recipientList = (List)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_CC);
			int recipientCount = recipientList.size();
			for (int i = 0; i < recipientCount; i++)
			{
				if (!((recipientList.get(i)) instanceof IntArrayMap))
				{
					m_logger.error("recipientList.get(i)" +
							" is invalid type or null");
					return false;
				}
				recipient =
						new Z7MailAddress((IntArrayMap)recipientList.get(i));
				if (!recipient.isValidObject())
				{
					return false;
				}
			}
		}

		// Check recipient "bcc" list, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC) != null)
		{
			List recipientList = (List)this.get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_BCC);
			int recipientCount = recipientList.size();
			for (int i = 0; i < recipientCount; i++)
			{
				if (!((recipientList.get(i)) instanceof IntArrayMap))
				{
					m_logger.error("recipientList.get(i)" +
							" is invalid type or null");
					return false;
				}
				recipient =
						new Z7MailAddress((IntArrayMap)recipientList.get(i));
				if (!recipient.isValidObject())
				{
					return false;
				}
			}
		}

		// Check recipient "to" list info, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO) != null)
		{
			// The cast was already confirmed by the type check on this key in the first pass.
			Z7PartialSyncListInfo listInfo =
					new Z7PartialSyncListInfo((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_TO));

			if (!listInfo.isValidObject())
			{
				return false;
			}
		}

		// Check recipient "cc" list info, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC) != null)
		{
			Z7PartialSyncListInfo listInfo =
					new Z7PartialSyncListInfo((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_CC));

			if (!listInfo.isValidObject())
			{
				return false;
			}
		}

		// Check recipient "bcc" list info, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC) != null)
		{
			Z7PartialSyncListInfo listInfo =
					new Z7PartialSyncListInfo((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_BCC));

			if (!listInfo.isValidObject())
			{
				return false;
			}
		}

		// Check recipient "all" list info, if present
		if (get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL) != null)
		{
			// The "all" info is validated the same way as the to, cc and bcc info.
			Z7PartialSyncListInfo listInfo =
					new Z7PartialSyncListInfo((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_RECIPIENT_INFO_ALL));

			if (!listInfo.isValidObject())
			{
				return false;
			}
		}

		// Check body info, if present
		if (get(Z7Constants.Z7_KEY_MAIL_BODY_INFO) != null)
		{
			// The cast was already confirmed by the body info type check in the first pass.
			Z7PartialSyncDataInfo dataInfo =
					new Z7PartialSyncDataInfo((IntArrayMap)get(Z7Constants.Z7_KEY_MAIL_BODY_INFO));

			if (!dataInfo.isValidObject())
			{
				return false;
			}
		}

		// Every present attribute has passed both the type check and, where it applies, the nested
		// validation.
		return true;
	}
}
