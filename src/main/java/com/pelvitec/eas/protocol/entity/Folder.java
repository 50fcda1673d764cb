/*
 * Models a sync folder as a keyed property bag inherited from SyncCollection: setters store the
 * display name, numeric type, syncable flag and customized type under fixed keys, and getters read
 * them back with defaults when a key is absent. The stored type drives the collection class
 * string, the sync target and the email checks. Each instance also keeps an out-of-sync flag and
 * an optional batch of pending outgoing changes, and equality and hashing rest only on type,
 * parent id and server id.
 */
package com.pelvitec.eas.protocol.entity;

import android.text.TextUtils;

import com.pelvitec.eas.task.ExchangeSyncTask.SyncTarget;

import java.util.Arrays;
import java.util.List;

public class Folder extends SyncCollection {
    public static final int    UNKNOWN_TYPE                        = 18;
    public static final int    USER_MAILBOX_TYPE                   = 12;
    public static final int    CALENDAR_TYPE                       = 8;
    public static final int    CONTACTS_TYPE                       = 9;
    public static final int    OUTBOX_TYPE                         = 6;
    public static final int    SENT_TYPE                           = 5;
    public static final int    TASKS_TYPE                          = 7;
    public static final int    INBOX_TYPE                          = 2;
    public static final int    DRAFTS_TYPE                         = 3;
    public static final int    DELETED_TYPE                        = 4;
    public static final int    USER_FOLDER_TYPE                    = 1;
    public static final int    USER_CALENDAR_TYPE                  = 13;
    public static final int    USER_CONTACTS_TYPE                  = 14;
    public static final int    USER_TASKS_TYPE                     = 15;
    public static final int    USER_JOURNAL_TYPE                   = 16;
    public static final int    USER_NOTES_TYPE                     = 17;
    public static final int    JOURNAL_TYPE                        = 11;
    public static final int    NOTES_TYPE                          = 10;
    public static final int    RECIPIENT_INFORMATION_CACHE         = 19;

    /**
     * Customized folder type: normal.
     */
    public static final int    CUSTOMIZED_FOLDER_TYPE_NORMAL       = 255;
    /**
     * Customized folder type: junk.
     */
    public static final int    CUSTOMIZED_FOLDER_TYPE_JUNK         = 256;

    /**
     * Eight of the type codes; Arrays.asList gives a fixed-size list, so adding or removing
     * elements throws UnsupportedOperationException.
     */
    public static final List<Integer>  mValidFolderTypes                   = Arrays.asList(INBOX_TYPE,
                                                                                    DRAFTS_TYPE, DELETED_TYPE,
                                                                                    SENT_TYPE, OUTBOX_TYPE,
                                                                                    USER_MAILBOX_TYPE, CALENDAR_TYPE, CONTACTS_TYPE);

    public static final String FOLDER_CONTENT_TYPE_EMAIL     = "Email";
    public static final String FOLDER_CONTENT_TYPE_CALENDAR  = "Calendar";
    public static final String FOLDER_CONTENT_TYPE_CONTACTS  = "Contacts";

    /**
     * Starts true, so a newly created folder reports out of sync until setInSync is called;
     * setOutOfSync sets it back.
     */
    private boolean            mIsOutOfSync                  = true;

    public ExchangeSyncContent<? extends SyncCollection> getSendPendingChanges() {
        return mSendPendingChanges;
    }

    public void setSendPendingChanges(ExchangeSyncContent<? extends SyncCollection> sendPendingChanges) {
        mSendPendingChanges = sendPendingChanges;
    }

    private ExchangeSyncContent<? extends SyncCollection> mSendPendingChanges = null;

    public void setOutOfSync() {
        mIsOutOfSync = true;
    }

    public void setInSync() {
        mIsOutOfSync = false;
    }

    public boolean isOutofSync() {
        return mIsOutOfSync;
    }

    public String getDisplayName() {
        return this.getString(FOLDER_DISPLAY_NAME);
    }

    public void setDisplayName(String name) {
        this.addItem(FOLDER_DISPLAY_NAME, name);
    }

    /**
     * Falls back to USER_FOLDER_TYPE (1) when no type has been stored, so a fresh folder counts as
     * an email folder in the checks below.
     */
    public int getType() {
        return this.getInt(FOLDER_TYPE, USER_FOLDER_TYPE);
    }

    public void setType(int type) {
        this.addItem(FOLDER_TYPE, type);
    }

    /**
     * An explicit flag wins; without one, only inbox (2) and sent (5) folders are syncable, e.g. a
     * drafts folder (3) with no flag returns false.
     */
    public boolean isSyncable() {
        return this.getBoolean(FOLDER_IS_SYNCABLE,
                (getType() == INBOX_TYPE) || (getType() == SENT_TYPE));
    }

    public void setSyncable(boolean syncable) {
        this.addItem(FOLDER_IS_SYNCABLE, syncable);
    }

    /**
     * Only CONTACTS_TYPE (9) maps to Contacts and only 8 or 13 to Calendar; every other code, such
     * as 14 or 18, falls through to Email, and getContentTarget applies the same mapping to
     * SyncTarget values.
     */
    public String getCollectionClass() {
        int type = this.getType();
        if (type == CONTACTS_TYPE) {
            return Folder.FOLDER_CONTENT_TYPE_CONTACTS;
        }
        if ((type == CALENDAR_TYPE) || (type == USER_CALENDAR_TYPE)) {
            return Folder.FOLDER_CONTENT_TYPE_CALENDAR;
        }
        return Folder.FOLDER_CONTENT_TYPE_EMAIL;
    }

    public SyncTarget getContentTarget() {
        int type = this.getType();
        if (type == CONTACTS_TYPE) {
            return SyncTarget.Contacts;
        }
        if ((type == CALENDAR_TYPE) || (type == USER_CALENDAR_TYPE)) {
            return SyncTarget.Calendar;
        }
        return SyncTarget.Email;
    }

    /**
     * True exactly when getCollectionClass returns Email, since it excludes the same three codes.
     */
    public boolean isEmailFolder() {
        return (getType() != CONTACTS_TYPE) && (getType() != CALENDAR_TYPE)
                && (getType() != USER_CALENDAR_TYPE);
    }

    /**
     * A narrower check over five fixed codes; drafts (3) and user folders (1) pass isEmailFolder
     * but not this one.
     */
    public boolean isRegularEmailFolder() {
        return (getType() == USER_MAILBOX_TYPE) || (getType() == INBOX_TYPE)
                || (getType() == DELETED_TYPE) || (getType() == SENT_TYPE)
                || (getType() == OUTBOX_TYPE);
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two nulls as equal, so folders with no parent id still match
        // when type and server id agree.
        return (this == o)
                || (o != null && o instanceof Folder && getType() == ((Folder) o).getType()
                        && TextUtils.equals(getParentId(), ((Folder) o).getParentId()) && TextUtils
                        .equals(getServerId(), ((Folder) o).getServerId()));
    }

    @Override
    public String toString() {
        return "Folder {" + "name=" + getDisplayName() + ",parentId=" + getParentId() + ",serverId="
                + getServerId() + ",type=" + getType() + ",class=" + getCollectionClass()
                + ",syncable=" + isSyncable() + "}";
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals so equal folders hash alike; e.g. type 2 starts
        // the result at 33 before the parent and server id hashes are folded in with factor 31.
        int result = 31 + getType();
        result = 31 * result + getParentId().hashCode();
        result = 31 * result + getServerId().hashCode();
        return result;
    }

    /**
     * Sets the customized folder type.
     *
     * @param type
     *            the customized folder type.
     */
    public void setCustomizedFolderType(int type) {
        this.addItem(EMAIL_CUSTOMIZED_FOLDER_TYPE, type);
    }

    /**
     * Gets the customized folder type.
     *
     * @return the customized folder type.
     */
    public int getCustomizedFolderType() {
        // Unset folders read as normal (255), so isJunkFolder is true only after 256 has been
        // stored.
        return this.getInt(EMAIL_CUSTOMIZED_FOLDER_TYPE, CUSTOMIZED_FOLDER_TYPE_NORMAL);
    }

    /**
     * Whether the folder is junk folder or not.
     *
     * @return true for junk folder, false otherwise.
     */
    public boolean isJunkFolder() {
        return CUSTOMIZED_FOLDER_TYPE_JUNK == getCustomizedFolderType();
    }
}
