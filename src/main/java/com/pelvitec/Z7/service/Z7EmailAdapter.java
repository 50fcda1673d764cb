/*
 * Serves the email IPC interface to client processes. Each entry point logs the call, checks the
 * caller's client id and its ownership of the account, and then does one of two things: it queues
 * an SDTask or LegacyTaskExecutor task on the account, or it reads and writes the email, folder,
 * attachment and extra tables through a ContentResolver. assertClientContext and assertAccount are
 * the shared gates that nearly every call passes first. Drafts follow a fixed order: insertDraft
 * creates the row, updateDraft and the attachment calls edit it, and sendMessage moves it to the
 * outbox and queues a PENDING_ADD. Body downloads are chained: downloadMailBody submits a task
 * whose BodyDownloadTaskListener stores each chunk, notifies the client, and resubmits for the
 * next chunk or for a delayed retry.
 */
package com.pelvitec.Z7.service;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.Z7AttachmentInfo;
import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.Z7VacationReply;
import com.pelvitec.Z7.common.account.AccountParameters;
import com.pelvitec.Z7.common.account.EASRemoteSearchCache;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.common.util.HTMLConverter;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicyFactory;
import com.pelvitec.Z7.service.eas.task.EasFolderSyncListener;
import com.pelvitec.Z7.service.eas.task.Z7DownloadPoliciesTask;
import com.pelvitec.Z7.service.eas.task.Z7FetchItemTask;
import com.pelvitec.Z7.service.persistence.AccountFactory;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientMailSyncDataStore;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.LegacyTaskExecutor;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.TextUtil;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.client.SystemContext;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One stub instance serves every client. It keeps no per-call state apart from the injected
 * collaborators, so each method looks up the client context and the account again from the
 * caller's client id.
 */
public class Z7EmailAdapter extends IZ7Email.Stub {


    /**
     * Selection used by the query, the update and the delete in setExtraInternal. Its two
     * placeholders take the email row id first and then the extra's key, so each lookup targets
     * one (email, key) pair.
     */
    static final String EMAIL_EXTRA_SELECTION = "email_id=? AND key=?";

    public static final List<Integer> EmailScope = Arrays.asList(
            0, 1,
            2, 3,
            8);
    
    public static final List<Integer> ImScope = Arrays.asList(
            5);
    
    public static final List<Integer> FeedScope = Arrays.asList(
            7);
    
    public static final List<Integer> PingScope = Arrays.asList(
            6);
    
    public static final String TAG = "Z7EmailAdapter";

    /**
     * Its context's ContentResolver serves the attachment lookups, getFolderId and the attachment
     * batch update. Other provider calls go through m_service's resolver.
     */
    private final SystemContext m_context;
    private final ClientContextManager m_clientContextManager;
    private Z7Service m_service;
    private Handler mHandler;
    /**
     * Supplies the caller's client id and the ownership checks that guard every account-scoped
     * call. It also hosts the static runAsSelf wrapper used for several provider writes.
     */
    private ClientConfigurationManager mClientConfigurationManager;
    
	/**
	 * Only stores its collaborators and starts no work, so the adapter is usable as soon as it is
	 * constructed.
	 */
	public Z7EmailAdapter(SystemContext context,
	                      ClientContextManager clientContextManager,
	                      Z7Service service,
	                      Handler handler,
	                      ClientConfigurationManager clients){
        
        m_context = context;
        m_clientContextManager = clientContextManager;
        m_service = service;
        mHandler = handler;
        mClientConfigurationManager = clients;
    }
	
	/**
	 * Only logs; no task or resource held by this class is released here.
	 */
	public void onDestroy() {
	    Z7Logger.v(TAG, "onDestory.");
	}
	
    @Override
    public void delete(int accountId, int contentId, int folderId, long _id)
            throws RemoteException {
        // Wraps the single id into a one-element array so that a single delete takes the same
        // per-account path as massDelete.
        Utils.logIpc(TAG, "delete accountId=" + accountId + " contentId=" + contentId +
                " folderId=" + folderId + " _id=" + _id);

        mClientConfigurationManager.assertHasValidClientId();

        Z7EmailId[] emails = new Z7EmailId[] { 
                new Z7EmailId(accountId, folderId, _id) };

        doDeleteEmails(emails);
    }

    @Override
    public void massDelete(Z7EmailId[] emails)
            throws RemoteException {
        Utils.logIpc(TAG, "massDelete, email count=" + emails.length);
        mClientConfigurationManager.assertHasValidClientId();

        doDeleteEmails(emails);
    }

    private void doDeleteEmails(Z7EmailId[] emails)
            throws RemoteException {

        // Issues one PENDING_DELETE task per account, not one per email. For example, ids from
        // accounts 5, 5 and 9 yield two tasks: one carrying two ids for account 5 and one carrying
        // a single id for account 9.
        Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(emails);
        
        for (Integer accountId : emailsByAccount.keySet()) {
            // If assertAccount throws for one account, the tasks already submitted for accounts
            // visited earlier stay queued. HashMap iteration order is unspecified, so which
            // accounts those are is not fixed.
            Z7Account account = assertAccount(accountId);
            
            List<Z7EmailId> emailsOfAccount = emailsByAccount.get(accountId);
            
            SDTask task = new SDTask(SDTask.Type.PENDING_DELETE, account);
            task.putInt(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
            task.put(SDTask.EMAIL_IDS, emailsOfAccount);
            
            TaskManager taskManager = account.getServiceContext().getTaskManager();
            taskManager.submitTask(task);
        }
    }

    /**
     * Groups ids by account while keeping input order within each account's list. An empty array
     * yields an empty map, and callers then submit nothing. Each list is a new ArrayList that is
     * handed straight into the tasks.
     */
    private Map<Integer, List<Z7EmailId>> splitEmailsByAccount(Z7EmailId[] emails) {
        Map<Integer, List<Z7EmailId>> emailsByAccount
            = new HashMap<Integer, List<Z7EmailId>>();
        
        for (Z7EmailId email : emails) {
            int accountId = email.getAccountId();
            List<Z7EmailId> list = emailsByAccount.get(accountId);
            if (list == null) {
                list = new ArrayList<Z7EmailId>();
                emailsByAccount.put(accountId, list);
            }
            list.add(email);
        }
        
        Z7Logger.d(TAG, "split emails by account for mass editing, found items from " +
             emailsByAccount.keySet().size() + " accounts");
        
        return emailsByAccount;
    }

    /**
     * Fills "preview" only when the values lack one, so a preview that is already present is never
     * overwritten. The plain "body" is preferred; "html_body" is used only when "body" is absent
     * and is converted to plain text first. When both are empty, no preview key is added.
     */
    private void buildMessagePreview(ContentValues cv) {
        if (!cv.containsKey("preview")) {
            String body = null;
            if (cv.containsKey("body")) {
                body = cv.getAsString("body");
            }
            else if (cv.containsKey("html_body")) {
                String htmlBody = cv.getAsString("html_body");
                
                if (!TextUtils.isEmpty(htmlBody)) {
                    body = HTMLConverter.convertToPlainText(htmlBody);
                }
            }
            
            if (!TextUtils.isEmpty(body)) {
                int len = body.length();
                // The preview is capped at 255 characters. For example, a 300-character body
                // stores its first 255 characters, and a 40-character body is stored whole.
                if (len > 255) {
                    len = 255;
                }
                cv.put("preview", body.substring(0, len));
            }
        }
    }

    @Override
    public void wipeEmailData() throws RemoteException {
        
        Utils.logIpc(TAG, "Wipe Email Data");
        
        // assertClientContext also validates the client id, so this call needs no separate check.
        assertClientContext().wipeEmailData();
    }

    @Override
    public void moveMail(int accountId, int sourceFolder, long id, int destinationFolder) 
            throws RemoteException {
        Utils.logIpc(TAG, "moveMail accountId=" + accountId + " sourceFolder=" +
                sourceFolder + " _id=" + id + " destinationFolder=" + destinationFolder);

        mClientConfigurationManager.assertHasValidClientId();
        
        Z7Account account = assertAccount(accountId);
        
        // A single-item move stores the source folder and item id under separate keys.
        // moveToFolder instead passes a list of ids under EMAIL_IDS with no source folder.
        SDTask task = new SDTask(SDTask.Type.PENDING_MOVE, account);
        task.put(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
        task.put(SDTask.FOLDER_ID, sourceFolder);
        task.put(SDTask.ITEM_ID, id);
        task.put(SDTask.DESTINATION_FOLDER_ID, destinationFolder);
        
        TaskManager taskManager = account.getServiceContext().getTaskManager();
        taskManager.submitTask(task);
    }

    @Override
    public void markRead(int accountId, int folderId, long _id, boolean isRead)
                                    throws RemoteException {
        Utils.logIpc(TAG, "markRead accountId=" + accountId + " folderID=" +
                folderId + " _id=" + _id + " isRead=" + isRead);

        mClientConfigurationManager.assertHasValidClientId();

        // The single id is placed in an immutable list so that it can share doMarkFlagChanged with
        // the mass variant.
        List<Z7EmailId> list = Collections.singletonList(new Z7EmailId(accountId, folderId, _id));

        Z7Mail target = new Z7Mail();
        // The Z7Mail carries only the fields being changed. Unread is the inverse of isRead, and
        // the read-receipt flag is set in both directions.
        target.setUnread(!isRead);
        target.setReadReceiptPending(true); // send read receipt (if requested by sender)

        Z7Account account = assertAccount(accountId);
        doMarkFlagChanged(account, list, target);
    }

    @Override
    public void massMarkRead(Z7EmailId[] emails, boolean isRead)
            throws RemoteException {
        Utils.logIpc(TAG, "massMarkRead, " + emails.length + " items, isRead=" + isRead);

        mClientConfigurationManager.assertHasValidClientId();

        // A single Z7Mail delta is built once and placed into the task of every account in the
        // loop below, so the same object is shared across those tasks.
        Z7Mail target = new Z7Mail();
        target.setUnread(!isRead);
        target.setReadReceiptPending(true); // send read receipt (if requested by sender)
        
        Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(emails);

        for (Integer accountId : emailsByAccount.keySet()) {
            
            Z7Account account = assertAccount(accountId);
            doMarkFlagChanged(account, emailsByAccount.get(accountId), target);
        }
    }

    /**
     * Queues one PENDING_CHANGE task that applies the given delta to every listed email of the
     * account.
     */
    private void doMarkFlagChanged(Z7Account account, List<Z7EmailId> emailsOfAccount,
            Z7Mail deltaData) {
        TaskManager taskManager = account.getServiceContext().getTaskManager();

        SDTask task = new SDTask(SDTask.Type.PENDING_CHANGE, account);
        task.putInt(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
        task.put(SDTask.EMAIL_IDS, emailsOfAccount);
        task.put(SDTask.EMAIL_FLAG, deltaData);
        taskManager.submitTask(task);
    }

    @Override
    public void markFavorite(Z7EmailId[] emails, boolean isFavorite)
            throws RemoteException {
        
        Utils.logIpc(TAG, "massMarkFavorite, " + emails.length + " items, isFavorite=" + isFavorite);

        Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(emails);

        for (Integer accountId : emailsByAccount.keySet()) {

            Z7Account account = assertAccount(accountId);

            // Unlike massMarkRead, this builds a fresh delta per account. The follow-up status is
            // 2 when isFavorite is true and 0 otherwise.
            Z7Mail target = new Z7Mail();
            target.setFollowUpStatus(isFavorite ? 2
                    : 0);
            doMarkFlagChanged(account, emailsByAccount.get(accountId), target);
        }
    }

    @Override
    public void handleMeetingRequestAction(int accountId, int folderId,
                                                  long id, int action) throws RemoteException {
        Utils.logIpc(TAG, "handleMeetingRequestAction accountId=" + accountId + " folderId=" +
                folderId + " _id=" + id + " action=" + action);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);
        
        TaskManager taskManager = account.getServiceContext().getTaskManager();
        
        // The caller's action code is passed through unchanged under AUX for the meeting-request
        // task to interpret.
        SDTask task = new SDTask(SDTask.Type.HANDLE_MEETING_REQUEST_ACTION, account);
        task.put(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
        task.put(SDTask.ITEM_ID, id);
        task.put(SDTask.FOLDER_ID, folderId);
        task.put(SDTask.AUX, action);
        taskManager.submitTask(task);
    }
    
    @Override
    public void searchContact(String string) throws RemoteException {
        Utils.logIpc(TAG, "search Contact string=" + string);
        // The search runs in the caller's client context, and its results are held by that
        // context's ContactSearchManager.
        assertClientContext().getContactSearchManager().doSearch(string);
        Z7Logger.v(TAG, "Search Contact submitted. " + string);  
    }

    @Override
    public void stopSearchContact() throws RemoteException {
        Utils.logIpc(TAG, "stopSearchContact");
        assertClientContext().getContactSearchManager().cancelPendingTasks();
        Z7Logger.v(TAG, "stopSearchContact.");  
    }

    @Override
    public void downloadMailAttachment(int accountId, int messageId, int position, String path)
                                                                throws RemoteException {
        Utils.logIpc(TAG, "downloadMailAttachment; " +
                    "accountId=" + accountId + " msgId=" + messageId +
                    " position=" + position + " path=" + path);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);
        // -1 marks "no matching attachment row". In that case no download is submitted and the
        // call returns without error.
        int attachmentId = -1;

        final String[] PROJECTION = new String[] {
                "_id"
        };
        // Attachments are identified here by message id plus position. The download task is then
        // given the row's _id that this query finds.
        String selection = "email_id=? AND pos=?";
        String[] selectionArgs = new String[] {
                Integer.toString(messageId),
                Integer.toString(position)
        };
        Cursor cursor = null;
        try {
            cursor = m_context.getContext().getContentResolver().query(
                    Z7Content.Attachment.CONTENT_URI,
                    PROJECTION, selection,
                    selectionArgs, null);
            // Only the first matching row is used if several share the same email and position.
            if (cursor != null && cursor.moveToFirst()) {
                attachmentId = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        // A missing attachment row leaves nothing queued and returns no error to the caller.
        if (attachmentId != -1) {
            LegacyTaskExecutor taskManager = account.getTaskExecutor();
            taskManager.submitDownloadAttachmentTask(account, messageId, attachmentId,
                    position, path);
        }
    }

    @Override
    public int[] getDownloadingAttachments(int accountId, int messageId)
            throws RemoteException {
        Utils.logIpc(TAG, "getDownloadingAttachments accountId=" + accountId + " messageId=" + messageId);
        
        mClientConfigurationManager.assertHasValidClientId();
        
        Z7Account account = assertAccount(accountId);
        
        int[] activePositions;
        List<Integer> items = account
                .getAttachmentDownloader()
                .getActiveDownloads()
                .get(new Integer(messageId));
        // The result is null rather than an empty array when the message has no active downloads.
        if (items == null || items.isEmpty()) {
            activePositions = null;
        }
        else {
            // convert Integer List to int[]
            activePositions = new int[items.size()];
            int i = 0;
            // Unboxes the downloader's Integer list into a primitive array in list order. For
            // example, [0, 2] becomes int[]{0, 2}.
            for (int v : items) {
                activePositions[i++] = v;
            }
        }

        return activePositions;
    }

    @Override
    public void cancelDownloadMailAttachment(int accountId, int messageId,
                                             int position) throws RemoteException {
        Utils.logIpc(TAG, "cancelDownloadMailAttachment accountId=" + accountId + " messageId=" + messageId +
                " position=" + position);

        mClientConfigurationManager.assertHasValidClientId();

        final Z7Account account = assertAccount(accountId);
        // The position is handed to stopDownload as its second argument.
        final int attachmentID = position;

        // The stop call runs inside runAsSelf, the wrapper this class uses for several work items
        // after the caller checks pass.
        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                account.getAttachmentDownloader().stopDownload(messageId, attachmentID);
            }
        });
    }

    @Override
    public void downloadMailContentAttachments(int accountId, int messageId)
            throws RemoteException {
        Utils.logIpc(TAG, "downloadMailContentAttachments account:" + accountId + " messageId:" + messageId);

        mClientConfigurationManager.assertHasValidClientId();

        assertAccount(accountId);

        final String[] PROJECTION = new String[] {
                "pos",
                "content_id",
                "status"
        };
        
        // Selects attachments that have a content id and whose status is not 5, the value
        // taskFinished writes for downloaded attachments. Under SQL null rules, a row with a NULL
        // status also fails the NOT test and is skipped.
        String where = "email_id=" + messageId + " AND " +
                "content_id IS NOT NULL AND NOT " +
                "status=" + 5;

        Cursor cursor = m_service.getContentResolver()
                            .query(Z7Content.Attachment.CONTENT_URI, PROJECTION, where, null,
                                   "pos ASC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each attachment gets its own internal directory keyed by account, message
                    // and content id. mkdirs runs before the download so that the target path
                    // exists.
                    File attaPath = UnsharedCommon.getInternalAttachmentPath(m_context.getContext(),
                                                                             accountId,
                                                                             messageId,
                                                                             cursor.getString(1));
                    attaPath.mkdirs();
                                                                        
                    // Re-enters the public method. The client and account checks and the _id
                    // lookup by position run again for every row.
                    downloadMailAttachment(accountId, messageId,
                                            cursor.getInt(0), attaPath.getPath());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Sends the same message code as a progress update, but its bundle carries "errorCode" and no
     * "isDownloading", so receivers must tell the two apart by the keys present.
     */
    private void notifyDownloadingMailBodyFailed(CallbackHandler mCallbacks,
                                                 long messageId, String contentType,
                                                 Z7Result result) {
        Bundle b = new Bundle();
        b.putLong("messageId", messageId);
        b.putString("contentType", contentType);
        b.putInt("errorCode", result.getValue());
        mCallbacks.dispatchCallback(
                mCallbacks.obtain(ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED,
                        0, 0, null, b),
                0);
    }

    /**
     * isDownloading tells the client whether more chunks are coming. sizeChanged is false at
     * submission and true after a chunk has been stored.
     */
    private void notifyDownloadingMailBody(CallbackHandler mCallbacks,
                                           long messageId, boolean isDownloading,
                                           boolean sizeChanged, String contentType) {
        Bundle b = new Bundle();
        b.putBoolean("isDownloading", isDownloading);
        b.putBoolean("sizeChanged", sizeChanged);
        b.putLong("messageId", messageId);
        b.putString("contentType", contentType);
        mCallbacks.dispatchCallback(
                mCallbacks.obtain(ANSharedConstants.MSG_MAIL_BODY_CHUNK_DOWNLOADED, 0, 0, null, b),
                0);
    }

    @Override
    public void cancelDownloadMailBody(int accountId, long messageId, int taskPosition)
            throws RemoteException {
        Utils.logIpc(TAG, "[IPC] cancelDownloadMailbody accountId=" + accountId + " messageId" + messageId +
                " taskId=" + taskPosition);

        mClientConfigurationManager.assertHasValidClientId();

        // -1 means no task was started, the same value downloadMailBody returns when the mail is
        // missing, so nothing is cancelled.
        if (taskPosition != -1) {
            
            Z7Account account = assertAccount(accountId);
            TaskManager taskManager = account.getServiceContext().getTaskManager();
            
            // A null return from cancel is treated as the task having already finished.
            SDTask task = taskManager.cancel(taskPosition);
            if (task != null) {
                Z7Logger.v(TAG, "cancelling task " + task);
            } else {
                Z7Logger.v(TAG, "task #" + taskPosition + " already done");
            }
        }
    }

    @Override
    public int downloadMailBody(final int accountId, final long messageId, final int bodySize,
                                final boolean downloadFullBody, String contentType)
                                   throws RemoteException {
        Utils.logIpc(TAG, "downloadMailBody accountId=" + accountId + " messageId=" + messageId
                + " chunkSize:" + bodySize + " downloadFully=" + downloadFullBody + " contentType=" + contentType);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);
        // The client is told the download has started before the mail is looked up.
        notifyDownloadingMailBody(account.getServiceContext().getCallbackHandler(), messageId, true, false, contentType);

        Z7ClientMailSyncDataStore dataStore = (Z7ClientMailSyncDataStore) account.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
        // The long message id is narrowed to int for the data store lookup.
        Z7EmailData mail = dataStore.getMail((int) messageId);

        if (mail == null) {
            Z7Logger.w(TAG, "Can't download mail body because mail is null");
            return -1;
        }
        
        Z7SyncItemIdentifier nativeId = dataStore.getNativeId(mail);
        
        // For plain text, the starting offset is the existing body's length doubled, which matches
        // the UTF-16LE decoding in taskFinished. For example, a 100-character body gives an offset
        // of 200 bytes. HTML always starts at 0.
        int currentSize = 0;
        if (contentType.equals("text/plain") && mail.getBody() != null) {
            currentSize = mail.getBody().length() * 2;
        }

        // A new listener starts with zero not-ready retries, so each user-initiated download gets
        // the full retry budget.
        BodyDownloadTaskListener l = new BodyDownloadTaskListener();
        
        LegacyTaskExecutor taskManager = account.getTaskExecutor();
        int taskTag = taskManager.submitDownloadMailBodyTask(new ByteArrayOutputStream(),
                                                    account, messageId, nativeId,
                                                    mail.getBodyInfo(), currentSize, bodySize,
                                                    downloadFullBody, contentType, l);
        // The executor's tag is returned so that the client can later pass it to
        // cancelDownloadMailBody.
        return taskTag;
    }
    
    @Override
    public void setAccountParameters(int accountId, AccountParameters accountParams)
                            throws RemoteException {
        Utils.logIpc(TAG, "setAccountParameters params=" + accountParams);

        mClientConfigurationManager.assertHasValidClientId();

        final Z7Account account = assertAccount(accountId);
        // nickname is not a setting, save it separately
        if (accountParams.nickname != null) {
            ClientConfigurationManager.runAsSelf(new Runnable() {
                public void run() {
                    boolean result = account.setNickname(accountParams.nickname);
                    Z7Logger.i(TAG, "nickname updated for account " + accountId + " with result:" + result);
                }
            });
        }

        // Truncation values are optional. Only the ones that are present are compared, written and
        // synced.
        boolean hasTruncDays = (accountParams.truncationDays != null);
        boolean hasTruncSize = (accountParams.truncationSize != null);
        
        int maxAge = -1;
        boolean commit = false, prune = false;
        if (hasTruncDays || hasTruncSize) {
            
            LegacyTaskExecutor taskManager = account.getServiceContext().getTaskExecutor();
            Z7SettingsMediator settingValueMediator = account.getSettingsMediator(Z7Constants.Z7_CONTENT_ID_MAIL);
            if (hasTruncDays) {
                // getOldValue yields -1 when no Integer value is stored, so any new value other
                // than -1 then counts as a change.
                int oldValueInt = getOldValue(settingValueMediator, 1);
                if (setIntegerSettingValue(commit, settingValueMediator, 1,
                        accountParams.truncationDays, oldValueInt)) {
                    commit = true;
                }
                // Any truncation-days value, changed or not, schedules a prune of old items.
                maxAge = accountParams.truncationDays;
                prune = true;
            }
            
            if (hasTruncSize) {
                int oldValueInt = getOldValue(settingValueMediator, 2);
                if (setIntegerSettingValue(commit, settingValueMediator, 2, 
                        accountParams.truncationSize, oldValueInt)) {
                    commit = true;
                }
            }

            // A setting sync is submitted only when at least one truncation value actually differs
            // from the stored one.
            if (commit) {
                Vector<Z7SettingsMediator> dirtyMediators = new Vector<Z7SettingsMediator>();
                dirtyMediators.add(settingValueMediator);
                taskManager.submitSettingSyncTask(dirtyMediators);
            }
            
            if (prune) {
                pruneOldItemsNow(account, maxAge);
            }
        }

        // Preferences are scoped to this account and the caller's client id.
        Z7DBPrefsEditor prefsEditor = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), accountId,
                assertClientContext().getClientId()).edit();

        // modified starts from commit, so a changed truncation setting forces a preference commit
        // even when no preference field was supplied.
        boolean modified = commit;
        modified |= setBooleanPreference(prefsEditor, accountParams.loginAutomatically, "checkbox_auto_sign_in");
        modified |= setBooleanPreference(prefsEditor, accountParams.savePassword, "checkbox_save_password");
        modified |= setBooleanPreference(prefsEditor, accountParams.signinInvisible, "checkbox_invisible_sign_in");

        // The autosync mode and interval are stored as strings exactly as given, with no
        // validation here.
        if (accountParams.autosyncMode != null) {
            modified = true;
            prefsEditor.putString("autosync_mode", accountParams.autosyncMode);
        }

        if (accountParams.autosyncInterval != null) {
            modified = true;
            prefsEditor.putString("autosync_pull_interval", accountParams.autosyncInterval);
        }

        if (modified) {
            prefsEditor.commit();
        }
    }

    /**
     * Queues a PRUNE_DATA task that needs no connection and runs 30 seconds (30 * 1000 ms) later.
     */
    private void pruneOldItemsNow(Z7Account currentAccount, int maxAge) {

        SDTask pruneTask = new SDTask(SDTask.Type.PRUNE_DATA, currentAccount);
        pruneTask.setConnectionMode(SDTask.NO_CONNECTION);
        currentAccount.getServiceContext().getTaskManager().submitTaskDelayed(pruneTask, 30 * 1000L);
    }

    /**
     * Writes the setting only when the new value differs from the old one. It returns true in that
     * case and otherwise returns the incoming commit flag. For example, old 3 and new 7 writes and
     * returns true, while old 7 and new 7 returns commit unchanged. The Integer is unboxed for the
     * comparison, and callers pass it only after a null check.
     */
    private boolean setIntegerSettingValue(boolean commit, Z7SettingsMediator settingValueMediator, 
            int settingId, Integer truncationDays, int oldValueInt) {
        if (truncationDays != oldValueInt) {
            settingValueMediator.setValue(0, settingId, truncationDays, false);
            commit = true;
        }
        return commit;
    }

    /**
     * Reads the latest value of the setting and falls back to -1 when it is null or not an
     * Integer.
     */
    private int getOldValue(Z7SettingsMediator settingValueMediator, int settingId) {
        Object oldValue = settingValueMediator.getLatestValue(0,
                settingId, false);
        
        int oldValueInt = -1;
        if (oldValue != null && oldValue instanceof Integer) {
            oldValueInt = ((Integer) oldValue).intValue();
        }
        return oldValueInt;
    }

    /**
     * A null Boolean means "not supplied": nothing is written and false is returned. A supplied
     * value is written and returns true, even when it equals the stored one.
     */
    private boolean setBooleanPreference(Z7DBPrefsEditor prefsEditor, Boolean param, 
                                                            String prefKey) {
        if (param != null) {
            prefsEditor.putBoolean(prefKey, param.booleanValue());
            return true;
        }
        return false;
    }

    @Override
    public void removeAccount(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "removeAccount accountId=" + accountId);

        mClientConfigurationManager.assertHasValidClientId();

        // Any RuntimeException, including the lookup failures thrown by assertAccount, switches to
        // the temp-account fallback below.
        try {
            final Z7Account account = assertAccount(accountId);
            account.remove();
        } catch (RuntimeException e) {
            AccountFactory.RelayLoginNotificationInfoWrapper wrapper
                    = AccountFactory.getTempAccount(Integer.valueOf(accountId));
            
            Z7Logger.e(TAG, "remove account fail", e);
            
            // The temporary EAS account is removed only when its own id matches the requested one.
            // Otherwise the original exception is rethrown to the caller.
            if (wrapper != null && wrapper.getEasAccount() != null
                    && wrapper.getEasAccount().getAccountId() == accountId) {
                // the account only exists as a pending temp account
                wrapper.getEasAccount().remove();
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public void updateOof(int accountId, Z7VacationReply oofParams)
    		throws RemoteException {
        Utils.logIpc(TAG, "updateOof, ");
        // Unlike most entry points there is no explicit client id check here, but assertAccount
        // still validates the client through assertClientContext.
        Z7Account account = assertAccount(accountId);

        TaskManager taskManager = account.getServiceContext().getTaskManager();
        SDTask task = new SDTask(SDTask.Type.SETTING_SYNC, account);
        Z7SettingsMediator settingsMediator = account.getSettingsMediator(Z7Constants.Z7_CONTENT_ID_MAIL);
        
        // Each vacation field is written to its own numbered mail setting with a final false
        // argument. All of them are then sent together in one SETTING_SYNC task.
        settingsMediator.setValue(0, 
                28, 
                new Integer(oofParams.state), false);
        settingsMediator.setValue(0, 
                29, 
                new String(oofParams.replyMessage), false);
        settingsMediator.setValue(0, 
                30, 
                new String("Text"), false);
        // The int flags become Booleans by comparing with 1. For example, 1 gives true and 0 or 2
        // gives false.
        settingsMediator.setValue(0, 
                31, 
                new Boolean(oofParams.isOnlyRepliedToContacts == 1), false);
        settingsMediator.setValue(0, 
                33, 
                new Boolean(oofParams.isTimerEnabled == 1), false);
        settingsMediator.setValue(0, 
                34, 
                new Long(oofParams.startTime), false);
        settingsMediator.setValue(0, 
                35, 
                new Long(oofParams.endTime), false);
        
        Vector<Z7SettingsMediator> dirtyMediators 
            = new Vector<Z7SettingsMediator>();
        dirtyMediators.add(settingsMediator);
        // The list of changed mediators goes under task key 1, and the task is marked to use a
        // connection.
        task.put(1, dirtyMediators);
        task.setConnectionMode(SDTask.USE_CONNECTION);
        taskManager.submitTask(task);
    }

    @Override
    public void refreshData(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "refreshData accountId=" + accountId);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);
        account.refresh();
    }

    @Override
    public int getServiceState(int accountId, int contentId, boolean isFromClient)
            throws RemoteException {
        Utils.logIpc(TAG, "getServiceState accountId=" + accountId + " contentId=" + contentId +
                        " isInternal=" + isFromClient);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);

        // Both the internal and the external state are read every time. isFromClient only selects
        // which one is returned.
        int internalState = account.getServiceState((short) contentId);
        int amState = account.getServiceStateExternal(contentId);

        Z7Logger.v(TAG, "getServiceState int:" + internalState + " am:" + amState);
         
        return isFromClient ? internalState : amState;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateFolderSyncModes(final int accountId,
            final Map newFolderSyncModes) throws RemoteException {
        Utils.logIpc(TAG, "updateFolderSyncModes accountId=" + accountId +
                        " newFolderSyncModes=" + newFolderSyncModes);

        mClientConfigurationManager.assertHasValidClientId();

        final Z7Account account = assertAccount(accountId);

        // The folder sync mode update runs inside runAsSelf, and the map is passed on unchanged.
        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                account.updateEmailFolderSyncMode(newFolderSyncModes);
            }
        });
    }

    @Override
    public boolean isExtraFeatureAvailable(int accountId, int contentId, String featureId) throws RemoteException {
        Utils.logIpc(TAG, "isExtraFeatureAvailable accountId=" + accountId
                    + " contentId=" + contentId+ " feature=" + featureId);

        mClientConfigurationManager.assertHasValidClientId();
        Z7Account account = assertAccount(accountId);
        // The content id is narrowed to short for the account's feature lookup.
        return account.isExtraFeatureAvailable(featureId, (short)contentId);
    }

    @Override
    public Intent getPolicyIntent(Bundle params) {
        // Only two fixed action strings produce an intent, each from the security policy for the
        // application context. Any other action, including a missing one, returns null.
        String action = params.getString("extra_requested_intent");
        Utils.logIpc(TAG, "getPolicyIntent " + action);
        
        if ("requset_device_admin_intent".equals(action)) {
            return SecurityPolicyFactory.getSecurityPolicy(m_service.getApplicationContext())
                    .getDeviceAdminIntent(params);            
        } else if ("requset_device_password_intent".equals(action)) {
            return SecurityPolicyFactory.getSecurityPolicy(m_service.getApplicationContext())
                    .getEnterDevicePasswordIntent(params);            
        }
        
        return null;
    }

    
    @Override
    public void acknowledgeSecurityApplied(int accountId) {
        Utils.logIpc(TAG, "acknowledgeSecurityApplied for accountId " + accountId);

        // Both may stay null. account ends null when neither a registered EAS account nor a temp
        // account is found, and relayLoginNotificationInfo stays null for registered accounts.
        EASAccount account = null;
        RelayLoginNotificationInfo relayLoginNotificationInfo = null;
        try {
            // A registered account of another type leaves account null, which sends the lookup on
            // to the temp accounts just as a failed assertAccount does.
            Z7Account tmp = assertAccount(accountId);
            if (tmp instanceof EASAccount) {
                account = (EASAccount) tmp;
            }
        } catch (Exception e) {
            // OK, account not found, we will look for it in temp accounts below...
        }
        
        if (account == null) {
            Z7Logger.d(TAG, "EAS account not found for ID=" + accountId + ", looking for pending account");
            AccountFactory.RelayLoginNotificationInfoWrapper wrapper 
                    = AccountFactory.getTempAccount(Integer.valueOf(accountId));
            if (wrapper != null) {
                account = wrapper.getEasAccount();
                relayLoginNotificationInfo = wrapper.getRelayLoginNotificationInfo();
            }
        }
        
        if (account != null) {
            // The policy download is started with the notification info from the temp wrapper, or
            // with null for a registered account.
            new Z7DownloadPoliciesTask(relayLoginNotificationInfo, account.getEasEventHandler(), true).submit();
        }
        else {
            Z7Logger.e(TAG, "No accounts found for ID=" + accountId + ". Cannot continue with EAS policies");
        }
    }

    @Override
    public void searchContactMailRecipient(String string) throws RemoteException {
        Utils.logIpc(TAG, "searchContactMailRecipient string=" + string);
        assertClientContext().getContactSearchManager().doSearchMailRecipient(string);
        Z7Logger.v(TAG, "Search Contact submitted. " + string);  
    }

    @Override
    public void saveSearchContactResult(long rawContactId) throws RemoteException {
        Utils.logIpc(TAG, "saveSearchContactResult contactId=" + rawContactId);
        // The raw contact id is passed as is to the client's ContactSearchManager, which holds the
        // results to save from.
        assertClientContext().getContactSearchManager().saveSearchResult(rawContactId);
        Z7Logger.v(TAG, "saveSearchContactResult.");  
    }

    @Override
    public Uri insertDraft(com.pelvitec.Z7.common.Z7EmailData data)
            throws RemoteException {
        Utils.logIpc(TAG, "insertDraft, data=" + data);
        // The caller's ContentValues object is edited in place. The folder and preview set below
        // are written into it before the insert.
        ContentValues cv = data.values;
        // account_id must be present; the Integer is unboxed to int.
        int accountId = cv.getAsInteger("account_id");
        Z7Account account = assertAccount(accountId);

        // The draft's folder is always overwritten with this account's special folder 4, whatever
        // folder_id the caller sent. It becomes -1 when that folder is not found.
        cv.put("folder_id",
                Integer.valueOf(getLocalFolderIdForSpecialFolder(accountId, 4)));

        buildMessagePreview(cv);

        Uri emailUri = Z7Content.Emails.getUri(account.getClientId(), accountId);
        // The provider calls run under this process's identity. The finally block restores the
        // caller's identity so later checks on this binder thread see the caller again.
        long originalIdentity = Binder.clearCallingIdentity();
        Uri uri;
        try {
            uri = m_service.getContentResolver().insert(emailUri, cv);
            
            // A draft with no conversation id gets "draft_" plus its new row id, taken from the
            // last segment of the returned uri. For example, row 42 gets "draft_42".
            if (!cv.containsKey("conversation_id")) {
                String id = uri.getLastPathSegment();
                Uri itemUri = Z7Content.Emails.getUri(account.getClientId(), account.getAccountId(), Long.valueOf(id).longValue());
                ContentValues ucv = new ContentValues();
                ucv.put("conversation_id", "draft_" + id);
                m_service.getContentResolver().update(itemUri, ucv, null, null);
            }
        } finally {
            Binder.restoreCallingIdentity(originalIdentity);
        }
        // Only the scheme, authority and path of the new row's uri are returned to the caller.
        return cleanUri(uri);
    }

    /**
     * Rebuilds the uri from its scheme, authority and path only.
     */
    private Uri cleanUri(Uri original) {

        return Uri.EMPTY.buildUpon().scheme(original.getScheme()).authority(original.getAuthority()).path(original.getPath()).build();
    }

    @Override
    public void updateDraft(Uri uri, com.pelvitec.Z7.common.Z7EmailData data)
            throws RemoteException {
        Utils.logIpc(TAG, "updateDraft, uri=" + uri + ", data=" + data.values);
        // The uri must resolve to exactly one email row; that row supplies the id and the fallback
        // account.
        Z7EmailId id = findUniqueEmailOrThrow(uri);

        Integer accountId = data.values.getAsInteger("account_id");
        // An account_id in the values takes precedence; otherwise the draft's current account is
        // used.
        Z7Account account = assertAccount(accountId != null ? accountId.intValue() :
        	id.getAccountId());

        // When an account id is supplied, the draft is also moved into that account's special
        // folder 4.
        if (accountId != null) {
            Z7ClientMailSyncDataStore mailStore = (Z7ClientMailSyncDataStore) account.getCache().getDataStore(Z7Constants.Z7_CONTENT_ID_MAIL);
            data.values.put("folder_id", mailStore.getSpecialFolderLocalId(4));
        }

        // Ownership of the target account is checked before any write. assertAccount above has
        // already checked the account that was chosen.
        if (data.values.containsKey("account_id")) {
            mClientConfigurationManager.assertCallerOwnsAccount(
                data.values.getAsInteger("account_id"));
        }

        buildMessagePreview(data.values);

        // The row id is narrowed to int when the client-scoped item uri is built.
        Uri clientUri = Z7Content.Emails.getUri(
                account.getClientId(), account.getAccountId(), (int)id.getId());
        
        long originalIdentity = Binder.clearCallingIdentity();
        try {
        	m_service.getContentResolver().update(clientUri, data.values, null, null);
        }
        finally {
            Binder.restoreCallingIdentity(originalIdentity);
        }
    }

    @Override
    public void insertAttachment(Uri uri, Z7AttachmentInfo info)
            throws RemoteException {
        Utils.logIpc(TAG, "insertAttachment, uri=" + uri);
        mClientConfigurationManager.assertHasValidClientId();
        Z7EmailId id = findUniqueEmailOrThrow(uri);

        mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());

        // The caller's values are tied to the email found at the uri before the insert, which runs
        // inside runAsSelf.
        final ContentValues cv = info.values;
        cv.put("email_id", Long.valueOf(id.getId()));

        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                m_service.getContentResolver().insert(Z7Content.Attachment.CONTENT_URI, cv);
            }
        });
    }

    @Override
    public void deleteAttachment(Uri uri, int attachmentId) throws RemoteException {
        Utils.logIpc(TAG, "deleteAttachment, uri=" + uri);

        mClientConfigurationManager.assertHasValidClientId();

        Z7EmailId id = findUniqueEmailOrThrow(uri);
        mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());

        // Both the email id and the attachment id must match, so an attachment id that belongs to
        // another email deletes nothing.
        final String whereClause = "email_id=? AND _id=?";

        final String[] whereArgs = new String [] {
                String.valueOf(id.getId()),
                String.valueOf(attachmentId)
        };

        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                m_service.getContentResolver().delete(Z7Content.Attachment.CONTENT_URI, whereClause, whereArgs);
            }
        });
    }

    @Override
    public void deleteDraft(Uri uri) throws RemoteException {
        Utils.logIpc(TAG, "deleteDraft, uri=" + uri);

        mClientConfigurationManager.assertHasValidClientId();

        final Z7EmailId id = findUniqueEmailOrThrow(uri);

        mClientConfigurationManager.assertCallerOwnsAccount(id.getAccountId());

        // The uri is built with the client id that owns the account rather than the caller's id.
        final int clientId = mClientConfigurationManager.getClientIdOfAccount(id.getAccountId());

        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                // The row is deleted by its _id alone, whatever folder it is in.
                m_service.getContentResolver().delete(
                        Z7Content.Emails.getUri(clientId, id.getAccountId()), "_id=" + id.getId(), null);
            }
        });
    }

    @Override
    public int sendMessage(Uri uri) throws RemoteException {

        Utils.logIpc(TAG, "sendMessage, uri=" + uri);
        Z7EmailId id = findUniqueEmailOrThrow(uri);
        Z7Account account = assertAccount(id.getAccountId());

        // Special folder 2 is the one this method treats as the outbox. A missing folder (-1) or
        // an id of 0 or below ends the send with a RemoteException.
        int outboxFolderId = getLocalFolderIdForSpecialFolder(id.getAccountId(), 2);

        if (outboxFolderId <= 0)
            throw buildException("Could not locate outbox for account " + id.getAccountId());

        Uri completeUri = Z7Content.Emails.getUri(account.getClientId(), id.getAccountId(), id.getId());
        long originalCallingId = Binder.clearCallingIdentity();
        try {
            ContentValues cv = new ContentValues();
            cv.put("folder_id", Integer.valueOf(outboxFolderId));

            // Sending moves the row by updating its folder_id. Anything other than exactly one
            // updated row aborts before a task is queued.
            int rows = m_service.getContentResolver().update(completeUri, cv, "_id=" + id.getId(), null);
            if (rows != 1)
            	throw buildException("Could not move draft to outbox for sending");
        } finally {
            Binder.restoreCallingIdentity(originalCallingId);
        }

        TaskManager taskManager = account.getServiceContext().getTaskManager();
        // The PENDING_ADD task refers to the row now in the outbox. Its token is returned so the
        // caller can follow this send.
        SDTask t = new SDTask(SDTask.Type.PENDING_ADD, account);
        t.put(SDTask.ITEM_ID, (int) id.getId());
        t.put(SDTask.FOLDER_ID, outboxFolderId);
        t.put(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
        taskManager.submitTask(t);
        return t.getToken();
    }

    /**
     * Wraps the message in a RuntimeException set as the cause of a plain RemoteException, which
     * carries no message of its own.
     */
    private RemoteException buildException(String string) {
        RuntimeException cause = new RuntimeException(string);
        RemoteException remote = new RemoteException();
        remote.initCause(cause);
        return remote;
    }

    /**
     * Queries the caller's uri with the caller's own identity. Zero rows, two or more rows, and a
     * null cursor all end in the same exception.
     */
    private Z7EmailId findUniqueEmailOrThrow(Uri uri) throws RemoteException {
        Cursor c = m_service.getContentResolver().query(uri, new String[] {
            "_id", "folder_id",
            "account_id" }, null, null, null);

        if (c != null) {
        	try {
        	    if (c.getCount() == 1) {
        	        c.moveToFirst();
                    return new Z7EmailId(c.getInt(c.getColumnIndexOrThrow("account_id")),
                            c.getInt(c.getColumnIndexOrThrow("folder_id")),
                            c.getInt(c.getColumnIndexOrThrow("_id")));
                    
                }
        	}
        	finally {
                c.close();
            }

        }

        throw buildException("Could not find unique email at uri: " + uri);
    }

    /**
     * Returns the _id of the first folder that matches the account and special id, or -1 when
     * there is none.
     */
    private int getLocalFolderIdForSpecialFolder(int accountId, int specialId) {
        int outboxFolderId = -1;

        final String[] PROJECTION = new String[] {
            "_id"
        };
        // The ids are concatenated into the WHERE clause rather than bound as arguments. Both are
        // ints.
        final String WHERE = "account_id=" + accountId + " AND special_id=" + specialId;
        
        final Cursor folderIdCursor = m_service.getContentResolver().query(Z7Content.Folders.CONTENT_URI, PROJECTION, WHERE, null, null);
        
        if (folderIdCursor != null) {
            try {
                if (folderIdCursor.moveToFirst()) {
                    outboxFolderId = folderIdCursor.getInt(folderIdCursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                folderIdCursor.close();
            }
        }
        
        return outboxFolderId;
    }

    @Override
    public void updateItemAction(Z7EmailId email, int action) throws RemoteException {
        Utils.logIpc(TAG, "updateItemAction, emailId=" + email + ", action=" + action);
        
        // The client id returned by the check also scopes the item uri.
        int clientId = mClientConfigurationManager.assertHasValidClientId();
        
        mClientConfigurationManager.assertCallerOwnsAccount(email.getAccountId());
        
        final Uri completeUri = Z7Content.Emails.getUri(clientId, email.getAccountId(), email.getId());
        
        final ContentValues values = new ContentValues();
        // The action code is stored in the show_action column as given, and the update count is
        // only logged.
        values.put("show_action", Integer.valueOf(action));

        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                int result = m_service.getContentResolver().update(completeUri, values, null, null);
                Z7Logger.d(TAG, "updateItemAction updated " + result + " rows");
            }
        });
    }

    @Override
    public int relogin(int accountId, String password, long passwordExpiration, String refreshToken)
            throws RemoteException {
        Utils.logIpc(TAG, "relogin accountId=" + accountId);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);

        // An expiration of 0 means no expiration date; any other value is taken as epoch
        // milliseconds.
        account.setPassword(password,
                            passwordExpiration != 0L ? new Date(passwordExpiration) : null,
                            refreshToken);
        return doRelogin(account);
    }

    @Override
    public int reloginWithDoCerts(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "reloginWithDoCerts accountId=" + accountId);

        mClientConfigurationManager.assertHasValidClientId();

        Z7Account account = assertAccount(accountId);
        // The flag is set on the account object before doRelogin, so the updateAccount call there
        // receives it.
        account.m_doCerts = true;
        return doRelogin(account);
    }

    /**
     * Passes the account to the system data cache's updateAccount inside runAsSelf, then calls
     * login() on the caller's thread and returns its result.
     */
    private int doRelogin(final Z7Account account) {
        final ClientContext clientContext = assertClientContext();
        ClientConfigurationManager.runAsSelf(new Runnable() {

            public void run() {
                clientContext.getSystemDataCache().updateAccount(account);
            }

        });
        return account.login();
    }

    @Override
    public void saveAccountPassword(int accountId, String pass, long passwordExpiration, String refreshToken)
            throws RemoteException {
        mClientConfigurationManager.assertHasValidClientId();

        final ClientContext clientContext = assertClientContext();
        final Z7Account account = assertAccount(accountId);
        // The pending-save flag is cleared even when pass is null, in which case no password is
        // stored.
        account.m_needsPasswordSave = false;

        if (pass != null) {
            account.setPassword(pass,
                                passwordExpiration != 0L ? new Date(passwordExpiration) : null,
                                refreshToken);
            ClientConfigurationManager.runAsSelf(new Runnable() {
                public void run() {
                    clientContext.getSystemDataCache().saveAccountPassword(account);
                }
            });
        }

    }

    @Override
    public void contactSearchRelogin(int accountId, String login, long passwordExpiration, String refreshToken, boolean saveAsDefault)
            throws RemoteException {
        mClientConfigurationManager.assertHasValidClientId();
        mClientConfigurationManager.assertCallerOwnsAccount(accountId);
    }

    @Override
    public int checkContentUpdates(int accountId, int contentId, int policy) 
    		throws RemoteException {
        Utils.logIpc(TAG, "checkContentUpdates accountId=" + accountId + " contentId=" + contentId + " mode=" + policy);
        
        mClientConfigurationManager.assertHasValidClientId();
        Z7Account account = assertAccount(accountId);
        
        // Content ids that have no data store skip the waiting flag. The update check is still
        // submitted.
        Z7ClientSyncDataStore ds = account.getCache().getDataStore((short) contentId);
        if (ds != null) {
            ds.setWaitingForUpdates(true);
        }
        
        LegacyTaskExecutor taskManager = account.getTaskExecutor();
        // The short content id and the policy are passed through, and the executor's result is
        // returned unchanged.
        int result = taskManager.submitCheckForUpdates(
                                        account, (short) contentId, policy, null);
    
        return result;
    }

    /**
     * The checks run in a fixed order: client context, an initialized system data cache, an
     * existing account, completed initial setup, and then caller ownership. The first failure
     * throws a RuntimeException and never returns null.
     */
    private Z7Account assertAccount(int accountId) {

        ClientContext clientContext = assertClientContext();
        SystemDataCache sdc = clientContext.getSystemDataCache();

        if (sdc == null) {
            throw new RuntimeException("service is not yet initialized");
        }

        Z7Account account = sdc.getAccountById(accountId);
        if (account == null) {
            throw new RuntimeException("account id not found");
        }

        // Accounts still in setup are refused here. This is why removeAccount and
        // acknowledgeSecurityApplied fall back to temp accounts.
        if (!account.isInitialSetupCompleted()) {
            throw new RuntimeException("account not initialized");
        }

        mClientConfigurationManager.assertCallerOwnsAccount(accountId);

        return account;
    }

    private ClientContext assertClientContext() {
        // Validates the caller's client id and returns that client's context.
        int clientId = mClientConfigurationManager.assertHasValidClientId();
        return m_clientContextManager.getClientContext(clientId);
    }

    @Override
    public void disablePush(int accountId, boolean persist)
            throws RemoteException {

        Utils.logIpc(TAG, "disablePush accountId=" + accountId +
        " disconnectImmediately=" + persist);

        mClientConfigurationManager.assertHasValidClientId();

        // Account id 0 is ignored silently, so no lookup or disconnect happens for it.
        if (accountId != 0) {

            Z7Account account = assertAccount(accountId);
            // The persist flag is passed to disconnect, and listeners are told of the new status
            // afterwards.
            account.getEndpointState().disconnect(persist);
            account.broadcastStatusUpdated();
        }

    }

    @Override
    public void enablePush(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "enablePush accountId=" + accountId);

        mClientConfigurationManager.assertHasValidClientId();

        if (accountId != 0) {

            Z7Account account = assertAccount(accountId);
            account.getEndpointState().connect();
            account.broadcastStatusUpdated();
        }
    }

    @Override
    public void clearSearchContactResults() throws RemoteException {
        Utils.logIpc(TAG, "[IPC] clearSearchContactResults");
        ClientContext clientContext = assertClientContext();
        clientContext.getContactSearchManager().clearSearchResults(); 
    }

    @Override
    public Uri createMeetingResponse(int accountId, long messageId, int folderId,
                                     int response, String text) throws RemoteException {
    Utils.logIpc(TAG, "[IPC] createMeetingResponse: accountId = " + accountId
                    + " messageId = " + messageId + " action = " + response
                    + " subject = " + text);

    int clientId = mClientConfigurationManager.assertHasValidClientId();
    Z7Account account = assertAccount(accountId);
    // The response draft goes into special folder 4 of the account, or into -1 when that folder is
    // not found.
    int draftsFolder = getLocalFolderIdForSpecialFolder(accountId, 4);

    ContentValues result = null;

    // A null result from the account means no row is inserted, and null is returned.
    result = account.createMeetingResponse(draftsFolder, (int)messageId, response, text);
    Uri uri = null;
    if (result != null) {
            long originalIdentity = Binder.clearCallingIdentity();
            try {
                uri = m_service
                        .getContentResolver()
                        .insert(Z7Content.Emails.getUri(clientId, accountId),
                                result);
                uri = cleanUri(uri);
            } finally {
                Binder.restoreCallingIdentity(originalIdentity);
            }

        }
        return uri;
    }

    @Override
    public void setExtra(Z7EmailId email, final String key, final String value)
            throws RemoteException {
        mClientConfigurationManager.assertHasValidClientId();
        mClientConfigurationManager.assertCallerOwnsAccount(email.getAccountId());
        // A final copy of the id is made so the Runnable can read it.
        final Z7EmailId emailFinal = email;
        
        ClientConfigurationManager.runAsSelf(new Runnable() {
            public void run() {
                setExtraInternal(emailFinal, key, value);
            }
        });
    }

    /**
     * A null value deletes the extra. Otherwise the row is written only if the value differs. For
     * example, storing "a" over "a" writes nothing, over "b" updates it, and with no row inserts
     * one carrying email_id and key.
     */
    private void setExtraInternal(Z7EmailId email, String key, String value) {
        String[] selectionArgs = new String[] {
                String.valueOf(email.getId()), key
        };
        if (value == null) {
            m_service.getContentResolver().delete(
                Z7Content.EmailExtra.CONTENT_URI, EMAIL_EXTRA_SELECTION, selectionArgs);
        }
        else {
            final String[] PROJECTION = new String[] {
                "value"
            };

            Cursor cursor = m_service.getContentResolver().query(Z7Content.EmailExtra.CONTENT_URI,
                    PROJECTION, EMAIL_EXTRA_SELECTION, selectionArgs, null);

            String oldValue = null;
            boolean found = false;
            if (cursor != null) {
                try {
                    // Only the first matching row is read when checking for an existing value.
                    if (cursor.moveToNext()) {
                        found = true;
                        oldValue = cursor.getString(0);
                    }
                }
                finally {
                    cursor.close();
                }
            }

            // If there's a change, store it
            if (!value.equals(oldValue)) {
                ContentValues cv = new ContentValues();
                cv.put("value", value);
                if (found) {
                    m_service.getContentResolver().update(Z7Content.EmailExtra.CONTENT_URI, cv,
                            EMAIL_EXTRA_SELECTION, selectionArgs);
                }
                else {
                    cv.put("email_id", Long.valueOf(email.getId()));
                    cv.put("key", key);
                    m_service.getContentResolver().insert(Z7Content.EmailExtra.CONTENT_URI, cv);
                }
            }
        }
    }

    @Override
    public void updateFolders(int accountID, final UpdateFoldersCallback callback)
                                throws RemoteException {

        // Validates the client first, so a bad client fails with an exception rather than through
        // the callback.
        assertClientContext();
        // Zero and negative ids both take the error branch, whose message says "Account ID is 0".
        if (accountID > 0) {
            Z7Account account = assertAccount(accountID);

            if (account == null) {
                if (callback != null) {
                    ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(),
                                        "Account with id=" + accountID + " not found", "");
                    callback.onError(error);
                }
            } else {
                // folder sync is only supported for EAS accounts
                if (account.isEASScope()) {
                    EASAccount easAccount = (EASAccount) account;
                    // The callback is invoked later when the folder sync finishes. A
                    // RemoteException from the client at that point is logged and not rethrown.
                    easAccount.getEasEventHandler().scheduleFolderSync(new EasFolderSyncListener() {
                        public void folderSyncFinished(boolean changedDone) {
                            try {
                                if (callback != null) {
                                    callback.onFoldersUpdated(new UpdateFoldersResponse(changedDone));
                                }
                            } catch (RemoteException ex) {
                                Z7Logger.w(TAG, "Remote exception in the UpdateFoldersCallback", ex);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(),
                                                   "Account with ID=" + accountID + " is not EAS account", "");
                        callback.onError(error);
                    }
                }
            }
        } else {
            if (callback != null) {
                ErrorResult error = new ErrorResult(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR.hashCode(), "Account ID is 0", "");
                callback.onError(error);
            }
        }
    }

    @Override
    public void moveToFolder(Z7EmailId[] threadItems, int folderId) throws RemoteException {

        // input check
        if (null == threadItems) {
            // A null array is ignored without any check or error.
            return;
        }

        mClientConfigurationManager.assertHasValidClientId();

        for (Z7EmailId thread : threadItems) {

            if (thread.getFolderId() == folderId) {
            }
        }

        // One PENDING_MOVE task is queued per account, carrying that account's ids and the shared
        // destination folder.
        Map<Integer, List<Z7EmailId>> emailsByAccount = splitEmailsByAccount(threadItems);
        
        for (int accountId : emailsByAccount.keySet()) {
            
                Z7Account account = assertAccount(accountId);
                
                SDTask task = new SDTask(SDTask.Type.PENDING_MOVE, account);
                task.put(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
                task.put(SDTask.EMAIL_IDS, emailsByAccount.get(accountId));
                task.put(SDTask.DESTINATION_FOLDER_ID, folderId);
                
                TaskManager taskManager = account.getServiceContext().getTaskManager();
                taskManager.submitTask(task);
        }

    }

    @Override
    public void moveToSpecialFolder(Z7EmailId[] threadItems, int folderSpecialId) throws RemoteException {

        // input check
        if (null == threadItems) {
            return;
        }
        
        // There is no explicit client id check here; assertAccount performs it per account, and so
        // does moveToFolder for each call.
        Map<Integer, List<Z7EmailId>> idsByAccount = splitEmailsByAccount(threadItems);

        for (int accountID : idsByAccount.keySet()) {

            assertAccount(accountID);
            int folderId = getFolderId(accountID, folderSpecialId);
            // A missing special folder throws for this account, while moves already queued for
            // accounts visited earlier stay queued.
            if (folderId == -1)
                throw buildException("Could not locate special folder " + folderSpecialId + " for account " + accountID);

            List<Z7EmailId> emailIdList = idsByAccount.get(accountID);
            Z7EmailId[] emailIdArray = emailIdList.toArray(new Z7EmailId[emailIdList.size()]);

            // Each call receives one account's ids, so moveToFolder's own split yields a single
            // entry and submits one task.
            moveToFolder(emailIdArray, folderId);
        }

    }

    /**
     * Runs the same lookup as getLocalFolderIdForSpecialFolder but uses m_context's resolver. It
     * returns the first match or -1.
     */
    private int getFolderId(int accountID, int folderSpecialId) {

        int folderId = -1;
        final String[] PROJECTION = new String[] {
            "_id"
        };
        final String WHERE = "account_id=" + accountID + " AND special_id=" + folderSpecialId;

        final Cursor folderIdCursor = m_context.getContext().getContentResolver()
        .query(Z7Content.Folders.CONTENT_URI, PROJECTION, WHERE, null, null);

        if (folderIdCursor != null) {
            try {
                if (folderIdCursor.moveToFirst()) {
                    folderId = folderIdCursor.getInt(folderIdCursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                folderIdCursor.close();
            }
        }
        return folderId;
    }

    @Override
    public void searchRemoteEmail(final int accountid,
                                  final String searchKey,
                                  final int[] folderids,
                                  final boolean firstTime,
                                  final boolean still_searching,
                                  final String range)
                        throws RemoteException {
        // Failures are logged and swallowed, so the remote caller gets no error for an unknown or
        // unowned account.
        try {
            final Z7Account rn  = assertAccount(accountid);
            rn.getTaskExecutor().submitRemoteEmailSearchTask(rn, searchKey, folderids, firstTime, still_searching, range);
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
    }
    @Override
    public void searchRemoteEmailEx(final int accountid,
                                    final String searchKey,
                                    final int[] folderids,
                                    final String email,
                                    final String minDate,
                                    final String maxDate,                                
                                    final boolean firstTime,
                                    final boolean still_searching,
                                    final String range,
                                    final int truncSize,
                                    final boolean htmlBody,
                                    final boolean needAllOrNone)
                        throws RemoteException {
        try {
            final Z7Account rn  = assertAccount(accountid);
            rn.getTaskExecutor().submitRemoteEmailSearchTask(rn, searchKey, folderids, email, minDate, maxDate, firstTime, still_searching, range, truncSize, htmlBody, needAllOrNone);
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
    }

    @Override
    public void clearSearchRemoteEmailResults(final int accountid) throws RemoteException {
        try {
            final Z7Account rn  = assertAccount(accountid);
            rn.getTaskExecutor().clearRemoteEmailSearchResult(rn);
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
    }

    @Override
    public boolean cancelSearchRemoteEmail(final int accountid) throws RemoteException {
        // Stays false when the account lookup fails or the cancel reports failure.
        boolean ok = false;
        try {
            final Z7Account rn  = assertAccount(accountid);
            ok = rn.getTaskExecutor().cancelRemoteEmailSearch(rn);
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
        return ok;
    }

    @Override
    public void clearSearchRemoteEmailCache(final int accountid) throws RemoteException {
        try {
            final Z7Account rn  = assertAccount(accountid);
            // Accounts that are not EAS leave nothing to reset. Otherwise the cache is set to IDLE
            // with -1 and null values.
            if (rn instanceof EASAccount) {
                ((EASAccount)rn).setRemoteSearchCache(EASRemoteSearchCache.State.IDLE, -1, null, -1, null);
            }
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
    }

    @Override
    public EASRemoteSearchCache getSearchRemoteEmailCache(final int accountid) throws RemoteException {
        try {
            final Z7Account rn  = assertAccount(accountid);
            // null is returned both for non-EAS accounts and when the account lookup fails.
            if (rn instanceof EASAccount) {
                return ((EASAccount)rn).getRemoteSearchCache();
            }
        }
        catch(RuntimeException e) {
            Z7Logger.w(TAG, "get account failed - id = " + accountid);
        }
        return null;
    }


    /**
     * Receives the result of each body-download task. It stores the chunk in the email row,
     * updates attachment metadata, notifies the client, and then either chains the next chunk or
     * retries after a not-ready failure.
     */
    private class BodyDownloadTaskListener implements CoreTaskListener {
        /**
         * Every first attempt starts with no retries used.
         */
        private static final int NOT_READY_RETRIES_DEFAULT = 0;
        /**
         * A not-ready retry is resubmitted after this delay: 15 seconds, in milliseconds.
         */
        public static final long NOT_READY_RETRY_DELAY = 15*1000;
        /**
         * Attempts with counts 0 and 1 may retry. For example, failures at counts 0 and 1
         * resubmit, and a third failure at count 2 notifies the client, for three attempts in
         * total.
         */
        public static final int MAX_NOT_READY_RETRIES = 2;
        
        /**
         * The count is fixed per listener; each retry creates a new listener with the count
         * incremented.
         */
        private final int mNotReadyRetryCount;

        private BodyDownloadTaskListener() {
            this(NOT_READY_RETRIES_DEFAULT);
        }

        private BodyDownloadTaskListener(int count) {
            mNotReadyRetryCount = count;
        }
        
        @Override
        public void taskFinished(SDTask task, Z7Result res) {
            Z7Account account = task.getAccount();
            // The request parameters are read back from the finished task by numeric key, so they
            // must match the keys the submitting executor stores.
            Z7SyncItemIdentifier nativeId = (Z7SyncItemIdentifier) task.get(14);
            long messageId = ((Long)task.get(15)).longValue();
            int offsetInBytes = task.getInt(4, 0);
            int chunkSize = task.getInt(5, 0);
            String contentType = task.getString(16);
            final Z7PartialSyncDataInfo dataInfo = (Z7PartialSyncDataInfo) task.get(13);
            
            LegacyTaskExecutor taskManager = account.getTaskExecutor();
            ClientContext context = account.getServiceContext();

            // The uri is scoped by the account's client id and is used for both the read and the
            // update of the email row.
            final Uri contentUriWithClientIdArg = Z7Content.Emails
                    .getUri(account.getClientId(), account.getAccountId());

            if (Z7Result.Z7_FAILED(res)) {
                if (Z7Result.Z7_E_NOT_READY.equals(res)) {
                    // retry after a timeout if we haven't tried too many times
                    if (mNotReadyRetryCount < MAX_NOT_READY_RETRIES) {
                        Z7Logger.w(TAG,
                                "FAILED to download body because remote endpoint was not ready, retrying after delay.");
                        BodyDownloadTaskListener nextListener = new BodyDownloadTaskListener(mNotReadyRetryCount + 1);
                        // The retry reuses the finished task's offset, chunk size, full-body flag
                        // and data info, with the added delay.
                        taskManager.submitDownloadMailBodyTask(
                                new ByteArrayOutputStream(), account,
                                messageId, nativeId,
                                dataInfo,
                                offsetInBytes, chunkSize,
                                task.getBoolean(12, false), contentType, nextListener, NOT_READY_RETRY_DELAY);
                    } else {
                        // no more retries, so notify failed message download so UI doesn't spin forever
                        notifyDownloadingMailBodyFailed(context.getCallbackHandler(), messageId, contentType, res);
                        Z7Logger.e(TAG, "FAILED to download body after " + MAX_NOT_READY_RETRIES + " retries. Aborting.");
                    }
                } else {
                    // notify failure of any other type
                    notifyDownloadingMailBodyFailed(context.getCallbackHandler(), messageId, contentType, res);
                    Z7Logger.e(TAG, "FAILED to download body: " + res);

                }
            } else {
                
                Z7Logger.v(TAG, "taskFinished, readmore");
                
                // Attachment rows are matched by position, where the list index stands for "pos".
                // For example, the third attachment in the list updates the row with pos 2.
                List<Z7SyncAttachment> attachments = (List<Z7SyncAttachment>) task.get(7);
                if (attachments != null) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    int i = 0;
                    String where = "email_id=? AND pos=?";
                    for (Z7SyncAttachment attachment : attachments) {
                        ContentValues cv = new ContentValues();
                        cv.put("content_id", attachment.getContentId());
                        Z7PartialSyncDataInfo dataInfoAtt = attachment.getDataInfo();
                        cv.put("est_size", Integer.valueOf(dataInfoAtt.getEstSize()));
                        cv.put("size", Integer.valueOf(dataInfoAtt.getFullSize()));
                        if (attachment.getIsDownloaded()) {
                            // Status 5 marks a downloaded attachment, and
                            // downloadMailContentAttachments then skips it.
                            cv.put("status", Integer.valueOf(5));
                        }
                        operations.add(ContentProviderOperation
                                .newUpdate(Z7Content.Attachment.CONTENT_URI)
                                .withValues(cv)
                                .withSelection(where, new String[] {String.valueOf(messageId), Integer.toString(i++) })
                                .build());
                    }

                    // A failed batch is only logged; the body update below still runs.
                    try {
                        m_context.getContext().getContentResolver().
                                applyBatch("com.selnorel.Z7.provider.email", operations);
                    }
                    catch (Exception e) {
                        Z7Logger.e(TAG, "Update attachment failed", e);
                    }
                }

                // An already decoded string is preferred. Otherwise the output stream's bytes are
                // decoded as UTF-16LE, and an empty string is used when neither is present.
                String strMessage = task.getString(17, null);
                if (strMessage == null) {
                    ByteArrayOutputStream os = (ByteArrayOutputStream) task.get(6);
                    if (os != null) {
                        strMessage =  TextUtil.getUTF16LEString( os.toByteArray() );
                    }
                }
                if (strMessage == null) {
                    strMessage = "";
                }

                // The body counts as partial when the value under key 11 exceeds the request's
                // byte offset. That decides whether the missing flags are cleared and whether
                // another chunk is requested.
                boolean bodyPartial = (task.getInt(11, 0) > offsetInBytes);
                boolean downloadFullBody = task.getBoolean(12, false);

                try {
                    // The content type chooses the column to write: "html_body" for text/html and
                    // "body" for anything else.
                    final boolean html = contentType.equals("text/html");
                    final String bodyCol;

                    if (html) {
                        bodyCol = "html_body";
                    } else {
                        bodyCol = "body";
                    }

                    // The existing body and preview are read first, so that a chunk can be
                    // appended and the preview kept.
                    final String WHERE = "account_id=" + account.m_id + " AND _id=" + messageId;
                    final ContentResolver contentResolver = m_service.getContentResolver();

                    String oldBody = null;
                    String oldPreview = null;
                    Cursor cursor = null;
                    try {
                        cursor = contentResolver.query(contentUriWithClientIdArg,
                                new String[] {  bodyCol,
                                                "preview" },
                                WHERE, null, null);
                        if (cursor.moveToFirst()) {
                            oldBody = cursor.getString(0);
                            oldPreview = cursor.getString(1);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    ContentValues cv = new ContentValues();
                    boolean isContentTypeChanged = false;

                    // A fetch-item task replaces the column with the new text, and it records
                    // whether the fetched content type differs from the one requested.
                    if (task instanceof Z7FetchItemTask) {
                        Z7FetchItemTask fetchItemtask = (Z7FetchItemTask)task;
                        cv.put(bodyCol, strMessage);
                        isContentTypeChanged = !fetchItemtask.getContentType().equalsIgnoreCase(contentType);
                    }
                    else {
                        // Other tasks append the chunk to the stored text. For example, a stored
                        // "Hello " plus the chunk "world" gives "Hello world".
                        if (oldBody != null) {
                            strMessage = oldBody + strMessage;
                        }

                        cv.put(bodyCol, strMessage);
                    }

                    // The missing flags are cleared only once the full body has arrived. When the
                    // fetched type differed, the other body's flag is cleared as well.
                    if (!bodyPartial) {
                        if (html) {
                            cv.put("missing_html_body", 0);
                            cv.put("message_content_type", "text/html");

                            if (isContentTypeChanged) {
                                cv.put("missing_body", 0);
                            }
                        } else {
                            cv.put("missing_body", 0);
                            if (isContentTypeChanged) {
                                cv.put("missing_html_body", 0);
                            }
                        }
                    }

                    // Putting the old preview back makes buildMessagePreview skip it, so a preview
                    // is built from the new text only when none existed before.
                    if (oldPreview != null) {
                        cv.put("preview", oldPreview);
                    }

                    buildMessagePreview(cv);
                    contentResolver.update(contentUriWithClientIdArg, cv, WHERE, null);

                } catch (Exception e) {
                    Z7Logger.e(TAG, "Failed to update downloaded mail body", e);
                }
                
                // isDownloading stays true only when another chunk is about to be requested.
                // sizeChanged is always true after a stored chunk.
                notifyDownloadingMailBody(context.getCallbackHandler(), messageId,
                                        downloadFullBody && bodyPartial, true, contentType);

                // If downloading requires a new partial, do it now
                if (downloadFullBody && bodyPartial) {
                    Z7Logger.v(TAG, "Submitting next chunk download");

                    // A new listener resets the not-ready retry count for the next chunk, which is
                    // submitted with the finished task's offset and chunk size.
                    BodyDownloadTaskListener nextListener = new BodyDownloadTaskListener();
                    taskManager.submitDownloadMailBodyTask(new ByteArrayOutputStream(),
                            account, messageId, nativeId, dataInfo,
                            offsetInBytes, chunkSize, true, contentType, nextListener);
                }
            }
        }
    }

}
