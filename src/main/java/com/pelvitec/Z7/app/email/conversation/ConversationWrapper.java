/*
 * Adds per-conversation aggregate counts to an EmailDataImpl. The constructor reads the total,
 * unread, attachment, high- and low-importance and follow-up counts from the cursor's current row
 * once, and the getters return those snapshots, which do not follow later changes to the cursor.
 */
package com.pelvitec.Z7.app.email.conversation;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.pim.EmailDataImpl;

public class ConversationWrapper extends EmailDataImpl
{
    private static final String TAG = "ConversationWrapper";

    private int m_unreadMailsCount;
    private int m_attachmentMailsCount;
    private int m_importanceHighMailsCount;
    private int m_importanceLowMailsCount;
    private int m_followUpStatusMailsCount;
    private int m_mailsCount;

    /**
     * The cursor must already sit on a row holding mail_count, unread_count, attachments_count,
     * importance_high_count, importance_low_count and followup_status_count; the same cursor is
     * handed to EmailDataImpl first.
     */
    public ConversationWrapper(Cursor cursor, Context context)
    {
        super(cursor, context);
        m_mailsCount = cursor.getInt(cursor.getColumnIndex("mail_count"));
        m_unreadMailsCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
        m_attachmentMailsCount = cursor.getInt(cursor.getColumnIndex("attachments_count"));
        m_importanceHighMailsCount = cursor.getInt(cursor.getColumnIndex("importance_high_count"));
        m_importanceLowMailsCount = cursor.getInt(cursor.getColumnIndex("importance_low_count"));
        m_followUpStatusMailsCount = cursor.getInt(cursor.getColumnIndex("followup_status_count"));
    }

    public int getMailCount()
    {
        return m_mailsCount;
    }

    public int getUnreadMailsCount()
    {
        return m_unreadMailsCount;
    }

    public int getAttachmentMailCount()
    {
        return m_attachmentMailsCount;
    }

    public int getImportanceHighMailCount()
    {
        return m_importanceHighMailsCount;
    }

    public int getImportanceLowMailCount()
    {
        return m_importanceLowMailsCount;
    }

    public int getFollowUpStatusMailCount()
    {
        return m_followUpStatusMailsCount;
    }
}
