/*
 * Contract for finding cached accounts by int or byte id and updating them.
 */
package com.pelvitec.Z7.service.persistence;

public interface AccountsCache
{
	void updateAccount(Z7Account acc);
	Z7Account getAccountById(int id);
	Z7Account getAnyAccountById(byte id);
}
