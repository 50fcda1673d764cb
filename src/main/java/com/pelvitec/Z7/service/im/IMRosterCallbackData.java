/*
 * Carries an account id together with either one contact's user id or a list of changed roster
 * entries, depending on which constructor is used. Anything a constructor does not set keeps its
 * default: -1 for the account, and null for the user id and the list.
 */
package com.pelvitec.Z7.service.im;

import java.util.ArrayList;

public class IMRosterCallbackData {
	/** * account id */
	private int accountId = -1;
	/** * friend id */
	private String userId = null;
	/** * array list of changed roster */
	private ArrayList<String> changedRoster;

	public IMRosterCallbackData() {
		super();
	}

	public IMRosterCallbackData(int accountId, String userId) {
		this.accountId = accountId;
		this.userId = userId;
	}

	/**
	 * The list is kept by reference, so any later change the caller makes to it is visible through
	 * getChangedRoster.
	 */
	public IMRosterCallbackData(int accountId, ArrayList<String> changedRoster) {
		this.accountId = accountId;
		this.changedRoster = changedRoster;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public ArrayList<String> getChangedRoster() {
		return changedRoster;
	}

	public void setChangedRoster(ArrayList<String> changedRoster) {
		this.changedRoster = changedRoster;
	}
}
