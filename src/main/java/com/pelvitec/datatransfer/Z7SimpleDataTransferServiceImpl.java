package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

/**
 * Simple data transfer class. This is used in the scenario there the application only has
 * one data transfer service endpoint.
 * 
 */
public class Z7SimpleDataTransferServiceImpl extends Z7MultiDataTransferServiceImpl implements Z7SimpleDataTransferService, Z7ContentSpecificService {
	/**
	 * The single peer every call below targets. The provider passes its own address object here,
	 * so an in-place setAddress on that object reaches every service built from it.
	 */
	private Z7TransportAddress m_peerAddress = null;

	public Z7SimpleDataTransferServiceImpl(short pServiceId, Z7Transport pTransport, byte pInstanceId, Z7TransportAddress pPeerAddress) {
		super(pServiceId, pTransport, pInstanceId);
		m_peerAddress = pPeerAddress;
	}

	/**
	 * Each override forwards to the multi-endpoint form, filling in the stored peer address.
	 */
	@Override
	public Z7Result downloadInfo(Object pObjectIdentifier) {
		return super.downloadInfo(pObjectIdentifier, m_peerAddress);
	}

	@Override
	public Z7Result downloadChunk(Object pObjectIdentifier,
			int pOffset, int pSize) {
		return super.downloadChunk(pObjectIdentifier, m_peerAddress, pOffset, pSize);
	}

	@Override
	public Z7Result cancelDownload(Object pObjectIdentifier) {
		return super.cancelDownload(pObjectIdentifier, m_peerAddress);
	}

	@Override
	public Z7Result uploadInfo(Object pObjectIdentifier, int pTotalSize,
			Object pMetadata) {
		return super.uploadInfo(pObjectIdentifier, m_peerAddress, pTotalSize, pMetadata);
	}

	@Override
	public Z7Result uploadChunk(Object pObjectIdentifier, int pOffset,
			byte[] pData, int pTotalSize, boolean pIsLastChunk) {
		return super.uploadChunk(pObjectIdentifier, m_peerAddress, pOffset, pData, pTotalSize, pIsLastChunk);
	}

	@Override
	public Z7Result cancelUpload(Object pObjectIdentifier) {
		return super.cancelUpload(pObjectIdentifier, m_peerAddress);
	}

	/**
	 * Changes the held address object in place rather than replacing the reference. A service
	 * built without a peer gets its own copy.
	 */
	public void updateCompletePeerAddress(Z7TransportAddress pPeerAddress) {
		if (m_peerAddress == null) {
			m_peerAddress = new Z7TransportAddress(pPeerAddress);
		} else {
			m_peerAddress.setAddress(pPeerAddress);
		}
	}
}
