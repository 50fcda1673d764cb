/*
 * Change key for a calendar item, built from one long hash. It serializes as the hash's 8 bytes
 * through a DataOutputStream. Two keys compare equal when their serialized strings match, and
 * those strings are the hash followed by "AndroidCalendar"; for example, hash 42 gives
 * "42AndroidCalendar". A feed key with the same number therefore never matches, because its suffix
 * differs.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sync item change key for calendar items, based on a hash of the item.
 */
public class Z7CalendarSyncItemChangeKey implements Z7SyncItemChangeKey {
	
	public Z7CalendarSyncItemChangeKey(long calendarItemHash) {
		hash = calendarItemHash;
	}

	/**
	 * Reads 8 bytes into the hash. If the read fails, the failure code is returned and the hash
	 * keeps its old value, since the assignment happens only after a complete read.
	 */
	@Override
	public Z7Result deserialize(InputStream stream) {
		try {
			DataInputStream dis = new DataInputStream(stream);
			hash = dis.readLong();
		} catch (IOException e) {
			return Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return Z7Result.Z7_OK;
	}

	@Override
	public boolean equals(Z7SyncItemChangeKey identifier) {
		return (identifier == null) ? false : (getSerializedValue().equals(identifier
				.getSerializedValue()));
	}
	
	@Override
	public String getSerializedValue() {
		return hash + "AndroidCalendar";
	}

	@Override
	public Z7Result serialize(OutputStream stream) {
		try {
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeLong(hash);
		} catch (IOException e) {
			return Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		return Z7Result.Z7_OK;
	}

	@Override
	public String toString() {
		StringBuilder result;

		result = new StringBuilder(64);
		result.append("Z7CalendarSyncItemChangeKey(").append(hash).append(')');

		return result.toString();
	}

	long hash;
}
