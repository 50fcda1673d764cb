/*
 * Immutable, parcelable value object that identifies a conversation by its id and account and
 * carries its total and unread mail counts. It can be built from raw values, from a Parcel, or
 * from the current row of a cursor. Equality and hashing use all four fields.
 */
package com.pelvitec.Z7.app.email;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ConversationItemId implements Parcelable {
    private final String id;
    private final int accountid;
    private final int count;
    private final int unreadCount;

    /**
     * createFromParcel reads the fields in exactly the order writeToParcel writes them: string,
     * account, count, unread.
     */
    public static final Parcelable.Creator<ConversationItemId> CREATOR =
        new Parcelable.Creator<ConversationItemId>() {
            public ConversationItemId createFromParcel(Parcel source) {
                return new ConversationItemId(source.readString(), source.readInt(),
                        source.readInt(), source.readInt());
            }

            public ConversationItemId[] newArray(int size) {
                return new ConversationItemId[size];
            }
        };

    public ConversationItemId(String id, int accountid, int count, int unreadCount) {
        this.id = id;
        this.accountid = accountid;
        this.count = count;
        this.unreadCount = unreadCount;
    }

    /**
     * Reads the cursor's current row. Only unread_count is looked up with OrThrow, so that column
     * being missing throws IllegalArgumentException.
     */
    public ConversationItemId(Cursor c) {
        id = c.getString(c.getColumnIndex("conversation_id"));
        accountid = c.getInt(c.getColumnIndex("account_id"));
        count = c.getInt(c.getColumnIndex("mail_count"));
        unreadCount = c.getInt(c.getColumnIndexOrThrow("unread_count"));
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(accountid);
        dest.writeInt(count);
        dest.writeInt(unreadCount);
    }

    /**
     * The conversation ID string.
     */
    public String getId() {
        return id;
    }

    /**
     * The account row ID.
     */
    public int getAccountId() {
        return accountid;
    }

    /**
     * The number of mails in the conversation
     */
    public int getItemCount() {
        return count;
    }

    /**
     * The number of unread mails in the conversation
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public boolean equals(Object o) {
        // The counts are part of equality, so the same conversation with a changed unread count is
        // not equal to its earlier value.
        return o instanceof ConversationItemId && id.equals(((ConversationItemId) o).id) &&
                (accountid == ((ConversationItemId) o).accountid) &&
                (count == ((ConversationItemId) o).count) &&
                (unreadCount == ((ConversationItemId) o).unreadCount);
    }

    @Override
    public int hashCode() {
        int result;
        // id must be non-null here and in equals, or these methods throw NullPointerException.
        result = id.hashCode();
        result = 31 * result + accountid;
        result = 31 * result + count;
        result = 31 * result + unreadCount;
        return result;
    }

    @Override
    public String toString() {
        // For example, id "c1", account 2, 5 mails and 1 unread gives "{c1 A:2 C:5 U:1}".
        return "{" + id + " A:" + accountid + " C:" + count + " U:" + unreadCount + "}";
    }
}
