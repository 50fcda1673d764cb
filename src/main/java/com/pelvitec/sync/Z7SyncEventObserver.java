/*
 * Callbacks for an arriving sync package and for the Z7Result of a package's delivery.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

public interface Z7SyncEventObserver {

	public void syncPackageReceived(Z7SyncPackage syncPackage);

	public void syncPackageDeliveryNotification(Z7SyncPackage syncPackage, Z7Result result);
}
