package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies an email by account id, local folder id and local row id. Parcels as int, int,
 * long in that order.
 */
public class Z7EmailId implements Parcelable {

	public static final Parcelable.Creator<Z7EmailId> CREATOR = new Parcelable.Creator<Z7EmailId>() {
		public Z7EmailId createFromParcel(Parcel in) {
			return new Z7EmailId(in.readInt(), in.readInt(), in.readLong());
		}
		public Z7EmailId[] newArray(int size) {
			return new Z7EmailId[size];
		}
	};

	private final int mAccountId;
	private final int mFolderId;
	private final long mId;

	public Z7EmailId(int accountId, int folderId, long id) {
		mAccountId = accountId;
		mFolderId = folderId;
		mId = id;
	}

	public int getAccountId() {
		return mAccountId;
	}

	public int getFolderId() {
		return mFolderId;
	}

	public long getId() {
		return mId;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mAccountId);
		dest.writeInt(mFolderId);
		dest.writeLong(mId);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Z7EmailId)) return false;
		Z7EmailId other = (Z7EmailId) o;
		return mAccountId == other.mAccountId && mFolderId == other.mFolderId && mId == other.mId;
	}

	@Override
	public int hashCode() {
		return (int) (mId ^ (mId >>> 32)) * 31 * 31 + mFolderId * 31 + mAccountId;
	}

	@Override
	public String toString() {
		return "[" + mAccountId + "/" + mFolderId + "/" + mId + "]";
	}
}
