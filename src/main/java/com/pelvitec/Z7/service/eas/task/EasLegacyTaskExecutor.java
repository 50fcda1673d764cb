/*
 * Routes legacy task requests for ActiveSync accounts to the account's event handler, casting each
 * account to EASAccount, which callers must therefore pass. Contact searches, remote email
 * searches and search cancellation are scheduled on that handler, and its result is returned. Mail
 * body downloads become Z7FetchItemTask instances. Update checks go to the account's sync content
 * handler for the given content id. Clearing search results deletes the account's rows from the
 * search email provider.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.sync.SDSyncContentHandlerImpl;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncItemIdentifier;

import java.io.OutputStream;

public class EasLegacyTaskExecutor extends LegacyTaskExecutor {
    
    private static final String TAG = "EasLegacyTaskExecutor";

    public EasLegacyTaskExecutor(final TaskManager taskManager) {
        super(taskManager);
    }

    @Override
    public int submitContactSearchTask(final Z7Account account,
            final String searchString, final CoreTaskListener taskListener) {
        EASAccount easAccount = (EASAccount)account;
        return easAccount.getEasEventHandler().scheduleGalRequest(searchString);
    }

    @Override
    protected SDTask createDownloadMailBodyTask(final OutputStream targetStream,
            final Z7Account account, final long messageId,
            final Z7SyncItemIdentifier nativeMailId,
            final Z7PartialSyncDataInfo partialSyncInfo, final int fileSize, 
            final int chunkSize, final boolean downloadFully, 
            final String contentType, final CoreTaskListener taskListener) {
        // Without partial sync info, the size estimate is half the file size and the full size is
        // 0; for example, fileSize 10000 gives estSize 5000. Otherwise both values come from the
        // requested and full sizes recorded in that info.
        final int fullSize;
        final int estSize;
        if (partialSyncInfo == null) {
            estSize = fileSize / 2; // rough estimate of size
            fullSize = 0;
        } else {
            estSize = partialSyncInfo.getRequestedSize();
            fullSize = partialSyncInfo.getFullSize();
        }
        // The native id must be an SDSyncItemIdentifier for this cast to succeed.
        return new Z7FetchItemTask((SDSyncItemIdentifier)nativeMailId, messageId, contentType, 
            ((EASAccount)account).getEasEventHandler(), estSize, fullSize, taskListener);
    }
    
    @Override
    protected void doCheckForUpdates(Z7Account account, short contentId,
            int flags) {
        Z7Logger.v(TAG, "doCheckForUpdates: account=" + account + "; contentId=" + contentId + 
            "; reason=" + flags);
        // A content id with no handler makes the check a no-op; a handler of another class makes
        // the cast throw.
        final SDSyncContentHandlerImpl syncHandler = (SDSyncContentHandlerImpl)account
            .getSyncContentHandler(contentId);
        if (syncHandler != null) {
            syncHandler.checkForUpdates(flags);
        }
    }

    @Override
    public int submitRemoteEmailSearchTask(final Z7Account account,
            final String searchString, final int[] folderIds,
            final boolean forceRefresh, final boolean disableFolderTraversal,
            final String selectionString) {
        return ((EASAccount)account).getEasEventHandler().scheduleRemoteEmailSearch(
            searchString, folderIds, forceRefresh, disableFolderTraversal, selectionString);
    }

    @Override
    public int submitRemoteEmailSearchTask(final Z7Account account,
            final String searchString, final int[] folderIds,
            final String prevResultToken, final String startDateTime,
            final String endDateTime, final boolean forceRefresh,
            final boolean disableFolderTraversal, final String selectionString,
            int truncationSize, final boolean fetchBodies,
            final boolean allPartsMandatory) {
        return ((EASAccount)account).getEasEventHandler().scheduleRemoteEmailSearch(
            searchString, folderIds, prevResultToken, startDateTime, 
            endDateTime, forceRefresh, disableFolderTraversal, selectionString,
            truncationSize, fetchBodies, allPartsMandatory);
    }

    @Override
    public void clearRemoteEmailSearchResult(final Z7Account account) {
        // Deletes every search-result row whose account column equals this account's id and leaves
        // other accounts' results in place.
        account.getClientContext().getContext().getContentResolver().delete(
            Z7Content.SearchEmails.CONTENT_URI, "account=" + account.getAccountId(), null);
    }

    @Override
    public boolean cancelRemoteEmailSearch(final Z7Account account) {
        // Returns whatever the event handler reports for scheduling the cancel.
        return ((EASAccount)account).getEasEventHandler().scheduleCancelRemoteEmailSearch();
    }
}
