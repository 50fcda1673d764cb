/*
 * Holds an account's id, display name, ISP name and paused flag, with a plain getter and setter
 * for each value.
 */
package com.pelvitec.Z7.app;

public class AccountInformation {
	private int accountId;
	private String accountName;
	private String ispName;
	private boolean isPaused;

	public int getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getIspName() {
		return ispName;
	}
	
	public boolean isPaused() {
		return isPaused;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setIspName(String ispName) {
		this.ispName = ispName;
	}
	
	/**
	 * Sets the flag that isPaused() returns.
	 */
	public void setPause(boolean pause) {
		isPaused = pause; 
	}
}
