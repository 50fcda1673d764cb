/*
 * Builds an immutable-looking snapshot of one email row from a cursor. The constructor copies
 * columns up front, reading the optional ones only when they are present in the cursor. It
 * re-decodes the subject and bodies when the row is flagged with an unknown encoding. The charset
 * comes from the global preferences or, for "auto", from the device locale through the shared
 * language map. Attachments, inline attachments and the meeting request are loaded later through
 * the stored context's content resolver, and each is cached in a field after its first load.
 */
package com.pelvitec.Z7.common.pim;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * EmailDataImpl wraps the email data
 */
public class EmailDataImpl implements EmailData {
	private final static String TAG = "EmailDataImpl";
	/**
	 * Carries only id, folder and account columns. Cursors built with it suit getId(Cursor); they
	 * do not suit the constructor, which needs more columns.
	 */
	static final String[] ID_PROJECTION = { "_id", "folder_id", "account_id" };

	/**
	 * Omits the body, cc, bcc and reply_to columns. Rows read with it leave hasPlainPart and
	 * hasHtmlPart false, and preview comes only from the preview column.
	 */
	static final String[] LIST_PROJECTION = { "_id", "subject", "_from", "_to", "is_unread", "delivery_time",
			"account_id", "has_attachments", "meet_state", "importance", "show_action", "missing_body", "folder_id",
			"unk_encoding", "mesage_type", "followup_status", "conversation_id", "conversation_index", "preview", "folder_name", "special_folder_id","sender" };

	/**
	 * Full message row including both bodies and all recipient fields, but without folder_name or
	 * special_folder_id, so those getters return null and 0.
	 */
	static final String[] PROJECTION = { "_id", "subject", "_from", "_to", "is_unread", "delivery_time", "account_id",
			"has_attachments", "meet_state", "importance", "show_action", "missing_body", "folder_id", "unk_encoding",
			"mesage_type", "followup_status", "reply_to", "cc", "bcc", "body", "html_body", "missing_html_body",
			"conversation_id", "conversation_index", "preview","sender" };

	/**
	 * The per-conversation count columns at the end are not read by the constructor.
	 */
	static final String[] CONVERSATION_GROUP_PROJECTION = { "_id", "subject", "_from", "_to", "is_unread",
			"delivery_time", "account_id", "has_attachments", "meet_state", "importance", "show_action", "missing_body", "folder_id", "unk_encoding",
			"mesage_type", "followup_status", "conversation_id", "preview", "mail_count", "unread_count",
			"attachments_count", "importance_high_count", "importance_low_count", "followup_status_count","sender" };

	private long m_id;
	private Date m_sentDate;
	private String m_subject;
	private String m_fromAddress;
	private String m_senderAddress;
	private boolean m_isUnread;
	private int m_followUpStatus;
	private String m_to;
	private String m_cc;
	private String m_bcc;
	private int m_accountId;
	private short m_MessageType;
	private int m_importance;
	private int m_isMeeting;
	private int m_showAction;
	private short m_attachmentsCount;
	private int m_missingBodySize;
	private int m_folderId;
	private int m_specialFolderId;
	private boolean m_isUnknownEncoding;
	private boolean m_hasPlainPart;
	private String m_plainBody;
	private boolean m_hasHtmlPart;
	private String m_htmlBody;
	/**
	 * Stays 0 unless the cursor carries the missing_html_body column.
	 */
	private int m_missingHtmlBodySize = 0;
	private MeetingRequestData m_meetingRequest;
    private String m_replyTo;
    private List<AttachmentData> m_attachments;
    private List<AttachmentData> m_embeddedAttachments;
    /**
     * Kept for the later attachment and meeting queries and for charset lookups during
     * re-encoding.
     */
    private final Context m_context;
    private String m_conversationId;
    private byte[] m_conversationIndex;
    /**
     * Shared by all instances; it maps a lowercase language code to a charset name and is filled
     * once in the static block below.
     */
    private static HashMap <String, String> mCharsetMap = null;
    private String m_preview;
    private String m_folderName;
    static{
    	mCharsetMap = new HashMap<String, String>();
    	mCharsetMap.put("ko", "ks_c_5601-1987");
    	mCharsetMap.put("zh", "big5");
    	mCharsetMap.put("ja", "shift_jis");
    }

	/**
	 * Create the message information from Email DB cursor
	 */
	public EmailDataImpl(Cursor c, Context context) {
	    m_context = context;
	    
		m_id = getId(c);
		m_subject = c.getString(c.getColumnIndex("subject"));
		m_fromAddress = c.getString(c.getColumnIndex("_from"));
		m_to = c.getString(c.getColumnIndex("_to"));
		// Only a stored value of exactly 1 counts as unread.
		m_isUnread = (c.getInt(c.getColumnIndex("is_unread")) == 1) ? true : false;
		// delivery_time is taken as milliseconds since the epoch, as the Date constructor expects.
		m_sentDate = new Date(c.getLong(c.getColumnIndex("delivery_time")));
		m_accountId = c.getInt(c.getColumnIndex("account_id"));
		m_isMeeting = c.getInt(c.getColumnIndex("meet_state"));
		m_importance = c.getInt(c.getColumnIndex("importance"));
		m_missingBodySize = c.getInt(c.getColumnIndex("missing_body"));
		m_folderId = c.getInt(c.getColumnIndex("folder_id"));
		final int senderColumnIndex = c.getColumnIndex("sender");
		// getColumnIndex returns -1 for an absent column. Each optional column is guarded this
		// way, while subject, _from, _to and the other unguarded reads require their columns to be
		// in the cursor.
		if(senderColumnIndex >= 0) {
            m_senderAddress = c.getString(senderColumnIndex);
        }
		final int specialFolderColumnIndex = c.getColumnIndex("special_folder_id");
		if(specialFolderColumnIndex >= 0){
			m_specialFolderId = c.getInt(specialFolderColumnIndex);
		}

		// Check for re-encoding subject in case of unknown encoding.
		m_isUnknownEncoding = c.getInt(c.getColumnIndex("unk_encoding")) != 0;

		// The flag must be read before any re-encoding, because the text overload of reEncode and
		// getCharset both consult it.
		if (m_isUnknownEncoding) {
			String charset = getCharset(context);
			m_subject = reEncode(charset, m_subject);
		}
        // A null sender is tokenized as an empty string. If no token results, m_fromAddress keeps
        // its raw value, possibly null.
        final Rfc822Token[] fromFields = CachedRfc822Tokenizer.tokenize(m_fromAddress != null ? m_fromAddress : "");

        // Only the first token is kept. A bare address stays a bare address, and a named sender
        // keeps its name together with its address in the token's string form.
        if (fromFields.length > 0) {
            if (TextUtils.isEmpty(fromFields[0].getName())) {
                m_fromAddress = fromFields[0].getAddress();
            }
            else {
                m_fromAddress = fromFields[0].toString();
            }
        }
        
        m_MessageType = c.getShort(c.getColumnIndex("mesage_type"));
        // The has_attachments value is stored only for hasAttachments; getAttachmentCount counts
        // rows instead.
        m_attachmentsCount = c.getShort(c.getColumnIndex("has_attachments"));
        
        int followupStatusIndex = c.getColumnIndex("followup_status");
        if (followupStatusIndex >= 0) {
            m_followUpStatus = c.getInt(followupStatusIndex);
        }
        int showActionIndex = c.getColumnIndex("show_action");
        if (showActionIndex >= 0) {
            m_showAction = c.getInt(showActionIndex);
        }
        int replyToIndex = c.getColumnIndex("reply_to");
        int ccIndex = c.getColumnIndex("cc");
        int bccIndex = c.getColumnIndex("bcc");


        if (replyToIndex >= 0) {
            m_replyTo = c.getString(replyToIndex);
        }
        if (ccIndex >= 0) {
            m_cc = c.getString(ccIndex);
        }
        if (bccIndex >= 0) {
            m_bcc = c.getString(bccIndex);
        }
		
		int plainBodyIndex = c.getColumnIndex("body");
		if (plainBodyIndex >= 0) {
			// A plain part exists whenever the column is non-null, even if its text is empty.
			m_hasPlainPart = !c.isNull(plainBodyIndex);
			if (m_hasPlainPart) {
			    m_plainBody = reEncode(c.getString(plainBodyIndex));
			}
		}
		
		int htmlBodyIndex = c.getColumnIndex("html_body");
		if (htmlBodyIndex >= 0) {
			m_hasHtmlPart = !c.isNull(htmlBodyIndex);
			if (m_hasHtmlPart) {
			    m_htmlBody = reEncode(c.getString(htmlBodyIndex));
			    // Unlike the plain part, an HTML body that is empty after re-encoding is treated
			    // as absent.
			    if(TextUtils.isEmpty(m_htmlBody)) {
			        m_hasHtmlPart = false;
			    }
			}
		}
		
		int htmlBodySizeIndex = c.getColumnIndex("missing_html_body");
		if (htmlBodySizeIndex >= 0) {
			m_missingHtmlBodySize = c.getInt(htmlBodySizeIndex);
		} else {
			m_missingHtmlBodySize = 0;
		}
		
		int convId = c.getColumnIndex("conversation_id");
		if (convId >= 0) {
		    m_conversationId = c.getString(convId);
		}
		
		int convIndex = c.getColumnIndex("conversation_index");
		if (convIndex >= 0) {
		    m_conversationIndex = c.getBlob(convIndex);
		}
		
		int previewIndex = c.getColumnIndex("preview");
		// A missing or null preview column falls back to the plain body, which is null when there
		// is no plain part.
		if (previewIndex >= 0  && !c.isNull(previewIndex)) {
		    m_preview  = c.getString(previewIndex);
		} else {
		    m_preview = m_plainBody;
		}
		
		int folderNameIndex = c.getColumnIndex("folder_name");
		if(folderNameIndex>=0){
			m_folderName = c.getString(folderNameIndex);
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getConversationId()
	 */
	public String getConversationId() {
	    return m_conversationId;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getConversationIndex()
	 */
	public byte[] getConversationIndex() {
	    return m_conversationIndex;
	}

	/**
	 * Reads the message id from the first column of the cursor.
	 */
	public static long getId(Cursor c) {
		return c.getLong(0);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getId()
	 */
	public long getId() {
		return m_id;
	}

	/*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.Z7.common.pim.EmailData#getReplyTo()
     */
    public String getReplyTo() {
        return m_replyTo;
    }

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getFolderId()
	 */
	public int getFolderId() {
		return m_folderId;
	}
	
	/**
	 * @return the specialFolderId
	 */
	public int getSpecialFolderId() {
		return m_specialFolderId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getAccountId()
	 */
	public int getAccountId() {
		return m_accountId;
	}

  /*
   * (non-Javadoc)
   * 
   * @see com.pelvitec.Z7.common.pim.EmailData#getShowAction()
   */
  public int getShowAction() {
      return m_showAction;
  }

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getAttachmentCount()
	 */
	public short getAttachmentCount() {
		// Once getAttachments has run, the count comes from the cached list and no query is made.
		if (m_attachments != null) {
			return (short) m_attachments.size();
		}
		
		Cursor c = null;

		try {
			// content_id IS NULL limits the count to regular attachments, matching getAttachments;
			// inline ones are excluded.
			String whereClause = "email_id=? AND content_id IS NULL";
			String[] selectionArgs = { Long.toString(m_id) };

			c = m_context.getContentResolver().query(Z7Content.Attachment.COUNT_URI,
					null, whereClause, selectionArgs,
					"pos ASC");

			// The count query is expected to return one row whose first column holds the number,
			// narrowed here to a short.
			c.moveToFirst();
			return (short)c.getLong(0);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#hasAttachments()
	 */
	public boolean hasAttachments() {
		return m_attachmentsCount != 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getAttachments(boolean)
	 */
	public List<AttachmentData> getAttachments(boolean readFromCache) {
	    // On the first call the list is created and always filled. Later calls return it untouched
	    // only when readFromCache is true; otherwise they clear it and reload it in place.
	    if(m_attachments == null) {
	        m_attachments = new ArrayList<AttachmentData>();
	    } else if(readFromCache) {
	        return m_attachments;
	    }
	    // The same list object is refilled, so callers already holding it see the reloaded
	    // contents.
	    m_attachments.clear();
	    String whereClause = "email_id=? AND content_id IS NULL";
	    String[] selectionArgs = { Long.toString(m_id) };

	    m_attachments.addAll(loadAttachmentsFromDB(whereClause, selectionArgs));
	    return m_attachments;
	}
		
	/**
	 * @return A list of inline attachments (or []).
	 */
	public List<AttachmentData> getEmbeddedAttachments(boolean readFromCache) {
        // Uses the same caching rule as getAttachments, but for inline attachments, those whose
        // content_id is set.
        if(m_embeddedAttachments == null) {
            m_embeddedAttachments = new ArrayList<AttachmentData>();
        } else if(readFromCache) {
            return m_embeddedAttachments;
        }
        m_embeddedAttachments.clear();
        String whereClause = "email_id=? AND content_id IS NOT NULL";
        String[] selectionArgs = { Long.toString(m_id) };

        m_embeddedAttachments.addAll(loadAttachmentsFromDB(whereClause, selectionArgs));
        return m_embeddedAttachments;

	}
	
	/**
	 * Rows come back in ascending pos order. The cursor is closed in the finally block even if
	 * building an AttachmentData throws.
	 */
	private List<AttachmentData> loadAttachmentsFromDB(String whereClause, String[] selectionArgs) {
	    List<AttachmentData> attachmentList = new ArrayList<AttachmentData>();
        Cursor c = null;

        try {
            c = m_context.getContentResolver().query(Z7Content.Attachment.CONTENT_URI,
                    AttachmentData.PROJECTION, whereClause, selectionArgs,
                    "pos ASC");

            while (c.moveToNext()) {
                attachmentList.add(new AttachmentData(c));
            }

        } finally {
            if (c != null) {
                c.close();
            }
        }

	    return attachmentList;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getAttachment(long)
	 */
	public AttachmentData getAttachment(long id) {
		// Loads the regular attachments on first use. Only that list is searched, so an inline
		// attachment's id returns null, as does any id with no match.
		if (m_attachments == null) {
			getAttachments(false);
		}
		
		for (AttachmentData attachment : m_attachments) {
			if (attachment.getId() == id) {
				return attachment;
			}
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getImportance()
	 */
	public int getImportance() {
		return m_importance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getFromAddress()
	 */
	public String getFromAddress() {
		return m_fromAddress;
	}

    public String getSenderAddress() {
        return m_senderAddress;
    }

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getSubject()
	 */
	public String getSubject() {
		return m_subject;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#hasPlainPart()
	 */
	public boolean hasPlainPart() {
		return m_hasPlainPart;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getPlainBody()
	 */
	public String getPlainBody() {
		return m_plainBody;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#hasHtmlPart()
	 */
	public boolean hasHtmlPart() {
		return m_hasHtmlPart;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getHtmlBody()
	 */
	public String getHtmlBody() {
		return m_htmlBody;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getMissingHtmlBodySize()
	 */
	public int getMissingHtmlBodySize() {
		return m_missingHtmlBodySize;
	}
	
	/**
	 * Null becomes an empty string. Non-null text changes only when the row was flagged with
	 * unknown encoding.
	 */
	private String reEncode(String text) {
		if (text == null) {
			return "";
		}	
	    return m_isUnknownEncoding ? reEncode(getCharset(m_context), text) : text;
	}

	
    public String getPreview() {
        return  m_preview;
    }
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#isUnread()
	 */
	public boolean isUnread() {
		return m_isUnread;
	}
	
  /*
   * (non-Javadoc)
   * 
   * @see com.pelvitec.Z7.common.pim.EmailData#getFollowUpStatus()
   */
  public int getFollowUpStatus() {
      return m_followUpStatus;
  }

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getSentDate()
	 */
	public Date getSentDate() {
		return m_sentDate;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getMissingBodySize()
	 */
	public int getMissingBodySize() {
		return m_missingBodySize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#isCompletelyDownloaded()
	 */
	public boolean isCompletelyDownloaded() {
		return m_missingBodySize == 0;
	}
	
	/**
	 * Returns the Charset to use for this message. In case of unknown encoding the charset specified in the 
	 * settings is returned. UTF-8 is returned otherwise.
	 * 
	 * @param context Context for accessing settings in Androids preferences. 
	 * @return Charset code from the settings if unknown encoding. UTF-8 otherwise.
	 */
	public String getCharset(Context context) {
	  // Encoding flagged as known always yields "UTF-8" without reading preferences.
	  return !m_isUnknownEncoding ? "UTF-8" : getDbCharset(context);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getRecipient(com.pelvitec.Z7.common.pim.EmailData.Recipient)
	 */
	public String getRecipient(Recipient recipientType) {
		String result = null;
		
		// Returns the stored column value for the chosen kind, or null when that column was absent
		// or null.
		switch(recipientType) {
		case TO:
			result = m_to;
			break;
		case CC:
			result = m_cc;
			break;
		case BCC:
			result = m_bcc;
			break;
		}
		
		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#hasRecipient(com.pelvitec.Z7.common.pim.EmailData.Recipient)
	 */
	public boolean hasRecipient(Recipient recipientType) {
		// Both a null and an empty recipient string count as having no recipient.
		return !TextUtils.isEmpty(getRecipient(recipientType));
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#isMeetingRequest()
	 */
	public boolean isMeetingRequest() {
		// -1 marks a message that is not a meeting request. The value can change to -1 after
		// getMeetingRequest finds no matching meeting row.
		return m_isMeeting != -1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelvitec.Z7.common.pim.EmailData#getMeetingRequest()
	 */
	public MeetingRequestData getMeetingRequest() {
		// The meeting row is looked up by the message's own id and cached. When no row is found,
		// the message is downgraded to a non-meeting, so later calls return null without querying
		// again.
		if (m_meetingRequest != null) {
			return m_meetingRequest;
		} else if (m_isMeeting != -1) {

			Cursor c = null;

			try {
				c = m_context.getContentResolver().query(Z7Content.Meetings.CONTENT_URI,
						MeetingRequestData.PROJECTION,
						"_id = ?", new String[] { String.valueOf(m_id) }, null);
	
				if (c.moveToFirst()) {
					m_meetingRequest = new MeetingRequestData(c);
				} else {
					// if for some reason we could not find the meeting request data, set 
					// m_isMeeting back to NOT A MEETING REQUEST
					m_isMeeting = -1;
				}
			} finally {
				
				if (c != null) {
					c.close();
				}
			}
			
			return m_meetingRequest;
		}
		
		return null;
	}
	
  /**
   * Takes the text's bytes in the platform default charset and decodes them as charSet. Empty or
   * null text is returned as is.
   */
  private static String reEncode(String charSet, String txt) {
      if (!TextUtils.isEmpty(txt)) {
          Z7Logger.d(TAG, "Unknown encoding, applying " + charSet);
          try {
              txt = new String(txt.getBytes(), charSet);
          } catch (UnsupportedEncodingException e) {
              // On an unsupported charset name, the text is returned unchanged after the warning
              // is logged.
              Z7Logger.w(TAG, "Unsupported encoding: " + charSet);
          }
      }
      return txt;
  }

  /**
   * The preference defaults to "UTF-8" when unset. Any value other than "auto" is used as the
   * charset name directly.
   */
  private static String getDbCharset(Context context) {
      SharedPreferences prefs = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context);
      String charset = prefs.getString("pref_encoding", "UTF-8");
      if ("auto".equals(charset)) {
          charset = getAutomaticCharset();
      }
      return charset;
  }
  
  /**
   * Example: a default locale of ja_JP gives "ja", which maps to "shift_jis" when the platform
   * supports it. A French locale gives "fr", which has no entry, so the result is "UTF-8".
   */
  public static String getAutomaticCharset() {
      Locale locale = Locale.getDefault();
      String lang = locale.getLanguage().toLowerCase();
      String charSet = mCharsetMap.get(lang);
      if (charSet == null || !Charset.isSupported(charSet)) {
          charSet = "UTF-8";
      }
      return charSet;
  }

@Override
public boolean isVoicemail() {
	 // True only when the message type column held 6.
	 return m_MessageType == 6;
	
}

@Override
public String getFolderName() {
	return m_folderName;
}

}
