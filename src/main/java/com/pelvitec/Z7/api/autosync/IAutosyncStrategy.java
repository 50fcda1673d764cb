/*
 * Common contract for turning an account's automatic sync on or off and for reporting which mode
 * carries it out.
 */
package com.pelvitec.Z7.api.autosync;

import com.pelvitec.Z7.shared.AutosyncMode;

public interface IAutosyncStrategy {
	void enableAutosync();
	void disableAutosync(boolean ignorePowerLevel);
	
	AutosyncMode getAutosyncMode();
}
