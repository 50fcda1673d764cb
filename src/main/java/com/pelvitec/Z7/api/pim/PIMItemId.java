/*
 * Immutable key of an email item made of item id, folder and account. It can be built directly,
 * from a common EmailData or from a cursor row. equals and hashCode cover all three fields, so it
 * works as a map key, and it can be written to and read from a Parcel.
 */
package com.pelvitec.Z7.api.pim;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.common.Z7EmailId;

public class PIMItemId implements Parcelable {

	private final long m_itemId;

	private final int m_folder;

	private final int m_account;

	public PIMItemId(long itemId, int folder, int account) {
		m_itemId = itemId;
		m_folder = folder;
		m_account = account;
	}

	public PIMItemId(com.pelvitec.Z7.common.pim.EmailData email) {
		m_itemId = email.getId();
		m_folder = email.getFolderId();
		m_account = email.getAccountId();
	}

	public PIMItemId(Cursor c) {
		// getColumnIndexOrThrow throws IllegalArgumentException unless the cursor has _id,
		// folder_id and account_id columns.
		m_itemId = c.getLong(c.getColumnIndexOrThrow("_id"));
		m_folder = c.getInt(c.getColumnIndexOrThrow("folder_id"));
		m_account = c.getInt(c.getColumnIndexOrThrow("account_id"));
	}

	public long getId() {
		return m_itemId;
	}

	public int getFolder() {
		return m_folder;
	}

	public int getAccount() {
		return m_account;
	}

	Z7EmailId toZ7EmailId() {
		return new Z7EmailId(m_account, m_folder, m_itemId);
	}

	@Override
	public int hashCode() {
		// Example: account 1, folder 2, id 3 gives ((31+1)*31+2)*31+3 = 30817; XOR of the id's
		// high and low halves folds the long into an int.
		final int prime = 31;
		int result = 1;
		result = prime * result + m_account;
		result = prime * result + m_folder;
		result = prime * result + (int) (m_itemId ^ (m_itemId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean returnValue = this == obj;
		if (!returnValue && obj instanceof PIMItemId) {
			PIMItemId other = (PIMItemId) obj;
			returnValue = m_account == other.m_account && m_folder == other.m_folder && m_itemId == other.m_itemId;

		}
		return returnValue;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Folder and account are written as one int array, then the id as a long. The private
		// Parcel constructor reads in exactly this order.
		int[] arrData = { m_folder, m_account };
		dest.writeIntArray(arrData);
		dest.writeLong(m_itemId);
	}

	public static final Parcelable.Creator<PIMItemId> CREATOR = new Parcelable.Creator<PIMItemId>() {
		public PIMItemId createFromParcel(Parcel in) {
			return new PIMItemId(in);
		}

		public PIMItemId[] newArray(int size) {
			return new PIMItemId[size];
		}
	};

	private PIMItemId(Parcel parcel) {
		int[] arrData = parcel.createIntArray();
		m_folder = arrData[0];
		m_account = arrData[1];

		m_itemId = parcel.readLong();
	}

	@Override
	public String toString() {
		return "{" + m_itemId + "," + m_folder + "," + m_account + "}";
	}

}
