/*
 * Answers remote version queries over the IZ7IncompatibleVersion binder interface by returning one
 * fixed build version string.
 */
package com.pelvitec.Z7.service;

import android.os.RemoteException;

import com.pelvitec.Z7.common.IZ7IncompatibleVersion;

/**
 * Service Stub for Incompatible version communication.
 *
 */
public class Z7IncompatibleVersionAdapter extends IZ7IncompatibleVersion.Stub {

	@Override
	public String buildVersion() throws RemoteException {
		return "28.49.9884.3";
	}
}
