/*
 * Collects directory lookup results. addGalData wraps each set of fields in an immutable GalData
 * and appends it to galData, in the order of the calls.
 */
package com.pelvitec.eas.protocol.gal;

import java.util.ArrayList;

public class GalResult {
	/**
	 * addGalData does not update this, so it can differ from galData.size() unless the caller sets
	 * it.
	 */
	public int total;
	public ArrayList<GalData> galData = new ArrayList<GalData>();

	public void addGalData(long id, String displayName, String firstName, String lastName, String phone,
						   String homePhone, String mobilePhone, String emailAddress, String office, String page,
						   String title, String company) {
		galData.add(new GalData(id, displayName, firstName, lastName, phone, homePhone, mobilePhone, emailAddress, office, page, title, company));
	}

	public static class GalData {
		public final long mId;
		public final String mDisplayName;
		public final String mFirstName;
		public final String mLastName;
		public final String mPhone;
		public final String mHomePhone;
		public final String mMobilePhone;
		public final String mEmailAddress;
		public final String mOffice;
		public final String mPage;
		public final String mTitle;
		public final String mCompany;

		/**
		 * Private, so code outside GalResult can create entries only through addGalData.
		 */
		private GalData(long id, String displayName, String firstName, String lastName, String phone, String homePhone,
						String mobilePhone, String emailAddress, String office, String page, String title, String company) {
			mId = id;
			mDisplayName = displayName;
			mFirstName = firstName;
			mLastName = lastName;
			mPhone = phone;
			mHomePhone = homePhone;
			mMobilePhone = mobilePhone;
			mEmailAddress = emailAddress;
			mOffice = office;
			mPage = page;
			mTitle = title;
			mCompany = company;
		}
	}
}
