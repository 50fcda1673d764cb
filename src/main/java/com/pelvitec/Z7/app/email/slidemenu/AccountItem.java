package com.pelvitec.Z7.app.email.slidemenu;

/**
 * {@code AccountItem} is a data access object for storing the
 * values for the each Email Account.
 */
public class AccountItem {

	/** Unique identifier of account. */
	private int mAccountId;

	/** Name of the account. */
	private String mAccountName;

	/** Email Address tied to the account. */
	private String mAccountEmail;

	/** Type of the account set. */
	private String mAccountType;

	/**
	 * Constructor setting all account information.
	 * @param accountId
	 *            Account id.
	 * @param accountName
	 *            Account name.
	 * @param accountEmail
	 *            Account email.
	 * @param accountType
	 *            Account type.
	 */
	public AccountItem(int accountId, String accountName, String accountEmail,
			String accountType) {
		// Fields are set only here and have no setters, so an instance never changes. Values are
		// stored as given, nulls included.
		mAccountId = accountId;
		mAccountName = accountName;
		mAccountEmail = accountEmail;
		mAccountType = accountType;
	}

	/**
	 * Returns the Account Id.
	 * @return Account Id.
	 */
	public int getAccountId() {
		return mAccountId;
	}

	/**
	 * Returns the Account Name.
	 * @return Account Name.
	 */
	public String getAccountName() {
		return mAccountName;
	}

	/**
	 * Returns the Account Email.
	 * @return Account Email.
	 */
	public String getAccountEmail() {
		return mAccountEmail;
	}

	/**
	 * Returns the Account Type.
	 * @return Account Type.
	 */
	public String getAccountType() {
		return mAccountType;
	}
}
