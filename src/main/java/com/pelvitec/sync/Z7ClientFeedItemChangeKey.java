/*
 * Change key for a feed item, built from a revision number and written as its 8 bytes. Comparison
 * uses the revision followed by "AndroidFeedItem"; for example, revision 3 gives
 * "3AndroidFeedItem", which never equals the feed folder key "3AndroidFeedFolder". equals(Object),
 * the typed equals and hashCode all derive from that one string, so equal keys always share a hash
 * code.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sync item change key for feed items, based on a revision number.
 */
public class Z7ClientFeedItemChangeKey implements Z7SyncItemChangeKey {

	public Z7ClientFeedItemChangeKey(long createRevision) {
		m_REVISION = createRevision;
	}

	public long getRevision() {
		return m_REVISION;
	}

	/**
	 * Overwrites the revision only after a full 8-byte read. Otherwise it returns the failure code
	 * and leaves the revision unchanged.
	 */
	@Override
	public Z7Result deserialize(InputStream stream) {
		try {
			DataInputStream dis = new DataInputStream(stream);
			m_REVISION = dis.readLong();
		} catch (IOException e) {
			return Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return Z7Result.Z7_OK;
	}

	@Override
	public boolean equals(Object identifier) {
		return ((identifier instanceof Z7SyncItemChangeKey) ? equals((Z7SyncItemChangeKey) identifier)
				: false);
	}

	@Override
	public int hashCode() {
		return getSerializedValue().hashCode();
	}

	@Override
	public boolean equals(Z7SyncItemChangeKey identifier) {
		return identifier == null ? false :
			getSerializedValue().equals(identifier.getSerializedValue());
	}

	@Override
	public String getSerializedValue() {
		return m_REVISION + "AndroidFeedItem";
	}

	@Override
	public Z7Result serialize(OutputStream stream) {
		try {
			DataOutputStream dos = new DataOutputStream(stream);
			dos.writeLong(m_REVISION);
		} catch (IOException e) {
			return Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		return Z7Result.Z7_OK;
	}

	long m_REVISION;
}
