package com.pelvitec.datatransfer;

import com.pelvitec.util.Z7Result;

/**
 *This interface defines methods which are called by the receiver of the data to be uploaded.
 *Applications which support being uploaded with data need to implement this interface and register the implementation with the
 *data transfer service provider.
 *Refer to the {@link Z7MultiDataTransferService#addDataReceiver(Z7DataTransferDataReceiver) addDataReceiver}
 *method for more information on how to register the interface implementation .
 */
public interface Z7DataTransferDataReceiver 
{

	/**
	 *Sets the info obtained for the given object.
	 *@param objectId an object identifying the data object.
	 *@param infoId an int identifying the info being uploaded.
	 *@param objectInfo the object corresponding to the actual info data.
	 *@param isHandled a Boolean array containing one element which should be set to true by the implementation
	 * if it can handle the info that has been received. Otherwise, it should be set to false. 
	 *@return Z7_OK, if the info is successfully handled. Z7_FAILED, otherwise.
	 */
	public Z7Result setObjectInfo(Object objectId, int infoId, Object objectInfo, boolean[] isHandled);
	
	/**
	 *Sets a chunk of data for the given object.
	 *@param objectId an object identifying the data object whose chunk is to be uploaded.
	 *@param offset the offset within the object where the uploaded chunk starts.
	 *@param dataBuf the buffer containing the uploaded data chunk.
	 *@param dataLength the length of the data chunk uploaded.
	 *@param endOfObject a boolean which indicates whether end of the containing object has been reached during upload.
	 *@param isHandled a Boolean array containing one element which should be set to true by the implementation
	 * if it can handle the data that has been received. Otherwise, it should be set to false. 
	 *@return Z7_OK, if the data chunk is successfully handled. Z7_FAILED, otherwise.
	 */
	public Z7Result setObjectData(Object objectId, int offset, byte[] dataBuf, int dataLength, boolean endOfObject, boolean[] isHandled);
	
	/**
	 *Performs any release required for resources allocated as part of data transfer for the given object.
	 *@param objectId an object identifying the data object.
	 *@return Z7_OK, if the resources are successfully released. Z7_FAILED, otherwise.
	 */
	public Z7Result releaseReceiverResources(Object objectId);
}
