/*
 * Declares the operations callers run against one mail account's data, and no signature here takes
 * an account id. PIMServiceImpl fixes the account at construction and forwards each call to a
 * remote IZ7Email. Item lookups return wrapper objects, and the draft and attachment methods
 * identify their targets by content Uri. Sending, meeting responses, service states and policy
 * intents report back through ServiceCallback. Remote search is split over several calls: a search
 * is started with searchRemoteEmail or searchRemoteEmailEx, and later calls read, clear or cancel
 * its cache and results.
 */
package com.pelvitec.Z7.api.pim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.common.Z7VacationReply;
import com.pelvitec.Z7.common.account.EASRemoteSearchCache;

import java.util.List;
import java.util.Map;

public interface PIMService {
    
    public abstract PIMItem getItem(long id, int folder);
    
    public abstract MeetingRequest getMeetingRequest(long id, int folder);
    
    public abstract void update(AsyncCallListener<Void> onComplete);    
    
    /**
     * update takes the same listener as this method, and in PIMServiceImpl it simply delegates
     * here.
     */
    public abstract void updateIfConnected(AsyncCallListener<Void> onComplete);
    
    /**
     * Update Folder sync modes.
     */
    void updateFolderSyncModes(Map newFolderSyncModes, AsyncCallListener<Void> onComplete);
    
    public abstract void refresh();
    
    public abstract void refresh(AsyncCallListener<Void> onComplete);
    
    public abstract boolean supportsFeature(String feature);
    
    public abstract void getServiceStates(ServiceCallback<PIMServiceState> serviceStateCallback);

    public abstract void insertDraft(EmailData emailData, ServiceCallback<Uri> onDraftInserted); 
    
    public abstract void updateDraft(Uri draftUri, EmailData emailData);
    
    public abstract void deleteDraft(Uri draftUri);
    
    public abstract void insertAttachment(Uri draftUri, AttachmentInfo attachment);
    
    public abstract void deleteAttachment(Uri attachmentUri, int attachmentId);
    
    public abstract void sendMessage(Uri messageUri, ServiceCallback<Boolean> isSentCallback);

    /**
     * This differs from the overload above only by the extra completion listener. In
     * PIMServiceImpl both overloads report true unless the remote task id is -1, and both skip a
     * null isSentCallback.
     */
    public abstract void sendMessage(Uri messageUri, ServiceCallback<Boolean> isSentCallback, AsyncCallListener<Void> onCallCompleted);
    
    public abstract void createMeetingResponse(PIMItem meetingRequest, int action, String subject, ServiceCallback<Uri> serviceCallback);
    
    public void acknowledgeSecurityApplied();
    
    
    public void getPolicyIntent(ServiceCallback<Intent> serviceStateCallback, Bundle policyBundle);
    
    /**
     * Remove all account specific data from Z7.
     */
    public void removeAccount();
    
    /**
     * Set OutOfOffice notifications.
     * 
     * @param vacationReply
     */
    public void updateOof(Z7VacationReply vacationReply);
    
    public void updateFolders(AsyncCallListener<Boolean> updateFolderCallback);
    
    public void searchRemoteEmail(String query, int[] folders, boolean rebuild, boolean deepTraversal, String range, AsyncCallListener<Boolean> onCallCompleted);
    
    /**
     * Unlike searchRemoteEmail, this variant takes no completion listener.
     */
    public void searchRemoteEmailEx(String query, int[] folders, String conversationId, String minDate, String maxDate,
            boolean rebuild, boolean deepTraversal, String range, int truncSize, boolean htmlBody, boolean needAllOrNone);
    
    public void clearSearchRemoteEmailResult();
    
    public boolean cancelSearchRemoteEmail();

    public EASRemoteSearchCache getSearchRemoteEmailCache();

    public void clearSearchRemoteEmailCache();

    /**
     * PIMServiceImpl returns an empty list, never null, when it is disconnected, when the remote
     * call fails or when nothing is pending.
     */
    public List<Integer> getDownloadingAttachments(int messageId);

}
