/*
 * Declares storage operations on settings: getting local limits and values through array
 * parameters, setting values and remote limits, committing, and enumerating settings.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

public interface Z7ServiceSettingsStorageHandler 
{
	public Z7Result getLocalLimits(Z7Setting setting,Object[] low,Object[] high);

	public Z7Result getValue(Z7Setting setting,Object[] value,short[] flags);

	public Z7Result setValue(Z7Setting setting,Object value,short flags);

	public Z7Result setRemoteLimits(Z7Setting setting,Object low,Object high);

	public Z7Result commit();

	public Object[] enumerateSettings();
}
