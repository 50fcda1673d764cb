package com.pelvitec.Z7.common.im;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's IM presence: status code and text, the status and text used while inactive, and
 * whether the update is part of a login.
 */
public class Z7ImPresence implements Parcelable {

	public static final Parcelable.Creator<Z7ImPresence> CREATOR = new Parcelable.Creator<Z7ImPresence>() {
		public Z7ImPresence createFromParcel(Parcel in) {
			return new Z7ImPresence(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readInt() != 0);
		}
		public Z7ImPresence[] newArray(int size) {
			return new Z7ImPresence[size];
		}
	};

	private int mStatus;
	private final String mStatusText;
	private int mInactiveStatus;
	private final String mInactiveStatusText;
	private final boolean mLogin;

	public Z7ImPresence(int status, String statusText, int inactiveStatus, String inactiveStatusText) {
		this(status, statusText, inactiveStatus, inactiveStatusText, false);
	}

	public Z7ImPresence(int status, String statusText, int inactiveStatus, String inactiveStatusText, boolean login) {
		mStatus = status;
		mStatusText = statusText;
		mInactiveStatus = inactiveStatus;
		mInactiveStatusText = inactiveStatusText;
		mLogin = login;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getStatusText() {
		return mStatusText;
	}

	public int getInactiveStatus() {
		return mInactiveStatus;
	}

	public void setInactiveStatus(int inactiveStatus) {
		mInactiveStatus = inactiveStatus;
	}

	public String getInactiveStatusText() {
		return mInactiveStatusText;
	}

	public boolean isLogin() {
		return mLogin;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStatus);
		dest.writeString(mStatusText);
		dest.writeInt(mInactiveStatus);
		dest.writeString(mInactiveStatusText);
		dest.writeInt(mLogin ? 1 : 0);
	}
}
