/*
 * Turns local calendar edits into Exchange ActiveSync sync work, and routes edits to meeting
 * requests into meeting-response tasks. sendPendingChanges and checkForUpdates both go through
 * executeSync, which picks the account's syncable calendar folders and hands them to the account's
 * event handler for scheduling. When a folder is synced, getLocalChanges gathers pending sync-map
 * changes into a per-folder batch of up to MAX_CHANGE_IN_SYNC_PACKET events, converted by
 * z7SyncItemToEas. That batch is cached on the Folder and reused until it has no changes left.
 * Server adds, changes and deletes are passed to EasCalendarSyncManager, which also supplies the
 * sync properties and sync keys.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.eas.entity.MeetingRequestMapItem;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.task.EasCalendarSyncManager;
import com.pelvitec.Z7.service.eas.task.Z7SimpleEasTask;
import com.pelvitec.Z7.service.persistence.MeetingRequestHelper;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.StatusReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncCollection;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.eas.task.EasMeetingResponseTask;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncServiceInfo;
import com.pelvitec.sync.Z7SyncTxLog;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Handle Calendar sync events.
 */
public class EasCalendarSyncContentHandler extends EasSDSyncContentHandlerImpl {

    private static final String LOGGER_TAG = "EasCalendarSyncContentHandler";
    /**
     * Upper bound on the adds, updates and deletes put into one batch by getLocalChanges; dropped
     * changes do not count toward it.
     */
    public static final int MAX_CHANGE_IN_SYNC_PACKET = 100;
    /**
     * Built with this handler in the constructor; applies server changes and supplies the sync key
     * and sync properties.
     */
    private final EasCalendarSyncManager mCalSyncManager;
    /**
     * Meeting requests keyed by the global meeting id as a String; itemChanged reads their status
     * and handleMeetingRequest updates it.
     */
    private IMeetingRequestMapDAO mMeetingRequestDAO;

    public EasCalendarSyncContentHandler(EASAccount account, ClientContext ctx, short type,
            Z7SyncMap map, Z7ClientSyncDataStore clientSyncDataStore,
            Z7SyncServiceInfo serviceInfo, Z7SyncTxLog txLog, boolean coldStartSync) {
        super(account, ctx, type, map, clientSyncDataStore, serviceInfo, txLog, coldStartSync);
        mCalSyncManager = new EasCalendarSyncManager(account, this);

        // The key mapper is set here from the account preferences, so it is ready before any
        // method converts between local folder or item keys and server ids.
        mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
        mMeetingRequestDAO = account.getEasAccountPreferences().getMeetingRequestMapper();
    }

    @Override
    public synchronized boolean sendPendingChanges(boolean flush) {
        // If there were pending changes that needed to
        // be sent to the server and we're not already waiting for a response
        // from the server (i.e. a sync is not in progress), then send a request
        // and change state to waiting for response
        Z7Logger.d("SDSyncContentHandlerImpl", "sendPendingChanges");
        // Passing true restricts the sync to folders that have local changes to send; the returned
        // false does not depend on whether anything was scheduled.
        executeSync(0, true);
        return false;
    }

    @Override
    public synchronized Z7Result checkForUpdates(int syncReason) {
        Z7Logger.d("SDSyncContentHandlerImpl", "checkForUpdates, reason=" + syncReason);
        // Passing false schedules every syncable calendar folder, whether or not it has local
        // changes.
        executeSync(syncReason, false);
        return Z7Result.Z7_OK;
    }

    @SuppressWarnings("deprecation")
    private void executeSync(int syncReason, boolean sendPendingChanges) {
        // All three checks must pass, otherwise nothing is scheduled and only a debug line is
        // logged.
        if (getAccount().m_accountStatus == 3
                && !getAccount().isServicePaused(Z7Constants.Z7_CONTENT_ID_CALENDAR)
                && getAccount().isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CALENDAR)) {

            List<Folder> folders = getAccount().getEasAccountPreferences().getFolderSerializer()
                    .getFoldersByContentTarget(ExchangeSyncTask.SyncTarget.Calendar);
            List<Folder> syncableFolders = new LinkedList<Folder>();
            for (Folder f : folders) {
                if (f.isSyncable()) {
                    syncableFolders.add(f);
                }
            }

            // If current content handler send pending changes, first we want
            // to filter the folders to process only folders with changes to
            // send.
            if (sendPendingChanges) {
                // With pending-changes mode on, a folder passes only if hasLocalChangeToSend
                // returns true for it, so a folder with no cached batch and no base-class changes
                // is skipped.
                List<Folder> folderWithChange = new LinkedList<Folder>();
                for (Folder syncableFolder : syncableFolders) {
                    if (hasLocalChangeToSend(syncableFolder)) {
                        folderWithChange.add(syncableFolder);
                    }
                }
                // Replace the syncableFolders list.
                syncableFolders = folderWithChange;
            }

            if (!syncableFolders.isEmpty()) {
                getAccount().getEasEventHandler().scheduleSync(syncableFolders, syncReason);

            } else {
                Z7Logger.d("SDSyncContentHandlerImpl",
                        "Folder is not syncable, or has no pending change to send.");
            }
        } else {
            Z7Logger.d("SDSyncContentHandlerImpl",
                    "Sync aborted as the account is not logged-in or the service is paused/not enabled");
        }
    }

    /**
     * Returns the sync id mapped to this native item id, or null when the sync map lookup reports
     * failure, so callers can test for null.
     */
    private Integer resolveMappedId(Z7SyncItemIdentifier itemId) {

        int[] outSyncId = new int[1];
        return Z7Result.Z7_SUCCEEDED(m_syncMap.getSyncIdFromNativeId(itemId, outSyncId)) ? new Integer(
                outSyncId[0]) : null;

    }

    /**
     * Gives a native item a new sync id in the sync map and writes that id to outSyncId[0]. The
     * item is recorded under map2ItemId when it is given, otherwise under originalItemId. The
     * result is Z7_E_UTILITY_ERROR if the folder has no sync folder id, the failure code from
     * itemAdded if the add fails, or Z7_OK.
     */
    private Z7Result mapNewItem(Z7SyncFolderIdentifier folderId, Z7SyncItemIdentifier originalItemId,
            Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier map2ItemId, int[] outSyncId) {
        Z7Result ret;

        m_syncMap.getNextSyncId(outSyncId);
        Integer id = outSyncId[0];
        if (id == null) {
            Z7Logger.e(LOGGER_TAG, "Failed to generate sync Id for new item");
            ret = Z7Result.Z7_E_FAIL;
        } else {

            Z7SyncItemIdentifier itemId = (map2ItemId != null) ? map2ItemId
                    : originalItemId;

            int[] syncFolderId = new int[1];
            if (Z7Result.Z7_FAILED(m_syncMap.getSyncFolderIdFromNativeFolderId(folderId,
                    syncFolderId))) {
                ret = Z7Result.Z7_E_UTILITY_ERROR;
            } else {
                ret = m_syncMap.itemAdded(syncFolderId[0], id, itemId, changeKey,
                        itemId.getDataType());

                if (Z7Result.Z7_FAILED(ret)) {
                    Z7Logger.e(LOGGER_TAG, "Failed to map new item (localId:'"
                            + originalItemId.toNativeId() + "')");
                } else {
                    ret = Z7Result.Z7_OK;
                }
            }
        }
        return ret;
    }

    @Override
    public synchronized Z7Result itemChanged(Z7SyncFolderIdentifier folderId,
            Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newId,
            Z7SyncItemData itemData, int flags) {
        // The change is checked against stored meeting requests by the appointment's global
        // meeting id. Only a request in SERVER_RESPONSE_PENDING sends the change to
        // handleMeetingRequest; no request, or any other status, takes the normal base-class path.
        Z7Appointment z7appt = new Z7Appointment(itemData);
        MeetingRequestMapItem meetingRequest = findMeetingRequest(z7appt);
        return (meetingRequest == null || meetingRequest.getStatus() != MeetingRequestMapItem.MeetingRequestStatus.SERVER_RESPONSE_PENDING) ? handleItemChange(
                itemId, folderId, changeKey, newId, itemData, flags) : handleMeetingRequest(
                folderId, itemId, changeKey, newId, meetingRequest, z7appt.getMeetingStatus());
    }

    private Z7Result handleItemChange(Z7SyncItemIdentifier itemId, Z7SyncFolderIdentifier folderId,
            Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newId, Z7SyncItemData itemData,
            int flags) {
        return super.itemChanged(folderId, itemId, changeKey, newId, itemData, flags);
    }

    private MeetingRequestMapItem findMeetingRequest(Z7Appointment z7appt) {
        byte[] globalId = z7appt.getGlobalMeetingId();
        // Without a global meeting id there is nothing to look up. The id bytes become the DAO key
        // through new String, which uses the platform default charset.
        return globalId != null ? mMeetingRequestDAO.findById(new String(globalId)) : null;
    }

    private Z7Result handleMeetingRequest(Z7SyncFolderIdentifier folderId,
            Z7SyncItemIdentifier itemId, Z7SyncItemChangeKey changeKey, Z7SyncItemIdentifier newId,
            MeetingRequestMapItem meetingRequest, Integer meetingStatus) {
        Z7Result result = Z7Result.Z7_OK;

        // The response task needs the item's sync id, so an item not yet in the sync map is mapped
        // first, and a mapping failure is returned before any response is sent.
        Integer id = resolveMappedId(itemId);
        if (id == null) {
            int[] outSyncId = new int[1];
            result = mapNewItem(folderId, itemId, changeKey, newId, outSyncId);
            if (Z7Result.Z7_FAILED(result)) {
                return result;
            }
            id = outSyncId[0];
        }
        if (meetingRequest.getStatus() == MeetingRequestMapItem.MeetingRequestStatus.SERVER_RESPONSE_PENDING) {
            Z7Logger.i(LOGGER_TAG, "Sending meeting response status: " + meetingStatus
                    + " to Exchange for collectionId: " + meetingRequest.getCollectionId()
                    + " requestId: " + meetingRequest.getRequestId() + " uid: "
                    + meetingRequest.getUid());
            // The status is set to RESPONSE_SENT and saved before the task is submitted. Later
            // itemChanged calls for the same meeting then take the normal change path instead of
            // sending the response again.
            meetingRequest.setStatus(MeetingRequestMapItem.MeetingRequestStatus.RESPONSE_SENT);
            mMeetingRequestDAO.update(meetingRequest);

            EasMeetingResponse easResponse = new EasMeetingResponse();
            easResponse.setCollectionId(meetingRequest.getCollectionId());
            easResponse.setRequestId(meetingRequest.getRequestId());
            // Meeting status 3 maps to ACCEPTED, 4 to DECLINED and 5 to TENTATIVE; any other value
            // keeps the TENTATIVE default.
            EasMeetingResponse.UserResponse response = EasMeetingResponse.UserResponse.TENTATIVE;
            // Map the appointment meeting status to the Exchange user response
            switch (meetingStatus) {
            case 3:
                response = EasMeetingResponse.UserResponse.ACCEPTED;
                break;
            case 4:
                response = EasMeetingResponse.UserResponse.DECLINED;
                break;
            case 5:
                response = EasMeetingResponse.UserResponse.TENTATIVE;
                break;
            default:
                break;
            }
            easResponse.setUserResponse(response);
            IActiveSyncService service = getAccount().getActiveSyncService();
            IEasMeetingResponseHandler easMeetingResponseHandler = getAccount()
                    .getResponseHandlerFactory().createMeetingResponseHandler();
            // The task carries the meeting request's uid, the item's sync id and the response
            // built above, and is submitted to run for this account.
            EASTask task = new EasMeetingResponseTask(service, easMeetingResponseHandler,
                    meetingRequest.getUid(), id, easResponse);
            new Z7SimpleEasTask(getAccount(), task).submit();

        } else {
            Z7Logger.i(LOGGER_TAG,
                    "Skipping change for item waiting for response to meeting response collectionId: "
                            + meetingRequest.getCollectionId() + " requestId: "
                            + meetingRequest.getRequestId() + " uid: " + meetingRequest.getUid());
        }
        return result;
    }

    @Override
    public synchronized Z7Result itemDeleted(Z7SyncFolderIdentifier folderId,
            Z7SyncItemIdentifier itemId) {
        // Only items already in the sync map are processed; an unmapped delete is logged and still
        // returns Z7_OK.
        Integer id = resolveMappedId(itemId);
        if (id != null) {
            final IZ7AppointmentDao appntDao = getAccount().getAppointmentDao();
            // The appointment is read back from the DAO's deleted items by native id. If it is
            // missing, the method returns Z7_E_NOT_FOUND and super.itemDeleted is not called.
            Z7Appointment z7appt = appntDao.findDeletedItem(getAccount(), itemId.toNativeId());
            if (z7appt == null) {
                return Z7Result.Z7_E_NOT_FOUND;
            }
            // Check if this account is the organizer of the deleted item. If it is,
            // then this is a meeting cancel. Send updates to all attendees.
            if (z7appt.getOrganizer() != null
                    && getAccount().m_email.equals(z7appt.getOrganizer().getEmailAddress())) {
                List<Z7MeetingParticipant> attendees = new LinkedList<Z7MeetingParticipant>();
                // Create a list that contains all attendees
                for (int i = 0; i < z7appt.getNumberOfAttendees(); i++) {
                    attendees.add(z7appt.getAttendee(i));
                }
                // Send out cancellations to all attendees.
                MeetingRequestHelper.sendMeetingUpdate(z7appt,
                        attendees, 2, getAccount());

            }
            // The base-class delete runs after any cancellation has been sent, and also for
            // appointments the account did not organize.
            super.itemDeleted(folderId, itemId);
        } else {
            // Deleting an unmapped item
            Z7Logger.i(LOGGER_TAG,
                    "Ignore DELETE for unmapped item (local_id:'" + itemId.toNativeId()
                            + "')");
        }

        return Z7Result.Z7_OK;
    }

    /**
     * Returns the batch cached on the folder, creating an empty one and storing it on the folder
     * first if there is none. Later calls therefore see the same batch until it is replaced on the
     * folder.
     */
    private Z7ExchangeSyncContent<EasCalendarEvent> getSendPendingChanges(Folder folder) {
        ExchangeSyncContent<? extends SyncCollection> toSend = folder.getSendPendingChanges();

        if (toSend == null) {
            toSend = new Z7ExchangeSyncContent<EasCalendarEvent>();
            folder.setSendPendingChanges(toSend);
        }
        return (Z7ExchangeSyncContent<EasCalendarEvent>) toSend;
    }

    @Override
    public synchronized boolean hasLocalChangeToSend(final Folder folder) {

        ExchangeSyncContent<?> exchangeSyncContent = folder.getSendPendingChanges();
        // A cached batch that still has changes is enough; only when there is none, or it is
        // empty, does the base-class check run.
        return exchangeSyncContent != null && exchangeSyncContent.hasChanges() ? true
                : super.hasLocalChangeToSend(folder);
    }

    @Override
    public synchronized ExchangeSyncContent<EasCalendarEvent> getLocalChanges(Folder folder) {

        // folderId is the local key of this folder; addChange below accepts only changes whose
        // parent folder id equals it.
        final int folderId = mKeyMapper.getLocalKey(folder.getServerId());
        Z7ExchangeSyncContent<EasCalendarEvent> sendPendingChanges = getSendPendingChanges(folder);

        // A new batch is collected only when the cached one has no changes, so a batch not yet
        // sent is returned again as it is instead of being rebuilt.
        if (!sendPendingChanges.hasChanges()) {

            final List<Z7SyncItem> droppedChanges = new ArrayList<Z7SyncItem>();
            populateSyncPacketWithPendingChanges(new SyncPacket() {

                int mChangeCount = 0;

                @Override
                public boolean isFull() {
                    // For example, once 100 adds, updates or deletes have been counted, isFull
                    // returns true and collection stops at that cap.
                    return mChangeCount >= MAX_CHANGE_IN_SYNC_PACKET;
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean addChange(Z7SyncItem changeItem) {
                    boolean result = true;
                    // Changes that are not calendar items are dropped
                    if (changeItem.getDataType() != 101) {
                        Z7SyncItem changeLogItem = changeItem.clone();
                        changeLogItem.setItemData(null);
                        droppedChanges.add(changeLogItem);
                    } else {

                        if (changeItem.getParentFolderId() == folderId) {
                            // The clone without item data is stored with the converted event, for
                            // the batch's own record of each change.
                            Z7SyncItem changeLogItem = changeItem.clone();
                            changeLogItem.setItemData(null);

                            switch (changeItem.getUpdateType()) {
                            case Z7SyncCommon.Z7_SYNC_OP_ADD:
                                sendPendingChanges.addNewItem(z7SyncItemToEas(changeItem),
                                        changeLogItem);
                                ++mChangeCount;
                                break;
                            case Z7SyncCommon.Z7_SYNC_OP_UPDATE:
                                sendPendingChanges.addUpdate(z7SyncItemToEas(changeItem),
                                        changeLogItem);
                                ++mChangeCount;
                                break;
                            case Z7SyncCommon.Z7_SYNC_OP_DELETE:
                                sendPendingChanges.addDeleted(z7SyncItemToEas(changeItem),
                                        changeLogItem);
                                ++mChangeCount;
                                break;
                            default:
                                Z7Logger.e("SDSyncContentHandlerImpl", "Unexpected updateType");
                                result = false;
                                break;
                            }
                        } else {
                            result = false;
                        }
                    }
                    return result;
                }
            });

            // Handle the dropped changes.
            dropLocalChanges(droppedChanges);
        }
        return sendPendingChanges;
    }

    /**
     * Notify sync map of dropped changes.
     * 
     * @param changes
     *            changes that have been dropped
     */
    private void dropLocalChanges(Collection<Z7SyncItem> changes) {
        // For each dropped change, its pending entry is removed from the sync map using its id and
        // local and remote change counts, and the change is removed from the transaction log.
        if (changes != null && !changes.isEmpty()) {
            Z7SyncTxLog txLog = getTxLog();
            for (Z7SyncItem change : changes) {
                // Remove the changes from the pending changes.
                m_syncMap.removePendingChange(change.getId(), change.getLocalChangeCount(),
                        change.getRemoteChangeCount());
                txLog.removeChange((short) 0, change, 0);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected EasCalendarEvent z7SyncItemToEas(Z7SyncItem z7Item) {
        EasCalendarEvent easItem = new EasCalendarEvent();

        // The appointment is built from the item data and the account email is passed to the
        // assembler along with it.
        Z7AppointmentAssembler.buildEasEvent(new Z7Appointment(z7Item.getItemData()), easItem,
                getAccount().m_email);
        // A server id is set only when the key mapper knows one for this sync id, as for items
        // already on the server. The client id is always the sync id in decimal, for example "42".
        String easId = mKeyMapper.getServerKey(z7Item.getId());
        if (easId != null) {
            easItem.setServerId(easId);
        }
        easItem.setClientId(Integer.toString(z7Item.getId()));
        return easItem;
    }

    @Override
    public SyncProperties getSyncProperties() {
        return mCalSyncManager.getSyncProperties();
    }

    @Override
    public String getSyncKey(Folder folder) {
        return mCalSyncManager.getSyncKey(folder);
    }

    @Override
    protected void reportClientOperation(short updateType,
            ReportStatus status, SyncCollection syncItem) {
        // Update type 1 is reported as a client add, 2 as a client change and 3 as a client
        // delete; other values create the report but record nothing.
        StatusReportHelper calendarReport = mAccount.getReportFactory().createCalendarReport();
        switch (updateType) {
        case 1:
            calendarReport.clientAdd(status);
            break;
        case 2:
            calendarReport.clientChange(status);
            break;
        case 3:
            calendarReport.clientDelete(status);
            break;
        default:
            break;
        }

    }

    @Override
    protected Collection<EasCalendarEvent> applyAdds(Collection<? extends SyncCollection> addItems,
            int deviceMaxObjSize, List<String> errorMsgs) {
        // The unchecked casts assume the base class passes collections of EasCalendarEvent to
        // these calendar apply methods. The casts are not checked at run time, so a wrong element
        // type would surface only later, in the manager.
        @SuppressWarnings("unchecked")
        Collection<EasCalendarEvent> calEvents = (Collection<EasCalendarEvent>) addItems;
        return mCalSyncManager.applyAdds(calEvents, errorMsgs);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void applyChanges(Collection<? extends SyncCollection> changeItems,
            List<String> errorMsgs) {
        mCalSyncManager.applyChanges((Collection<EasCalendarEvent>) changeItems, errorMsgs);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void applyDeletes(Collection<? extends SyncCollection> deletedItems,
            List<String> errorMsgs) {
        mCalSyncManager.applyDeletes((Collection<EasCalendarEvent>) deletedItems, errorMsgs);
    }
}
