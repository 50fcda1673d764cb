package com.pelvitec.Z7.common.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable response telling whether the folders have changed
 */
public class UpdateFoldersResponse implements Parcelable {
	public static final String TAG = "Z7ProvisioningResponse";

	private final Boolean m_hasChanges;

	/**
	 * Class constructor
	 * 
	 * @param hasChanges
	 *            indication whether the folders have changed
	 */
	public UpdateFoldersResponse(Boolean hasChanges) {
		m_hasChanges = hasChanges;
	}

	/**
	 * Creates the object of type UpdateFoldersResponse that can be read and
	 * written into/from
	 */
	public static final Parcelable.Creator<UpdateFoldersResponse> CREATOR = new Parcelable.Creator<UpdateFoldersResponse>() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public UpdateFoldersResponse createFromParcel(Parcel in) {
			getClass().getClassLoader();

			// Any non-zero byte reads as true. Reading must mirror writeToParcel: one byte,
			// nothing else.
			Boolean hasChanges = in.readByte() != 0;

			return new UpdateFoldersResponse(hasChanges);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public UpdateFoldersResponse[] newArray(int size) {
			return new UpdateFoldersResponse[size];
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Unboxing the Boolean throws NullPointerException if the response was built with null.
		out.writeByte((byte) (m_hasChanges ? 1 : 0));

	}

	public Boolean hasChanges() {
		return m_hasChanges;
	}
}
