/*
 * Parses a sync response stream into an EasSyncResponse and leaves collection-specific parsing to
 * subclasses. parseResponse walks the top-level tags: status values go through checkSyncStatus,
 * response and command blocks go to the abstract responsesParser and commandsParser, and the sync
 * key and collection id are stored on the response. It then drains the leftover bytes and sets the
 * flag that isLooping reports, so isLooping is only meaningful after parseResponse returns.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public abstract class AbstractSyncProvider<T extends SyncCollection> extends Parser {
	
	/**
	 * Reset at the start of every parseResponse call and set only at its end, so it reflects the
	 * most recent response.
	 */
	private boolean mLooping = false;
	
	/**
	 * Status values read from the response; checkSyncStatus accepts only SYNC_STATUS_OK and turns
	 * every other value into an exception.
	 */
	public final static int SYNC_STATUS_OK = 1;
	public final static int SYNC_STATUS_INVALID_SYNC_KEY = 3;
	public final static int SYNC_PROTOCOL_ERROR = 4;
	public final static int SYNC_SERVER_ERROR = 5;
	public final static int SYNC_CLIEN_SERVER_CONVERSATION = 6;
	public final static int SYNC_CONFLICT_MATHING_ITEM = 7;
	public final static int SYNC_OBJECT_NOT_FOUND = 8;
	public final static int SYNC_CANNOT_BE_COMPLETE = 9;
	public final static int SYNC_FOLDER_HIERARCHY_CHANGED = 12;
	public final static int SYNC_EMPTY_SYNC_COMMAND = 13;
	public final static int SYNC_INVALID_PING_WAIT = 14;
	public final static int SYNC_INVALID_SYNC_COMMAND = 15;
	public final static int SYNC_RETRY = 16;	
	
	public boolean isLooping() {
	    return mLooping;
	}

	/**
	 * Returns true when the response signals more data or is an initial sync; any non-OK status
	 * aborts parsing with an exception before later tags are read.
	 */
	public boolean parseResponse(EasSyncResponse<T> syncResponse, InputStream is) throws EasException, IOException, ParseException{
		boolean moreAvailable = false, requestNewSyncKey = false;		
		mLooping = false;
		setInput(is);
		checkStartDocumentTag(5);
		ExchangeSyncContent<T> syncContent = syncResponse.getCommands();
        String newSyncKey;
        while (nextTag(0) != 3) {

            switch(tag) {
            	case 14:	
            		int syncStatusInt = getValueInt();
            		checkSyncStatus(syncStatusInt);                   		
            		break;
                case 6:
                    responsesParser(syncResponse);
                    break;
                case 15:
                    break;
                case 11:
                	// An initial sync is always treated as having more data, even without an
                	// explicit more-available tag.
                	if(syncResponse.isInitialSync())moreAvailable = true;
                	// now let's set new sync key
                    newSyncKey = getValue();
                    // The key is replaced only when it differs; an unchanged key leaves
                    // requestNewSyncKey false, which later allows looping.
                    if(!newSyncKey.equals(syncResponse.getSyncKey())) {
                        syncResponse.setSyncKey(newSyncKey);
                        // and mark that we now have new syncKey for later comparison
                        requestNewSyncKey = true;
                    }                    
                    break;
                case 22:
                    commandsParser(syncContent);
                    break;
                case 18:
                	syncContent.setCollectionId(getValue());                    	
                    break;
                case 20:
                    moreAvailable = true;
                    break;
                case 28:
                    break;
                default:
                	EasLogger.getDefaultLogger().v("AbstractSyncProvider", "skipped sync tag " + tag);
                	// Unknown tags are skipped whole, so the parser stays aligned with the
                	// following tags.
                	skipTag();
            }
        }
        // Drain whatever is left in the stream after the sync document.
        int skipped = IOUtils.skipInputStream(is);
        if (skipped > 0) 
            EasLogger.getDefaultLogger().w("AbstractSyncProvider", "skipped bytes from sync packet: " + skipped);

        // more data is pending but the sync key did not change, so keep looping
        if(moreAvailable && !requestNewSyncKey)  mLooping = true;
		// Example: more data pending with an unchanged key gives looping true; with a new key,
		// looping stays false while true is still returned.
		return moreAvailable;
	}

	private void checkSyncStatus(int syncStatusInt) throws EasException {
		switch (syncStatusInt) {
		case SYNC_STATUS_INVALID_SYNC_KEY:
			throw new EasInvalidSyncKeyException(EasException.CODE_INVALID_SYNC_KEY);
		// Maps to a distinct error code, so callers can tell a needed folder sync apart from other
		// failures.
		case SYNC_FOLDER_HIERARCHY_CHANGED:
			throw new EasException(EasException.CODE_FOLDER_SYNC_REQUIRED, "Sync status error: " + syncStatusInt);			
		case SYNC_STATUS_OK:			
			break;
		default:
			// The numeric status is kept in the exception for callers to inspect.
			throw new EasSyncException(syncStatusInt,  "Sync status error: " + syncStatusInt);
		}
	}

	abstract public void sendLocalChanges(Serializer s, ExchangeSyncContent<T> syncContent) throws IOException;
	
	abstract public void responsesParser(EasSyncResponse<T> response) throws EasException, IOException, ParseException;
	
	abstract public void commandsParser(ExchangeSyncContent<T> syncContent) throws EasException, IOException, ParseException;
	
    @Override
    public int[] getSupportedTags() {       
        // Returns no tag list.
        return null;
    }
}
