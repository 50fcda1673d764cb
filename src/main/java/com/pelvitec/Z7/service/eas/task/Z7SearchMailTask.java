/*
 * Runs a remote mail search against the server and publishes its progress and outcome to the
 * account's remote search cache and to UI callbacks. The constructor captures the search criteria
 * and the account's mail content handler, and the optional setters tune the options that execute()
 * later reads. execute() may clear earlier results, maps local folder ids to server keys, launches
 * the protocol SearchMailTask and records the START state. taskFinished(Object) stores the
 * response in mResp and writes any returned mails through the handler. taskFinished(SDTask,
 * Z7Result) then routes to the success, failure or timeout path, which reads mResp and mErrorCode.
 */
package com.pelvitec.Z7.service.eas.task;

import android.content.ContentResolver;
import android.os.Bundle;

import com.pelvitec.Z7.common.account.EASRemoteSearchCache;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.eas.EasEmailSyncContentHandler;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.entity.FolderMapper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.protocol.entity.SearchMailResponse;
import com.pelvitec.eas.task.SearchMailTask;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;

public class Z7SearchMailTask extends Z7EasTask
{
    /**
     * Default for mTruncatedSize, which is passed both to SearchOptions and to the content handler
     * when it stores result mails.
     */
    public static final int DEFAULT_SEARCH_TRUNCATEDSIZE = 1024;
    /**
     * Both the search status and the store status of a response must equal this value for the
     * search to count as successful.
     */
    public static final int STATUS_OK = 1;
    public final static String TAG = "Z7SearchMailTask";
    private static final String SYNC_TABLE_NAME = "sync";
    
    private String mKeyword = null;
    private int[] mFolderid = null;
    private String mConversationid = null;
    private String mMinDateReceived = null;
    private String mMaxDateReceived = null;

    private boolean mNeedRebuildResults = true;
    private boolean mNeedDeepTraversal = false;
    /**
     * Default range string passed unchanged to SearchOptions unless setOptions or setRangeOption
     * replaces it.
     */
    private String mResultRange = "0-99";
    private int mTruncatedSize = DEFAULT_SEARCH_TRUNCATEDSIZE;
    private boolean mNeedHtmlContent = false;
    /**
     * mNeedRebuildResults also decides whether stored results are cleared, both in execute() and
     * again when the response arrives.
     */
    private boolean mNeedAllOrNone = false;
    
    /**
     * Mail content handler that receives the result mails; it is resolved once in the constructor.
     */
    private EasEmailSyncContentHandler mHandler = null;

    /**
     * Set by taskFinished(Object) and read by handleSDTaskFinished; while it is null, the success
     * path reports an internal error.
     */
    private SearchMailResponse mResp = null;
    /**
     * -1 means no specific error has been recorded yet; handleSDTaskFailed then substitutes the
     * internal-error code.
     */
    private int mErrorCode = -1;

    public Z7SearchMailTask(String keyword,
                            int[] folderid,
                            String conversationid, 
                            String minDateReceived, 
                            String maxDateReceived, 
                            EasEventHandler easEventHandler)
    {
        super(SDTask.Type.EAS_SEARCH_MAIL, easEventHandler);
        mKeyword = keyword;
        mFolderid = folderid;
        mConversationid = conversationid;
        mMinDateReceived = minDateReceived;
        mMaxDateReceived = maxDateReceived;
        // The cast throws ClassCastException if the account's mail content handler is not an
        // EasEmailSyncContentHandler.
        mHandler = (EasEmailSyncContentHandler)getEasAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_MAIL);
    }

    public Z7SearchMailTask(String keyword,  
                            int[] folderid, 
                            EasEventHandler easEventHandler)
    {
        // Convenience form with no conversation id and no date bounds; these nulls are passed
        // through to SearchCondition.
        this(keyword, folderid, null, null, null, easEventHandler);
    }
    
    /**
     * Replaces all six search options at once; the values only take effect if this is called
     * before execute(), which is where they are read.
     */
    public void setOptions(boolean needRebuildResults, boolean needDeepTraversal, String resultRange, 
                           int truncatedSize, boolean needHtmlContent, boolean needAllOrNone)
    {
        mNeedRebuildResults = needRebuildResults;
        mNeedDeepTraversal = needDeepTraversal;
        mResultRange = resultRange;
        mTruncatedSize = truncatedSize;
        mNeedHtmlContent = needHtmlContent;
        mNeedAllOrNone = needAllOrNone;
    }
    
    public void setRebuildResultsOption(boolean needRebuildResult)
    {
        mNeedRebuildResults = needRebuildResult;
    }
    
    public void setDeepTraversalOption(boolean needDeepTraversal)
    {
        mNeedDeepTraversal = needDeepTraversal;
    }
    
    public void setRangeOption(String range)
    {
        mResultRange = range;
    }

    public void setTruncatedSize(int truncatedSize)
    {
        mTruncatedSize = truncatedSize;
    }
    
    public void setHtmlContent(boolean needHtmlContent, boolean needAllOrNone)
    {
        mNeedHtmlContent = needHtmlContent;
        mNeedAllOrNone = needAllOrNone;
    }

    @Override
    public void execute()
    {
        // Removes this account's earlier search rows before the new search starts, so old and new
        // results are not mixed.
        if (mNeedRebuildResults)
        {
            // Clear previous results
            clearResults();
        }

        // Use a string based folder id instead of an integer.
        ArrayList<String> folder = null;
        // When mFolderid is null, folder stays null and SearchCondition receives no folder list.
        // An empty array gives an empty list instead.
        if (mFolderid != null)
        {
            FolderMapper folderMapper = new FolderMapper(getEasAccount());
            folder = new ArrayList<String>();
            for(int id : mFolderid)
            {
                // Looks up the server-side key for each local folder id; a null key means the
                // folder has no server mapping.
                String f = folderMapper.getEasServerKey(new Z7MailFolderIdentifier(id, 0));
                if (f == null)
                {
                    // A single unmapped id aborts the whole search. For ids {3, 7} where only 3
                    // maps, the key for 3 is discarded, the cache records END_FAIL with the
                    // internal-error code, and the scheduler is told Z7_E_FAIL. It returns before
                    // any protocol task or start callback.
                    getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.END_FAIL, 
                                                         Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), 
                                                         mFolderid, 
                                                         -1,
                                                         null);
                    getScheduler().doDone(this, Z7Result.Z7_E_FAIL);
                    return;
                }
                else
                {
                    folder.add(f);
                }
            }
        }
        SearchMailTask.SearchCondition condition = new SearchMailTask.SearchCondition(mKeyword, folder, mConversationid, 
                                                        mMinDateReceived, mMaxDateReceived);
        SearchMailTask.SearchOptions options = new SearchMailTask.SearchOptions(mNeedRebuildResults, mNeedDeepTraversal, mResultRange,
                                                  mTruncatedSize, mNeedHtmlContent, mNeedAllOrNone);
        // The START state and the started callback are issued only after the protocol task has
        // been handed to executeEasTask.
        executeEasTask(new SearchMailTask(condition, options));
        
        // Update the status info and notify UI that the search has started
        getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.START, 0, mFolderid, -1, null);
        dispatchCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_STARTED, null);
    }

    @Override
    protected void handleSDTaskFinished()
    {
        if (mResp != null)
        {
            // This branch requires both statuses to be 1. For example, search 1 with store 1
            // succeeds, but search 1 with store 2 fails.
            if (mResp.getSearchStatus() == STATUS_OK && mResp.getStoreStatus() == STATUS_OK)
            {
                // Update the status info and notify UI that the search has completed
                getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.END_SUCC, mResp.getStoreStatus(), mFolderid, 
                                                     mResp.getTotal(), mResp.getRange());
                Bundle bundle = new Bundle();
                bundle.putInt("result", mResp.getTotal());
                bundle.putString("obj", mResp.getRange());
                dispatchRawCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_COMPLETED, bundle);
            }
            else
            {
                // The reported code is the store status unless that is -1, in which case the
                // search status is used. For example, store -1 with search 3 reports 3, and store
                // 2 with search 1 reports 2.
                getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.END_FAIL, 
                                                     (mResp.getStoreStatus() != -1) ? mResp.getStoreStatus() : mResp.getSearchStatus(), 
                                                     mFolderid, -1, null);
    
                Bundle bundle = new Bundle();
                bundle.putInt("errorResult", (mResp.getStoreStatus() != -1) ? mResp.getStoreStatus() : mResp.getSearchStatus());
                // The same obj text is sent for every failing status; the numeric code is carried
                // in errorResult.
                bundle.putString("obj", "SearchTooComplex");
                dispatchRawCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_FAILED, bundle);
            }
        }
        else
        {
            // Reached when no response object was stored, so the internal-error code is both
            // cached and sent to the UI.
            getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.END_FAIL, 
                                                 Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), 
                                                 mFolderid, 
                                                 -1,
                                                 null);

            Bundle bundle = new Bundle();
            bundle.putInt("errorResult", Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode());
            bundle.putString("obj", "search response is null.");
            dispatchRawCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_FAILED, bundle);
        }
    }

    @Override
    protected void handleSDTaskFailed()
    {
        // Keeps any code already set by the timeout path or by handleTaskSpecificExceptions, and
        // falls back to internal error only when none was recorded.
        if (mErrorCode == -1)
        {
            mErrorCode = Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode();
        }
        getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.END_FAIL, mErrorCode, mFolderid, -1, null);
        
        // UI callback for timeout/disconnect
        Bundle bundle = new Bundle();
        bundle.putInt("errorResult", mErrorCode);
        bundle.putString("obj", "Timeout/Disconnect");
        dispatchRawCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_FAILED, bundle);

        // The base failure handling runs only after the cache and the UI have been told about the
        // failure.
        super.handleSDTaskFailed();
    }    
    

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        // Connector exceptions are recorded as connect-failed and every other EasException as
        // internal error. This method returns true for every exception, unlike the other tasks in
        // this package, which return false.
        if (ex instanceof EasConnectorException)
        {
            mErrorCode = Z7ErrorCode.Z7_ERR_CONNECT_FAILED.hashCode();
        }
        else
        {
            mErrorCode = Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode();
        }
        
        return true;
    }

    @Override
    public void taskFinished(Object result)
    {
        // The cast throws ClassCastException if the result is not a SearchMailResponse. A null
        // result leaves mResp null, which handleSDTaskFinished treats as a failure.
        mResp = (SearchMailResponse) result;
        if (mResp != null)
        {
            Z7Logger.d(TAG, "resp status = " + mResp.getSearchStatus());
            // Clears again before writing, so only this response's mails remain when rebuilding is
            // requested.
            if (mNeedRebuildResults)
            {
                clearResults();
            }
            // Result mails are written only when the server reports at least one hit, tagged with
            // this account's id and the truncation size.
            if (mResp.getTotal() > 0)
                mHandler.handleSearchMailResult(getEasAccount().getAccountId(), 
                                                mResp.getMailList(), 
                                                mTruncatedSize);            
        }
        super.taskFinished(result);
    }

    @Override
    public void taskCanceled()
    {
        // Cancellation is cached with code -1, and the UI receives an empty bundle.
        getEasAccount().setRemoteSearchCache(EASRemoteSearchCache.State.CANCEL, -1, mFolderid, -1, null);
        Bundle bundle = new Bundle();
        dispatchRawCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_MAIL_SEARCH_CANCELLED, bundle);
        super.taskCanceled();
    }
    
    private void clearResults()
    {
        // Deletes every SearchEmails row whose account column equals this account's id; the id is
        // bound as a string selection argument.
        ContentResolver resolver = getEasAccount().getServiceContext().getContext().getContentResolver();
            
        // Remove the search result messages of this account
        resolver.delete(Z7Content.SearchEmails.CONTENT_URI,
                                        "account=?",
                                        new String[]{String.valueOf(getEasAccount().getAccountId())});
    }

    @Override
    public void taskFinished(SDTask task, Z7Result res)
    {
        // Success first records a successful connection for this task type, then reports results
        // only when no provisioning is pending.
        if (Z7Result.Z7_OK.equals(res))
        {
            getEasEventHandler().getAccount().handleSuccessfulConnection(task.getType());
            if (!isProvisioningRequired())
            {
                handleSDTaskFinished();
            }
        }
        else if (Z7Result.Z7_E_CANCELED.equals(res))
        {
            // Only logs here; the cache update and UI notification for cancellation happen in
            // taskCanceled.
            Z7Logger.d(TAG, "task  has been canceled.");
        }
        else if (Z7Result.Z7_E_TIMEOUT.equals(res))
        {
            Z7Logger.d(TAG, "task is TIMEOUT.");
            // On timeout the inner protocol task is cancelled if it exists. The send-timeout code
            // is set before handleSDTaskFailed so that it is not replaced by the internal-error
            // default.
            if (getEasTask() != null)
            {
                getEasTask().cancel();
            }
            
            mErrorCode = Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT.hashCode();
            handleSDTaskFailed();
        }
        else
        {
            handleSDTaskFailed();
        }
    }
}
