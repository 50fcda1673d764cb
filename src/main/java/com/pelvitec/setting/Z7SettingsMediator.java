/*
 * Declares the contract for reading and writing setting values keyed by context and property, with
 * local and latest reads, commit and rollback, and registration of storage handlers.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

public interface Z7SettingsMediator
{
	public Object getLocalValue(final int context, final int property);
	public Object getLatestValue(final int context, final int property, final boolean flag);
	public Z7Result setLocalValue(final int context, final int property, final Object value, final boolean flag);
	public Z7Result setValue(final int context, final int property, final Object value, final boolean flag);
	public Z7Result commit();
	public Z7Result rollBack();
	public void addStorageHandler(final Z7ServiceSettingsStorageHandler handler);
	public void removeStorageHandler(final Z7ServiceSettingsStorageHandler handler);
}
