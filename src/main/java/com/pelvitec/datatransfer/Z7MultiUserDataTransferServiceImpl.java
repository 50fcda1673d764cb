/*
 * Carries out the data-transfer protocol in both directions over a Z7Transport. On the downloading
 * side, downloadInfo, downloadChunk and cancelDownload each build a parameter map and record a
 * RequestInformation in m_pendingRequests. They then send the request with that same object as the
 * transport token. Peer answers return through processResponse, and transport failures return
 * through sendFailed or sendTimedOut; each of these removes the pending entry and calls that
 * request's observer. On the serving side, processRequest offers a peer command to the registered
 * providers or receivers in registration order until one returns something other than
 * Z7_S_NOTHING_TO_DO, then sends a success or error response.
 */
package com.pelvitec.datatransfer;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data transfer service protocol implementation.
 */
public class Z7MultiUserDataTransferServiceImpl implements Z7MultiDataTransferService, Z7TransportDeliveryObserver, Z7ContentSpecificService {
    /**
     * getClass() gives the runtime class, so a subclass logs under its own class name rather than
     * this one.
     */
    protected final Logger m_logger = Logger.getLogger(getClass());  
    
    /**
     * The content identifier of the protocol content to which this service is subscribed to.
     */
    protected short m_contentId = 0;
    
    /**
     * The transport to use to interact with the protocol.
     */
    protected Z7Transport m_transport = null;
    
    /**
     * The local instance id associated with this service.
     */
    protected byte m_localInstanceId = 0;
    
    /**
     * The data providers.
     */
    protected List/*<Z7DataTransferDataProvider>*/ m_dataProviders = null;
    
    /**
     * The data receivers.
     */
    protected List/*<Z7DataTransferDataReceiver>*/ m_dataReceivers = null;
    
    /**
     * The pending requests.
     */
    private Map/*<token,RequestInformation>*/ m_pendingRequests = null;
    
    /**
     * Pending requests are keyed by their own RequestInformation, which is also the token given to
     * the transport, so an observer can have several requests outstanding and each response or
     * delivery failure is reported with its own request's parameters to that request's observer.
     */
    public Z7MultiUserDataTransferServiceImpl(short contentId, Z7Transport transport, byte localInstanceId) {
        // m_contentId is written at key 1 of every request and response this class builds. The
        // transport content id passed to sendRequest and sendResponse is always the constant
        // Z7_CONTENT_ID_DATA_TRANSFER instead.
        m_contentId = contentId;
        m_transport = transport;
        m_localInstanceId = localInstanceId;        
        
        // The two lists keep registration order, and processRequest asks their members in that
        // order. The first provider or receiver that claims an object therefore handles it.
        m_pendingRequests = new HashMap/*<token,RequestInformation>*/();
        m_dataProviders = new ArrayList/*<Z7DataTransferDataProvider>*/();
        m_dataReceivers = new ArrayList/*<Z7DataTransferDataReceiver>*/();
    }

 // BEGIN Z7MultiDataTransferService implementation.
    
    public void addDataReceiver(Z7DataTransferDataReceiver dataReceiver) {
        // No duplicate check is made, so a receiver added twice is asked twice by processRequest.
        m_dataReceivers.add(dataReceiver);        
    }
    
    public void removeDataReceiver(Z7DataTransferDataReceiver dataReceiver) {
        // List.remove(Object) drops only the first matching entry, so a receiver added twice must
        // be removed twice.
        m_dataReceivers.remove(dataReceiver);
    }
    
    public void addDataProvider(Z7DataTransferDataProvider dataProvider){
        m_dataProviders.add(dataProvider);
    }
    
    public void removeDataProvider(Z7DataTransferDataProvider dataProvider) {
        m_dataProviders.remove(dataProvider);
    }
    
    public Z7Result downloadInfo(Object objectIdentifier, Z7TransportAddress peerAddress, Z7DataTransferDownloadObserver observer) {
        // Prepare the parameters.
        IntArrayMap requestParameters = new IntArrayMap();
        // Key 1 holds the content id and key 2 holds the object identifier, matching
        // Z7_DATA_TRANSFER_CONTENT_ID and Z7_DATA_TRANSFER_OBJECT_ID in
        // Z7SimpleDataTransferService.
        requestParameters.put(1, new Short(m_contentId));
        requestParameters.put(2, objectIdentifier);
            
        // Register the pending request.        
        RequestInformation request = new RequestInformation(requestParameters, (short) 1, observer);
        // RequestInformation does not override equals or hashCode, so map lookups compare by
        // identity. Two info requests for the same object and observer therefore get separate
        // entries and are never confused.
        m_pendingRequests.put(request, request);
        
        // Prepare and send the request.
        Z7Result result = m_transport.sendRequest(m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, (short) 1, requestParameters, this, request);
        // The entry is stored before sending so a response or delivery callback for this request
        // can find it. On a synchronous send failure it is removed again, so no stale entry
        // remains.
        if( Z7Result.Z7_FAILED(result) ) {
            // Unable to send request.
            m_logger.warn("Failed to send download info request, error " + result);
            m_pendingRequests.remove(request);
        }

        // A success result only means the transport accepted the request. The outcome reaches the
        // observer later through processDownloadResponse or communicateError.
        return result;
    }
    
    /**
     * Offset and size are passed to the peer as given; the case 4 branch of processRequest on the
     * peer forwards them unchanged to its providers' getObjectData.
     */
    public Z7Result downloadChunk(Object objectIdentifier, Z7TransportAddress peerAddress, int offset, int size, Z7DataTransferDownloadObserver observer) {
        // Prepare the parameters.
        IntArrayMap requestParameters = new IntArrayMap();
        requestParameters.put(1, new Short(m_contentId));
        requestParameters.put(2, objectIdentifier);
        // Keys 6 and 7 are offset and size. They stay in the stored map so that chunkDownloaded
        // and chunkDownloadFailed can report the requested range back to the observer.
        requestParameters.put(6, new Integer(offset));
        requestParameters.put(7, new Integer(size));

        // Register the pending request.        
        RequestInformation request = new RequestInformation(requestParameters, (short) 4, observer);
        // The stored command id 4 is what communicateError uses to pick chunkDownloadFailed when
        // the transport reports a delivery problem.
        m_pendingRequests.put(request, request);

        // Prepare and send the request.
        Z7Result result = m_transport.sendRequest(m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, (short) 4, requestParameters, this, request);
        // On this path the observer is not called; the caller sees the failure only through the
        // returned result.
        if( Z7Result.Z7_FAILED(result) ) {
            // Unable to send request.
            m_logger.warn("Failed to send download chunk request, error " + result);
            m_pendingRequests.remove(request);
        }

        return result;
    }
    
    /**
     * Uses a pending entry of its own, so an outstanding chunk or info request of the same observer
     * keeps its pending entry.
     */
    public Z7Result cancelDownload(Object objectIdentifier, Z7TransportAddress peerAddress, final Z7DataTransferDownloadObserver observer) {
        // Prepare the parameters.
        IntArrayMap requestParameters = new IntArrayMap();
        // A cancel carries only the content id and object identifier, with no offset or size.
        requestParameters.put(1, new Short(m_contentId));
        requestParameters.put(2, objectIdentifier);
            
        // Register the pending request.        
        RequestInformation request = new RequestInformation(requestParameters, (short) 7, observer);
        // The stored command id 7 makes communicateError call downloadCancelFailed if the cancel
        // itself cannot be delivered.
        m_pendingRequests.put(request, request);

        // Prepare and send the request.
        Z7Result result = m_transport.sendRequest(m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, (short) 7, requestParameters, this, request);
        if( Z7Result.Z7_FAILED(result) ) {
            // Unable to send request.
            m_logger.warn("Failed to send download cancel request, error " + result);
            m_pendingRequests.remove(request);
        }

        return result;
    }
    

// END Z7MultiDataTransferService implementation.
    
// BEGIN Z7TransportDeliveryObserver implementation.
    
    public void sendSucceeded(Z7TransportAddress source, Object token) {
        // Not much you can do about that... The result will come asynchronously in processResponse.
    }

    /**
     * Only request tokens are handled; other tokens are ignored. The transport reason code is
     * wrapped as a NACK result inside Z7_ERR_SEND_FAILED.
     */
    public void sendFailed(Z7TransportAddress source, Object token, byte reasonCode) {
        // The token here is the RequestInformation that a send method passed to sendRequest.
        if (token instanceof RequestInformation) {
            // Impossible to send the download service command. Communicate error code to the observer.
            Z7Error error = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_FAILED, Z7Result.Z7_MAKE_TRANSPORT_NACK_ERROR(reasonCode));
            // communicateError removes the pending entry. A response that still arrives later for
            // this token then finds nothing, and processDownloadResponse returns
            // Z7_E_INVALID_PARAMETER.
            communicateError((RequestInformation) token, error);
        }
    }
    
    /**
     * A timeout is handled like a send failure, but it carries no transport reason code. The
     * result is fixed as Z7_E_PACKET_TIMED_OUT, wrapped in Z7_ERR_SEND_TIMEDOUT.
     */
    public void sendTimedOut(Z7TransportAddress source, Object token) {
        if (token instanceof RequestInformation) {
            // Impossible to send the download service command. Communicate error code to the observer.
            Z7Error error = new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, Z7Result.Z7_E_PACKET_TIMED_OUT);
            // The entry is removed by communicateError, so the observer hears of this request
            // once, whether through a failure here or through a response.
            communicateError((RequestInformation) token, error);
        }
    }
    
    /**
     * Both this method and processDownloadResponse remove the entry before calling the observer.
     * Because of that, each request reaches its observer through at most one of the two paths.
     */
    private void communicateError(RequestInformation token, Z7Error error) {
        // Find the pending request.
        RequestInformation requestInformation = (RequestInformation)m_pendingRequests.remove(token);
        // The entry is null when the request was already answered, already failed, or removed
        // after a synchronous send failure. In that case nothing is reported.
        if( requestInformation != null ) {
            // Extract associated information in the request.
            IntArrayMap requestParameters = requestInformation.requestParameters;         
            // The object identifier is read back from the stored request, so the observer gets
            // exactly the object it asked about.
            Object objectIdentifier = requestParameters.get(2);
            Z7DataTransferDownloadObserver observer = requestInformation.observer;
                
            // Forward the error to the observer.
            switch(requestInformation.commandId) {
                // There is no response command here, so the stored request command picks the
                // callback: 1 for info, 4 for chunk and 7 for cancel.
                case 1:
                    {
                        observer.infoDownloadFailed(objectIdentifier, error);
                    }
                    break;

                case 4:
                    {
                        // The -1 defaults apply only if keys 6 and 7 are absent. downloadChunk
                        // always sets them, so for command 4 they carry the requested range.
                        int offset = requestParameters.getInt(6, -1);
                        int size = requestParameters.getInt(7, -1);
                        observer.chunkDownloadFailed(objectIdentifier, offset, size, error);
                    }
                    break;

                case 7:
                    {
                        observer.downloadCancelFailed(objectIdentifier, error);
                    }
                    break;
                    
                // For any other stored id the entry has already been removed and no observer is
                // called.
                default:
                    break;
            }
        }
    }

// END Z7TransportDeliveryObserver implementation.
    
// BEGIN Z7ContentSpecificService implementation.

    public Z7Result processRequest(Z7TransportAddress sourceAddress, byte localInstanceId, Object token, short commandId, IntArrayMap requestParameters) {

        // Get common parameters.
        Object objectIdentifier = requestParameters.get(2);
        
        // When the identifier is itself a map, the requester's address is written into it at key
        // 11 (Z7_DATA_TRANSFER_SOURCE_ADDRESS). Providers and receivers can then see who asked.
        // This changes the map held in the request parameters.
        if(objectIdentifier instanceof IntArrayMap) {
            IntArrayMap attachment = (IntArrayMap) objectIdentifier;
            // Remember where the request came from.
            attachment.put(11, sourceAddress);
        }
        
        // Zero means no response has been chosen. Every handled case sets a nonzero id, and an
        // unknown command returns before the send.
        short responseCommandId = 0;
        
        // Prepare the response parameters now, as we know it'll be the same in all response cases.
        IntArrayMap responseParameters = new IntArrayMap();
        // Every response starts with the content id at key 1. Each case then adds either its
        // result keys or an error at key 4.
        responseParameters.put(1, new Short(m_contentId));
        
        // Process the command according to its command id.
        switch(commandId) {
            // Command ids follow a pattern: request n answers with n+1 on success and n+2 on
            // failure. Here, cancel upload 16 answers with 17 or 18.
            case 16:
                {
                    // Sent by the uploader to cancel an upload.
                    
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing upload cancel for object '" + objectIdentifier + "'");
                    }
                    
                    // Starting at Z7_S_NOTHING_TO_DO lets the loop run. With no receivers
                    // registered, the result stays at this value and takes the not-available
                    // branch below.
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    // The loop stops at the first result other than Z7_S_NOTHING_TO_DO. For
                    // example, with three receivers where the first returns Z7_S_NOTHING_TO_DO and
                    // the second returns Z7_OK, the third is never asked. A failure stops the loop
                    // the same way.
                    for(int i = 0, count = m_dataReceivers.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get(i);
                        result = dataReceiver.releaseReceiverResources(objectIdentifier);
                    }
                    
                    // There are three outcomes: a failure result gives an error response, no
                    // claimant gives an error response with a text, and any other success gives
                    // the plain success id.
                    if( Z7Result.Z7_FAILED(result) ) {
                        m_logger.warn("Failed to release receiver resources for object '" + objectIdentifier + "', error " + result);
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                        responseCommandId = 18;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No receiver available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
                        responseCommandId = 18;
                    }
                    else {
                        // A success response carries only the content id at key 1.
                        responseCommandId = 17;
                    }
                    
                }
                break;
    
            // Cancel download 7 answers with 8 on success or 9 on failure, and is served by data
            // providers rather than receivers.
            case 7:
                {
                    // Sent by the downloader to cancel a download.
                    
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing download cancel for object '" + objectIdentifier + "'");
                    }
                    
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    for(int i = 0, count = m_dataProviders.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider)m_dataProviders.get(i);
                        result = dataProvider.releaseProviderResources(objectIdentifier);
                    }
                    
                    if( Z7Result.Z7_FAILED(result) ) {
                        m_logger.warn("Failed to release provider resources for object '" + objectIdentifier + "', error " + result);
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                        responseCommandId = 9;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No provider available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data provider not available"));
                        responseCommandId = 9;
                    }
                    else {
                        responseCommandId = 8;
                    }
                    
                }
                break;
    
            // Download chunk 4 answers with 5 on success or 6 on failure.
            case 4:
                {
                    // If the requester sent no offset or size, -1 is passed through to the
                    // providers.
                    int offset = requestParameters.getInt(6, -1);
                    int size = requestParameters.getInt(7, -1);
                    
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing download chunk for object '" + objectIdentifier + "', offset " + offset + ", size " + size);
                    }
    
                    // NOTE: Arrays are used to get multiple object modified in return value.
                    byte[][] data = new byte[1][];
                    // The one-element arrays act as out parameters that a provider fills. They
                    // start as null data, -1 total size and not-last, and keep what the last
                    // provider asked wrote into them.
                    data[0] = null;
                    int[] totalSize = new int[1];
                    totalSize[0] = -1;
                    boolean[] isLastChunk = new boolean[1];
                    isLastChunk[0] = false;
                    
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    for(int i = 0, count = m_dataProviders.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider)m_dataProviders.get(i);                    
                        result = dataProvider.getObjectData(objectIdentifier, offset, size, data, totalSize, isLastChunk);
                        
                        // Data length is logged only when a provider has filled the data slot.
                        if (data[0] != null && m_logger.isDebugEnabled()) {
                            m_logger.debug("Got " + data[0].length + " bytes of data from data provider");
                        }
                    }
                    
                    if( Z7Result.Z7_FAILED(result) ) {
                       m_logger.warn("Failed to get object data for object '" + objectIdentifier + "', offset " + offset + ", size " + size + ", total size " + totalSize[0] + ", error " + result);
                       // Only Z7_E_FILE_TOO_LARGE maps to Z7_ERR_MAIL_ATTACHMENT_TOO_BIG. Every
                       // other failure result is reported as Z7_ERR_INTERNAL_ERROR with the result
                       // inside.
                       if (result.equals(Z7Result.Z7_E_FILE_TOO_LARGE)) {
                           responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG, result, "File size is too big."));
                       } else {
                           responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                       }
                       responseCommandId = 6;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No provider available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
                        responseCommandId = 6;
                    }
                    else {
                        // A success response carries total size at key 5, data at key 9 and the
                        // last-chunk flag at key 8. The case 5 branch of processDownloadResponse
                        // reads exactly these keys.
                        responseCommandId = 5;
                        
                        responseParameters.put(5, new Integer(totalSize[0]));
                        responseParameters.put(9, data[0]);
                        responseParameters.put(8, new Boolean(isLastChunk[0]));
                    }
                    
                }
                break;
    
            // Download info 1 answers with 2 on success or 3 on failure. A success carries the
            // total size at key 5 and the metadata at key 3.
            case 1:
                {
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing download info for object '" + objectIdentifier + "'");
                    }
                    
                    // NOTE: Arrays are used to get multiple object modified in return value.
                    int[] totalSize = new int[1];
                    totalSize[0] = -1;
                    Object[] metadata = new Object[1];
                    metadata[0] = null;
                    
                    // getObjectInfo fills totalSize[0] and metadata[0]; the values left by the
                    // claiming provider are what the response sends.
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    for(int i = 0, count = m_dataProviders.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider)m_dataProviders.get(i);
                        result = dataProvider.getObjectInfo(objectIdentifier, totalSize, metadata);
                    }
                    
                    if( Z7Result.Z7_FAILED(result) ) {
                        m_logger.warn("Failed to get object info for object '" + objectIdentifier + "', error " + result);
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                        responseCommandId = 3;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No provider available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
                        responseCommandId = 3;
                    }
                    else {
                        responseCommandId = 2;
                        
                        responseParameters.put(5, new Integer(totalSize[0]));
                        responseParameters.put(3, metadata[0]);
                    }
    
                }
                break;
                
           // Upload info 10 answers with 11 on success or 12 on failure. Total size comes from key
           // 5, defaulting to -1, and metadata comes from key 3.
           case 10:
                {
                    int totalSize = requestParameters.getInt(5, -1);
                    Object metadata = requestParameters.get(3);
                    
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing upload info for object '" + objectIdentifier + "', total size " + totalSize);
                    }
                    
                    // NOTE: Arrays are used to get multiple object modified in return value.
                    boolean[] receptionCompleted = new boolean[1];
                    // A receiver sets this flag when it regards the object as fully received. It
                    // is returned to the uploader at key 10
                    // (Z7_DATA_TRANSFER_RECEPTION_COMPLETED).
                    receptionCompleted[0] = false;
                    
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    for(int i = 0, count = m_dataReceivers.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get(i);
                        result = dataReceiver.setObjectInfo(objectIdentifier, totalSize, metadata, receptionCompleted);                        
                    }
                    
                    if( Z7Result.Z7_FAILED(result) ) {
                        m_logger.warn("Failed to set object info for object '" + objectIdentifier + "', error " + result);
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                        responseCommandId = 12;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No receiver available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
                        responseCommandId = 12;
                    }
                    else {
                        // Only a successful response carries the reception-completed flag; error
                        // responses carry just the error at key 4.
                        responseCommandId = 11;
                        responseParameters.put(10, new Boolean(receptionCompleted[0]));
                    }
                    
                }
                break;
    
            // Upload chunk 13 answers with 14 on success or 15 on failure. Offset, data, total
            // size and the last-chunk flag come from keys 6, 9, 5 and 8.
            case 13:
                {
                    int offset = requestParameters.getInt(6, -1);
                    byte[] data = requestParameters.getBytes(9);
                    int totalSize = requestParameters.getInt(5, -1);
                    // A missing last-chunk key is treated as false, meaning more chunks are
                    // expected.
                    boolean isLastChunk = requestParameters.getBoolean(8, false);
                    
                    if(m_logger.isDebugEnabled()) {
                        m_logger.debug("Processing upload chunk for object '" + objectIdentifier + "', offset " + offset + ", size " + data.length + ", total size " + totalSize + ", last chunk " + isLastChunk);
                    }
                    
                    boolean[] receptionCompleted = new boolean[1];
                    receptionCompleted[0] = false;
                    
                    // The first receiver that does not return Z7_S_NOTHING_TO_DO takes the chunk,
                    // so receivers must pass over objects they do not own.
                    Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;
                    for(int i = 0, count = m_dataReceivers.size(); i < count && result.equals(Z7Result.Z7_S_NOTHING_TO_DO); ++i) {
                        Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get(i);
                        result = dataReceiver.setObjectData(objectIdentifier, offset, data, totalSize, isLastChunk, receptionCompleted);
                    }
                    
                    if( Z7Result.Z7_FAILED(result) ) {
                        m_logger.warn("Failed to set object data for object '" + objectIdentifier + "', offset " + offset + ", size " + data.length + ", total size " + totalSize + ", error " + result);
                        if (result.equals(Z7Result.Z7_E_FILE_TOO_LARGE)) {
                            responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG, result, "File size is too big."));
                        } else {
                            responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
                        }
                        responseCommandId = 15;
                    }
                    else if( result.equals(Z7Result.Z7_S_NOTHING_TO_DO) ) {
                        m_logger.warn("No receiver available for object '" + objectIdentifier + "'");
                        responseParameters.put(4, new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
                        responseCommandId = 15;
                    }
                    else {
                        // The uploader learns from key 10 whether this chunk completed the object.
                        responseCommandId = 14;
                        responseParameters.put(10, new Boolean(receptionCompleted[0]));
                    }
                }
                break;
                
            // An unknown command gets no response to the peer; only the caller of processRequest
            // sees Z7_E_INVALID_PARAMETER.
            default:
                m_logger.warn("Received request with invalid command id " + commandId);
                return Z7Result.Z7_E_INVALID_PARAMETER;
        }

        // Send the response if valid.
        return (responseCommandId == 0) ? Z7Result.Z7_E_INVALID_PARAMETER : m_transport.sendResponse(localInstanceId, sourceAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, responseCommandId, responseParameters, token);
    }
    
    /**
     * Matches a peer response to its pending request by token and removes the entry before
     * dispatching, so a repeated response finds nothing and returns Z7_E_INVALID_PARAMETER. The response command id, not the stored one, picks the
     * callback.
     */
    protected Z7Result processDownloadResponse(RequestInformation token, short commandId, IntArrayMap responseParameters) {
        Z7Result result;
        
        // Find the pending request.
        RequestInformation requestInformation = (RequestInformation)m_pendingRequests.remove(token);
        // A null entry means the token was already consumed by an earlier response or a delivery
        // failure, or was dropped after a synchronous send failure.
        if( requestInformation == null ) {
            m_logger.warn("Corresponding request not found for a received response");
            result = Z7Result.Z7_E_INVALID_PARAMETER;
        }
        else {
            // Extract associated information in the request.
            IntArrayMap requestParameters = requestInformation.requestParameters;         
            // The object identifier and observer come from the stored request, not from the
            // response parameters.
            Object objectIdentifier = requestParameters.get(2);
            Z7DataTransferDownloadObserver observer = requestInformation.observer;
            
            // Process the request according to its command id.        
            switch(commandId) {
                // Cancel success 8 carries no extra data; only the object identifier is reported.
                case 8:
                    {
                        observer.downloadCanceled(objectIdentifier);
                    }
                    break;
                
                // Chunk success 5 reads total size, data and the last-chunk flag from keys 5, 9
                // and 8, as written by the case 4 branch of processRequest.
                case 5:
                    {
                        int totalSize = responseParameters.getInt(5, -1);
                        byte[] data = responseParameters.getBytes(9);
                        boolean isLastChunk = responseParameters.getBoolean(8, false);
                        // The offset is taken from the stored request, because the chunk success
                        // response built by processRequest contains no offset key.
                        int offset = requestParameters.getInt(6, -1);
    
                        observer.chunkDownloaded(objectIdentifier, offset, data, totalSize, isLastChunk);
                    }
                    break;
                    
                case 2:
                    {
                        int totalSize = responseParameters.getInt(5, -1);
                        Object metadata = responseParameters.get(3);
    
                        observer.infoDownloaded(objectIdentifier, totalSize, metadata);
                    }
                    break;
    
                // All three failure responses (9, 6 and 3) carry their Z7Error at key 4.
                case 9:
                    {
                        Z7Error error = responseParameters.getError(4);
                        observer.downloadCancelFailed(objectIdentifier, error);
                    }
                    break;
                    
                case 6:
                    {
                        Z7Error error = responseParameters.getError(4);
                        int offset = requestParameters.getInt(6, -1);
                        // Offset and size come from the stored request, so the observer learns
                        // which range failed.
                        int size = requestParameters.getInt(7, -1);
                        observer.chunkDownloadFailed(objectIdentifier, offset, size, error);
                    }
                    break;
                    
                case 3:
                    {
                        Z7Error error = responseParameters.getError(4);
                        observer.infoDownloadFailed(objectIdentifier, error);  
                    } 
                    break;
                    
                // For an unknown response id the pending entry is already removed, so the observer
                // of that request is never called.
                default:
                    m_logger.warn("Received response with invalid command id " + commandId);
                    result = Z7Result.Z7_E_INVALID_PARAMETER;
                    return result;
            }
            
            // Any handled response id leads here, so Z7_OK means the observer was called, not that
            // the transfer succeeded.
            result = Z7Result.Z7_OK;
        }
        
        return result;
    }

    protected Z7Result processUploadResponse(Z7DataTransferUploadObserver observer, short commandId, IntArrayMap responseParameters) {
        m_logger.warn("Upload handling not implemented!");
        return Z7Result.Z7_OK;
    }
    
    /**
     * The token's type picks the handler. RequestInformation tokens, which only this class's send
     * methods create, take the download path. Upload observer tokens take the upload path. Any
     * other token, including null, gives Z7_E_INVALID_PARAMETER.
     */
    public Z7Result processResponse(Object token, short commandId, IntArrayMap responseParameters) {
        return (token instanceof RequestInformation) ?
                processDownloadResponse((RequestInformation) token, commandId, responseParameters) :
                    ((token instanceof Z7DataTransferUploadObserver) ? 
                        processUploadResponse((Z7DataTransferUploadObserver) token, commandId, responseParameters) :
                            Z7Result.Z7_E_INVALID_PARAMETER);
    }

// END Z7ContentSpecificService implementation.

// BEGIN auxiliary data.

    private final class RequestInformation {
        /**
         * Keeps a request's parameters, command id and observer so responses and delivery failures
         * can report the original object identifier, offset and size to the request's observer.
         */
        private RequestInformation(IntArrayMap requestParameters, short commandId, Z7DataTransferDownloadObserver observer) {
            // The three fields are set only here and are read by communicateError and
            // processDownloadResponse after the entry is removed from the pending map.
            this.requestParameters = requestParameters;
            this.commandId = commandId;
            this.observer = observer;
        }
        
        // The request parameters.
        public IntArrayMap requestParameters;
        
        // The request command id.
        public short commandId;
        
        // The observer of the request.
        public Z7DataTransferDownloadObserver observer;
    }

// END auxiliary data.

}
