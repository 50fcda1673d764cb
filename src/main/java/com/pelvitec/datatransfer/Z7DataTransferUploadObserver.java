package com.pelvitec.datatransfer;

import com.pelvitec.util.Z7Error;

/**
 *The interface which has to be implemented by objects who want to be informed about the results of upload 
 *via the data transfer service. An object implementing this interface
 *needs to be passed in the upload method calls to the data transfer service provider. The data transfer
 *service provider will report the upload status back through this interface.
 */
public interface Z7DataTransferUploadObserver 
{

	/**
	 *This is called by the data transfer service provider to indicate the upload of info of an object is
	 *complete. 
	 *@param objectId an object identifying the info.
	 *@param ifInfoUploadSuccess boolean to indicate whether the info upload is successful or not.
	 */
	public  void infoUploaded(Object objectId, boolean ifInfoUploadSuccess);
	
	/**
	 *This is called by the data transfer service provider to indicate info upload failure.
	 *@param objectId an object identifying the info.
	 *@param error the reason for the failure.
	 */
	public void infoUploadFailed(Object objectId, Z7Error error);
	
	/**
	 *This is called by the data transfer service provider to indicate the upload of a chunk of data from an object is
	 *complete. 
	 *@param objectId an object identifying the object whose data is to be uploaded.
	 *@param dataOffset the offset within the object from which data has been uploaded.
	 *@param dataLength the length of the data chunk uploaded.
	 *@param isLastChunkUploaded a boolean indicating whether the last chunk of the object has been uploaded.
	 */
	public void chunkUploaded(Object objectId, int dataOffset, int dataLength, boolean isLastChunkUploaded);
	
	/**
	 *This is called by the data transfer service provider to indicate chunk upload failure.
	 *@param objectId an object identifying the object whose data is to be uploaded.
	 *@param dataoffset the offset within the object from which data has been uploaded.
	 *@param dataLength the length of the data chunk uploaded.
	 *@param error the reason for the failure.
	 */
	public void chunkUploadFailed(Object objectId, int dataoffset, int dataLength, Z7Error error);
	
	/**
	 *This is called by the data transfer service provider to indicate upload cancellation of a chunk of data from an object is
	 *complete. 
	 *@param objectId an object identifying the object whose data transfer is to be canceled.
	 */
	public void uploadCanceled(Object objectId);
	
	/**
	 *This is called by the data transfer service provider to reflect the failure of the canceling of the ongoing upload.
	 *@param objectId an object identifying the object whose data transfer is to be canceled.
	 *@param error the reason for the failure.
	 */
	public void uploadCancelFailed(Object objectId, Z7Error error);
}
