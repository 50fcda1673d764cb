/*
 * Syncs email in two steps: a first pass with the body truncation size set to 0, then a second
 * request that fetches the bodies of the new messages, whose result goes to the folder's content
 * handler. sync starts the pass through the ContentSync base, and contentReceived is the hook that
 * fetches the bodies and reports whether a handler took the response. The folder is marked out of
 * sync while the fetch runs and back in sync only once a handler receives the emails.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasFetchResponse;
import com.pelvitec.eas.protocol.entity.EasSyncRequest;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.IEasContentHandler;
import com.pelvitec.eas.task.ExchangeSyncTask;

import java.util.List;

/**
 * Sync includes a straightforward sync of the HTML data from the Exchange server.
 */

public class HtmlEmailSync extends ContentSync {
    /**
     * Sync settings; they are never changed here, only copied for the first pass and read for the
     * body fetch.
     */
    private SyncProperties mProps;

    public HtmlEmailSync(ExchangeSyncTask task, SyncProperties props) {
        super(task);
        mProps = props;
    }

    @Override
    protected boolean contentReceived(EasSyncRequest request, EasSyncResponse emptyBodyEmails) throws EasException {
        // Marked out of sync first, so a failure during the fetch leaves the folder flagged; it
        // also stays flagged when no handler is set.
        request.getSyncFolder().setOutOfSync();

        EasSyncResponse fullBodyEmails = readSmallEmail(request, emptyBodyEmails, mProps);
        if (fullBodyEmails.getSyncKey() == null) {
            fullBodyEmails.setSyncKey(emptyBodyEmails.getSyncKey());
        }
        IEasContentHandler handler = request.getContentHandler();
        if (handler != null) {
            request.getSyncFolder().setInSync();
            handler.handleSyncResponse(request.getSyncFolder(), fullBodyEmails);
            // true tells the base class the response was handed to a handler; false means no
            // handler was set.
            return true;
        }
        return false;
    }

    @Override
    public EasSyncResponse sync(EasSyncRequest request) throws EasException {
        // Works on a copy, so mProps keeps its own truncation size, which readSmallEmail later
        // uses for truncated messages.
        return syncWithOptions(request, mProps.copy().setTruncationSize(0));
    }
    
    /*
     * Fetches the bodies of the newly synced emails and replaces the new items
     * with the fetched ones, keeping each email's preview. Without a fetched
     * list the new items stay as synced.
     */
    private EasSyncResponse readSmallEmail(EasSyncRequest request,
            EasSyncResponse response,
            SyncProperties props)
            throws EasException {
        List<EmailMessage> data = response.getCommands().getNewItems();
        // No fetch request is sent when the sync brought no new emails.
        if(!data.isEmpty()) {
            for (EmailMessage m : data) {
                // Emails the server marked truncated are fetched with mProps' truncation size, and
                // the others are fetched whole; both use the content type from props.
                if (m.isTruncated()) {
                    ItemOperationFetch.setEmailBodyTruncation(m, props.getContentType(), props.getTruncationSize());
                } else {
                    ItemOperationFetch.setEmailFullBodyRequest(m, props.getContentType());
                }
            }
            // A null path calculator is passed, so no attachment path is supplied to the parser
            // for these emails.
            EasFetchResponse fetchResponse = (new ItemOperationFetch(mTask, null)).fetchItem(
                    response.getSyncKey(), request.getSyncFolder(), data);
            // A key is returned only by the Sync-based fetch; otherwise the key from the sync is
            // kept.
            if (fetchResponse.getSyncKey() != null) {
                response.setSyncKey(fetchResponse.getSyncKey());
            }
            List<EmailMessage> refreshedEmails = fetchResponse.getEmailMessages();
            // A null list leaves the synced items in place.
            if (refreshedEmails != null) {
                for (EmailMessage m : refreshedEmails) {
                    // Each refreshed email looks for the synced email with the same server id and
                    // takes its preview unless that preview is null; the search is quadratic in
                    // the number of emails.
                    for (EmailMessage old : data) {
                        if (old.getServerId().equals(m.getServerId())) {
                            String preview = old.getPreview();
                            if (preview != null) {
                                m.setPreview(preview);
                            }
                            break;
                        }
                    }
                }
                // Emptied before the refreshed emails are added, so they are not added alongside
                // the synced versions.
                data.clear();
                response.getCommands().addNewItems(refreshedEmails);
            }
        }
        return response;
    }
}
