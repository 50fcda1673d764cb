/*
 * Fetches email bodies from an EAS server for a list of EmailMessage objects and parses the
 * returned messages. fetchItem picks the path by protocol version. From 2007 on, it posts
 * ItemOperations requests in batches of ten; below 2007, it posts one Sync request carrying fetch
 * commands and the current sync key. The static setters prepare each message's body sizes and HTML
 * flag, which serializeFetchItemRequest turns into a full-body, truncated or ranged request. Both
 * parsers use this object's own parser state, and responsesParser copies each requested message's
 * parent id onto the fetched one.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasInvalidSyncKeyException;
import com.pelvitec.eas.EasSyncException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.EasConnectionInfo;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.parser.Parser;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.task.EASTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Used to fetch emails from the EAS server, via ItemOperations or, for
 * protocol versions under 2007, via Sync.
 */

public class ItemOperationFetch extends Parser {
    private static final String TAG = "ItemOperationFetch";
    
    /**
     * Batch size for ItemOperations: 23 messages are sent as three requests of 10, 10 and 3.
     */
    private static final int MAX_MAIL_IN_ITEMSFETCH = 10;
    private EASTask mTask;
    /**
     * Passed to every EmailParser this object creates; may be null.
     */
    private IMimeAttachmentPathCalculator mPathCalculator;

    public ItemOperationFetch(EASTask task, IMimeAttachmentPathCalculator pathCalculator) {
        mTask = task;
        mPathCalculator = pathCalculator;
    }

    /**
     * A missing size of 0 makes serializeFetchItemRequest add neither truncation nor range, so the
     * whole body is requested; the body is HTML unless the content type is TEXT.
     */
    public static void setEmailFullBodyRequest(EmailMessage m, EmailBodyContentType contentType) {
        m.setMissingBodySize(0);
        m.setIsHtml(contentType != EmailBodyContentType.TEXT);
    }
    
    /**
     * An existing size of 0 with a positive missing size yields a truncation element carrying
     * truncationSize and no range.
     */
    public static void setEmailBodyTruncation(EmailMessage m, EmailBodyContentType contentType, int truncationSize) {
        m.setExistingBodySize(0);
        m.setMissingBodySize(truncationSize);
        m.setIsHtml(contentType != EmailBodyContentType.TEXT);
    }
    
    /**
     * With both values above 0, the request carries the range "rangeStart-rangeEnd"; for example,
     * 100 and 500 give "100-500". A rangeStart of 0 or less turns it into a truncation at
     * rangeEnd.
     */
    public static void setEmailBodyRange(EmailMessage m, int rangeStart, int rangeEnd) {
        m.setExistingBodySize(rangeStart);
        m.setMissingBodySize(rangeEnd);
    }
    
    public EasFetchResponse fetchItem(String syncKey, Folder folder, EmailMessage m) throws EasException {
        // Wraps one message in an immutable single-item list; the list is only read, so the batch
        // code works unchanged.
        return fetchItem(syncKey, folder, Collections.singletonList(m));
    }

    public EasFetchResponse fetchItem(String syncKey, Folder folder, List<EmailMessage> itemsToFetch) throws EasException {
        EasFetchResponse response;
        // The sync key and folder are used only on the pre-2007 path.
        if (!mTask.getSyncService().getConnectionInfo().isProtocolVersionUnder2007()) {
            response = fetchItemNewImpl(itemsToFetch);
        }else {
            response = fetchItemOldImpl(syncKey, folder, itemsToFetch);
        }
        
        return response;
    }

    private EasFetchResponse fetchItemNewImpl(List<EmailMessage> itemsToFetch) throws EasException {
        // Collects fetched messages across all batches; an empty input sends no request and
        // returns an empty list.
        LinkedList<EmailMessage> responseItems = new LinkedList<EmailMessage>();

        if (!itemsToFetch.isEmpty()) {
            EasResponse resp = null;
            
            // If there are more than 10 mails, they are requested in batches of 10.
            int startMailIndex = 0;
            while(startMailIndex < itemsToFetch.size()) {
                try {
                    Serializer s = new Serializer();
                    s.start(1285);

                    // The end index is capped at the list size, so the last batch may hold fewer
                    // than ten. The view is never empty while the loop runs, so startMailIndex
                    // always advances.
                    List<EmailMessage> subMails = itemsToFetch.subList(startMailIndex, 
                            (startMailIndex + MAX_MAIL_IN_ITEMSFETCH) > itemsToFetch.size() ? itemsToFetch.size() : (startMailIndex + MAX_MAIL_IN_ITEMSFETCH));
                    if (subMails != null && !subMails.isEmpty()) {
                        startMailIndex += subMails.size();
                        for(EmailMessage message : subMails) {
                            serializeFetchItemRequest(s, message);
                        }
                    }
                    
                    // Closes the 1285 element opened for this batch and finishes the document.
                    s.end().done();

                    mTask.log().v(TAG, "sending ItemOperations request");
                    resp = mTask.sendHttpClientPost("ItemOperations", s.toByteArray());
                    mTask.log().v(TAG, "response: " + resp);

                    mTask.checkEasHttpResponseCode(resp.getCode());
                    // Each batch's response is parsed and appended to responseItems; an error in
                    // any batch throws and stops the remaining batches.
                    parseResponse(itemsToFetch, responseItems, resp.getEntity().getInputStream());
                } catch (IOException ex) {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
                } catch (ParseException e) {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
                } finally {
                    // Releases the current response's content after each batch, whether it
                    // succeeded or failed.
                    EasResponse.consumeContent(resp);;
                }
            }
        }
        
        // No sync key is set on this path.
        return new EasFetchResponse(responseItems);
    }
    
    private EasFetchResponse fetchItemOldImpl(String syncKey, Folder folder, List<EmailMessage> itemsToFetch) throws EasException {
        EasFetchResponse response;
        // Without a usable sync key, no request is sent, and both the key and the message list of
        // the result are null.
        if (syncKey == null || "0".equals(syncKey)) {
            response = new EasFetchResponse(null, null);
        } else {
            LinkedList<EmailMessage> responseItems = new LinkedList<EmailMessage>();
            String newSyncKey = null;

            if (!itemsToFetch.isEmpty()) {

                EasResponse resp = null;

                try {
                    EasConnectionInfo connectionInfo = mTask.getSyncService().getConnectionInfo();;

                    Serializer s = new Serializer();
                    s.start(5).
                    start(28).
                    start(15);

                    // The collection class element is written only below protocol 2010.
                    if(connectionInfo.isProtocolVersionUnder2010()) {
                        s.data(16, folder.getCollectionClass());
                    }
                    s.data(11, syncKey).
                    data(18, folder.getServerId());
                    
                    s.start(23);
                    // Body options are taken from the first message alone and apply to every
                    // message in this request.
                    EmailMessage m = itemsToFetch.get(0);
                    if (connectionInfo.isProtocolVersionUnder2007()) {
                        s.data(25, 0);
                        if (m.isHtml() && connectionInfo.isHotmail()) {
                            s.data(34, 2);
                            s.data(35, 8);
                        }
                    } else {
                        String bodyType = m.isHtml()?"2":"1";
                        s.start(1093)
                                    .data(1094, bodyType)
                                    .end();
                    }
                    // Closes the options element; the fetch commands follow in a new element.
                    s.end();   //SYNC_OPTIONS
                    s.start(22);
                    
                    for(EmailMessage mail : itemsToFetch) {
                        serializeFetchItemRequestOldImpl(s, mail);
                    }

                    // Closes the four elements still open, innermost first, and finishes the
                    // document.
                    s.end().end().end().end().done();

                    mTask.log().v(TAG, "sending ItemOperations request");
                    resp = mTask.sendHttpClientPost("Sync", s.toByteArray());
                    mTask.log().v(TAG, "response: " + resp);

                    mTask.checkEasHttpResponseCode(resp.getCode());
                    // The parser returns the server's key only when it differs from the one sent,
                    // otherwise null.
                    newSyncKey = parseResponseOldImpl(syncKey, folder, itemsToFetch, responseItems, resp.getEntity().getInputStream());
                } catch (IOException ex) {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, ex);
                } catch (ParseException e) {
                    throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
                } finally {
                    EasResponse.consumeContent(resp);;
                }
            }
            
            // newSyncKey stays null when the list is empty or the server repeated the key.
            response = new EasFetchResponse(newSyncKey, responseItems);
        }
        
        return response;
    }
    
    /* 
     * Requests the body of the given email, with truncation or a byte range
     * when the email asks for one.
     */
    private void serializeFetchItemRequest(Serializer s, EmailMessage m) throws IOException {
        s.start(1286);
        s.data(1287, "Mailbox");
        // The message's parent id and server id identify the item to fetch.
        s.data(18, m.getParentId());
        s.data(13, m.getServerId());
        
        s.start(1288);
        s.start(1093)
            .data(1094,  m.isHtml()?"2":"1");
        int existingSize = m.getExistingBodySize();
        int missingSize = m.getMissingBodySize();
        // A positive missing size with no existing part asks for a body truncated to that size; a
        // missing size of 0 or less adds no limit.
        if(missingSize > 0 && existingSize <=0) {
            s.data(1095, missingSize);
        }
        s.end(); //BODY_PREFERENCE
        // When part of the body is already there, a range from the existing size to the missing
        // size is requested instead, outside the body preference element.
        if(missingSize > 0 && existingSize > 0) {
            String rangeData = existingSize + "-" + missingSize;
            s.data(1289, rangeData);
        }
        s.end(); //ITEM_OPERATION_OPTIONS
        
        s.end(); //ITEM_OPERATION_ITEM_FETCH
    }
    
    private void serializeFetchItemRequestOldImpl(Serializer s, EmailMessage m) throws IOException {
         // ServerId of the email to fetch
        s.start(10)
             .data(13, m.getServerId())
        .end();
    }

    
    /*
     * Parses an ItemOperations response and adds the fetched emails to data.
     */
    public void parseResponse(List<EmailMessage> itemsToFetch, List<EmailMessage> data, InputStream is) 
        throws EasException, IOException, ParseException {
        // Sets the input for each response, so one instance can parse every batch in turn.
        setInput(is);
        checkStartDocumentTag(1285);
        while (nextTag(0) != 3) {
            if (tag == 1293) {
                // Any status other than 1 throws, which stops the batch loop in fetchItemNewImpl.
                checkStatus(getValueInt());
            } else if (tag == 1294) {
                responsesParser(1286, itemsToFetch, data);
            } else {
                skipTag();
            }
        }
    }
    
    public String parseResponseOldImpl(String syncKey, Folder folder, List<EmailMessage> itemsToFetch, List<EmailMessage> data, InputStream is) throws EasException, IOException, ParseException {
        setInput(is);
        checkStartDocumentTag(5);
        String newSyncKey = null;
        
        
        while (nextTag(0) != 3) {
            // Nothing is read here, so the loop continues into these elements' children instead of
            // skipping them.
            if (tag == 15 || tag == 28) {    //Descend into <Collections> and <Collection>
                // Do nothing
            } else if (tag == 14) {
                int status = getValueInt();
                switch (status) {
                    case 1: break;  // OK
                    // Status 3 raises EasInvalidSyncKeyException, and any other value except 1
                    // raises EasSyncException carrying the status.
                    case 3: throw new EasInvalidSyncKeyException(EasException.CODE_INVALID_SYNC_KEY);
                    default: throw new EasSyncException(status, "Sync status error: " + status);
                }
            } else if (tag == 22) {    
                skipTag();  //We needn't to get synced emails here, just skip.
                
            } else if (tag == 6) {
                // Fetched messages sit in entries tagged 10 under this element.
                responsesParser(10, itemsToFetch, data);
            } else if (tag == 20) {  
                skipTag();
            } else if (tag == 11) {
                String newKey = getValue();
                // A key equal to the one sent is not reported, so callers keep theirs.
                if (!newKey.equals(syncKey)) {
                    newSyncKey = newKey;
                }
            } else {
                skipTag();
            }
        }
        
        return newSyncKey;
    }
    
    public void commandsParserOldImpl(String syncKey, Folder folder, List<EmailMessage> data) throws EasException, IOException, ParseException {
        // One EmailParser reads every matching entry until the 22 element closes; entries tagged
        // 10 or 1286 are read with the folder's server id, and all others are skipped.
        EmailParser emailParser = new EmailParser(this, mPathCalculator);
        while (nextTag(22) != 3) {
            if (tag == 7) {
                skipTag();
            } else if (tag == 9 || tag == 33) {    //Server might return <Delete> for the email has already been deleted
                skipTag();
            } else if (tag == 8) {
                skipTag();
            } else if (tag == 10 || tag == 1286) {    //Server might return <Fetch> for the email result.
                emailParser.readEmail(tag, folder.getServerId());
            } else {
                skipTag();
            }
        }
    }
    
    private void responsesParser(int tagNumber, List<EmailMessage> itemsToFetch, List<EmailMessage> data) 
            throws IOException, ParseException {
        
        // The closing tag follows from the entry tag: entries tagged 10 end with element 6, and
        // any other tag ends with element 1294.
        while (nextTag(tagNumber == 10 ? 6 : 1294) != 3) {
            if (tag == tagNumber) {
                EmailMessage fetchedMessage = new EmailParser(this, mPathCalculator).readEmail(tag);
                EmailMessage requestedMessage = null;
                // A linear search by server id; a fetched message that matches no requested one
                // keeps whatever parent id the parser set but is still added.
                for (int i = 0; i < itemsToFetch.size(); i++) {
                    EmailMessage msg = itemsToFetch.get(i);
                    if (msg.getServerId().equals(fetchedMessage.getServerId())) {
                        requestedMessage = msg;
                        break;
                    }
                }
                if (requestedMessage != null) {
                    fetchedMessage.setParentId(requestedMessage.getParentId());
                }
                data.add(fetchedMessage);
            } else {
                skipTag();
            }
        }
    }

    private void checkStatus(int status) throws EasException {
        // Only status 1 passes; every other value throws with the status in the message.
        if (status != 1) {
            throw new EasException(EasException.CODE_UNKNOWN_ERROR, "ItemOperations status error: " + status);
        }
    }
    
}
