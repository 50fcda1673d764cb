package com.pelvitec.datatransfer;

import com.pelvitec.util.Z7Result;

/**
 * Seven data transfer service protocol definition.
 *
 */
public interface Z7SimpleDataTransferService {
    
    //
    // Data transfer keys in packet parameters.
    // See individual commands definitions for details on how they are used.
    //
    
    int Z7_DATA_TRANSFER_CONTENT_ID = 1;
    /**
     * Z7MultiUserDataTransferServiceImpl writes these keys as numeric literals, so changing a
     * value here alone puts the two out of step.
     */
    int Z7_DATA_TRANSFER_OBJECT_ID = 2;
    int Z7_DATA_TRANSFER_METADATA = 3;
    /**
     * Carries a Z7Error in every failure response.
     */
    int Z7_DATA_TRANSFER_ERROR = 4;
    /**
     * Sent in info and chunk responses and in upload requests; readers use -1 when it is absent.
     */
    int Z7_DATA_TRANSFER_TOTAL_SIZE = 5;
    /**
     * Set by the requester; chunk responses do not echo it.
     */
    int Z7_DATA_TRANSFER_OFFSET = 6;
    int Z7_DATA_TRANSFER_SIZE = 7;
    int Z7_DATA_TRANSFER_IS_LAST_CHUNK = 8;
    /**
     * The raw bytes of one chunk.
     */
    int Z7_DATA_TRANSFER_DATA = 9;
    /**
     * Returned to the uploader after upload info and chunk requests, as set by the receiver; false
     * when unset.
     */
    int Z7_DATA_TRANSFER_RECEPTION_COMPLETED = 10;
    /**
     * Never read from a peer. The receiving side writes the request's source address under this
     * key into an object identifier that is itself an IntArrayMap.
     */
    int Z7_DATA_TRANSFER_SOURCE_ADDRESS = 11;
       
    // Methods invoked by the downloader.
    
    /**
     * Initiates a download info request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @return the result of the operation synchronously.
     */
    Z7Result downloadInfo(Object objectIdentifier);
    
    /**
     * Initiates a download data request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @param offset the recommended offset of the data to start downloading, this is a suggestion. 
     * @param size the recommended size of the data to download, this is a suggestion.
     * @return the result of the operation synchronously.
     */
    Z7Result downloadChunk(Object objectIdentifier, int offset, int size);

    /**
     * Initiates a download cancel request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @return the result of the operation synchronously.
     */
    Z7Result cancelDownload(Object objectIdentifier);
    
    // Methods invoked by the uploader.
    
    /**
     * Initiates a upload info request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @param totalSize the total size of the object to upload, this is a suggestion.
     * @param metadata an object holding metadata information to be associated with the object being uploaded.
     * @return the result of the operation synchronously.
     */
    Z7Result uploadInfo(Object objectIdentifier, int totalSize, Object metadata);
    
    /**
     * Initiates an upload data request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @param offset the recommended offset in the data where to write the data, this is a suggestion.
     * @param data the chunk of data being uploaded.
     * @param totalSize the total size of the object, this is a suggestion.
     * @param isLastChunk a boolean flag indicating that this is the last chunk of data to be uploaded.
     * @return the result of the operation synchronously.
     */
    Z7Result uploadChunk(Object objectIdentifier, int offset, byte[] data, int totalSize, boolean isLastChunk);
    
    /**
     * Initiates an upload cancel request. Callbacks will occur asynchronously on the registered observers.
     * 
     * @param objectIdentifier the object identifier.
     * @return the result of the operation synchronously.
     */
    Z7Result cancelUpload(Object objectIdentifier);

     /**
     * Register a download observer.
     * 
     * @param observer the download observer.
     */
    void addDownloadObserver(Z7DataTransferDownloadObserver observer);
    
    /**
     * Remove a download observer.
     * 
     * @param observer the download observer.
     */
    void removeDownloadObserver(Z7DataTransferDownloadObserver observer);
    
    /**
     * Register an upload observer.
     * 
     * @param observer the upload observer.
     */
    void addUploadObserver(Z7DataTransferUploadObserver observer);

    /**
     * Remove an upload observer.
     * 
     * @param observer the upload observer.
     */
    void removeUploadObserver(Z7DataTransferUploadObserver observer);
    
    /**
     * Add a data receiver which takes the objects info and data received through the data transfer.  
     */
    void addDataReceiver(Z7DataTransferDataReceiver dataReceiver);
    
    /**
     * Remove a previously assigned data receiver from the data transfer service.
     */
    void removeDataReceiver(Z7DataTransferDataReceiver dataReceiver);
    
    /**
     * Add a data provider which implements the data transfer data provider methods to provide the data transfer with
     * objects info or data information.
     */
    void addDataProvider(Z7DataTransferDataProvider dataProvider);

    /**
     * Remove a previously assigned data provider from the data transfer service.
     */
    void removeDataProvider(Z7DataTransferDataProvider dataProvider);
}
