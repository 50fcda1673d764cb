/*
 * Applies server-side calendar deletes, changes and adds to the device store. Each event's server
 * id and parent id are turned into local keys through the account's key mapper. The event is then
 * wrapped as a Z7SyncItem holding a Z7Appointment and written through the content handler's
 * processReceivedItem. Every attempted write creates a calendar status report marked OK or FAIL. A
 * failure appends a text line to the caller's abandoned list instead of stopping the batch. The
 * class also derives sync properties from the calendar settings and looks up folder sync keys.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasCalendarSyncContentHandler;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7MeetingParticipantAssembler;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.eas.keymapping.SyncKeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.StatusReportHelper;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.sync.SyncProperties;
import com.pelvitec.setting.Z7SettingsMediator;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.util.Z7Result;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EasCalendarSyncManager {
    
    private static final String TAG = "CalendarSyncManager";
    
    /**
     * Minimum number of days used as calendar sync filter.
     */
    private static final int EAS_CALENDAR_MIN_FILTER_DAYS = 14;
    
    private final EasCalendarSyncContentHandler mContentHandler;
    /**
     * Sync map taken from the content handler; applyChanges uses it to find the native device id
     * for a local key.
     */
    private final Z7SyncMap mSyncMap;
    /**
     * Translates server ids and parent folder ids into the local integer keys used to build each
     * Z7SyncItem.
     */
    private KeyMapper mKeyMapper;
    private SyncKeyMapper mSyncKeyMapper;
    private EASAccount mEasAccount;

    public EasCalendarSyncManager(EASAccount account, EasCalendarSyncContentHandler syncContentHandler) {
        mEasAccount = account;
        mContentHandler = syncContentHandler;
        mSyncMap = syncContentHandler.getSyncMap();
        mKeyMapper = account.getEasAccountPreferences().getKeyMapper();
        mSyncKeyMapper = account.getEasAccountPreferences().getSyncKeyMapper();
    }

    /**
     * Events whose server id has no local mapping are skipped without a report or an abandoned
     * entry. A failed delete adds a line holding the server id and mapped id to abandoned.
     */
    public void applyDeletes(Collection<EasCalendarEvent> deletes, List<String> abandoned) {
        for (EasCalendarEvent delete : deletes) {
            SyncItem serverDelete = delete;
            if (mKeyMapper.containsKey(serverDelete.getServerId())) {
                Integer itemId = mKeyMapper.getLocalKey(serverDelete);
                int parentId = mKeyMapper.getLocalKey(delete.getParentId());
                final Z7SyncItem item = new Z7SyncItem(parentId, itemId, (short)0, (short)0, (short)101);
                // The appointment here is built from the item alone and carries no fields from the
                // server event.
                final Z7Appointment z7item = new Z7Appointment(item);
                item.setUpdateFlags(0);
                item.setItemData(z7item);
                item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_DELETE);
                StatusReportHelper report = mEasAccount.getReportFactory().createCalendarReport();
                if (Z7Result.Z7_SUCCEEDED(mContentHandler.processReceivedItem(null, item).getResult())) {
                    report.serverDelete(ReportStatus.OK);
                } else { 
                    abandoned.add("Item (serverId:'" + serverDelete.getServerId() + "' mappedId:'" + itemId  + "') DELETE failed\n");
                    report.serverDelete(ReportStatus.FAIL);
                }                  
            } 
        }
    }

    /**
     * Updates each changed server event on the device. An event with only some fields, as judged
     * by isDataProvided, is merged onto the appointment already stored on the device. An event
     * with full data gets a fresh appointment, and its missing attendee statuses are filled from
     * the stored attendees. Events with no sync map entry or no stored item are abandoned without
     * a report.
     */
    public void applyChanges(Collection<EasCalendarEvent> changes, List<String> abandoned) {
        for (EasCalendarEvent change : changes) {
            SyncItem serverChange = change;
            // The mapping is refreshed with the event's server id and UID under the same local key
            // before the device item is looked up.
            int itemId = mKeyMapper.getLocalKey(serverChange);
            int parentId = mKeyMapper.getLocalKey(change.getParentId());
            mKeyMapper.updateByLocalKey(serverChange.getServerId(), itemId, change.getUid());
            
            final Z7SyncItem item = new Z7SyncItem(parentId, itemId, (short)0, (short)0, (short)101);
            
            //we cannot work with partial items, so we need to retrieve the item from the device prior to the merge.
            final Z7SyncMapItem syncMapItem = mSyncMap.getItem(itemId);
            // Without a sync map entry there is no native id to update, so the change is logged,
            // recorded in abandoned and skipped without a report.
            if (syncMapItem != null) {
                final Z7SyncItemIdentifier itemId1 = syncMapItem.getNativeId();
                
                final Z7Appointment z7appoitment;
                
                if (!isDataProvided(change)) {                    
                    Z7SyncItemData[] outItemData = new Z7SyncItemData[1];
                    
                    // getItem fills outItemData[0]; that stored appointment becomes the base only
                    // when the result is not a failure.
                    if (!Z7Result.Z7_FAILED(mContentHandler.getDataStore().getItem(null, itemId1, outItemData))) {
                        item.setItemData(outItemData[0]);
                        z7appoitment = (Z7Appointment)outItemData[0];
                        //if we do not have full recipients informations from the server, use orginal ones from the device and update participant status accordingly.
                        setOrganizer(change, z7appoitment.getOrganizer());
                        
                        // Stored attendees are cleared only when the server sent attendees; a
                        // change without them keeps the device's list when participants are
                        // rebuilt.
                        if (change.hasAttendees()) {
                            z7appoitment.clearAttendees();
                        }
                        Z7AppointmentAssembler.buildZ7Participants(change, z7appoitment, mEasAccount.m_email);
                        // Exceptions are replaced only if the change lists some; otherwise the
                        // stored ones are kept.
                        if (change.hasExceptions()) {
                            z7appoitment.clearExceptions();
                            Z7AppointmentAssembler.buildZ7Exceptions(change, z7appoitment, mEasAccount.m_email);
                        }
                    } else {
                        Z7Logger.e(TAG, "No calendar item found for mappedItem (id:" + itemId1.toNativeId() + ")" );
                        abandoned.add("Item (serverId:'" + serverChange.getServerId() + "' mappedId:'" + itemId  + "') not found in device DB. CHANGE failed\n");
                        // Skips the report and the update for this event; the batch continues with
                        // the next one.
                        continue;
                    }                  
                } else {
                    z7appoitment = new Z7Appointment(item);
                    /**
                     * attendees without a status get the current status of the matching original attendee
                     * stored on the device.
                     */
                    if (change.hasAttendees()) {
                        // The device's attendee list is loaded lazily, at most once per change,
                        // and only when some attendee lacks a status; lastAttendees records that
                        // the load was tried, even if it produced nothing.
                        List<Z7MeetingParticipant> lastKnownAttendees = null;
                        boolean lastAttendees = false;

                        for (EasAttendee attendee : change.getAttendees()) {
                            // A status of null or 0 counts as missing. For example, an attendee
                            // with status 0 whose email matches a stored participant gets that
                            // participant's status, converted to the server form.
                            if (attendee.getStatus() == null || attendee.getStatus().intValue() == 0) {
                                if (!lastAttendees) {
                                    if (itemId1 != null) {
                                        // Only this store type can supply the stored attendees;
                                        // with another store, or with no native id, missing
                                        // statuses stay unset.
                                        if (mContentHandler.getDataStore() instanceof Z7ClientCalendarSyncDataStore) {
                                            ((Z7ClientCalendarSyncDataStore) mContentHandler.getDataStore()).getAttendees(itemId1, z7appoitment);
                                            lastKnownAttendees = (List<Z7MeetingParticipant>) z7appoitment.getList(Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
                                        }
                                    }
                                    lastAttendees = true;
                                }

                                if (lastKnownAttendees != null) {
                                    for (Iterator<Z7MeetingParticipant> it = lastKnownAttendees.iterator(); it.hasNext();) {
                                        Z7MeetingParticipant knownAttendee = it.next();
                                        if (knownAttendee.getEmailAddress() != null) {
                                            // Matching uses exact, case-sensitive email equality
                                            // and stops at the first hit.
                                            if (knownAttendee.getEmailAddress().equals(attendee.getEmail())) {
                                                attendee.setStatus(Z7MeetingParticipantAssembler.convertZ7StatusToEasStatus(knownAttendee.getStatus()));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The organizer is copied into the change only when the new appointment
                    // already has one, such as one filled by the attendee load; otherwise the
                    // change keeps its own.
                    setOrganizer(change, z7appoitment.getOrganizer());
                    
                    // Clearing first means attendees loaded from the device for the status lookup
                    // do not remain on the appointment that is built from the change.
                    z7appoitment.clearAttendees();
                    Z7AppointmentAssembler.buildAppoitment(change, z7appoitment, mEasAccount.m_email);
                }
                
                
                // Both paths end here: the appointment is submitted as an update, and the outcome
                // is reported.
                item.setUpdateFlags(0);
                item.setItemData(z7appoitment);
                item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_UPDATE);
                StatusReportHelper reportCAlender = mEasAccount.getReportFactory().createCalendarReport();
                if (Z7Result.Z7_SUCCEEDED(mContentHandler.processReceivedItem(null, item).getResult())) {
                    reportCAlender.serverChange(ReportStatus.OK);
                } else {
                    abandoned.add("Item (serverId:'" + serverChange.getServerId() + "' mappedId:'" + itemId  + "') CHANGE failed\n");
                    reportCAlender.serverChange(ReportStatus.FAIL);
                }                  
            } else {
                Z7Logger.e(TAG, "No syncMapItem found for calendar item (id:" + serverChange.getServerId() + ")" );
                abandoned.add("Failed to resolve nativeId for item (serverId:'" + serverChange.getServerId() + "' mappedId:'" + itemId  + "') CHANGE failed\n");
                continue;
            }
        }
    }
    
    /**
     * Overwrites the change's organizer email and name with the device organizer's; a null
     * organizer leaves the change as it is.
     */
    private void setOrganizer(EasCalendarEvent change, Z7MeetingParticipant z7Organizer) {
        if (z7Organizer != null) {
            change.setOrganizerEmail(z7Organizer.getEmailAddress());
            change.setOrganizerName(z7Organizer.getDisplayName());
        }
    }

    /**
     * Checks if item has all changes values needed for appoitment,
     * otherwise the original projection of the appoitment should be used.
     */
    private static boolean isDataProvided(EasCalendarEvent change) {
        // Start and end time must both be set, plus at least one listed field. For example, start,
        // end and subject give true, while start and end alone give false. The non-short-circuit
        // operators call every getter.
        boolean ret = true;
        
        //do not forget to add any new item to this condition
        final boolean provided = (change.getSubject()!=null) | (change.getBusyStatus()!=null) | (change.getDescription()!=null)
                | (change.getDuration()!=null) | (change.getAllDayEvent()!=null) | (change.getMeetingStatus()!=null) | (change.getBusyStatus()!=null)
                | (change.getLocation()!=null) | (change.getSensitivity()!=null) | (change.getReminder()!=null) | (change.getRecurrence()!=null)
                | (change.getOrganizerEmail()!=null) | (change.getOrganizerName()!=null) | (change.getUid()!=null) | (change.getUserTimeZone()!=null);

        //these are necessary items that need to be present
        ret &= (change.getStartTime() != null) & (change.getEndTime() != null) & provided ;
        
        return ret;
    }

    /**
     * Adds each new server event to the device. Events whose server id is already mapped are not
     * written; they are returned for the caller to handle. A failed add appends to abandoned and
     * reports FAIL.
     */
    public Collection<EasCalendarEvent> applyAdds(Collection<EasCalendarEvent> adds, List<String> abandoned) {
        List<EasCalendarEvent> resubmit = new LinkedList<EasCalendarEvent>();
        
        for (EasCalendarEvent add : adds) {
            if (mKeyMapper.containsKey(add.getServerId())) {
                resubmit.add(add);
                continue;
            }
            int itemId = mKeyMapper.getLocalKey(add);
            int parentId = mKeyMapper.getLocalKey(add.getParentId());
            // The mapping is stored before the device write, so it remains whether or not that
            // write succeeds.
            mKeyMapper.updateByLocalKey(add.getServerId(), itemId, add.getUid());

            final Z7SyncItem item = new Z7SyncItem(parentId, itemId, (short)0, (short)0, (short)101);
            item.setUpdateFlags(0);
            Z7Appointment appoitment = new Z7Appointment(item);
            Z7AppointmentAssembler.buildAppoitment(add,appoitment, mEasAccount.m_email);
            item.setItemData(appoitment);
            item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ADD);
            
            StatusReportHelper report = mEasAccount.getReportFactory().createCalendarReport();
            if (Z7Result.Z7_SUCCEEDED(mContentHandler.processReceivedItem(null, item).getResult())) {
                report.serverAdd(ReportStatus.OK);
            } else { 
                abandoned.add("Item (serverId:'" + add.getServerId() + "' mappedId:'" + itemId  + "') ADD failed\n");
                report.serverAdd(ReportStatus.FAIL);
            }                  
        }
        return resubmit;
    }

    /**
     * The filter days come from the calendar settings and are raised to at least 14. For example,
     * 7 gives 14 and 30 stays 30; a missing or non-integer setting also gives 14.
     */
    public SyncProperties getSyncProperties() {
        SyncProperties sp = new SyncProperties();
        final Z7SettingsMediator sm = mEasAccount.getSettingsMediator(Z7Constants.Z7_CONTENT_ID_CALENDAR);
        
        final Object latestValue = sm.getLatestValue(0, 1, false);
        if (latestValue instanceof Integer) {
            int value = ((Integer)latestValue).intValue();
            if (value > EAS_CALENDAR_MIN_FILTER_DAYS) {
                sp.setFilterDays(value);
            } else {
                //value is below the minimum, so we use the minimum
                sp.setFilterDays(EAS_CALENDAR_MIN_FILTER_DAYS);
            }
        } else {
            //value is not set, so we use the default
            sp.setFilterDays(EAS_CALENDAR_MIN_FILTER_DAYS);
        }
        
        // The truncation setting is multiplied by 1024, so 5 gives 5120; a negative or non-integer
        // value leaves the truncation size unset.
        Object truncationSize = sm.getLatestValue(0, 2, false);
        if (truncationSize instanceof Integer) {
            int truncationSizeValue = ((Integer)truncationSize).intValue();
            if (truncationSizeValue>=0) {
                sp.setTruncationSize(truncationSizeValue*1024);
            }
        }
        return sp;       

    }

    /**
     * Returns the stored sync key for the folder's server id.
     */
    public String getSyncKey(Folder serverFolder) {
        return mSyncKeyMapper.getSyncKey(serverFolder.getServerId());
    }

}
