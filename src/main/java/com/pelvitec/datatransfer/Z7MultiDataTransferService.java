package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.Z7Result;

/**
 *This interface exposes the multi user data transfer service.
 */
public interface Z7MultiDataTransferService 
{

	/**
	 *Downloads the info of the specified object from the remote peer.
	 *@param objectId a unique identifier of the object.
	 *@param targetAddress the address of the peer from which the object is to be downloaded.
	 *@param registeredObserver the observer of the download. The data transfer service provider would report the
	 * download status and results through this listener.
	 *@return Z7_OK if the download could be initiated. Z7_FAILED, otherwise.
	 */
	public Z7Result downloadInfo(Object objectId, Z7TransportAddress targetAddress, Z7DataTransferDownloadObserver registeredObserver);
	
	/**
	 *Downloads a chunk of data from the specified object.
	 *@param objectId a unique identifier of the object.
	 *@param targetAddress the address of the peer from which the object is to be downloaded.
	 *@param offset the offset within the object from which the download has to start.
	 *@param length the length of the data chunk to be downloaded.
	 *@param registeredObserver the observer of the download. The data transfer service provider would report the
	 * download status and results through this listener.
	 *@return Z7_OK if the download could be initiated. Z7_FAILED, otherwise.
	 */
	public Z7Result downloadChunk(Object objectId, Z7TransportAddress targetAddress, int offset, int length, Z7DataTransferDownloadObserver registeredObserver);
	
	/**
	 *Cancels the ongoing download from the specified object.
	 *@param objectId a unique identifier of the object.
	 *@param targetAddress the address of the peer from which the object is being downloaded.
	 *@param registeredObserver the observer of the download. The data transfer service provider would report the
	 * cancellation status and results through this listener.
	 *@return Z7_OK if the download cancelation could be initiated. Z7_FAILED, otherwise.
	 */
	public Z7Result cancelDownload(Object objectId, Z7TransportAddress targetAddress, Z7DataTransferDownloadObserver registeredObserver);
	
	/**
	 *Adds a receiver for the data that needs to be uploaded to the peer.
	 *@param dataReceiver the implementation of the receiver interface.
	 */
	public void addDataReceiver(Z7DataTransferDataReceiver dataReceiver);
	
	/**
	 *Removes a receiver for the data that needs to be uploaded to the peer.
	 *@param dataReceiver the implementation of the receiver interface.
	 */
	public void removeDataReceiver(Z7DataTransferDataReceiver dataReceiver);
	
	/**
	 *Adds a provider for the data that needs to be downloaded from the peer.
	 *@param dataProvider the implementation of the provider interface.
	 */
	public void addDataProvider(Z7DataTransferDataProvider dataProvider);
	
	/**
	 *Removes a provider for the data that needs to be downloaded from the peer.
	 *@param dataProvider the implementation of the provider interface.
	 */
	public void removeDataProvider(Z7DataTransferDataProvider dataProvider);
	
}
