package com.pelvitec.datatransfer;

import com.pelvitec.util.Z7Error;

/**
 *The interface which has to be implemented by objects who want to initiate download to ensure the consolidation
 *of the downloaded information and known download status of the object. An object implementing this interface
 *needs to be passed in the download method calls to the data transfer service provider. The data transfer
 *service provider will report the download status back through this interface.
 */
public interface Z7DataTransferDownloadObserver 
{

	/**
	 *This is called by the data transfer service provider to indicate the download of info for an object is
	 *complete. 
	 *@param objectId an object identifying the info.
	 *@param infoId an int identifying the info being downloaded.
	 *@param infoObject the downloaded info.
	 */
	public void infoDownloaded(Object objectId, int infoId, Object infoObject);
	
	/**
	 *This is called by the data transfer service provider to indicate info download failure.
	 *@param objectId an object identifying the info.
	 *@param error the reason for the failure.
	 */
	public void infoDownloadFailed(Object objectId, Z7Error error);
	
	/**
	 *This is called by the data transfer service provider to indicate the download of a chunk of data from an object is
	 *complete. 
	 *@param objectId an object identifying the object whose data is to be downloaded.
	 *@param dataOffset the offset within the object from which data has been downloaded.
	 * @param dataBuf the buffer containing the data chunk downloaded.
	 *@param dataLength the length of the data chunk downloaded.
	 *@param isLastChunk a boolean indicating whether the object end has been reached during download.
	 */
	public void chunkDownloaded(Object objectId, int dataOffset, byte dataBuf[], int dataLength, boolean isLastChunk);
	
	/**
	 *This is called by the data transfer service provider to indicate chunk download failure.
	 *@param objectId an object identifying the object whose data is to be downloaded.
	 *@param offset the offset within the object of the chunk that failed to download.
	 *@param length the length of the data chunk that failed to download.
	 *@param error the reason for the failure.
	 */
	public void chunkDownloadFailed(Object objectId, int offset, int length, Z7Error error);
	
	/**
	 *This is called by the data transfer service provider to indicate download cancellation of a chunk of data from an object is
	 *complete. 
	 *@param objectId an object identifying the object whose data transfer is to be canceled.
	 */
	public void downloadCanceled(Object objectId);
	
	/**
	 *This is called by the data transfer service provider to reflect the failure of the canceling of the ongoing download.
	 *@param objectId an object identifying the object whose data transfer is to be canceled.
	 *@param error the reason for the failure.
	 */
	public void downloadCancelFailed(Object objectId, Z7Error error);
}
