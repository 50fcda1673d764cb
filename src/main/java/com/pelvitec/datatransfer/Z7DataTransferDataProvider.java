package com.pelvitec.datatransfer;

import com.pelvitec.util.Z7Result;

/**
 *This interface defines methods which are used for data transfer data download by the remote peer.
 *Applications which support download of its data need to implement this interface and register the implementation with the
 *data transfer service provider.
 *Refer to the {@link Z7MultiDataTransferService#addDataProvider(Z7DataTransferDataProvider) addDataProvider}
 *method for more information on how to register the interface implementation .
 */
public interface Z7DataTransferDataProvider 
{
	
	/**
	 *Gets the info for the given object.
	 *@param objectId an object identifying the data object whose info is to be downloaded.
	 *@param infoId an array containing one element which should be set to the id of the info.
	 *@param infoObject an array containing one element which should be set to the info object.
	 *@return Z7_OK, if the info is successfully obtained. Z7_FAILED, otherwise.
	 */
	public Z7Result getObjectInfo(Object objectId, int[] infoId, Object[] infoObject);
	
	/**
	 *Gets a chunk of data for the given object.
	 *@param objectId an object identifying the data object whose chunk is to be downloaded.
	 *@param offset the offset within the object where the requested chunk starts.
	 *@param maxDataLength the buffer length available for filling in the data. This will be either
	 *the length requested or the maximum length allowed by data transfer service provider, whichever
	 *is smaller.
	 *@param dataBuf the buffer array in which the data chunk should be filled in.
	 *@param dataLength the length of the data chunk returned. It should be less than the
	 *requested buffer length(maxDataLength), unless end of the object is hit during download.
	 *@param endOfObject a boolean which should be set to true if the end of the object is hit
	 *during download.
	 *@return Z7_OK, if the data chunk is successfully obtained. Z7_FAILED, otherwise.
	 */
	public Z7Result getObjectData(Object objectId, int offset, int maxDataLength, byte[][] dataBuf, int[] dataLength, boolean []endOfObject);
	
	/**
	 *Performs any release required for resources allocated as part of data transfer for the given object.
	 *@param objectId an object identifying the data object.
	 *@return Z7_OK, if the resources are successfully released. Z7_FAILED, otherwise.
	 */
	public Z7Result releaseProviderResources(Object objectId);

}
