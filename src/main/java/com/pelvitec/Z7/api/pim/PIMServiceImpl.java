/*
 * Implements PIMService for one account by wrapping each request to the remote IZ7Email in a
 * UsingRemote and handing it to the ConnectedService. Sync, refresh, send, folder and search
 * requests go through runIfConnectionAllowed together with the account id, plus a listener where
 * the caller supplied one. Service states, drafts, attachments, meeting responses, security
 * acknowledgement, policy intents, account removal and out-of-office updates go through
 * runConnected. supportsFeature, the search cache, clear and cancel methods, and
 * getDownloadingAttachments check isConnected instead and call getService directly, catching
 * RemoteException. Items built by getItem share m_bodyDownloadsMap with this object, and both
 * refresh overloads and removeAccount empty that map.
 */
package com.pelvitec.Z7.api.pim;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ConnectedService;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.Z7VacationReply;
import com.pelvitec.Z7.common.account.EASRemoteSearchCache;
import com.pelvitec.Z7.common.pim.UpdateFoldersCallback;
import com.pelvitec.Z7.common.pim.UpdateFoldersResponse;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PIMServiceImpl implements PIMService {
    
    public static final String TAG = "PIMServiceImpl";
    
    /**
     * Fixed at construction and passed to most remote calls and to every PIMItemId built here, so
     * one instance serves only one account. Draft, attachment, send and policy calls identify
     * their target by Uri or Bundle instead.
     */
    private final int m_accountId;
    
    /**
     * Handed to every PIMItemImpl that getItem creates. This class never adds entries and only
     * clears them. Collections.synchronizedMap locks each single operation, not sequences of
     * operations.
     */
    private final Map<Long, Integer> m_bodyDownloadsMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
    
    /**
     * Every method reaches the remote through this, either by submitting a UsingRemote or by
     * testing isConnected and then calling getService.
     */
    private final ConnectedService<IZ7Email> m_service;
    
    public PIMServiceImpl(
            int accountId,
            ConnectedService<IZ7Email> service) {
        m_accountId = accountId;
        m_service = service;
    }

    @Override
    public PIMItem getItem(long id, int folder) {
        // Builds a new wrapper on each call without asking the remote whether the item exists. Two
        // calls with the same id and folder give two distinct objects that share the same
        // downloads map.
        return new PIMItemImpl(new PIMItemId(id, folder, m_accountId), m_service, m_bodyDownloadsMap);
    }

    @Override
    public MeetingRequest getMeetingRequest(long id, int folder) {
        // Unlike getItem, the meeting request wrapper is not given the downloads map.
        return new MeetingRequestImpl(new PIMItemId(id, folder, m_accountId), m_service);
    }

    @Override
    public void update(AsyncCallListener<Void> onComplete) {
        // Identical to updateIfConnected, and the listener passes through unchanged.
        updateIfConnected(onComplete);
    }

    @Override
    public void updateIfConnected(AsyncCallListener<Void> onComplete) {        
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // 256 = email content, 1 = refresh mode
                with.checkContentUpdates(m_accountId, Z7Constants.Z7_CONTENT_ID_MAIL, 1);
            }
            
        }, onComplete, m_accountId);
    }
    
    /**
     * The raw Map is forwarded as given with no checks, and it is declared final so the anonymous
     * UsingRemote can capture it.
     */
    public void updateFolderSyncModes(final Map newFolderSyncModes, AsyncCallListener<Void> listener) {               

        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.updateFolderSyncModes(m_accountId, newFolderSyncModes);
            }
            
        }, listener, m_accountId);
    }      

    @Override
    public void refresh() {
        // The map is cleared unconditionally, before the remote refresh is even submitted, so it
        // is emptied whatever the outcome of that refresh.
        m_bodyDownloadsMap.clear();
        
        // This overload passes no listener, so the caller gets no completion notice.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.refreshData(m_accountId);
            }
            
        }, m_accountId);
    }
    
    @Override
    public void refresh(AsyncCallListener<Void> listener) {
        // Same steps as refresh(), except the listener goes to runIfConnectionAllowed.
        m_bodyDownloadsMap.clear();
        
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.refreshData(m_accountId);
            }
            
        }, listener, m_accountId);
    }
    
    @Override
    public boolean supportsFeature(final String feature) {
        // Returns false without a remote call when disconnected, so false can mean either that the
        // feature is unsupported or that its support is unknown.
        if (!m_service.isConnected()) {
            return false;
        }
        
        boolean result = false;
        
        // If this throws, result keeps its initial false.
        try {
            result = m_service.getService().isExtraFeatureAvailable(m_accountId, Z7Constants.Z7_CONTENT_ID_MAIL, feature);
        } catch (RemoteException e) {
            // Feature is reported as unavailable
        }
        
        return result;
    }
    
    @Override
    public void getServiceStates(final ServiceCallback<PIMServiceState> serviceStateCallback) {
        // Queries contacts, then calendar, then email, each with the flag true. The callback runs
        // inside use, so if any of the three remote queries throws, the callback is never called.
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // 258 = contacts, 257 = calendar, 256 = email
                int contactServiceState = with.getServiceState(m_accountId, Z7Constants.Z7_CONTENT_ID_CONTACTS, true);
                int calendarServiceState = with.getServiceState(m_accountId, Z7Constants.Z7_CONTENT_ID_CALENDAR, true);
                int emailServiceState = with.getServiceState(m_accountId, Z7Constants.Z7_CONTENT_ID_MAIL, true);
                // The constructor order is contact, calendar, email, matching the order of the
                // queries above.
                PIMServiceState result = new PIMServiceState(contactServiceState, calendarServiceState, emailServiceState);
                serviceStateCallback.onComplete(result);
            }
            
        });
    }
    
    @Override
    public void insertDraft(final EmailData emailData, final ServiceCallback<Uri> onDraftCreated) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {                
                // The EmailData is converted with toZ7EmailData, and the returned Uri goes to
                // onDraftCreated without a null check.
                Uri result = with.insertDraft(emailData.toZ7EmailData());
                onDraftCreated.onComplete(result);
            }
            
        });
    }

    @Override
    public void updateDraft(final Uri uri, final EmailData emailData) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // Nothing reports back here, so the caller cannot learn whether the update
                // succeeded.
                with.updateDraft(uri, emailData.toZ7EmailData());
            }
            
        });
    }

    @Override
    public void deleteDraft(final Uri uri) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.deleteDraft(uri);
            }
            
        });
    }    
    
    @Override
    public void insertAttachment(final Uri draftUri, final AttachmentInfo attachment) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.insertAttachment(draftUri, attachment.toZ7AttachmentInfo());
            }
            
        });
    }

    @Override
    public void deleteAttachment(final Uri draftUri, final int attachmentId) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.deleteAttachment(draftUri, attachmentId);
            }
            
        });        
    }

    @Override
    public void sendMessage(final Uri messageUri, final ServiceCallback<Boolean> isSentCallback) {
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // A task id of -1 is reported as not sent. For example, id 5 gives true and -1
                // gives false. With a null callback the send is still requested, just not
                // reported.
                int sendMessageTaskId = with.sendMessage(messageUri);
                if (isSentCallback != null) {
                    isSentCallback.onComplete(sendMessageTaskId != -1);
                }
            }
            
        }, m_accountId);
    }

    @Override
    public void sendMessage(final Uri messageUri, 
            final ServiceCallback<Boolean> isSentCallback, 
            AsyncCallListener<Void> onCallCompleted) {        
        // Same as the two-argument overload, except onCallCompleted goes to
        // runIfConnectionAllowed.
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                int sendMessageTaskId = with.sendMessage(messageUri);
                if (isSentCallback != null) {
                    isSentCallback.onComplete(sendMessageTaskId != -1);
                }
            }
            
        }, onCallCompleted, m_accountId);
    }
    
    @Override
    public void createMeetingResponse(final PIMItem meetingRequest, final int action, final String subject, final ServiceCallback<Uri> serviceCallback) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // Sends the id and folder read from the PIMItem, together with this account id,
                // rather than the item itself. A null serviceCallback is allowed.
                final Uri uri = with.createMeetingResponse(m_accountId, meetingRequest.getId(), meetingRequest.getFolder(), action, subject);
                if (serviceCallback != null) {
                    serviceCallback.onComplete(uri);
                }
            }
        });
    }
    
    @Override
    public void acknowledgeSecurityApplied() {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.acknowledgeSecurityApplied(m_accountId);
            }
        });
    }
    
    
    @Override
    public void getPolicyIntent(final ServiceCallback<Intent> serviceStateCallback, final Bundle b) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // The Bundle goes to the remote unchanged and the resulting Intent goes straight
                // to the callback. There is no null check here, unlike in sendMessage.
                serviceStateCallback.onComplete(with.getPolicyIntent(b));
            }
        });
    }
    
    /**
     * Remove all account specific data from Z7.
     */
    public void removeAccount() {
        // Local download state is dropped before the remote removal is submitted.
        m_bodyDownloadsMap.clear();
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.removeAccount(m_accountId);
            }
        });
    }
    
    /**
     * Set OutOfOffice notifications.
     * 
     * @param vacationReply
     */
    public void updateOof(final Z7VacationReply vacationReply) {
        m_service.runConnected(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.updateOof(m_accountId, vacationReply);
            }
        });
    }    
    
    public void updateFolders(final AsyncCallListener<Boolean> updateFoldersCallback) {           
        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {

            @Override
            public void use(IZ7Email with) throws RemoteException {
                // The stub receives the outcome: onFoldersUpdated passes on whether the response
                // has changes, and onError logs the code and message and then passes false. The
                // listener therefore sees false both for no changes and for a failure.
                with.updateFolders(m_accountId, new UpdateFoldersCallback.Stub() {

                    @Override
                    public void onFoldersUpdated(UpdateFoldersResponse updateFoldersResponse) throws RemoteException {                                                
                        if ( updateFoldersCallback != null ) {
                            updateFoldersCallback.onComplete(Boolean.valueOf(updateFoldersResponse.hasChanges()));
                        }
                    }

                    @Override
                    public void onError(ErrorResult error) throws RemoteException {
                        Z7Logger.e(TAG, "Error during update folders: code=" + error.getErrorCode() + ", message=" + error.getErrorMessage());                                                
                        if ( updateFoldersCallback != null ) {
                            updateFoldersCallback.onComplete(Boolean.FALSE);
                        }
                    }                    
                });
            }
        }, updateFoldersCallback, m_accountId);
    }
    
    public void searchRemoteEmail(final String query,
                                                final int[] folders,
                                                final boolean rebuild,
                                                final boolean deepTraversal,
                                                final String range,
                                                AsyncCallListener<Boolean> remoteSearchCallback) {

        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                // Search results are not returned here. The caller's listener is given only to
                // runIfConnectionAllowed.
                with.searchRemoteEmail(m_accountId, query, folders, rebuild, deepTraversal, range);
            }

        }, remoteSearchCallback, m_accountId);
    }
    
    public void searchRemoteEmailEx(final String queryString,
                                                final int[] folders,
                                                final String conversationId,
                                                final String minDate,
                                                final String maxDate,
                                                final boolean rebuild,
                                                final boolean deepTraversal,
                                                final String range,
                                                final int truncSize,
                                                final boolean htmlBody,
                                                final boolean needAllOrNone) {

        m_service.runIfConnectionAllowed(new UsingRemote<IZ7Email>() {
            @Override
            public void use(IZ7Email with) throws RemoteException {
                with.searchRemoteEmailEx(m_accountId,
                                         queryString,
                                         folders,
                                         conversationId,
                                         minDate,
                                         maxDate,
                                         rebuild,
                                         deepTraversal,
                                         range,
                                         truncSize,
                                         htmlBody,
                                         needAllOrNone);
            }

        }, null, m_accountId);
    }
    
    public void clearSearchRemoteEmailResult() {
        // When disconnected this does nothing. A RemoteException is logged and swallowed.
        if (m_service.isConnected()) {
            try {
                m_service.getService().clearSearchRemoteEmailResults(m_accountId);
            } catch (RemoteException e) {
                Z7Logger.e(TAG, "Error clear search result :" + e.getMessage());
            }
        }
    }
    
    public boolean cancelSearchRemoteEmail() {
        if (m_service.isConnected()) {
            try {
                // Returns the remote's answer, or false when disconnected or when the call throws.
                return m_service.getService().cancelSearchRemoteEmail(m_accountId);
            } catch (RemoteException e) {
                Z7Logger.e(TAG, "Error get search cache :" + e.getMessage());
            }
        }
        return false;
    }
    
    public void clearSearchRemoteEmailCache() {
        if (m_service.isConnected()) {
            try {
                m_service.getService().clearSearchRemoteEmailCache(m_accountId);
            } catch (RemoteException e) {
                Z7Logger.e(TAG, "Error clear search cache :" + e.getMessage());
            }
        }
    }
    
    public EASRemoteSearchCache getSearchRemoteEmailCache() {
        if (m_service.isConnected()) {
            try {
                // Yields null when disconnected or on failure, so callers must handle null.
                return m_service.getService().getSearchRemoteEmailCache(m_accountId);
            } catch (RemoteException e) {
                Z7Logger.e(TAG, "Error get search cache :" + e.getMessage());
            }
        }
        return null;
    }

    public List<Integer> getDownloadingAttachments(int itemId) {
        List<Integer> result = null;
        if (m_service.isConnected()) {
            try {
                // Converts the int array to a list in order. For example, {4, 7} becomes [4, 7],
                // sized exactly to the array length.
                int[] pendingDownloads = m_service.getService().getDownloadingAttachments(m_accountId, itemId);
                if (pendingDownloads != null) {
                    result = new ArrayList<Integer>(pendingDownloads.length);
                    for (int i : pendingDownloads) {
                        result.add(Integer.valueOf(i));
                    }
                }
            } catch (RemoteException e) {
                Z7Logger.e(TAG, "Failed to get downloading attachments", e);
            }
        }
        // Ensures a non-null, modifiable list: being disconnected, a failed call or a null array
        // all end in an empty ArrayList.
        if (result == null) {
            result = new ArrayList<Integer>();
        }
        return result;
    }

}
