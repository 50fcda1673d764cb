/*
 * Carries out three EAS commands over one shared ConnectionManager. Each method serializes its
 * input into a request body and wraps it in a POST built from the manager's connection info. It
 * then hands that request to the caller's IAbortableHolder, sends it through the manager's
 * connector, checks the HTTP code and parses the response stream into a result object. A finally
 * block releases the response whether parsing succeeds or throws. No state is kept between calls
 * beyond the ConnectionManager.
 */
package com.pelvitec.eas.service;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.network.EasHttpUtils;
import com.pelvitec.eas.network.EasRequest;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.protocol.parser.EasMoveItemsParser;
import com.pelvitec.eas.protocol.parser.EasSettingsResponseParser;
import com.pelvitec.eas.protocol.parser.EasSettingsSerializer;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.protocol.sync.EasMeetingResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Sends Settings, MoveItems and MeetingResponse commands through the
 * connector of the given {@link ConnectionManager}.
 */
public class ExchangeActiveSyncServiceImpl implements IActiveSyncService {
    private static final String TAG = "ExchangeActiveSyncServiceImpl";
    
    /**
     * Command names passed to createPostHttpRequest, and also used in log text for
     * MeetingResponse.
     */
    private static final String CMD_SETTINGS = "Settings";
    private static final String CMD_MOVE_ITEMS = "MoveItems";
    private static final String CMD_MEETING_RESPONSE = "MeetingResponse";
    
    /**
     * Supplies both the connection info used to build requests and the connector that sends them;
     * it is assigned only in the constructor.
     */
    private ConnectionManager mConnectionManager;
    
    public ExchangeActiveSyncServiceImpl(ConnectionManager connectionManager) {
    	mConnectionManager = connectionManager;
    }

    @Override
    public EasSettingsResponse syncSettings(final EasSettings settings, 
    	IAbortableHolder abortableHolder) throws IOException, EasException {
		EasResponse easResponse = null;
        try {
          	byte[] settingsRequestData = EasSettingsSerializer.serialize(settings);
	        
        	EasRequest request = EasHttpUtils.createPostHttpRequest(
        		CMD_SETTINGS, settingsRequestData, mConnectionManager.getEasConnectionInfo());
        	// The request is registered before sendRequest so the holder can abort it while the
        	// send blocks. abortableHolder must be non-null, or a NullPointerException is thrown
        	// before anything is sent.
        	abortableHolder.setAbortable(request);
        	
        	easResponse = mConnectionManager.getEasConnector().sendRequest(request);
        	EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
        	
        	InputStream is = easResponse.getEntity().getInputStream();
    		
            return new EasSettingsResponseParser().parse(is);
        } catch (EasException ex) {
			// An EasException carrying the HTTP 400 code is logged and turned into a null result,
			// so callers must handle null. Any other EasException code is logged with the response
			// text, or an empty string when no response arrived, and rethrown. IOException is not
			// caught here and passes straight to the caller.
			if(ex.getCode() != EasException.CODE_HTTP_BAD_REQUEST) {
				EasLogger.getDefaultLogger().w(TAG, (easResponse != null ? easResponse.toString() : ""));
				throw ex;
			} else if (ex.getCode() == EasException.CODE_HTTP_BAD_REQUEST) {
				EasLogger.getDefaultLogger().w(TAG, "Failed sending device info to Exchange server. Server returned error 400");
				return null;
			} 
		} finally {
			// Runs on the success, null-return and exception paths alike; easResponse is still
			// null when the failure happened before sendRequest returned.
			EasResponse.consumeContent(easResponse);
		}
        return null;
    }

    @Override
    public List<MoveItemResponse> moveItems(
             final List<MoveItemDTO> moveItems, IAbortableHolder abortableHolder)
            throws IOException, EasException {
    	EasResponse easResponse = null;
        try {
            final Serializer s = new Serializer();
            
    		// Writes one nested group per MoveItemDTO inside a single outer element, with source
    		// message id, source folder id and destination folder id in that order. An empty list
    		// yields just the outer start and end.
    		s.start(325);

    		for (final MoveItemDTO itemDTO : moveItems) {
    			s.start(326);
    			s.data(327, itemDTO.getSourceMessageId());
    			s.data(328, itemDTO.getSourceFolderId());
    			s.data(329, itemDTO.getDestinationFolderId());
    			s.end();
    		}

    		s.end().done();
    		
        	EasRequest request = EasHttpUtils.createPostHttpRequest(
        		CMD_MOVE_ITEMS, s.toByteArray(), mConnectionManager.getEasConnectionInfo());
        	abortableHolder.setAbortable(request);
        	
        	easResponse = mConnectionManager.getEasConnector().sendRequest(request);
        	EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
        	
        	InputStream is = easResponse.getEntity().getInputStream();

            return new EasMoveItemsParser().parse(is);
        } catch (IOException e) {
            // Both failure types are printed and rethrown unchanged, so callers see the original
            // exception.
            e.printStackTrace();
            throw e;
        } catch (EasException e) {
            e.printStackTrace();
            throw e;
        } finally {
        	EasResponse.consumeContent(easResponse);
        }
    }
    
    @Override
    public EasMeetingResponseResponse sendMeetingResponse(
        final EasMeetingResponse meetingResponse, IAbortableHolder abortableHolder) 
        		throws IOException, EasException {
    	// The ids are read before the try so every log line, including the failure logs, can name
    	// the request. getUserResponse() and its id must be non-null, because intValue below
    	// unboxes the id.
    	final String requestId = meetingResponse.getRequestId();
    	final Integer userResponseId = meetingResponse.getUserResponse().getId();
    	EasLogger.getDefaultLogger().i(TAG, 
    		"Responding to meeting request (REQID:" + requestId + ") " +
    		"with user response (" + userResponseId + ")");
    	EasResponse easResponse = null;
        try {
            final Serializer s = new Serializer();

            s.start(519);
            	s.start(521);
            		// The response id is sent as a decimal string, for example an id of 2 becomes
            		// "2".
            		s.data(524, 
            			Integer.toString(userResponseId.intValue()));
            		s.data(518, meetingResponse.getCollectionId());
            		s.data(520, requestId);
            	s.end();
            s.end().done();
            
        	EasRequest request = EasHttpUtils.createPostHttpRequest(
        		CMD_MEETING_RESPONSE, s.toByteArray(), mConnectionManager.getEasConnectionInfo());
        	
        	abortableHolder.setAbortable(request);
        	
        	easResponse = mConnectionManager.getEasConnector().sendRequest(request);
        	EasHttpUtils.checkEasHttpResponseCode(easResponse.getCode());
        	
        	InputStream is = easResponse.getEntity().getInputStream();
            
            return new EasMeetingResponseParser().parse(is);
        } catch (IOException ioe) {
        	// Each failure is logged with the request id (for EasException also its code) and then
        	// rethrown unchanged.
        	EasLogger.getDefaultLogger().e(TAG, 
        		"IO error occured for " + CMD_MEETING_RESPONSE + " request " + 
        		"REQID:" + requestId);
        	throw ioe;
        } catch (EasException easException) {
        	EasLogger.getDefaultLogger().e(TAG, 
        		CMD_MEETING_RESPONSE + " (" + "REQID:" + requestId + ") " + 
        		"failed with EAS code:" + easException.getCode());
        	throw easException;
        } finally {
        	EasResponse.consumeContent(easResponse);
        }
    }
    
    @Override
    public ConnectionManager getConnectionManager() {
    	return mConnectionManager;
    }
    
}
