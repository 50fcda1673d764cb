/*
 * Keeps one Z7SimpleDataTransferServiceImpl per data service id in the inherited
 * m_contentSpecificServices map, creating it on the first request for that id and returning the
 * cached one afterwards. The provider's own peer address is what the one-argument getter hands to
 * new services, and updateCompletePeerAddress pushes an address change to every cached simple
 * service.
 */
package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;

import java.util.Iterator;

/**
 * Simple version of a data transfer service provider. Only usable if there is only
 * one endpoint for contacting the transfer service.
 * 
 */
public class Z7SimpleDataTransferServiceProvider extends Z7MultiDataTransferServiceProvider {
	/**
	 * Given to every service made by the one-argument getter. It stays null unless the
	 * three-argument constructor or a peer address update set it.
	 */
	protected Z7TransportAddress m_peerAddress = null;

	public Z7SimpleDataTransferServiceProvider(Z7Transport pTransport) {
		super(pTransport, (byte)0);
	}

	public Z7SimpleDataTransferServiceProvider(Z7Transport pTransport, byte pLocalInstanceId) {
		super(pTransport, pLocalInstanceId);
	}

	public Z7SimpleDataTransferServiceProvider(Z7Transport pTransport, byte pLocalInstanceId, Z7TransportAddress pPeerAddress) {
		super(pTransport, pLocalInstanceId);
		m_localInstanceId = pLocalInstanceId;
		m_peerAddress = pPeerAddress;
	}

	public Z7SimpleDataTransferService getSimpleDataTransferService(short pDataServiceId) {
		// The map is keyed by a boxed Short, so the first call for an id creates and stores the
		// service and every later call returns that same instance.
		Z7ContentSpecificService lContentSpecificService = (Z7ContentSpecificService)m_contentSpecificServices.get(new Short(pDataServiceId));
		if (lContentSpecificService == null) {
			lContentSpecificService = new Z7SimpleDataTransferServiceImpl(pDataServiceId, m_transport, m_localInstanceId, m_peerAddress);
			m_contentSpecificServices.put(new Short(pDataServiceId), lContentSpecificService);
		}
		// If the id was stored earlier with a service of another class, this cast throws
		// ClassCastException.
		return (Z7SimpleDataTransferServiceImpl)lContentSpecificService;
	}

	/**
	 * The instance id and peer address are used only when the id is not cached yet; an existing
	 * service keeps the values it was built with.
	 */
	public Z7SimpleDataTransferService getSimpleDataTransferService(short pDataServiceId, byte pLocalInstanceId, Z7TransportAddress pPeerAddress) {
		Z7ContentSpecificService lContentSpecificService = (Z7ContentSpecificService)m_contentSpecificServices.get(new Short(pDataServiceId));
		if (lContentSpecificService == null) {
			lContentSpecificService = new Z7SimpleDataTransferServiceImpl(pDataServiceId, m_transport, pLocalInstanceId, pPeerAddress);
			m_contentSpecificServices.put(new Short(pDataServiceId), lContentSpecificService);
		}
		return (Z7SimpleDataTransferServiceImpl)lContentSpecificService;
	}

	/**
	 * The first update builds a new address from the argument; later updates change that held
	 * object in place.
	 */
	public void updateCompletePeerAddress(Z7TransportAddress pPeerAddress) {
		if (m_peerAddress == null) {
			m_peerAddress = new Z7TransportAddress(pPeerAddress);
		} else {
			m_peerAddress.setAddress(pPeerAddress);
		}

		// Services created while the provider had no peer were built with null and receive their
		// own address here.
		Iterator pIterator = m_contentSpecificServices.values().iterator();
		if (pIterator != null) {
			while (pIterator.hasNext()) {
				Object pContentSpecificService = pIterator.next();

				// Other service types stored in the map are skipped.
				if (pContentSpecificService instanceof Z7SimpleDataTransferServiceImpl) {
					((Z7SimpleDataTransferServiceImpl)pContentSpecificService).updateCompletePeerAddress(pPeerAddress);
				}
			}
		}
	}
}
