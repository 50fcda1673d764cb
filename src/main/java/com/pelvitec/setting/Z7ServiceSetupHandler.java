/*
 * Declares service state operations by content id: getting and setting state, building and
 * processing advertisement lists, processing state changes, and receiving settings packets.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

import java.util.List;

public interface	Z7ServiceSetupHandler {
	public byte getServiceState(short contentId);

	public Z7Result setServiceState(short contentId,short state);

	public Z7Result buildServiceAdvertisement(List serviceStateArray);
	
	public Z7Result processServiceAdvertisement(List serviceStateArray);

	public Z7Result processServiceStateChange(short contentId,short state);

	public void settingsPacketReceived();
}
