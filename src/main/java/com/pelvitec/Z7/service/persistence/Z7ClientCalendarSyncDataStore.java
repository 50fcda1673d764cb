package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.service.calendar.CalendarColorManager;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.entity.MeetingRequestMapItem;
import com.pelvitec.Z7.service.pim.Z7CalendarContent;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7CalendarFolder;
import com.pelvitec.sync.Z7CalendarSyncItemChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7RecurrenceRule;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Handles calendar sync data persistent storage. Basically it exports the data
 * to the Android calendar DB. Also handles changes made to Android calendar
 * data and notifies the provider about these changes
 * 
 * Please note that the key used to identify calendar events in Android calendar
 * DB is the same as the key used in the local UID generation. This is done
 * because multiple sync side calendar entries refer to a single Android
 * calendar DB entry. This is caused by the recurrence exceptions.
 */
public class Z7ClientCalendarSyncDataStore extends Z7ClientSyncDataStore {

    public static final String TAG = "Z7ClientCalendarSyncDataStore";
    public static final String CALENDAR_AUTHORITY = Z7CalendarContent.AUTHORITY;
    /**
     * Alpha byte FF, the same opaque form makeColorOpaque produces.
     */
    public static final int DEFAULT_CALENDAR_COLOR = 0xFFCC3333;
    
    /**
     * Values of the added_to_cal column in the CalendarFolders table.
     */
    protected static final int RECORD_NOT_ADDED = 0;
    protected static final int RECORD_IS_ADDED = 1;
    
    protected static final long CALENDAR_CHANGE_PROCESSING_DELAY_MS = 10 * 1000;

    /**
     * Latest year used for recurrence end dates.
     */
    protected static final int MAXIMAL_YEAR = 2037;

    protected static final String Z7_MEETING_ID_PROPERTY_NAME = "com.selnorel.Z7.meetingId";
    protected static final String Z7_METADATA_PROPERTY_NAME = "com.selnorel.Z7.metadata";
    protected static final String Z7_UNSUPPORTED_PROPERTIES_NAME = "com.selnorel.Z7.unsupported";

    protected static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    
    protected static final int MEETING_INVITATION_TYPE_NEW = 0;
    protected static final int MEETING_INVITATION_TYPE_UPDATE = 1;
    protected static final int MEETING_INVITATION_TYPE_CANCEL = 2;

    /**
     * -1 means not looked up yet, or no precreated calendar was found.
     */
    protected int mPrecreatedCalendarId = -1;
   
    /**
     * True from scheduling until the handler starts; see scheduleEventChangeProcessing.
     */
    protected boolean mEventChangeProcessingTaskScheduled = false;
    protected boolean mCalendarChangeProcessingTaskScheduled = false;

    protected boolean m_contentObserversRegistered = false; 

    protected static final String[] CALENDAR_PROJECTION = new String[] { "name",
            "sync_events", Z7CalendarContent.Calendars.LOCATION,
            Z7CalendarContent.Calendars.TIMEZONE, Z7CalendarContent.Calendars.COLOR,
            Z7CalendarContent.Calendars.ACCESS_LEVEL, "ownerAccount",
            Z7CalendarContent.Calendars._SYNC_ACCOUNT, Z7CalendarContent.Calendars._SYNC_ACCOUNT_TYPE,
            Z7CalendarContent.Calendars._SYNC_DIRTY, "_sync_id", };

    protected Account mSyncAccount;
    protected ContentObserver eventContentObserver;
    protected ContentObserver calendarContentObserver;

    protected CalendarColorManager mCalendarColorManger;

	/**
	 * Guards mSyncAccount and the steps that write to the native calendar.
	 */
	protected Object lock = new Object();

    /**
     * Instantiates a new z7 client calendar sync data store.
     *
     * @param context the context
     * @param cache the cache
     */
    public Z7ClientCalendarSyncDataStore(ClientContext context, AccountDataCache cache) {
        super(context, cache, Z7Constants.Z7_CONTENT_ID_CALENDAR);

        mSyncAccount = cache.getAccount().getAccount();  
        
        // The observers are created here but registered only by integrateToNativeCalendar, once
        // native calendars can be written.
        this.eventContentObserver = new ContentObserver(context.getServiceHandler()) {
            public void onChange(boolean selfChange) {
                scheduleEventChangeProcessing();
            }
        };
        this.calendarContentObserver = new ContentObserver(context.getServiceHandler()) {
            public void onChange(boolean selfChange) {
                scheduleCalendarChangeProcessing();
            }
        };
        
        mCalendarColorManger = context.getCalendarColorManager();
    }

    protected ContentResolver getContentResolver() {
        return m_context.getContext().getContentResolver();
    }

    /**
     * Returns next available calendar item local key.
     *
     * @return the next local uid
     */
    protected synchronized int getNextLocalUid() {
        // Get the number from the storage
        Z7DBSharedPreferences shared = Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(m_context.getContext(), m_account.getClientId());
        // The counter starts at 1 and does not hand out 0, which stays reserved for the precreated
        // calendar. It is persisted before returning, so ids are not reused after a restart. Event
        // sync ids and calendar folder native ids share this counter.
        int currentID = shared.getInt("local_calendar_id_counter", 0);
        currentID++;
        // Stored to next time
        shared.edit().putInt("local_calendar_id_counter", currentID).commit();    
        return currentID;
    }

    /**
     * Schedule event change processing, delayed.
     */
    protected void scheduleEventChangeProcessing() {
        // The flag merges bursts of observer callbacks into one task, and handleEventChanges
        // clears it when the task runs. The 10-second delay lets several provider writes be
        // handled in one pass.
        if (!mEventChangeProcessingTaskScheduled) {
            mEventChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_EVENT_CHANGES, m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTaskDelayed(task, CALENDAR_CHANGE_PROCESSING_DELAY_MS);
        }
    }

    /**
     * Schedule calendar change processing, delayed.
     */
    protected void scheduleCalendarChangeProcessing() {
        if (!mCalendarChangeProcessingTaskScheduled) {
            mCalendarChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_CALENDAR_CHANGES, m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTaskDelayed(task, CALENDAR_CHANGE_PROCESSING_DELAY_MS);
        }
    }
    
    /**
     * Schedule event change processing as soon as possible.
     */
    public void scheduleImmediateEventChangeProcessing() {
        // This shares the flag with the delayed variant. If a delayed task is already pending,
        // this call does nothing and processing waits for that task.
        if (!mEventChangeProcessingTaskScheduled) {
            mEventChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_EVENT_CHANGES, m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTask(task);
        }
    }

    /**
     * Schedule calendar change processing as soon as possible.
     */
    public void scheduleImmediateCalendarChangeProcessing() {
        // This shares the flag with scheduleCalendarChangeProcessing, so a pending delayed task is
        // not brought forward.
        if (!mCalendarChangeProcessingTaskScheduled) {
            mCalendarChangeProcessingTaskScheduled = true;
            SDTask task = new SDTask(SDTask.Type.HANDLE_CALENDAR_CHANGES, m_account);
            task.setConnectionMode(0);
            m_account.getServiceContext().getTaskManager().submitTask(task);
        }
    }
    
    @Override
    public void releaseStore() {
        unregisterCalendarContentObservers();
    }

    @Override
    public void initialize() {
        if (!m_isInitialized) {
            super.initialize();
            // The lock keeps native integration from interleaving with addFolder and
            // onAccountPairedWithAccountManager, which change mSyncAccount and the pending folder
            // rows.
            synchronized (lock) {
				if (canAddToNativeCalendar()) {
					integrateToNativeCalendar();
				}
			}
        }
    }

	/**
     * Intercept calendar update actions from the Calendar Provider by
     * registering a content observer
     */
    protected void registerCalendarContentObserversIfNeeded() {
    	// The flag keeps the observers from being registered twice.
    	if (!m_contentObserversRegistered) {
	        getContentResolver().registerContentObserver(Z7CalendarContent.Calendars.CONTENT_URI, true, calendarContentObserver);
	        getContentResolver().registerContentObserver(Z7CalendarContent.Events.CONTENT_URI, true, eventContentObserver);
	        // Attendee changes are handled as event changes.
	        getContentResolver().registerContentObserver(Z7CalendarContent.Attendees.CONTENT_URI, true, eventContentObserver);
	        m_contentObserversRegistered = true;
    	}
    }

    protected void unregisterCalendarContentObservers() {
        getContentResolver().unregisterContentObserver(eventContentObserver);
        getContentResolver().unregisterContentObserver(calendarContentObserver);
    }

    /**
     * Returns string to select sync calendar for the current account
     *
     * @return the sync calendar selection
     */
    protected String getSyncCalendarSelection() {
        // Account name and type are SQL-escaped, and calendar queries are scoped to this account
        // through this selection.
        return "(" + Z7CalendarContent.Calendars._SYNC_ACCOUNT + "=" + DatabaseUtils.sqlEscapeString(mSyncAccount.name) + " AND "
                + Z7CalendarContent.Calendars._SYNC_ACCOUNT_TYPE + "=" + DatabaseUtils.sqlEscapeString(mSyncAccount.type) + ")";
    }

    /**
     * Returns string to select sync events for current account.
     *
     * @return the sync events selection by calendar
     */
    protected String getSyncEventsSelectionByCalendar() {
        // Events are scoped to this account through the calendars they belong to.
        return "calendar_id in (SELECT _id FROM Calendars WHERE " + getSyncCalendarSelection() + ")";
    }
    
    /**
     * Returns string to select default calendar for the current account
     *
     * @return the pre-created default calendar selection
     */
    protected String precreatedCalendarSelection() {
        // The precreated calendar is recognized only by a null or 0 _sync_id; synced calendars get
        // non-zero ids from getNextLocalUid.
        return "(" + getSyncCalendarSelection() + " AND (_sync_id is null OR _sync_id=0) )";
    }
    
    /**
     * Sync-able calendar selection.
     *
     * @param nativeId the native id
     * @return the string
     */
    protected String syncableCalendarSelection(int nativeId) {
        return "(" + getSyncCalendarSelection() + " AND (_sync_id=" + nativeId + ") )";
    }
    
    /**
     * Creates pre-created calendar if needed for the account
     *
     */
    public void createPrecreatedCalendarIfNeeded() {
        if (!accountSupportsMultiCalendarSync() && !hasPrecreatedCalendar()) {
            mPrecreatedCalendarId = createPrecreatedCalendar();
        }
    }

    /**
     * Gets the precreated calendar id.
     *
     * @return the precreated calendar id
     */
    protected int getPrecreatedCalendarId() {
        // The id is cached after the first hit. -1 means none was found, and the provider is
        // queried again on the next call. deletePrecreatedCalendar resets the cache.
        if (mPrecreatedCalendarId != -1) {
            return mPrecreatedCalendarId;
        }
        
        final String selection = precreatedCalendarSelection();
        final Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI,
                new String[] { "_id" }, selection, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                mPrecreatedCalendarId = c.getInt(c.getColumnIndexOrThrow("_id"));
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return mPrecreatedCalendarId;
    }

    /**
     * Checks if the calendar folder has been added to the native calendar.
     *
     * @param calendarNativeId the calendar native id
     * @return true, if is added to calendar
     */
    protected boolean isAddedToCalendar(int calendarNativeId) {
        boolean isAdded = false;
        String selection = "local_id =? AND account_id =?";
        
        String selectionArgs[] = {String.valueOf(calendarNativeId), String.valueOf(m_accountId)};
        
        Cursor c = getContentResolver().query(Z7Content.CalendarFolders.CONTENT_URI,
                new String[] { "added_to_cal" }, selection, selectionArgs, null);
        if (c != null) {
            try {
                // A missing folder row counts as not added.
                if (c.moveToFirst()) {
                    isAdded = c.getInt(c.getColumnIndexOrThrow("added_to_cal")) 
                                == RECORD_IS_ADDED ? true : false;
                }
            }
            finally {
                c.close();
            }
        }
        return isAdded;
    }    
    
    /**
     * Gets the default calendar folder identifier.
     *
     * @return the default calendar folder identifier
     */
    protected Z7CalendarFolderIdentifier getDefaultCalendarFolderIdentifier()
    {
        Z7CalendarFolderIdentifier identifier = null;
        // The search runs only while no precreated calendar id is cached. Otherwise null is
        // returned, and addItem falls back to the precreated calendar.
        if (mPrecreatedCalendarId == -1) {
            String selection = "is_default=1 AND account_id=" + m_accountId;
            Cursor c = getContentResolver().query(Z7Content.CalendarFolders.CONTENT_URI,
                    new String[] { "local_id" }, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return createCalendarFolderIdentifier(c.getInt(c.getColumnIndexOrThrow("local_id")));
                    }
                }
                finally {
                    c.close();
                }
            }
            Z7Logger.w(TAG,"No default calendar set, searching for first calendar where owner is current account");
            // 700 is the provider access level that mapAccessLevelFromZ7ToDb gives Z7 level 6.
            // enforceDefaults uses that level, and createPrecreatedCalendar writes 700 directly.
            selection = getSyncCalendarSelection() + " AND " + Z7CalendarContent.Calendars.ACCESS_LEVEL + "=700";
            c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI,
                    new String[] { "_sync_id" }, selection, null, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return createCalendarFolderIdentifier(c.getInt(c.getColumnIndexOrThrow("_sync_id")));
                    }
                }
                finally {
                    c.close();
                }
            }
            Z7Logger.w(TAG,"No default calendar found for account " + m_accountId);                    
        }
        return identifier;
    
    }
    
    /**
     * Delete data store.
     *
     * @return Z7Result indicating success of the operation
     */
    @Override
    Z7Result deleteDataStore() {
        int c = -1;
        Z7Result ret;
        try {
            Uri uri;             
            uri = prepareUriParameter(Z7CalendarContent.Calendars.CONTENT_URI);
            // Removes every calendar of this sync account through the sync adapter URI.
            c = getContentResolver().delete(uri, getSyncCalendarSelection(), null);
            Z7Logger.v(TAG, "deleteDataStore ok :" + c);
            ret = Z7Result.Z7_OK;
        }
        catch (Exception e) {
            Z7Logger.e(TAG, e.getMessage(), e);
            ret = Z7Result.Z7_E_FAIL;
        }
        return ret;
    }

    /**
     * Adds new item by creating a new Android calendar event
     *
     * @param folderIdentifier the specified folder identifier refering to a calendar.
     * @param itemData the specified item data
     * @param newIdentifier the output item identifier
     * @param newChangeKey the output item change key
     * @return Z7Result indicating success of the operation
     */
    @Override
    public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {

    	if (!accountSupportsMultiCalendarSync()) {
            createPrecreatedCalendarIfNeeded();	
    	}
    	
        // a) if we have a folder identifier use it to get the calendar id
        // b) if folder identifier doesn't exist set calendar to default
        int calendarId;
        // 0 stands for no folder, and getCalendarIdFromNativeId also maps 0 to the precreated
        // calendar.
        int folderNativeId = 0;
        if (folderIdentifier != null) {
            folderNativeId = Integer.parseInt(folderIdentifier.toNativeId());
        }
        if (folderIdentifier != null) {
            calendarId = getCalendarIdFromNativeId(folderNativeId);
        } else {
            calendarId = getPrecreatedCalendarId();
        }

        // The same uid is the event's _sync_id and the item id reported to the sync engine.
        int syncId = getNextLocalUid();
        Z7Appointment z7appt = new Z7Appointment(itemData);
        createEvent(z7appt, calendarId, Integer.toString(syncId));
        if (getEventIdFromSyncId(Integer.toString(syncId)) <= 0) {
            return Z7Result.Z7_E_FAIL;
        }
        newIdentifier[0] = new SDSyncItemIdentifier(syncId, folderNativeId, Z7Constants.Z7_CONTENT_ID_CALENDAR, m_accountId);
        // Computed after createEvent, which may have appended generated cancelled exceptions to
        // z7appt.
        newChangeKey[0] = createChangeKey(z7appt);
        
        return Z7Result.Z7_OK;
    }

    /**
     * Creates a new calendar event from Z7Appointment object
     *
     * @param z7appt the z7appt
     * @param calendarId the calendar id
     * @param syncId the sync id
     */
    protected void createEvent(Z7Appointment z7appt, int calendarId, String syncId) {

        try {
            ContentValues eventValues = z7AppointmentToCV(z7appt, calendarId, syncId);
            
            // The insert comes first because reminders, attendees and extended properties all need
            // the new row id taken from the returned URI.
            Uri uri = getContentResolver().insert(prepareUriParameter(Z7CalendarContent.Events.CONTENT_URI), eventValues);
            if (uri == null) {
                throw new Exception("ContentResolver.insert() method returned null");
            }
            Z7Logger.i(TAG, "New Calendar Event added:" + uri + " DATA:" + uri.getLastPathSegment());

            int uid = Integer.parseInt(uri.getLastPathSegment());
            addReminder(z7appt, uid);
            createAttendees(z7appt, uid);
            addUnsupportedProperties(z7appt, uid);

            // Clearing the dirty flag keeps this insert from being reported back by
            // handleEventChanges as a local change.
            clearDirtyFlag(uri, null);
            // Exceptions come after the master so they refer to an existing sync id. Each one goes
            // through this method with the same syncId, and z7AppointmentToCV routes it to
            // ORIGINAL_EVENT.
            createExceptions(z7appt, calendarId, syncId);
            
            if (z7appt.hasColor()) {
                updatePrecreatedCalendarColor(z7appt.getColor(), calendarId);
            }
        }
        catch (Exception e) {
            // Failures are only logged; addItem then checks whether the event row was stored.
            Z7Logger.e(TAG, "Cannot save calendar event", e);
        }
    }

    /**
     * Change flag "local record needs to be update" to false, useful after insert and update operations
     *
     * @param url
     * @param syncId
     */
    protected void clearDirtyFlag(Uri url, String syncId) {
        ContentValues values = new ContentValues();
        values.put(Z7CalendarContent.Events._SYNC_DIRTY, 0);
        // With a syncId, the row also gets its _sync_id and, before Honeycomb, the account
        // columns; handleEventChanges relies on this for rows created by other apps.
        if (syncId != null) {
            if (!Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
                values.put(Z7CalendarContent.Events._SYNC_ACCOUNT, mSyncAccount.name);
                values.put(Z7CalendarContent.Events._SYNC_ACCOUNT_TYPE, mSyncAccount.type);
            }
            values.put("_sync_id", syncId);
        }
        // The update goes through the sync adapter URI, so it is not itself treated as a local
        // change.
        getContentResolver().update(prepareUriParameter(url), values, null, null);
    }

    /**
     * Add sync adapter uri parameter.
     *
     * @param baseUri the base uri
     * @return the uri
     */
    public static Uri addSyncAdapterUriParameter(Uri baseUri) {
        return baseUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * Create event exception, it's useful for instance a recurring event with
     * an update to one of the occurrences it causes an exception to be add to
     * the recurrence of the event.
     *
     * @param z7appt the Z7 appointment
     * @param calendarId calendar id
     * @param syncId sync id
     */
    protected void createExceptions(Z7Appointment z7appt, int calendarId, String syncId) {

        // Only masters turn deleted occurrences into cancelled exception rows. These are appended
        // to app's own exception list, so the loop below creates them too.
        if (!z7appt.hasRecurrenceId()) {
            generateDeletedExceptions(z7appt);
        }

        ArrayList exList = z7appt.getExceptionsList();
        if (exList != null) {
            int size = exList.size();
            for (int i = 0; i < size; i++) {
                IntArrayMap map = (IntArrayMap) exList.get(i);
                Z7Appointment exApt = new Z7Appointment(map);
                // The base all-day flag and zone drive convertExceptionRecurId, so they must be
                // set before createEvent converts times.
                exApt.setBaseReccurAllDay(z7appt.isAllDay());
                // setting base reccurence timezone.
                Z7TimeZone tz = z7appt.getTimeZone(); 
                if (tz != null) {
                    exApt.setBaseReccurTimezone(tz);
                }
                // Just add exceptions
                createEvent(exApt, calendarId, syncId);

            }
        }
    }

    /**
     * Creates Calendar Attendees content from Z7 Meeting Requests
     *
     * @param z7appt the z7appt
     * @param eventId the event id
     */
    protected void createAttendees(Z7Appointment z7appt, int eventId) {
        Vector<Z7MeetingParticipant> participants = new Vector<Z7MeetingParticipant>();

        // The organizer goes first. An attendee equal to one already collected is skipped, and a
        // null organizer is dropped below.
        participants.add(z7appt.getOrganizer());
        int size = z7appt.getNumberOfAttendees();
        for (int i = 0; i < size; i++) {
            if (!participants.contains(z7appt.getAttendee(i))) {
                participants.add(z7appt.getAttendee(i));
            }
        }
        size = participants.size();

        for (int i = 0; i < size; i++) {
            Z7MeetingParticipant attendee = participants.get(i);

            if (attendee == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("attendeeName", attendee.getDisplayName());
            values.put("attendeeEmail", attendee.getEmailAddress());
            int z7Status = attendee.getStatus();
            int status = z7Status;
            // statuses 3 and 4 are swapped between Z7 and the calendar provider
            switch (z7Status) {
                case 3:
                    status = 4;
                    break;
                case 4:
                    status = 3;
                    break;
                default:
                    break;
            }
            values.put("attendeeStatus", status);
            values.put("attendeeRelationship", 1);
            // Role 0 marks the organizer with relationship 2, which getAttendees maps back to role
            // 0. Its status is forced to 1, so the organizer's own status does not round-trip.
            if (attendee.getRole().intValue() == 0) {
                values.put("attendeeRelationship", 2);
                values.put("attendeeStatus", 1);
            }
            if (attendee.getRole().intValue() == 2) {
                // Role 2 maps to attendee type 2 and any other role to type 1; getAttendees
                // reverses this.
                values.put("attendeeType", 2);
            } else {
                values.put("attendeeType", 1);
            }

            getContentResolver().insert(Z7CalendarContent.Attendees.CONTENT_URI, values);
        }

    }

    /**
     * Adds the unsupported properties, like timezone and meeting related data
     *
     * @param z7appt the z7appt
     * @param eventId the event id
     */
    protected void addUnsupportedProperties(Z7Appointment z7appt, int eventId) {

        try {
            Z7Appointment unsupportedProps = new Z7Appointment();
            
            // Only the time zone goes into the unsupported-properties blob; an appointment without
            // a zone writes nothing.
            if (z7appt.hasTimeZone()) {
                unsupportedProps.setTimeZone(z7appt.getTimeZone());
            }
            
            // The attendee list is stored for meetings the user organizes, so that
            // handleEventChanges can later diff old and new attendees.
            if (userIsOrganizer(z7appt)) {
                updateMeetingMetaData(eventId, z7appt);
            }            
            if (!unsupportedProps.isEmpty()) {
                updateExtendedProperty(eventId, Z7_UNSUPPORTED_PROPERTIES_NAME, unsupportedProps);
            }

            // The meeting id is stored only on masters, never on exception rows.
            if (z7appt.hasGlobalMeetingId() && !z7appt.hasRecurrenceId()) {
                updateMeetingIdData(eventId, z7appt);
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "Serialize error " + e);
        }

    }

    protected void updateMeetingMetaData(int eventId, Z7Appointment z7appt) {
        IntArrayMap metaData = new IntArrayMap(); 
        // Key 0 holds the attendee list; handleEventChanges reads it back with getList(0).
        metaData.put(0, z7appt.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES));

        updateExtendedProperty(eventId, Z7_METADATA_PROPERTY_NAME, metaData);
    }

    protected void updateMeetingIdData(int eventId, Z7Appointment z7appt) {        
        updateExtendedProperty(eventId, Z7_MEETING_ID_PROPERTY_NAME, z7appt.getGlobalMeetingId());
    }

    protected void updateExtendedProperty(int eventId, final String key, Object o) {
        if (o != null) {
            try {
                byte[] b = DataSerializer.serialize(o);
                updateExtendedProperty(eventId, key, b);
            } catch (Exception e) {
                Z7Logger.e(TAG, "Serialize error " + e);
            }
        }        
    }


    /**
     * Update extended property.
     *
     * @param eventId the event id
     * @param key the key
     * @param b the b
     */
    protected void updateExtendedProperty(int eventId, final String key, byte[] b) {
        Uri uri = null;
        // Insert-or-update keyed on event id and name: an existing row gets the new value,
        // otherwise a row is inserted.
        String where = "event_id=" + eventId + " and name=\"" + key + "\"";

        Cursor c = getContentResolver().query(Z7CalendarContent.ExtendedProperties.CONTENT_URI, new String[] { "_id" },
                where, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    uri = Uri.withAppendedPath(Z7CalendarContent.ExtendedProperties.CONTENT_URI, c.getString(0));
                }
            }
            finally {
                c.close();
            }
        }

        if (uri != null) {
            try {
                String data = new String(Base64.encode(b));

                ContentValues values = new ContentValues();
                values.put("value", data);

                getContentResolver().update(prepareUriParameter(uri), values, null, null);
            } catch (Exception e) {
                Z7Logger.e(TAG, "Serialize error " + e);
            }
        } else {
            addExtendedProperty(eventId, key, b);
        }
    }

    /**
     * Adds the extended property.
     *
     * @param eventId the event id
     * @param key the key
     * @param o the o
     */
    protected void addExtendedProperty(int eventId, final String key, Object o) {
        if (o != null) {
            try {
                byte[] b = DataSerializer.serialize(o);
                addExtendedProperty(eventId, key, b);
            } catch (Exception e) {
                Z7Logger.e(TAG, "Serialize error " + e);
            }
        }        
    }

    /**
     * Adds the extended property.
     *
     * @param eventId the event id
     * @param key the key
     * @param b the b
     */
    protected void addExtendedProperty(int eventId, final String key, byte[] b) {
        String data = new String(Base64.encode(b));

        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("name", key);
        values.put("value", data);

        getContentResolver().insert(prepareUriParameter(Z7CalendarContent.ExtendedProperties.CONTENT_URI), values);        
    }

    /**
     * Creates Calendar Sync ChangeKeys
     *
     * @param itemData the item data
     */
    @Override
    public Z7CalendarSyncItemChangeKey createChangeKey(Z7SyncItemData itemData) {
        if (itemData == null) {
            return null;
        }
        Z7Appointment app;

        if (itemData instanceof Z7Appointment) {
            app = (Z7Appointment) itemData;
        } else {
            app = new Z7Appointment(itemData);
        }
        // If serialization throws, the key is built from the bytes hashed so far, or stays 5381 if
        // none were hashed, and the error is only logged.
        long hash = 5381;
        try {
            byte[] s = DataSerializer.serialize(app);
            for (int i = 0; i < s.length; i++) {
                // Each step computes hash * 65599 + byte, because (h << 6) + (h << 16) - h = h *
                // (64 + 65536 - 1). Starting from 5381, a single serialized byte of value 1 gives
                // 5381 * 65599 + 1 = 352988220. Bytes are signed, so values from 0x80 to 0xFF add
                // negative amounts, and overflow wraps silently within the long. Equal serialized
                // data always gives an equal key, so any field that reaches the serializer takes
                // part in change detection.
                hash = s[i] + (hash << 6) + (hash << 16) - hash;
            }
        } catch (Exception e) {
            Z7Logger.e(TAG, "While hashing contact " + app + ":" + e);
        }
        Z7Logger.d(TAG, "createChangeKey created hash=" + hash + " for appointment " + app.getPrintableSummary());
        return new Z7CalendarSyncItemChangeKey(hash);
    }

    /**
     * Delete calendar item.
     *
     * @param folderIdentifier the folder identifier
     * @param identifier the identifier
     * @return Z7Result indicating success of the operation
     */
    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier) {
        String syncId = ((SDSyncItemIdentifier) identifier).toNativeId();
        return doDeleteItem(syncId) ? Z7Result.Z7_E_FAIL : Z7Result.Z7_OK;
    }

    /**
     * Do delete item.
     *
     * @param syncId the sync id
     * @return true, if the deletion failed
     */
    protected boolean doDeleteItem(String syncId) {
        boolean result = false;

        // Exceptions are removed first, matched through ORIGINAL_EVENT.
        deleteExceptions(syncId);

        int id = getEventIdFromSyncId(syncId);
        // A sync id with no matching event counts as success.
        if (id > 0) {
            boolean success = true;
            Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
            uri = prepareUriParameter(uri);
            ContentValues values = new ContentValues();
            values.put("_sync_id", (String) null);

            getContentResolver().update(uri, values, null, null);

            int c = getContentResolver().delete(uri, null, null);
            if (c <= 0) {
                success = false;
            }
            // Returns true on failure; deleteItem maps true to Z7_E_FAIL.
            result = !success;
        }
        return result;
    }

    /**
     * Delete exceptions.
     *
     * @param syncId the sync id
     * @return true, if successful
     */
    protected boolean deleteExceptions(String syncId) {
        String where = Z7CalendarContent.Events.ORIGINAL_EVENT + "=\"" + syncId + "\"";
        return deleteEvents(where);
    }
    
    /**
     * Delete events.
     *
     * @param where the where
     * @return true, if successful
     */
    protected boolean deleteEvents(String where) {
        boolean success = true;
        Cursor c = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI, new String[] { "_id" }, where, null, null);

        if (c != null) {
            try {
                while (c.moveToNext()) {

                    int id = c.getInt(0);
                    Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
                    uri = prepareUriParameter(uri);
                    ContentValues values = new ContentValues();
                    values.put("_sync_id", (String) null);

                    getContentResolver().update(uri, values, null, null);

                    int n = getContentResolver().delete(uri, null, null);
                    // Every row is attempted, and a single failed delete makes the whole call
                    // return false.
                    if (n <= 0) {
                        success = false;
                    }
                }
            }
            finally {
                c.close();
            }
        }
        return success;

    }
    /**
     * Gets the event id from sync id.
     *
     * @param syncId the sync id
     * @return the event id from sync id
     */
    protected int getEventIdFromSyncId(String syncId) {        
        int id = 0;
        // Before Froyo, getEventColumnName qualifies the column with "Events." because the
        // Calendars table also has a _sync_id column. The result is 0 when no event of this
        // account matches.
        final String where = getEventColumnName("_sync_id") + "=\"" + syncId + "\" AND " + getSyncEventsSelectionByCalendar();
        final Cursor c = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI, new String[] { "_id" }, where, null, null);
        
        try {
            if (c != null && c.moveToFirst()) {
                id = c.getInt(0);
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Retrieves Z7Appointment associated with sync item identifier
     *
     * @param folderIdentifier the folder identifier
     * @param identifier the identifier
     * @param outItemData the out item data
     * @return Z7Result indicating success of the operation
     */
    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItemData[] outItemData) {        
        Z7Appointment app = getEvent(getEventIdFromSyncId(((SDSyncItemIdentifier) identifier).toNativeId()));

        Z7Result ret;

        if (app == null) {
            ret = Z7Result.Z7_E_FAIL;
        } else {
            outItemData[0] = app;
            ret = Z7Result.Z7_OK;
        }

        return ret;
    }

    /**
     * gets the desired event from android calendar provider into Z7AppointMent object
     *
     * @param id the id
     * @return the event
     */
    protected Z7Appointment getEvent(int id) {
        Uri uri;
        Z7Appointment app = null;
        // A missing row yields null. Callers pass 0, from getEventIdFromSyncId, for sync ids they
        // do not know.
        uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));

        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        String syncId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    app = new Z7Appointment();
                    cursorToZ7Appointment(cursor, app, getContentResolver());
                    syncId = cursor.getString(cursor.getColumnIndexOrThrow("_sync_id"));
                }
            }
            finally {
                cursor.close();
            }
        }
        if (app == null) {
            return null;
        }

        String where = "event_id=" + id;
        Cursor c = getContentResolver().query(Z7CalendarContent.Reminders.CONTENT_URI, new String[] { "minutes" }, where, null,
                null);

        // Reminders are read again here and override what cursorToZ7Appointment set.
        app.setReminder(false);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    app.setReminder(true);
                    int minutes = c.getInt(c.getColumnIndex("minutes"));
                    // A stored -1 is reported as 15 minutes.
                    if (minutes == -1) {
                        minutes = 15;
                    }

                    app.setReminderMinutes(minutes);
                }
            }
            finally {
                c.close();
            }
        }

        // The Z7 time zone is kept in an extended property because eventTimezone holds only a zone
        // id; when present it replaces the zone derived from that id. Without it, all-day events
        // use the device zone.
        Z7Appointment unsupportedProps = (Z7Appointment) getExtendedProperty(id, Z7_UNSUPPORTED_PROPERTIES_NAME);

        if (unsupportedProps != null) {
            app.applyUpdates(unsupportedProps);
        } else if (app.isAllDay()) {
            app.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getDefault()));
        }

        // Exceptions and cancelled occurrences are separate rows whose ORIGINAL_EVENT holds this
        // event's sync id. They are looked up only for masters with a rule.
        if (app.hasRecurrenceRule() && syncId != null) {
            where = Z7CalendarContent.Events.ORIGINAL_EVENT + "=\"" + syncId + "\"";
            cursor = getContentResolver().query(Z7CalendarContent.Events.CONTENT_URI,
                    new String[] { "_id", "eventStatus", "originalInstanceTime", "dtstart" },
                    where, null, null);

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // Status 2 rows are the ones generateDeletedExceptions creates. They come
                        // back as deleted occurrences, not exceptions, and duplicates are skipped.
                        if (cursor.getInt(cursor.getColumnIndex("eventStatus")) == 2) {
                            Date recurId = utcToDate(cursor.getLong(cursor.getColumnIndex("originalInstanceTime")));
                            if (!app.hasDeletedOccurrences() || !app.isDeletedOccurrence(recurId)) {
                                app.addDeletedOccurrence(recurId);
                            }
                        } else {
                            // This read is recursive. The returned exception has a recurrence id,
                            // so it skips its own all-day conversion; the base all-day flag and
                            // zone must therefore be set before convertAllDayAppTime runs below.
                            Z7Appointment exception = getEvent(cursor.getInt(0));

                            exception.setBaseReccurAllDay(app.isAllDay());

                            // setting base reccurence timezone.
                            Z7TimeZone baseTimezone = app.getTimeZone();
                            
                            if (baseTimezone != null) {                         
                                exception.setBaseReccurTimezone(baseTimezone);
                                if (exception.isAllDay()) {
                                    exception.setTimeZone(baseTimezone);
                                }
                            }

                            convertAllDayAppTime(exception, false);

                            app.addException(exception);
                        }
                    }
                }
                finally {
                    cursor.close();
                }
            }
        }
        // Masters are converted last, after their exceptions. The meeting id is read only for
        // masters, matching addUnsupportedProperties.
        if (!app.hasRecurrenceId()) {
            getGlobalMeetingIdFromDb(id, app);
            convertAllDayAppTime(app, false);
        } 
        app.setCompleteObject();

        return app;
    }
    
    public byte[] getGlobalMeetingIdFromDb(int eventId, Z7Appointment app) {
        byte[] globalMeetingId = getExtendedPropertyByteArray(eventId, Z7_MEETING_ID_PROPERTY_NAME);
        // An empty array is reported as null and is not set on app.
        if (globalMeetingId != null && globalMeetingId.length > 0) {
            if (app != null) {
                app.setGlobalMeetingId(globalMeetingId);
            }
        } else {
            globalMeetingId = null;
        }
        return globalMeetingId;
    }

    /**
     * Reads the meeting participants of an event from the android calendar provider into the appointment.
     *
     * @param identifier identifier of the calendar event by which to retrieve the attendee list
     * @param appointment the appointment that receives organizer and attendees
     */
    public void getAttendees(Z7SyncItemIdentifier identifier, Z7Appointment appointment) {
    	int eventId = getEventIdFromSyncId(identifier.toNativeId());
    	getAttendees(eventId, appointment);
    }
    
    /**
     * Reads the meeting participants of an event from the android calendar provider into the appointment.
     *
     * @param eventId identifier of the calendar event by which to retrieve the attendee list
     * @param appointment the appointment that receives organizer and attendees
     */
    public void getAttendees(int eventId, Z7Appointment appointment) {
        String where = "event_id=" + eventId;

        Cursor cursor = getContentResolver().query(Z7CalendarContent.Attendees.CONTENT_URI, null, where, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Z7MeetingParticipant outItem = new Z7MeetingParticipant();
                    outItem.setDisplayName(cursor.getString(cursor.getColumnIndexOrThrow("attendeeName")));
                    outItem.setEmailAddress(cursor.getString(cursor.getColumnIndexOrThrow("attendeeEmail")));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("attendeeStatus"));
                    int z7Status = status;
                    // statuses 3 and 4 are swapped between Z7 and the calendar provider
                    switch (status) {
                        case 3:
                            z7Status = 4;
                            break;
                        case 4:
                            z7Status = 3;
                            break;
                        default:
                            break;
                    }
                    outItem.setStatus(z7Status);
                    // The type decides role 2 or 1 first. Relationship 2 then overrides it with
                    // role 0 and makes the row the organizer.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("attendeeType")) == 2) {
                        outItem.setRole(2);
                    } else {
                        outItem.setRole(1);
                    }
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("attendeeRelationship")) == 2) {
                        outItem.setRole(0);
                        appointment.setOrganizer(outItem);
                    } else {
                        appointment.addAttendee(outItem);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
    }

    /**
     * Gets the extended property.
     *
     * @param eventId the event id
     * @param key the key
     * @return the extended property
     */
    protected Object getExtendedProperty(int eventId, final String key) {
        byte[] data = getExtendedPropertyByteArray(eventId, key);
        Object o = null;
        try {
            o = DataSerializer.deSerialize(data);
        } catch (Exception e) {
            Z7Logger.e(TAG, "Deserialize error " + e);
        }
        return o;
    }

    public byte[] getExtendedPropertyByteArray(Z7SyncItemIdentifier identifier, final String key) {
        return getExtendedPropertyByteArray(getEventIdFromSyncId(identifier.toNativeId()), key);
    }

    /**
     * Gets the extended property byte array.
     *
     * @param eventId the event id
     * @param key the key
     * @return the extended property byte array
     */
    protected byte[] getExtendedPropertyByteArray(int eventId, final String key) {
        byte[] data = null;
        String where = "event_id=" + eventId + " and name=\"" + key + "\"";
        Cursor cursor = getContentResolver().query(Z7CalendarContent.ExtendedProperties.CONTENT_URI, new String[] { "value" },
                where, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String encodedData = cursor.getString(0);
                    // A value of four characters or fewer is treated as absent and gives null.
                    if (encodedData != null && encodedData.length() > 4) {
                        data = Base64.decode(encodedData);
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Converts the allday event times between the Android client DB format and
     * floating (UTC) time while keeping the original value of the time.
     *
     * @param app Z7Appointment
     * @param toFloatingTime true to convert to floating time, false to convert back
     */
    protected void convertAllDayAppTime(Z7Appointment app, boolean toFloatingTime) {
        if (app.isAllDay()) {
            // The zone used is the appointment's own, else its base recurrence zone, else the
            // device zone. Only all-day appointments are shifted here; the exception recurrence id
            // is handled for every appointment by convertExceptionRecurId.
            TimeZone eventTimeZone = TimeZone.getDefault();

            // Getting the TimeZone of the appointment.
            Z7TimeZone z7tz = app.getTimeZone();
            if (z7tz == null) {
                z7tz = app.getBaseReccurTimezone();
            }
            if (z7tz != null) {
                eventTimeZone = z7tz.getTimeZone(app.getStartTime());
            }
            TimeZone fromTimeZone;
            TimeZone toTimeZone;
            if (toFloatingTime) {
                fromTimeZone = eventTimeZone;
                toTimeZone = UTC_TIMEZONE;
            }
            else {
                fromTimeZone = UTC_TIMEZONE;
                toTimeZone = eventTimeZone;
            }
            // Start date
            Date startTime = app.getStartTime();
            if (startTime != null) {
                startTime.setTime(CalendarUtilities.transposeAllDayTime(startTime.getTime(), fromTimeZone, toTimeZone));
            }
            // End date
            Date endTime = app.getEndTime();
            if (endTime != null) {
                endTime.setTime(CalendarUtilities.transposeAllDayTime(endTime.getTime(), fromTimeZone, toTimeZone));
            }
            // deleted occurrences
            if (app.hasDeletedOccurrences()) {
                int rDatesCount = app.getNumberOfDeletedOccurrences();
                for (int i = 0; i < rDatesCount; i++) {
                    Date d = app.getDeletedOccurrence(i);
                    if (d != null) {
                        d.setTime(CalendarUtilities.transposeAllDayTime(d.getTime(), fromTimeZone, toTimeZone));
                    }
                }
            }
            // reccurence days
            if (app.hasRecurrenceDates()) {
                int rDatesCount = app.getNumberOfRecurrenceDates();
                for (int i = 0; i < rDatesCount; i++) {
                    Date d = app.getRecurrenceDate(i);
                    if (d != null) {
                        d.setTime(CalendarUtilities.transposeAllDayTime(d.getTime(), fromTimeZone, toTimeZone));
                    }
                }
            }
        }
        // Exceptions RecurId's.
        convertExceptionRecurId(app, toFloatingTime);
    }

    /**
     * Convert exception recur id.
     *
     * @param exp the exp
     * @param toFloatingTime the to floating time
     */
    protected void convertExceptionRecurId(Z7Appointment exp, boolean toFloatingTime) {
        // Only exceptions of an all-day series are shifted, using the base recurrence zone at the
        // instant of the recurrence id.
        if (exp.hasRecurrenceId() && exp.isBaseReccurAllDay()) {
            Date reccurId = exp.getRecurrenceId();
            if (reccurId != null) {
                // Applying the base recurrence timezone to the exception recurrence id if it exists.
                TimeZone baseTimeZone = TimeZone.getDefault();
                Z7TimeZone z7tz = exp.getBaseReccurTimezone();
                if (z7tz != null) {
                    baseTimeZone = z7tz.getTimeZone(reccurId);
                }
                TimeZone fromTimeZone;
                TimeZone toTimeZone;
                if (toFloatingTime) {
                    fromTimeZone = baseTimeZone;
                    toTimeZone = UTC_TIMEZONE;
                }
                else {
                    fromTimeZone = UTC_TIMEZONE;
                    toTimeZone = baseTimeZone;
                }
                reccurId.setTime(CalendarUtilities.transposeAllDayTime(reccurId.getTime(), fromTimeZone, toTimeZone));
            }
        }
    }

    /**
     * Notifies the provider completion of delivery of data received; no action.
     *
     * @param folderIdentifier the specified folder identifier
     * @param identifier        the specified sync item identifier
     * @param item              the sync item
     * @param error             indicates data delivery result
     * @return returns the flag indicating if item data delivered by calling provider
     */
    @Override
    public boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItem item, Z7Result error) {
        Z7Logger.v(TAG, "itemDataDeliveryNotification:" + identifier +  ", item=" + SensitiveDataPrinter.getMasked(item) + ", folderIdentifier=" +  folderIdentifier + ", error=" + error);
        boolean result = true;
        // Returning false for a failed result makes the item eligible to be sent again.
        if (error != null && Z7Result.Z7_FAILED(error)) {
            Z7Logger.d(TAG, "Should be resent");
            result = false;
        }

        return result;
    }
    
    @Override
    public void packageDataDeliveryNotification(short packageType, Object token, Z7Result error) {
    	// no action    	
    }

    /**
     * Z7Result resetData()
     *
     * Delete all data from device which belongs to Z7
     *
     * @return Z7Result  indicating success of the operation.
     */
    @Override
    public Z7Result resetData() {
        // Folder mappings are cleared first, then the native calendars. The precreated calendar is
        // created again only when multi-calendar sync is off.
        clearCalendarFolders(); 
        
        Z7Result res = deleteDataStore();

        // re-create the precreated calendar as needed
        createPrecreatedCalendarIfNeeded();
        
        return res;
    }

    /**
     * Update item, by replacing Android calendar event with newly build
     *
     * @param folderIdentifier the specified folder identifier
     * @param identifier the specified sync item identifier
     * @param itemData the new data item
     * @param newFolderIdentifier the output folder identifier
     * @param newIdentifier the output item identifier
     * @param newChangeKey the output item change key
     * @return Z7Result indicating success of the operation
     */
    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier, Z7SyncItemData itemData,
            Z7SyncFolderIdentifier newFolderIdentifier, Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {

        Z7Appointment z7appt = new Z7Appointment(itemData);
        int oldCalendarId;
        int newCalendarId;

        // oldCalendarId is used only to detect a move; the update always targets newCalendarId.
        if (folderIdentifier != null) {
            int folderNativeId = Integer.parseInt(folderIdentifier.toNativeId());
            oldCalendarId = getCalendarIdFromNativeId(folderNativeId);
        } else {
            oldCalendarId = getPrecreatedCalendarId();
        }

        // a) if we have a new parent folder identifier figure out new calendar
        // id
        // b) if we don't have a new folder identifier the calendar id stays
        // same
        // (no matter if you don't have a folder identifier or you have and it
        // stays same)
        if (newFolderIdentifier != null) {
            int newParentFolderNativeId = Integer.parseInt(newFolderIdentifier.toNativeId());
            newCalendarId = getCalendarIdFromNativeId(newParentFolderNativeId);
        } else {
            newCalendarId = oldCalendarId;
        }

        String syncId = ((SDSyncItemIdentifier) identifier).toNativeId();
        Z7Result res = doUpdateItem(z7appt, newCalendarId, syncId);
        
        // doUpdateItem returns only Z7_OK or Z7_E_FAIL.
        if(res != Z7Result.Z7_E_FAIL)
        {
	        // A new identifier is returned only when the event moved to another calendar; its
	        // parent becomes that calendar's native id.
	        if (newIdentifier != null && oldCalendarId != newCalendarId) {
	            SDSyncItemIdentifier newSyncId = (SDSyncItemIdentifier) identifier.clone();
	            newSyncId.setParentFolderId(getNativeIdFromCalendarId(newCalendarId));
	            newIdentifier[0] = newSyncId;
	        }
	        if (newChangeKey != null) {
	            newChangeKey[0] = createChangeKey(z7appt);
	        }        
	        res = Z7Result.Z7_OK;
        }

        return res;
    }

    /**
     * Do update item.
     *
     * @param z7appt the z7appt
     * @param calendarId the calendar id
     * @param syncId the sync id
     * @return the z7 result
     */
    protected Z7Result doUpdateItem(Z7Appointment z7appt, int calendarId, String syncId) {
        ContentValues eventValues = z7AppointmentToCV(z7appt, calendarId, syncId);
        int uid = getEventIdFromSyncId(syncId);
        Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(uid));
        uri = prepareUriParameter(uri);
        Z7Result res = Z7Result.Z7_E_FAIL;
        // 0 means no event has this sync id, and the item is not recreated.
        if (uid != 0) {
            if (getContentResolver().update(uri, eventValues, null, null) != 0) {
                // Reminders are always replaced. Attendees and exceptions are replaced only when
                // the new data has them, so missing fields keep the existing rows.
                deleteReminder(uid);
                addReminder(z7appt, uid);
                if (z7appt.hasAttendees()) {
                    deleteAttendees(uid);
                    createAttendees(z7appt, uid);
                }

                if (z7appt.hasExceptions()) {
                    deleteExceptions(syncId);
                    createExceptions(z7appt, calendarId, syncId);
                }

                if (userIsOrganizer(z7appt)) {
                    updateMeetingMetaData(uid, z7appt);
                }
                
                if (z7appt.hasGlobalMeetingId()) {
                    updateMeetingIdData(uid, z7appt);
                }                
                // The color follows the appointment only in single-calendar mode.
                if(z7appt.hasColor() && !accountSupportsMultiCalendarSync())
                {
                	updatePrecreatedCalendarColor(z7appt.getColor(), calendarId);
                }                
                clearDirtyFlag(uri, null);
                res  = Z7Result.Z7_OK;
            }
        }
        return res;
    }

    /**
     * Whether the account has the folders feature enabled for calendar sync.
     * 
     * @return true, if successful
     */
    protected boolean accountSupportsMultiCalendarSync() {
        // The "folders" extra feature decides, throughout this class, between one precreated
        // calendar and one calendar per folder.
        return m_account.isExtraFeatureAvailable("folders", Z7Constants.Z7_CONTENT_ID_CALENDAR);
    }

    /**
     * Sets the color of the predefined calendar programmatically (only if
     * calendar color is different)
     *
     * @param color Z7Appointment color
     * @param calendarId Calendar where to set the color
     */
    protected void updatePrecreatedCalendarColor(String color, int calendarId) {
		Cursor c = null;
		try {
			Uri uri = Z7CalendarContent.Calendars.CONTENT_URI;
			// An unparsable color falls back to DEFAULT_CALENDAR_COLOR.
			int newColor = mapCalendarColorFromZ7ToDb(color);

			// The row changed is the one precreatedCalendarSelection finds; calendarId appears
			// only in the log. A null color column counts as different.
			String selection = precreatedCalendarSelection();
			c = getContentResolver().query(uri,
					new String[] { 
						"_id",
						Z7CalendarContent.Calendars.COLOR }, 
					selection, null, null);
			if (c != null && c.moveToFirst()) {
				boolean calendarColorIsDifferent = c.isNull(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.COLOR))
						|| c.getInt(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.COLOR)) != newColor;
				if (calendarColorIsDifferent) {
					ContentValues calendarValues = new ContentValues();
					calendarValues.put(Z7CalendarContent.Calendars.COLOR, newColor);                
					long id = c.getInt(c.getColumnIndexOrThrow("_id"));
					uri = ContentUris.withAppendedId(uri, id);
					getContentResolver().update(prepareUriParameter(uri), calendarValues, null, null);
					Z7Logger.d(TAG, "Color of calendar " + calendarId + " changed to " + Integer.toHexString(newColor));                
				}
			}                
		} 
		catch (Exception e) {
			Z7Logger.e(TAG, "Failed to update calendar color", e);
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
    }

    /**
     *  Converts Appointment object into Android calendar object to be stored
     *  into Android calendar content provider.
     *  
     *
     * @param app the app
     * @param localCalendarId the local calendar id
     * @param syncId the sync id
     * @return the content values
     */
    protected ContentValues z7AppointmentToCV(Z7Appointment app, int localCalendarId, String syncId) {

        // Times are moved to floating form for the provider. The call at the end of this method
        // moves them back, so the two calls must stay paired and nothing may return in between.
        convertAllDayAppTime(app, true);
        ContentValues values = new ContentValues();
        values.put("calendar_id", localCalendarId);
        values.put(Z7CalendarContent.Events._SYNC_DIRTY, 0);
        if (!Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            values.put(Z7CalendarContent.Events._SYNC_ACCOUNT, mSyncAccount.name);
            values.put(Z7CalendarContent.Events._SYNC_ACCOUNT_TYPE, mSyncAccount.type);
        }

        // Recurrence exceptions have and ORIGINAL_ID instead of SYNC_ID
        if (app.hasRecurrenceId()) {
            // Exception rows are linked to their master only through ORIGINAL_EVENT, set to the
            // master's sync id, plus originalInstanceTime. They never get a _sync_id of their own.
            values.put(Z7CalendarContent.Events.ORIGINAL_EVENT, syncId);
            values.put("originalInstanceTime", app.getRecurrenceId().getTime());
        } else {
            values.put("_sync_id", syncId);
        }

        // Attributes
        values.put("title", app.getSummary());
        values.put("description", app.getDescription());
        values.put("eventLocation", app.getLocation());

        String timeZone = mapTimeZone(app);
        values.put("eventTimezone", timeZone);

        // durations
        values.put("duration", formatDuration(app.getDuration(), app.isAllDay()));

        // start
        values.put("dtstart", app.getStartTime().getTime());

        // If we have a recurrence rule then DTEND is left out
        if (!app.hasRecurrenceRule() && !app.hasRecurrenceDates()) {
            // dtend is left out for recurring events. The provider then works from duration, which
            // is always written above.
            values.put("dtend", app.getEndTime().getTime());
        }

        // All day event?
        values.put("allDay", app.isAllDay() ? 1 : 0);

        // Type
        if (app.hasType()) {
            switch (app.getType()) {
                case 0:
                    // Type maps to visibility as 0→3, 1→2, 2→1 and anything else→0.
                    // cursorToZ7Appointment reads 0 back as type 0, so types outside 0..2 do not
                    // round-trip.
                    values.put(Z7CalendarContent.Events.VISIBILITY, 3);
                    break;
                case 1:
                    values.put(Z7CalendarContent.Events.VISIBILITY, 2);
                    break;
                case 2:
                    values.put(Z7CalendarContent.Events.VISIBILITY, 1);
                    break;
                default:
                    values.put(Z7CalendarContent.Events.VISIBILITY, 0);
                    break;
            }
        }

        // Busy types 0 and 1 both become transparency 0, which reads back as 0, so busy type 1 is
        // not preserved. Transparency is written only before Honeycomb.
        if (app.hasBusyType() && !Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            // translating the type busy or not
            switch (app.getBusyType()) {
                case 0:
                    values.put("transparency", 0);
                    break;
                case 1:
                    values.put("transparency", 0);
                    break;
                case 2:
                    values.put("transparency", 1);
                    break;
                default:
                    values.put("transparency", 0);
                    break;
            }

        }

        // Recurrence information
        if (app.hasRecurrenceRule()) {
            values.put("rrule", formatRule(app.getRecurrenceRule()));
            if (app.hasDeletedOccurrences()) {
                StringBuilder s = new StringBuilder();
                int rDatesCount = app.getNumberOfDeletedOccurrences();
                for (int i = 0; i < rDatesCount; i++) {
                    if (i > 0) {
                        s.append(",");
                    }
                    s.append(formatDate(app.getDeletedOccurrence(i)));
                }
                values.put("exdate", s.toString());
            }
        } else if (app.hasRecurrenceDates()) {
            StringBuilder s = new StringBuilder();
            int rDatesCount = app.getNumberOfRecurrenceDates();
            for (int i = 0; i < rDatesCount; i++) {
                if (i > 0) {
                    s.append(",");
                }
                s.append(formatDate(app.getRecurrenceDate(i)));
            }
            values.put("rdate", s.toString());
        }
        // Explicit nulls clear an earlier rule or earlier dates when an updated event no longer
        // recurs.
        if (!values.containsKey("rdate")) {
            values.put("rdate", (String) null);
        }
        if (!values.containsKey("rrule")) {
            values.put("rrule", (String) null);
        }
        // Reminder
        if (app.hasReminder() && app.hasReminderMinutes() && app.isReminderSet()) {
            values.put("hasAlarm", 1);
        }
        // Has attendees?
        values.put("hasAttendeeData", app.hasAttendees() ? 1 : 0);
        if (app.getOrganizer() != null) {
            values.put("organizer", app.getOrganizer().getEmailAddress());
        }
        // Event status
        if (app.hasStatus()) {
            // Status is swapped as Z7 0↔provider 1 and 1↔0, with 2 kept as 2. Other values leave
            // eventStatus unset. cursorToZ7Appointment applies the inverse.
            switch (app.getStatus()) {
                case 0:
                    values.put("eventStatus", 1);
                    break;
                case 1:
                    values.put("eventStatus", 0);
                    break;
                case 2:
                    values.put("eventStatus", 2);
                    break;
            }
        }

        convertAllDayAppTime(app, false);

        return values;
    }

    /**
     * Generate deleted exceptions.
     *
     * @param app the app
     */
    protected void generateDeletedExceptions(Z7Appointment app) {
        if (app.hasDeletedOccurrences()) {
            int rDatesCount = app.getNumberOfDeletedOccurrences();
            for (int i = 0; i < rDatesCount; i++) {
                Date recurId = app.getDeletedOccurrence(i);
                if (recurId != null) {
                    Z7Appointment ex = new Z7Appointment();
                    ex.setRecurrenceId(recurId);
                    ex.setSummary(app.getSummary());
                    ex.setStartTime(recurId);
                    ex.setDuration(app.getDuration());
                    ex.setAllDay(app.isAllDay());
                    // Status 2 becomes provider eventStatus 2 through z7AppointmentToCV, and
                    // getEvent reads that back as a deleted occurrence. The start time is the
                    // recurrence id itself.
                    ex.setStatus(2);
                    app.addException(ex);
                }
            }
        }
    }

    /**
     * Adds the reminder.
     *
     * @param app the app
     * @param eventId the event id
     */
    protected void addReminder(Z7Appointment app, int eventId) {
        // These are the same three conditions z7AppointmentToCV uses to set hasAlarm.
        if (app.hasReminder() && app.isReminderSet() && app.hasReminderMinutes()) {
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("method", 1);
            values.put("minutes", app.getReminderMinutes());
            getContentResolver().insert(Z7CalendarContent.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * Read reminder.
     *
     * @param app the app
     * @param eventId the event id
     */
    protected void readReminder(Z7Appointment app, int eventId) {
        if (app.hasReminder() && app.isReminderSet() && app.hasReminderMinutes()) {
            ContentValues values = new ContentValues();
            values.put("event_id", eventId);
            values.put("method", 1);
            values.put("minutes", app.getReminderMinutes());
            getContentResolver().insert(Z7CalendarContent.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * Delete reminder.
     *
     * @param eventId the event id
     */
    protected void deleteReminder(int eventId) {
        getContentResolver().delete(Z7CalendarContent.Reminders.CONTENT_URI, "event_id=" + eventId, null);
    }

    /**
     * Delete attendees.
     *
     * @param eventId the event id
     */
    protected void deleteAttendees(int eventId) {
        getContentResolver().delete(Z7CalendarContent.Attendees.CONTENT_URI, "event_id=" + eventId, null);
    }

    /**
     * Converts a UTC time in milliseconds to a date truncated to the minute.
     *
     * @param t the t
     * @return the date
     */ 
    protected static Date utcToDate(long t) {
        // Truncates toward zero to whole minutes. Example: 90061234 ms becomes 90060000. Negative
        // times round toward 1970, not down.
        return new Date(t / 60000 * 60000);
    }

    /**
     * Format rule.
     *
     * @param rr the rr
     * @return the string
     */
    public static String formatRule(Z7RecurrenceRule rr) {
        return formatRule(rr, false);
    }

    /**
     * Format rule.
     *
     * @param rr the rr
     * @param useBySetPos the use by set pos
     * @return the string
     */
    public static String formatRule(Z7RecurrenceRule rr, boolean useBySetPos) {
        StringBuilder s = new StringBuilder();
        s.append("FREQ=");
        // Frequencies outside 0..3 add nothing after "FREQ=", and WKST is written only for weekly
        // rules.
        switch (rr.getFrequency()) {
            case 0:
                s.append("DAILY");
                break;
            case 1:
                s.append("WEEKLY");
                s.append(";WKST=");
                s.append(Z7WeekDayToString(rr.getFirstDayOfWeek()));
                break;
            case 2:
                s.append("MONTHLY");
                break;
            case 3:
                s.append("YEARLY");
                break;
        }

        // UNTIL is clamped by getUntilDate. UNTIL and COUNT are both written when the rule has
        // both.
        if (rr.hasUntil() && rr.getUntil() != null) {
            s.append(";UNTIL=");
            s.append(formatDate(getUntilDate(rr)));
        }
        if (rr.hasCount()) {
            s.append(";COUNT=");
            s.append(rr.getCount());
        }
        if (rr.hasInterval()) {
            s.append(";INTERVAL=");
            s.append(rr.getInterval());
        }
        boolean daysAppended = false;
        if (rr.getDayOfWeekMask() != 0) {
            short dowMask = rr.getDayOfWeekMask();
            s.append(";BYDAY=");
            // Bit i of the mask is day i in Z7WeekDayToString numbering, 0 = SU through 6 = SA.
            // Example: weekly, first day 1, interval 2 and mask 0b1010 give
            // "FREQ=WEEKLY;WKST=MO;INTERVAL=2;BYDAY=MO,WE".
            for (short i = 0; i < 7; i++) {
                if (((dowMask >> i) & 1) != 0) {
                    if (daysAppended) {
                        s.append(',');
                    }
                    // Without useBySetPos, the instance number prefixes every listed day, so
                    // instance 2 with mask 0b100 gives "BYDAY=2TU". With useBySetPos, the same
                    // rule becomes "BYDAY=TU;BYSETPOS=2".
                    if (!useBySetPos && rr.hasDayInstanceNumber()) {
                        s.append(rr.getDayInstanceNumber());
                    }
                    s.append(Z7WeekDayToString(i));
                    daysAppended = true;
                }
            }
        }

        // An instance number with no days in the mask is always written as BYSETPOS.
        if (rr.hasDayInstanceNumber() && (useBySetPos || !daysAppended)) {
            s.append(";BYSETPOS=");
            s.append(rr.getDayInstanceNumber());
        }

        if (rr.hasByMonthDay()) {
            s.append(";BYMONTHDAY=");
            s.append(rr.getByMonthDay());
        }

        if (rr.hasByMonth()) {
            s.append(";BYMONTH=");
            s.append(rr.getByMonth());
        }

        return s.toString();
    }

    /**
     * Gets the until date.
     *
     * @param rr the rr
     * @return the until date
     */
    protected static Date getUntilDate(Z7RecurrenceRule rr) {
        Date untilDate = rr.getUntil();
        if (isDateAfterCalendarMaxDate(untilDate)) {
            untilDate = getMaxUntilDate();
        }
        return untilDate;
    }

    /**
     * Checks if is date after calendar max date.
     *
     * @param date the date
     * @return true, if is date after calendar max date
     */
    protected static boolean isDateAfterCalendarMaxDate(Date date) {
        final Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTime(date);
        // The year is taken in UTC, so any instant from the start of 2038 UTC is clamped.
        return c.get(Calendar.YEAR) > MAXIMAL_YEAR;
    }

    /**
     * Gets the max until date.
     *
     * @return the max until date
     */
    protected static Date getMaxUntilDate() {
        final Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Only year, month and day are set, so the time of day comes from the moment the calendar
        // was created. Month 11 is December.
        c.set(Calendar.YEAR, MAXIMAL_YEAR);
        c.set(Calendar.MONTH, 11);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }

    /**
     * Format date.
     *
     * @param date the date
     * @return the string
     */
    protected static String formatDate(Date date) {
        // Always formatted as an RFC 2445 date-time in UTC, whatever the event zone is.
        Time t = new Time("UTC");
        t.set(date.getTime());
        return t.format2445();
    }

    /**
     * Parses the date.
     *
     * @param s the s
     * @return the date
     */
    protected static Date parseDate(String s) {
        Date date;
        Time time = new Time();
        if (!TextUtils.isEmpty(s)) {
            // The result is truncated to the minute like every other provider time read here. Null
            // or empty input gives null.
            time.parse(s);
            date = utcToDate(time.toMillis(false));            
        }
        else {
            date = null;
        }
        return date;
    }
    
    /**
     * Parses the rule.
     *
     * @param s the s
     * @return the Z7 recurrence rule
     */
    public static Z7RecurrenceRule parseRule(String s) {
        Z7RecurrenceRule rule;
        if (s == null || s.length() == 0) {
            rule = null;
        } else {
            // Always split rules into separate words
            rule = new Z7RecurrenceRule();
            // Parts without '=' or with an empty value are skipped. A FREQ other than the four
            // known words rejects the whole rule with null. Numeric fields that fail
            // Short.parseShort throw NumberFormatException to the caller.
            String[] props = s.split(";");

            for (String prop : props) {
                int valueStart = prop.indexOf('=');
                if (valueStart < 0 || valueStart == prop.length() - 1) {
                    continue;
                }
                String nameStr = prop.substring(0, valueStart);
                String valueStr = prop.substring(valueStart + 1);

                if (nameStr.equals("FREQ")) {
                    if (valueStr.equals("DAILY")) {
                        rule.setFrequency(0);
                    } else if (valueStr.equals("WEEKLY")) {
                        rule.setFrequency(1);
                    } else if (valueStr.equals("MONTHLY")) {
                        rule.setFrequency(2);
                    } else if (valueStr.equals("YEARLY")) {
                        rule.setFrequency(3);
                    } else {
                        return null; // unknown recurrency type
                    }
                } else if (nameStr.equals("WKST")) {
                    // Week start
                    rule.setFirstDayOfWeek(StringToZ7WeekDay(valueStr));

                } else if (nameStr.equals("UNTIL") && !TextUtils.isEmpty(valueStr)) {
                    // UNTIL is the end of recurrence date stamp; 19700101 is ignored.
                	if(!"19700101".equals(valueStr))
                		rule.setUntil(parseDate(valueStr));
                } else if (nameStr.equals("COUNT")) {
                    // COUNT of recurrences
                    rule.setCount(Short.parseShort(valueStr));

                } else if (nameStr.equals("INTERVAL")) {
                    // The difference between recurrences
                    rule.setInterval(Short.parseShort(valueStr));

                } else if (nameStr.equals("BYDAY")) {
                    // Week days, optionally prefixed with the day instance
                    // number in the month.
                    short dowMask = 0;

                    String[] days = valueStr.split(",");
                    for (String day : days) {
                        // A prefix before the two-letter day is the instance number. "2TU" sets 2
                        // and bit 2 (mask 4); "-1FR" sets -1 and bit 5 (mask 32). With several
                        // prefixed days, only the last prefix is kept. An unknown day code maps to
                        // bit 0 (SU).
                        if (day.length() > 2) {
                            short dayNum = Short.parseShort(day.substring(0, day.length() - 2));
                            day = day.substring(day.length() - 2);
                            rule.setDayInstanceNumber(dayNum);
                        }
                        dowMask |= 1 << StringToZ7WeekDay(day);
                    }
                    rule.setDayOfWeekMask(dowMask);
                } else if (nameStr.equals("BYMONTH")) {
                    rule.setByMonth(Short.parseShort(valueStr));
                } else if (nameStr.equals("BYMONTHDAY")) {
                    rule.setByMonthDay(Short.parseShort(valueStr));
                } else if (nameStr.equals("BYSETPOS")) {
                    // BYSETPOS shares its field with the BYDAY prefix, so whichever is parsed last
                    // wins.
                    rule.setDayInstanceNumber(Short.parseShort(valueStr));
                }
            }
        }

        return rule;

    }

    /**
     * Map time zone.
     *
     * @param app the app
     * @return the string
     */
    protected String mapTimeZone(Z7Appointment app) {
        // An appointment without its own zone falls back to the base recurrence zone, which
        // createExceptions and getEvent set on exceptions.
        Z7TimeZone timeZone = app.getTimeZone();
        if (timeZone == null) {
            timeZone = app.getBaseReccurTimezone();
        }

        String currtzid = Time.getCurrentTimezone();

        TimeZone tz = TimeZone.getTimeZone(currtzid);

        if (timeZone != null && !timeZoneMatchesZ7TimeZone(tz, timeZone)) {
            // Only zones with the same raw offset are candidates, and the first one that passes
            // timeZoneMatchesZ7TimeZone wins. If none match, the device zone id is returned
            // unchanged.
            String[] tzids = TimeZone.getAvailableIDs(-timeZone.getStandardBias() * 60 * 1000);
            for (String tzid : tzids) {
                TimeZone timezone = TimeZone.getTimeZone(tzid);
                if (timeZoneMatchesZ7TimeZone(timezone, timeZone)) {
                    currtzid = tzid;
                    break;
                }
            }
        }

        return currtzid;
    }

    /**
     * Time zone matches z7 time zone.
     *
     * @param tz the tz
     * @param z7tz the z7tz
     * @return true, if successful
     */
    protected boolean timeZoneMatchesZ7TimeZone(TimeZone tz, Z7TimeZone z7tz) {
        boolean matches = true;

        // This is the inverse of timeZoneToZ7TimeZone. The raw offset must equal -standardBias
        // minutes, DST use must agree with a non-zero daylight start month, and DST savings must
        // equal standardBias - daylightBias minutes. Example: biases -120 and -180 match a
        // UTC+02:00 zone with 3600000 ms savings. Transition dates are not compared.
        if (tz.getRawOffset() != -(z7tz.getStandardBias() * 60 * 1000) || tz.useDaylightTime() != (z7tz.getDaylightStartMonth() != 0)) {
            matches = false;
        } else {
            int z7DstBias = (z7tz.getStandardBias() - z7tz.getDaylightBias()) * 60 * 1000;
            if (tz.useDaylightTime() && tz.getDSTSavings() != z7DstBias) {
                matches = false;
            }
        }

        return matches;
    }

    /**
     * Time zone to z7 time zone.
     *
     * @param tz the tz
     * @return the z7 time zone
     */
    public static Z7TimeZone timeZoneToZ7TimeZone(TimeZone tz) {
        // A bias is the number of minutes to add to local time to get UTC, i.e. the negated raw
        // offset. Example: UTC+02:00 gives stdBias -120; with one hour of DST savings, dstBias =
        // -120 - 60 = -180.
        short stdBias = (short) (-tz.getRawOffset() / 60 / 1000);
        if (tz.useDaylightTime()) {
            short dstBias = (short) (stdBias - (tz.getDSTSavings() / 60 / 1000));
            short[] dstStartDayOfMonth = new short[2];
            short dstStartMonth = 0;
            short dstStartHour = 2;
            short dstStartMinute = 0;

            short[] stdStartDayOfMonth = new short[2];
            short stdStartMonth = 0;
            short stdStartHour = 3;
            short stdStartMinute = 0;

            Calendar cal = Calendar.getInstance(tz);
            int year = cal.get(Calendar.YEAR);
            // Only the current year in tz is examined, and the months found are used for every
            // year.
            cal.set(year, 0, 1, 0, 1);
            boolean prevMonthInDst = cal.getTimeZone().inDaylightTime(cal.getTime());
            // Each probe is at 00:01 on the 1st of a month. A state change between two probes
            // means the switch happened in the previous month, so the 0-based index stored here
            // equals the 1-based number of the transition month. Example: DST off at the probe for
            // index 2 and on at index 3 stores 3, the third month.
            for (int month = 1; month < 12; month++) {
                cal.set(Calendar.MONTH, month);
                boolean nowInDst = cal.getTimeZone().inDaylightTime(cal.getTime());
                if (nowInDst & !prevMonthInDst) {
                    dstStartMonth = (short) month;
                } else if (!nowInDst && prevMonthInDst) {
                    stdStartMonth = (short) month;
                }
                if (dstStartMonth != 0 && stdStartMonth != 0) {
                    break;
                }
                prevMonthInDst = nowInDst;
            }

            if (dstStartMonth == 0 && stdStartMonth == 0) {
                // No DST transition was found during the year
                return new Z7TimeZone(stdBias);
            }
            // This calculation assumes there's no timezones that have different
            // daylight saving start and stop dates on different years.
            getDstTransitionInMonth(true, cal, dstStartMonth, dstStartDayOfMonth);
            getDstTransitionInMonth(false, cal, stdStartMonth, stdStartDayOfMonth);

            return new Z7TimeZone(stdBias, stdStartMonth, stdStartDayOfMonth[0], stdStartDayOfMonth[1], stdStartHour, stdStartMinute, dstBias, dstStartMonth,
                    dstStartDayOfMonth[0], dstStartDayOfMonth[1], dstStartHour, dstStartMinute);
        }
        return new Z7TimeZone(stdBias);

    }

    /**
     * Get the month number of transition to/from dst and the day of week when
     * the transition occurs.
     *
     * @param toDst
     *            Indicates the transition to DST if true or transition from DST
     *            if false
     * @param cal
     *            Calendar object initialized with a timezone
     * @param month
     *            Month when the transition takes place
     * @param dayOfMonth
     *            [0] will be set to the week of the month, [1] will be set to the day of week
     */
    protected static void getDstTransitionInMonth(boolean toDst, Calendar cal, short month, short[] dayOfMonth) {
        // month is 1-based (see timeZoneToZ7TimeZone), so month - 1 is the java.util.Calendar
        // index of the month in which the transition happens.
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DATE, 1);
        long beginningOfMonth = cal.getTime().getTime();

        // binary search for the transition day
        int lowDay = 0;
        int highDay = 31;
        while (highDay - lowDay > 1) {
            int day = (lowDay + highDay) / 2;
            // Probes are whole days from the first of the month, at the time of day already set on
            // cal (00:01, from timeZoneToZ7TimeZone). lowDay is taken to be on the old side of the
            // transition and highDay on the new side, and the loop ends with highDay = lowDay + 1.
            Date d = new Date(beginningOfMonth + (day * 60 * 60 * 24 * 1000L));
            if (cal.getTimeZone().inDaylightTime(d) == toDst) {
                highDay = day;
            } else {
                lowDay = day;
            }
        }
        // lowDay is the offset of the last probe before the switch. For a transition later than
        // 00:01 local time, that probe falls on the transition day itself.
        cal.setTime(new Date(beginningOfMonth + (lowDay * 60 * 60 * 24 * 1000L)));

        // Stored as 0 = Sunday through 6 = Saturday, the same numbering Z7WeekDayToString uses.
        dayOfMonth[1] = (short) (cal.get(Calendar.DAY_OF_WEEK) - 1);
        short dowin = (short) cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
        // A fourth occurrence is reported as 5 when the same weekday one week later falls outside
        // the month, so 5 stands for the last such weekday. A Java -1 is mapped to 5 as well.
        // Example: a transition on the second Sunday gives [2, 0], and one on the fourth Sunday of
        // a month with no fifth Sunday gives [5, 0].
        if (dowin == 4) {
            cal.add(Calendar.DAY_OF_MONTH, 7);
            if (cal.get(Calendar.MONTH) != month - 1) {
                dowin = 5;
            }
        }
        dowin = dowin == -1 ? 5 : dowin;
        dayOfMonth[0] = dowin;

    }

    /**
     * Z7 week day to string.
     *
     * @param day the day
     * @return the string
     */
    protected static String Z7WeekDayToString(short day) {
        String s;
        // 0 = SU through 6 = SA; values outside 0..6 also give SU.
        switch (day) {
            case 1: // MO
                s = "MO";
                break;
            case 2:
                s = "TU";
                break;
            case 3:
                s = "WE";
                break;
            case 4:
                s = "TH";
                break;
            case 5:
                s = "FR";
                break;
            case 6:
                s = "SA";
                break;
            case 0: // SU
            default:
                s = "SU";
        }
        return s;
    }

    /**
     * String to z7 week day.
     *
     * @param day the day
     * @return the short
     */
    protected static short StringToZ7WeekDay(String day) {
        // Inverse of Z7WeekDayToString; any unknown code gives 0 (SU).
        return day.equals("MO") ? (short) 1 : (day.equals("TU") ? (short) 2 : (day.equals("WE") ? (short) 3 :
                (day.equals("TH") ? (short) 4 : (day.equals("FR") ? (short) 5 : (day.equals("SA") ? (short) 6 : (short) 0))))); // SU
    }

    /**
     * Cursor to z7 appointment.
     *
     * @param cursor the cursor
     * @param app the app
     * @param cr the cr
     */
    public void cursorToZ7Appointment(Cursor cursor, Z7Appointment app, ContentResolver cr) {
        // summary
        int columnIndex = cursor.getColumnIndex("title");
        String strTemp = cursor.getString(columnIndex);
        // Null text columns become empty strings.
        if (strTemp == null) {
            strTemp = "";
        }
        app.setSummary(strTemp);

        // description
        columnIndex = cursor.getColumnIndex("description");
        strTemp = cursor.getString(columnIndex);
        if (strTemp == null) {
            strTemp = "";
        }
        app.setDescription(strTemp);

        // location
        columnIndex = cursor.getColumnIndex("eventLocation");
        strTemp = cursor.getString(columnIndex);
        if (strTemp == null) {
            strTemp = "";
        }
        app.setLocation(strTemp);

        // status
        columnIndex = cursor.getColumnIndex("eventStatus");
        if (!cursor.isNull(columnIndex)) {
            int nativeStatus = cursor.getInt(columnIndex);
            // Inverse of the status mapping in z7AppointmentToCV. Unknown provider values leave
            // the appointment status unset.
            switch (nativeStatus) {
                case 0:
                    app.setStatus(1);
                    break;
                case 1:
                    app.setStatus(0);
                    break;
                case 2:
                    app.setStatus(2);
                    break;
                // default not changed
            }
        }
        
        updateMeetingStatus(app, cursor);

        columnIndex = cursor.getColumnIndex("dtstart");
        app.setStartTime(utcToDate(cursor.getLong(columnIndex)));

        // all day
        columnIndex = cursor.getColumnIndex("allDay");
        app.setAllDay(cursor.getInt(columnIndex) == 1);

        // timezone
        columnIndex = cursor.getColumnIndex("eventTimezone");
        // An unknown zone id yields GMT from TimeZone.getTimeZone.
        app.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(cursor.getString(columnIndex))));

        // visibility
        columnIndex = cursor.getColumnIndex(Z7CalendarContent.Events.VISIBILITY);
        // Visibility maps to type as 1→2, 2→1, and 3 or anything else→0.
        switch (cursor.getInt(columnIndex)) {
            case 1:
                app.setType(2);
                break;
            case 2:
                app.setType(1);
                break;
            case 3:
                app.setType(0);
                break;
            default:
                app.setType(0);
                break;
        }

        if (!Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            // transparency
            columnIndex = cursor.getColumnIndex("transparency");
            // Transparency 1 reads as busy type 2; every other value reads as 0.
            switch (cursor.getInt(columnIndex)) {
                case 0:
                    app.setBusyType(0);
                    break;
                case 1:
                    app.setBusyType(2);
                    break;
                default:
                    app.setBusyType(0);
            }
        }

        // originalInstanceTime
        columnIndex = cursor.getColumnIndex("originalInstanceTime");
        long recId = cursor.getLong(columnIndex);
        // 0 means the row is not an exception; any non-zero value makes it one.
        if (recId != 0) {
            app.setRecurrenceId(utcToDate(recId));
        }

        // rrule
        columnIndex = cursor.getColumnIndex("rrule");
        Z7RecurrenceRule z7rule = parseRule(cursor.getString(columnIndex));
        if (z7rule != null) {
            app.setRecurrenceRule(z7rule);
        }

        // recurence Days
        columnIndex = cursor.getColumnIndex("rdate");
        String recDates = cursor.getString(columnIndex);
        if (recDates != null) {
            String[] dateStrings = recDates.split(",");
            for (String dateString : dateStrings) {
                app.addRecurrenceDate(parseDate(dateString));
            }
        }
        // Exception dates are read only for recurring rows.
        if (!app.hasRecurrenceRule() && !app.hasRecurrenceDates()) {
            app.setRecurring(false);
        } else {
            app.setRecurring(true);
            // exdate
            columnIndex = cursor.getColumnIndex("exdate");
            strTemp = cursor.getString(columnIndex);
            if (strTemp != null) {
                String[] dateStrings = strTemp.split(",");
                for (String dateString : dateStrings) {
                    app.addDeletedOccurrence(parseDate(dateString));
                }
            }
        }

        int durationIndex = cursor.getColumnIndex("duration");
        int dtendIndex = cursor.getColumnIndex("dtend");
        // Duration is used for recurring rows or when there is no dtend; otherwise dtend is used.
        // A row with neither leaves both unset.
        if (!cursor.isNull(durationIndex) && (app.hasRecurrenceRule() || cursor.isNull(dtendIndex))) {
            // The event is a calendar entry with start and duration
            // OR it is a recurring event
            app.setDuration(parseDuration(cursor.getString(durationIndex)));
        } else if (!cursor.isNull(dtendIndex)) {
            // The event has a start + end time and is not a recurrence
            app.setEndTime(utcToDate(cursor.getLong(dtendIndex)));
        }

        // reminder: when the event has an alarm, the minutes of the reminder
        // are read from the reminders table
        columnIndex = cursor.getColumnIndex("hasAlarm");
        // Only the first reminder row is read.
        if (cursor.getInt(columnIndex) == 1) {
            int eventId = cursor.getInt(cursor.getColumnIndex("_id"));
            Cursor c = cr.query(Z7CalendarContent.Reminders.CONTENT_URI, new String[] { "minutes" }, "event_id=" + eventId,
                    null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        app.setReminderMinutes(c.getInt(0));
                    }
                } finally {
                    c.close();
                }
            }
        }            
        
        // The reminder flag follows whether minutes were found, so an alarm without a reminder row
        // counts as no reminder.
        app.setReminder(app.hasReminderMinutes());
        readOrganizer(cursor, app);
        columnIndex = cursor.getColumnIndex(Z7CalendarContent.Events._SYNC_DIRTY);
        // Rows written through this store have their dirty flag cleared, so a set flag marks a
        // change made by another app.
        app.setDirty(cursor.getInt(columnIndex) == 1);
    }

    /**
     * Read organizer.
     *
     * @param cursor the cursor
     * @param app the app
     */
    public static final void readOrganizer(Cursor cursor, Z7Appointment app) {
        // Organizer
        int columnIndex = cursor.getColumnIndex("organizer");
        if (columnIndex != -1) {
            String organizer = cursor.getString(columnIndex);
            if (organizer != null) {
                Z7MeetingParticipant participant = new Z7MeetingParticipant();
                // The event row holds only the organizer's email, so the email also serves as the
                // display name.
                participant.setDisplayName(organizer);
                participant.setEmailAddress(organizer);
                participant.setRole(0);
                app.setOrganizer(participant);
            }
        }
    }

    /**
     * Format duration.
     *
     * @param durationMins the duration mins
     * @param allday the allday
     * @return the string
     */
    protected String formatDuration(int durationMins, boolean allday) {
        // Example: an all-day 2880 minutes gives "P2D" and a timed 90 minutes gives "PT90M".
        // All-day durations are truncated to whole days, so 1500 minutes also gives "P1D".
        return allday ? "P" + durationMins / 1440 + "D" : "PT" + durationMins + "M";
    }

    /**
     * Parses the duration.
     *
     * @param s the s
     * @return the int
     */
    protected static int parseDuration(String s) {
        // Calendar durations go like "PT4H5M". All specifiers are optional
        int asMinutes = 0;
        // Each unit letter is searched from just past the previous match, in W, D, T, H, M, S
        // order, so units must appear in that order. Example: "PT1H30M" gives 60 + 30 = 90 and
        // "P2D" gives 2880. T only moves the position, since its multiplier is 0. Seconds are
        // divided per term with integer division, so "PT45S" gives 0.
        int pos = 1; // Always skip P
        char[] separators = { 'W', 'D', 'T', 'H', 'M', 'S' };
        int[] asSeconds = { 604800, 86400, 0, 3600, 60, 1 };
        for (int i = 0; i < separators.length; i++) {
            int separatorPos = s.indexOf(separators[i], pos);
            if (separatorPos != -1) {
                if (separatorPos > pos) {
                    asMinutes += Integer.parseInt(s.substring(pos, separatorPos)) * asSeconds[i] / 60;
                }
                pos = separatorPos + 1;
            }
        }

        return asMinutes;
    }

    /**
     * Handle event changes.
     */
    public void handleEventChanges() {
        // The flag is cleared first, so a change observed while this runs schedules another pass.
        mEventChangeProcessingTaskScheduled = false;
        Z7SyncContentHandler contentHandler = getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);

        if (contentHandler == null) {
            Z7Logger.w(TAG, "Not running handleEventChanges without calendar content handler");
            return;
        }
        ContentResolver contentResolver = getContentResolver();

        // first check for deleted records
        Uri deletedEventsUri;
        String where;
        // From Froyo on, a user delete leaves the row with deleted=1 and dirty=1. Older platforms
        // keep such rows in a separate deleted-events table, filtered here only by account.
        if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
            deletedEventsUri = Z7CalendarContent.Events.CONTENT_URI;
            where = getSyncEventsSelectionByCalendar() + " AND deleted=1 and " + getEventColumnName(Z7CalendarContent.Events._SYNC_DIRTY) + "=1";
        } else {
            deletedEventsUri = Z7CalendarContent.Events.PRE_FROYO_DELETED_CONTENT_URI;
            where = getSyncCalendarSelection();
        }
        // The query and the later delete both go through the sync adapter URI, so the final delete
        // removes the rows for good.
        deletedEventsUri = prepareUriParameter(deletedEventsUri);

        Cursor c = null;
        try {
            c = contentResolver.query(deletedEventsUri, new String[] { "_sync_id", "calendar_id" }, where,
                    null, null);
            if (c != null && c.moveToFirst()) {
                Z7Logger.v(TAG, "handleEventChange deleted " + c.getCount() + " items");
                do {
                    String syncId = c.getString(c.getColumnIndexOrThrow("_sync_id"));
                    if (syncId == null) {
                        continue;
                    }
                    int calendarNativeId = getNativeIdFromCalendarId(c.getInt(c.getColumnIndexOrThrow("calendar_id")));
                    Z7CalendarFolderIdentifier calendarIdentifier = createCalendarFolderIdentifier(calendarNativeId);
                    // Deleted rows must carry a numeric _sync_id for the identifier to be built.
                    Z7SyncItemIdentifier identifier = new SDSyncItemIdentifier(Integer.parseInt(syncId), calendarNativeId, Z7Constants.Z7_CONTENT_ID_CALENDAR, m_accountId);
                    contentHandler.itemDeleted(calendarIdentifier, identifier);
                    
                    // remove exception events that correspond to this event
                    deleteExceptions(syncId);
                } while (c.moveToNext());
                // remove deleted records from the calendar
                contentResolver.delete(deletedEventsUri, where, null);
            }
        }
        catch (IllegalArgumentException ex) {
            // An IllegalArgumentException skips the bulk delete, so the reported rows remain and
            // are reported again on the next pass.
            Z7Logger.v(TAG, "Seven." + ex.getMessage(), ex);
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        // check for dirty records
        String selection = getSyncEventsSelectionByCalendar() + " AND " + getEventColumnName(Z7CalendarContent.Events._SYNC_DIRTY) + "=1";
        // deleted=0 keeps rows already handled in the delete phase out of the change pass.
        if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
            selection += " AND deleted=0";
        }

        c = contentResolver.query(Z7CalendarContent.Events.CONTENT_URI, new String[] { "_id", "_sync_id",
                Z7CalendarContent.Events.ORIGINAL_EVENT, "calendar_id" }, selection, null, null);
        if (c != null) {

            try {
                while (c.moveToNext()) {

                    int changedEvent = c.getInt(c.getColumnIndexOrThrow("_id"));
                    Z7Logger.i(TAG, "handleEventChange changed@" + changedEvent);
                    boolean newEvent = false;
                    Integer syncId = null;
                    if (!c.isNull(c.getColumnIndexOrThrow("_sync_id"))) {
                        syncId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow("_sync_id")));
                    }
                    // In case current event is an exception.
                    if (!c.isNull(c.getColumnIndexOrThrow(Z7CalendarContent.Events.ORIGINAL_EVENT))) {
                        // A changed exception is reported as its whole master: the master's row
                        // and sync id replace the exception's. If the master is not found, the
                        // exception row is processed on its own.
                        int mainId = getEventIdFromSyncId(c.getString(c.getColumnIndexOrThrow(Z7CalendarContent.Events.ORIGINAL_EVENT)));
                        // Cross check for main event existance.
                        if (mainId > 0) {
                            changedEvent = mainId;
                            syncId = Integer.valueOf(c.getString(c.getColumnIndexOrThrow(Z7CalendarContent.Events.ORIGINAL_EVENT)));
                        }
                    }

                    Z7Appointment app = getEvent(changedEvent);
                    if (app != null) {
                        app.setCompleteObject();
                        // A row without a sync id was created by another app. It gets a new local
                        // uid and is reported as added.
                        if (syncId == null) {
                            syncId = new Integer(getNextLocalUid());
                            newEvent = true;
                            Z7Logger.i(TAG, "handleEventChange newEvent");
                        }
                        // getEvent does not read attendees, so they are added here before the
                        // change key is computed.
                        getAttendees(changedEvent, app);

                        boolean userIsOrganizer = userIsOrganizer(app);
                        
                        // The meeting id is generated and stored before createChangeKey, so the
                        // reported data and key both include it.
                        if ((userIsOrganizer || m_account.isEASScope()) && !app.hasGlobalMeetingId()) {
                            // Generate a new globalMeetingId for this meeting
                            // so we can easily spot this meeting from the others later
                            app.setGlobalMeetingId(generateGlobalMeetingId());
                            updateMeetingIdData(changedEvent, app);
                        }                         
                        
                        int calendarNativeId = getNativeIdFromCalendarId(c.getInt(c.getColumnIndexOrThrow("calendar_id")));
                        Z7CalendarFolderIdentifier calendarIdentifier = createCalendarFolderIdentifier(calendarNativeId);
                        Z7SyncItemIdentifier identifier = new SDSyncItemIdentifier(syncId.intValue(), calendarNativeId,
                                Z7Constants.Z7_CONTENT_ID_CALENDAR, m_accountId);                        
                        Z7SyncItemChangeKey newChangeKey = createChangeKey(app);

                        if (newEvent) {
                            contentHandler.itemAdded(calendarIdentifier, identifier, newChangeKey, null, app, 0);
                        } else {
                            contentHandler.itemChanged(calendarIdentifier, identifier, newChangeKey, null, app, 0);
                        }

                        Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, c.getString(c.getColumnIndexOrThrow("_id")));
                        // The new sync id is written back only for a new master row; a new
                        // exception row is left without one.
                        clearDirtyFlag(uri,
                                (newEvent && c.isNull(c.getColumnIndexOrThrow(Z7CalendarContent.Events.ORIGINAL_EVENT))) ? syncId.toString() : null);

                        if (userIsOrganizer) {
                            // The metadata holds the attendee list as last stored, which is the
                            // base for the diff. With no metadata, every current attendee counts
                            // as added.
                            IntArrayMap metaData = (IntArrayMap) getExtendedProperty(changedEvent, Z7_METADATA_PROPERTY_NAME);
                            List origAttendees = metaData == null ? null : metaData.getList(0);
                                                 
                            // Local changes to a meeting. Notify participants.
                            Z7Appointment meetingData = new Z7Appointment(app);

                            // A meeting update request is sent for each modified
                            // occurrence separately.
                            if (meetingData.hasExceptions()) {
                                // Extract exceptions from meeting data to avoid
                                // it in sending to meeting recipients
                                ArrayList<Z7Appointment> exceptionsList = meetingData.getExceptionsList();
                                // Each dirty exception is sent in its own update, together with
                                // the master stripped of all other exceptions.
                                meetingData.removeExceptions();
                                for (Z7Appointment exc : exceptionsList) {
                                    if (exc.isDirty()) {
                                        // Modified occurrence found
                                        // Create meeting update request for it
                                        Z7Appointment meeting = new Z7Appointment(meetingData);
                                        meeting.addException(exc);
                                        sendUpdatesToMeetingParticipants(meeting, origAttendees, true);
                                    }
                                }
                            }
                            // After the master's update is sent, the stored attendee list is
                            // refreshed so the next diff starts from it.
                            if (meetingData.isDirty()) {
                                meetingData.removeExceptions();
                                sendUpdatesToMeetingParticipants(meetingData, origAttendees, true);
                                
                                updateMeetingMetaData(changedEvent, app);
                                
                                clearDirtyFlag(uri, null);                                
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {                
                // An IllegalArgumentException ends the pass. Rows not yet handled keep their dirty
                // flag and are picked up on the next pass.
                Z7Logger.e(TAG, "Seven." + ex.getMessage(), ex);
            }
            finally {
                c.close();
            }
        }
    }

	protected void updateMeetingStatus(Z7Appointment app, Cursor cursor) {
		// Setting meeting status
		if(!cursor.isNull(cursor.getColumnIndexOrThrow("selfAttendeeStatus")))
		{
		    int selfAttendeeStatus = cursor.getInt(cursor.getColumnIndexOrThrow("selfAttendeeStatus"));
		    String organizer = cursor.isNull(cursor.getColumnIndexOrThrow("organizer")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("organizer"));
		    
		    // An organizer exactly equal (case-sensitive) to the account email gives meeting
		    // status 2, whatever selfAttendeeStatus says.
		    if(organizer != null && organizer.equals(m_account.m_email))
		    {
		    	app.setMeetingStatus(2);
		    }
		    else
		    {
			    // Provider self statuses 0..4 map to 0, 3, 4, 1 and 5. Other values leave the
			    // meeting status unset, and a null selfAttendeeStatus skips this method entirely.
			    switch(selfAttendeeStatus)
			    {
	                case 0:
	                    app.setMeetingStatus(0);                    
	                    break;
	                case 1:
	                    app.setMeetingStatus(3);
	                    break;
	                case 2:
	                    app.setMeetingStatus(4);
	                    break;
	                case 3:
	                    app.setMeetingStatus(1);
	                    break;
	                case 4:
	                    app.setMeetingStatus(5);
	                    break;
	            }
		    }
		}
	}

    /**
     * Gets the z7 participant from the app, if there has been added as an attendee
     * to an appointment, by comparing the email address to the account email
     *
     * @param app the app
     * @return the self from participants
     */
    protected Z7MeetingParticipant getSelfFromParticipants(Z7Appointment app)
    {        
        Z7MeetingParticipant par;
        for(int i = 0; i < app.getNumberOfAttendees(); i++)
        {
            par = app.getAttendee(i);
            
            // Returns the first attendee whose email equals the account email exactly.
            if(par != null && par.getEmailAddress().equals(m_account.m_email))
            {
                return par;
            }
            
        }
        par = null;
        return par;
    }
    
    /**
     * Creates the calendar folder identifier.
     *
     * @param calendarNativeId the calendar native id
     * @return the z7 calendar folder identifier
     */
    protected Z7CalendarFolderIdentifier createCalendarFolderIdentifier(int calendarNativeId) {
        // Null in single-calendar mode, so items are then reported without a folder identifier.
        return !accountSupportsMultiCalendarSync() ? null : new Z7CalendarFolderIdentifier(calendarNativeId, false);
    }

    /**
     * Handle calendar changes.
     */
    public void handleCalendarChanges() {
        mCalendarChangeProcessingTaskScheduled = false;
        // Folder changes are reported only with multi-calendar sync. The flag is cleared before
        // this check, so later changes can schedule another pass.
        if (!accountSupportsMultiCalendarSync()) {
            Z7Logger.v(TAG, "no multi-calendar support; not handling changes");
            return;
        }

        Z7SyncContentHandler contentHandler = getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
        if (contentHandler == null) {
            Z7Logger.w(TAG, "Not running handleCalendarChanges without calendar content handler");
            return;
        }

        // gather locally known calendar data
        Map<Integer, Z7CalendarFolder> remotelyKnownFolders = new HashMap<Integer, Z7CalendarFolder>();
        // The CalendarFolders table holds the last known data for each local_id. A row that fails
        // to deserialize is skipped and so counts as unknown, which reports its calendar as added
        // below.
        Cursor cc = getContentResolver().query(Z7Content.CalendarFolders.CONTENT_URI, null, "account_id=" + m_accountId, null, null);
        if (cc != null) {
            try {
                while (cc.moveToNext()) {
                    try {
                        int id = cc.getInt(cc.getColumnIndexOrThrow("local_id"));
                        Z7CalendarFolder f = new Z7CalendarFolder((IntArrayMap) DataSerializer.deSerialize(cc.getBlob(cc.getColumnIndexOrThrow("sync_data"))));
                        remotelyKnownFolders.put(id, f);
                    }
                    catch (IllegalArgumentException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    }
                    catch (NotSupportedTypeException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    }
                    catch (IOException e) {
                        Z7Logger.w(TAG, "Failed to deserialize known calendar data", e);
                    }
                }
            }
            finally {
                cc.close();
            }
        }
        // gather native calendar data
        Map<Integer, Z7CalendarFolder> localFolders = getLocalCalendars();
        Map<Z7SyncFolderIdentifier, Boolean> calendarSyncModes = getFolderSyncModes();

        Set<Integer> calendarsToAdd = new HashSet<Integer>();
        calendarsToAdd.addAll(localFolders.keySet());

        // A folder that is known but missing natively is reported deleted. One present in both but
        // different is reported changed, with native values merged over the known ones. One
        // present only natively is reported added. The CalendarFolders table itself is not updated
        // here.
        for (int nativeId : remotelyKnownFolders.keySet()) {
            calendarsToAdd.remove(nativeId);
            Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
            if (!localFolders.containsKey(nativeId)) {
                contentHandler.itemDeleted(null, folderIdentifier);
            } else {
                Z7CalendarFolder remoteData = remotelyKnownFolders.get(nativeId);
                Z7CalendarFolder localData = localFolders.get(nativeId);
                if (!calendarsEqual(localData, remoteData)) {
                    // items in localData always override remoteData
                    remoteData.putAll(localData);
                    Z7CalendarFolderChangeKey changeKey = new Z7CalendarFolderChangeKey(remoteData);
                    contentHandler.itemChanged(null, folderIdentifier, changeKey, null, remoteData, 0);
                }
            }
        }

        for (int nativeId : calendarsToAdd) {
            Z7CalendarFolder folderData = localFolders.get(nativeId);
            Z7CalendarFolderChangeKey changeKey = new Z7CalendarFolderChangeKey(folderData);
            Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
            contentHandler.itemAdded(null, folderIdentifier, changeKey, null, folderData, 0);
        }
        
        // Sync modes are pushed on every pass, whether or not any folder changed.
        m_account.updateCalendarFolderSyncMode(calendarSyncModes);
        
    }

    /**
     * Gets the local calendars.
     *
     * @return the local calendars
     */
    protected Map<Integer, Z7CalendarFolder> getLocalCalendars() {
        Map<Integer, Z7CalendarFolder> localFolders = new HashMap<Integer, Z7CalendarFolder>();
        Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                getSyncCalendarSelection(), null, null);
        
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // A calendar with a null or 0 _sync_id is the precreated calendar and is never
                    // reported as a folder.
                    if (!c.isNull(c.getColumnIndexOrThrow("_sync_id"))) {
                        int nativeId = c.getInt(c.getColumnIndexOrThrow("_sync_id"));
                        // don't try to sync the internal precreated calendar
                        if (nativeId != 0) {
                            Z7CalendarFolder f = createCalendarFolderFromCursor(c);
                            localFolders.put(nativeId, f);
                        }
                    }
                }
            }
            finally {
                c.close();
            }
        }
        return localFolders;
    }

    protected void fillCalendarSyncModeFromCursor(
                    Cursor c,
                    Map<Z7SyncFolderIdentifier, Boolean> calendarSyncModes) {
        
            int nativeId = c.getInt(c.getColumnIndexOrThrow("_sync_id"));
            // A non-zero sync_events means events of that calendar are synced.
            boolean syncEvents = c.getInt(
                            c.getColumnIndexOrThrow("sync_events")) != 0;
            Z7CalendarFolderIdentifier folderIdentifier = createCalendarFolderIdentifier(nativeId);
            calendarSyncModes.put(folderIdentifier, syncEvents);
    }

    protected boolean calendarsEqual(Z7CalendarFolder f1, Z7CalendarFolder f2) {
        boolean equal;
        if (f1 == null && f2 == null) {
            equal = true;
        }
        else if (f1 != null && f2 != null) {
            // Two folders are equal exactly when their change keys are equal.
            Z7CalendarFolderChangeKey ck1 = new Z7CalendarFolderChangeKey(f1);
            Z7CalendarFolderChangeKey ck2 = new Z7CalendarFolderChangeKey(f2);
            equal = ck1.equals(ck2);
        }
        else {
            // either one is null or non-null
            equal = false;
        }
        return equal;
    }

    /**
     * Generate global meeting id.
     *
     * @return the byte[]
     */
    protected byte[] generateGlobalMeetingId() {
        return m_account.getUidGenerator().generateUid(); 
    }

    /**
     * Delete item; not supported for string identifiers.
     *
     * @param folderIdentifier the specified folder identifier
     * @param identifier the specified sync item identifier
     * @return Z7Result indicating success of the operation.
     */
	@Override
	public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, String identifier) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	/**
	 * Update item; not supported for string identifiers.
	 *
	 * @param folderIdentifier the specified folder identifier
	 * @param identifier the specified sync item identifier
	 * @param itemData new item data
	 * @param newIdentifier output sync item identifier of the updated item
	 * @param newChangeKey output sync item change key
	 * @return Z7Result indicating success of the operation.
	 */
	@Override
	public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, String identifier,
			Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier,
			Z7SyncItemChangeKey[] newChangeKey) {
		return Z7Result.Z7_E_UNSUPPORTED;
	}
	
	/**
	 * Updates the meeting to the calendar.
	 *
	 * @param action the action
	 * @param app the app
	 * @return the z7 result
	 */
    public Z7Result updateMeetingToCalendar(int action, Z7Appointment app) {
        getAccount().getReportFactory().createCalendarReport().respondMeetingRequest(action);
        
        // 0 means no event of this account carries the meeting id.
        int id = getExistingEventByMeetingId(app.getGlobalMeetingId());
        
        if(id <= 0) {
            Z7Logger.w(TAG, "Responding to meeting without corresponding calendar entry; globalId:" + app.getGlobalMeetingId());
        }
        Z7Appointment exception = app.getException(0);
        
        // if user has already accepted the meeting to the calendar and it gets
        // cancelled, automatically delete it from the calendar
        
        Z7Appointment completeAppointment = null;
        Z7CalendarFolderIdentifier calendarIdentifier = null;
        
        // Action 4 always removes and action 6 removes only an existing event. Without an
        // exception, the whole event row is deleted and nothing is reported. With an exception,
        // action 6 marks that occurrence as deleted on the stored event, while action 4 leaves
        // completeAppointment null so nothing is written.
        if(action == 4 || (action == 6 && id > 0))
        {
            if (exception == null) {
                // delete the appointment.
                Uri uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
                getContentResolver().delete(prepareUriParameter(uri), null, null);                
            }    
            else if(action == 6)
            {
                completeAppointment = getEvent(id);
                completeAppointment.addDeletedOccurrence(exception.getRecurrenceId());
                completeAppointment.deleteException(exception.getRecurrenceId());
            }
        }
        else
        {
            Z7Appointment tmp = exception == null ? app : exception;
            // Action 5 sets status 1 and meeting status 5; every other action reaching here sets
            // status 0 and meeting status 3.
            if(action == 5)
            {
                tmp.setStatus(1);
                tmp.setMeetingStatus(5);
            }
            else
            {
                tmp.setStatus(0);
                tmp.setMeetingStatus(3);
            }
            
            updateSelfAttendanceStatusInAppointment(action, tmp);
            
            if(id > 0)
            {
                completeAppointment = getEvent(id);
                if(exception == null)//is not an exception and replaces the original meeting
                {
                    completeAppointment.applyUpdates(app);
                }
                else
                {                    
                    int exceptionIndex = completeAppointment.getExceptionIndex(exception.getRecurrenceId());
                    if(exceptionIndex >= 0)//is already an exception and replaces the previous exception 
                    {
                        Z7Appointment origException = completeAppointment.getException(exceptionIndex);
                        origException.applyUpdates(exception);
                    }
                    else//is new exception and is added 
                    {
                        completeAppointment.addException(exception);
                    }
                }
            }
            else
            {
                // Without an existing event, the incoming meeting is added as a new event.
                completeAppointment = app;                           
            }            
        }        
        
        if(completeAppointment != null)
        {
            Z7SyncItemIdentifier identifier = null;
            Z7SyncItemChangeKey newChangeKey[] = new Z7SyncItemChangeKey[1];
            
            if(id > 0)
            {//we know origId
                Uri uri = null;
                Cursor cursor = null;
                try
                {
                    uri = Uri.withAppendedPath(Z7CalendarContent.Events.CONTENT_URI, Integer.toString(id));
                    cursor = getContentResolver().query(uri,
                            new String[] { "_sync_id", "calendar_id" }, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {

                        // The stored event is rewritten through updateItem, so exceptions and the
                        // change key are handled as for a synced update.
                        int syncId = Integer.parseInt(cursor.getString(0));
                        int calendarNativeId = getNativeIdFromCalendarId(cursor.getInt(cursor.getColumnIndexOrThrow("calendar_id")));
                        identifier = new SDSyncItemIdentifier(syncId, calendarNativeId, Z7Constants.Z7_CONTENT_ID_CALENDAR, m_accountId);
                        calendarIdentifier = createCalendarFolderIdentifier(calendarNativeId);
                        
                        updateItem(calendarIdentifier, identifier, completeAppointment,
                                null, null, newChangeKey);
                    }                    
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            else
            {//unknown
                // A new event goes into the default calendar; a null identifier falls back to the
                // precreated calendar in addItem.
                calendarIdentifier = getDefaultCalendarFolderIdentifier();
                Z7SyncItemIdentifier[] newIdentifier = new Z7SyncItemIdentifier[1];
                addItem(calendarIdentifier, completeAppointment, newIdentifier, newChangeKey);
                identifier = newIdentifier[0];
            }
            
            completeAppointment.setCompleteObject();
            
            // Mark a meeting request awaiting the user's response as pending on the server
            if (m_account.isEASScope()) {
                byte[] globalMeetingId = completeAppointment.getGlobalMeetingId();
                if (globalMeetingId != null) {
                    EASAccount eas_account = (EASAccount)m_account;
                    IMeetingRequestMapDAO meetingRequestDao = eas_account.getEasAccountPreferences().getMeetingRequestMapper();
                    String uid = new String(globalMeetingId);
                    MeetingRequestMapItem meetingRequest = meetingRequestDao.findById(uid);
                    // Set Meeting as responded.
                    if(meetingRequest != null && meetingRequest.getStatus() == MeetingRequestMapItem.MeetingRequestStatus.USER_RESPONSE_REQUIRED){
                        meetingRequest.setStatus(MeetingRequestMapItem.MeetingRequestStatus.SERVER_RESPONSE_PENDING);
                        meetingRequestDao.update(meetingRequest);
                    }                    
                }
            }
            
            // send changes to client
            Z7SyncContentHandler sh = getAccount().getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_CALENDAR);
            // The result is always reported as a change, even for an event just added, and the
            // method returns Z7_OK in every case.
            sh.itemChanged(calendarIdentifier, identifier, newChangeKey[0], null, completeAppointment, 0);
        }
        return Z7Result.Z7_OK;
    }

	/**
	 * Update self participant's status in the appointment according to the response action.
	 *
	 * @param action the action
	 * @param app the app
	 */
    protected void updateSelfAttendanceStatusInAppointment(int action, Z7Appointment app)
        { 
        // Update meeting attendee status.
            Z7MeetingParticipant par = getSelfFromParticipants(app);
            if(par != null)
            {
                // Action 3 sets status 1, action 4 sets 2 and action 5 sets 3; other actions leave
                // the status. Nothing changes when the account is not an attendee.
                switch(action)
                {
                    case 3:
                    {                      
                        par.setStatus(1);
                        break;
                    }
                    case 4:
                    {
                        par.setStatus(2);
                        break;
                    } 
                    case 5:
                    {
                        par.setStatus(3);
                        break;
                    } 
                }
                app.updateAttendee(par);
            }
        }
 
    /**
     * Gets the calendar id from native id.
     *
     * @param nativeId the native id
     * @return the calendar id from native id
     */
    protected int getCalendarIdFromNativeId(int nativeId) {
        // 0 always means the precreated calendar. In multi-calendar mode an unknown id throws
        // Resources.NotFoundException; otherwise every id maps to the precreated calendar.
        if (nativeId == 0)
        {
            return getPrecreatedCalendarId();
        } else if (accountSupportsMultiCalendarSync()) {
            String selection = syncableCalendarSelection(nativeId);
            Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI,
                    new String[] { "_id" }, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(0);
                    }
                }
                finally {
                    c.close();
                }
            }
            throw new Resources.NotFoundException("Calendar with native id " + nativeId + " not found");
        } else {
            return getPrecreatedCalendarId();
        }
    }

    /**
     * Gets the native id from calendar id.
     *
     * @param calendarId the calendar id
     * @return the native id from calendar id
     */
    protected int getNativeIdFromCalendarId(int calendarId) {
        // Reverse of getCalendarIdFromNativeId. Single-calendar mode always gives 0;
        // multi-calendar mode gives the calendar's _sync_id or throws Resources.NotFoundException.
        if (accountSupportsMultiCalendarSync())
        {
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, calendarId),
                    new String[] { "_sync_id" }, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getInt(0);
                    }
                }
                finally {
                    c.close();
                }
            }
            throw new Resources.NotFoundException("Calendar with calendar id " + calendarId + " not found");
        } else {
            return 0;
        }
    }

    /**
     * Checks if is there calendar precreated for the service.
     *
     * @return true, if successful
     */
    protected boolean hasPrecreatedCalendar() {
        // Always queries the provider and ignores the cached id.
        String selection = precreatedCalendarSelection();
        Cursor cursor = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI,
                new String[] { "_id" }, selection, null, null);
        boolean exists = false;
        if (cursor != null) {
            try {
                exists = cursor.getCount() > 0;
            }
            finally {
                cursor.close();
            }
        }
        
        return exists;
    }
    
    /**
     * Gets the existing event by meeting id.
     *
     * @param meetingID the global meeting id
     * @return the existing event by meeting id
     */
    protected int getExistingEventByMeetingId(byte[] meetingID){

        int id = 0;
        
        // Matches the stored Base64 text exactly, so values must be written with the same encoding
        // as addExtendedProperty. Only events of this account count, the first matching row wins,
        // and 0 means none.
        String idString = new String(Base64.encode(meetingID));

        String where = "value=\"" + idString + "\"" + " AND name=\""
                + Z7_MEETING_ID_PROPERTY_NAME + "\"" + " AND event_id IN (SELECT _id FROM Events WHERE "
                + getSyncEventsSelectionByCalendar() + ")";
        Cursor cursor = getContentResolver().query(Z7CalendarContent.ExtendedProperties.CONTENT_URI,
                new String[] { "event_id" }, where, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return id;
    }
    
   /**
    * User is organizer.
    *
    * @param appointment the appointment
    * @return true, if successful
    */
   boolean userIsOrganizer(Z7Appointment appointment) {
       // At least one attendee is required, so an event the account organizes without attendees is
       // not treated as a meeting and sends no updates. The email comparison is exact.
       return appointment.getOrganizer() != null 
               && m_account.m_email.equals(appointment.getOrganizer().getEmailAddress())
               && appointment.getNumberOfAttendees() > 0;       
   }    

    /**
	 * Send updates to meeting participants: notifies attendees about changes,
	 * cancellations and new invitations.
	 * <p>
	 * The organizer is removed from both attendee lists. Invitations are sent
	 * to attendees only in the new list, cancellations to attendees only in the
	 * original list, and, if the meeting changed, updates to the attendees in
	 * both lists.
	 * 
     * @param appointment the appointment
     * @param origAttendees the old list of attendees for diff
     * @param meetingChanged the meeting changed
     */
    void sendUpdatesToMeetingParticipants(Z7Appointment appointment, List origAttendees, boolean meetingChanged) {

        List addedAttendees = new ArrayList();
        List removedAttendees = new ArrayList();
        List commonAttendees = new ArrayList();
        List newAttendeeList = appointment.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
        // Remove organizer from lists.
        Z7MeetingParticipant organizer = appointment.getOrganizer();
        // Organizer entries are removed from both lists in place, so the caller's lists change.
        // origAttendees holds serialized IntArrayMap entries from the stored metadata, while the
        // new list holds Z7MeetingParticipant objects. Emails are compared ignoring case.
        if (organizer != null) {
            String organizerEmail = organizer.getEmailAddress();
            if (organizerEmail != null) {
                if (origAttendees != null) {
                for (int i = 0; i < origAttendees.size();) {
                    IntArrayMap map = (IntArrayMap) origAttendees.get(i);
                    Z7MeetingParticipant attendee = new Z7MeetingParticipant(map);
                    String email = attendee.getEmailAddress();
                    if (organizerEmail.equalsIgnoreCase(email)) {
                        origAttendees.remove(i);
                    }
                    else {
                        i++;
                    }
                }
                }
                for (int i = 0; i < newAttendeeList.size();) {
                    Z7MeetingParticipant attendee = (Z7MeetingParticipant) newAttendeeList.get(i);
                    String email = attendee.getEmailAddress();
                    if (organizerEmail.equalsIgnoreCase(email)) {
                        newAttendeeList.remove(i);
                    }
                    else {
                        i++;
                    }
                }
            }
        }
        diffAttendees(origAttendees, newAttendeeList, addedAttendees, removedAttendees, commonAttendees);

        // Invitations go to added attendees and cancellations to removed ones even when
        // meetingChanged is false; only the common attendees depend on it.
        MeetingRequestHelper.sendMeetingUpdate(appointment, addedAttendees, MEETING_INVITATION_TYPE_NEW, m_account);
        MeetingRequestHelper.sendMeetingUpdate(appointment, removedAttendees, MEETING_INVITATION_TYPE_CANCEL, m_account);
        
        if (meetingChanged) {
            MeetingRequestHelper.sendMeetingUpdate(appointment, commonAttendees, MEETING_INVITATION_TYPE_UPDATE, m_account);
        }
    }

    /**
     * Diff attendees.
     *
     * @param origAttendeeList the orig attendee list
     * @param newAttendeeList the new attendee list
     * @param addedAttendees the new attendees
     * @param removedAttendees the removed attendees
     * @param commonAttendees receives the attendees present in both the original and the new list
     */
    void diffAttendees(List origAttendeeList, List newAttendeeList, List addedAttendees, List removedAttendees, List commonAttendees) {
        addedAttendees.clear();
        removedAttendees.clear();
        commonAttendees.clear();
        if (newAttendeeList != null) {
            addedAttendees.addAll(newAttendeeList);
        }
        if (origAttendeeList != null) {
            removedAttendees.addAll(origAttendeeList);
        }
        // Walking backwards keeps removals from shifting entries not yet visited. Each match pairs
        // one new entry with one original entry, so repeats of an email beyond the first stay in
        // added or removed. Entries without an email are dropped. Example: original [a, b] and new
        // [b, c] give added [c], removed [a] and common [b].
        for (int i = addedAttendees.size() - 1; i >= 0; i--) {
            Z7MeetingParticipant attendee1 = (Z7MeetingParticipant) addedAttendees.get(i);
            String email1 = attendee1.getEmailAddress();
            if (email1 == null) {
                addedAttendees.remove(i);
            } else {
                for (int j = removedAttendees.size() - 1; j >= 0; j--) {
                    Z7MeetingParticipant attendee2 = new Z7MeetingParticipant((IntArrayMap) removedAttendees.get(j));
                    String email2 = attendee2.getEmailAddress();
                    if (email2 == null) {
                        removedAttendees.remove(j);
                    }  else {
                        if (email1.equalsIgnoreCase(email2)) {
                            // found common attendee
                            commonAttendees.add(attendee1);
                            addedAttendees.remove(i);
                            removedAttendees.remove(j);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Gets the event column name.
     *
     * @param s the s
     * @return the event column name
     */
    protected static String getEventColumnName(String s) {

        // Before Froyo, column names are qualified with the Events table name.
        return Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE ? s : "Events." + s;
    }

    /**
     * Adds the folder.
     *
     * @param parentFolderIdentifier the parent folder identifier
     * @param itemData the item data
     * @param newFolderIdentifier the new folder identifier
     * @param newChangeKey the new change key
     * @return the z7 result
     */
    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder itemData, Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {

        // If only the client supports folders, the feature is enabled on the connector locally;
        // otherwise folders are rejected.
        if (!m_account.isExtraFeatureAvailable("folders", Z7Constants.Z7_CONTENT_ID_CALENDAR)) {
            if (m_account.isExtraFeatureAvailableOnClient("folders", Z7Constants.Z7_CONTENT_ID_CALENDAR)) {
                m_account.addExtraFeatureToConnectorLocally("folders", Z7Constants.Z7_CONTENT_ID_CALENDAR);
            } else {
                return Z7Result.Z7_E_UNSUPPORTED;
            }
        }        

        // enforce calendar folder defaults
        Z7CalendarFolder calFolder = new Z7CalendarFolder(itemData);
        enforceDefaults(calFolder);
        
        Z7Logger.d(TAG, "ADDING FOLDER " + calFolder.getFolderName());        
        Z7Result result;
        
		synchronized (lock) {
			
	        // Under the lock, mSyncAccount and the pending rows cannot change between this check
	        // and the insert.
	        boolean canAddToNativeCalendar =  canAddToNativeCalendar();
	        
			// If the calendar can't be added to the native calendar now, the
			// calendar folder row is stored as pending and added later.

	        int calendarNativeId = getNextLocalUid();

	        // The folder row is written first, with added_to_cal recording whether the native
	        // calendar is created now. integrateToNativeCalendar later adds the rows left at
	        // RECORD_NOT_ADDED.
	        boolean calendarFolderAddedOK = insertCalendarFolderRow(calendarNativeId, calFolder, canAddToNativeCalendar);
	        
			if(calendarFolderAddedOK && canAddToNativeCalendar){
				addCalendarFolderToNativeDB(calFolder, calendarNativeId);
			} else if(!calendarFolderAddedOK){
				Z7Logger.w(TAG, "Failed to insert calendar folder mapping for " + itemData+ " to " + Z7Content.CalendarFolders.CONTENT_URI);
			}
	        
	        if (calendarFolderAddedOK) {
	            newFolderIdentifier[0] = createCalendarFolderIdentifier(calendarNativeId);
	            newChangeKey[0] = new Z7CalendarFolderChangeKey(calFolder);
	            result = Z7Result.Z7_OK;
	        } else {
	            Z7Logger.w(TAG, "Failed to add calendar data for " + itemData + " to " + Z7CalendarContent.Calendars.CONTENT_URI);
	            // Removes the row whose insert failed; nothing else was written for it.
	            deleteCalendarFolderRow(calendarNativeId);
	            result = Z7Result.Z7_E_FAIL;
	        }
		}
        
        return result;
    }


	protected boolean canAddToNativeCalendar() {
		return mSyncAccount != null && m_account.getServiceState(Z7Constants.Z7_CONTENT_ID_CALENDAR) != 0 && m_account.getServiceState(Z7Constants.Z7_CONTENT_ID_CALENDAR) != -1;
	}

    /**
     * Enforce defaults.
     *
     * @param calFolder the cal folder
     */
    protected void enforceDefaults(Z7CalendarFolder calFolder) {
        if (!calFolder.hasTimeZone()) {
            calFolder.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(Time.getCurrentTimezone())));
        }
        
        if (!calFolder.hasCalendarColor()) {
            String color = mCalendarColorManger.getNextCalendarColor();
			calFolder.setCalendarColor(color);
        }
        
        if (!calFolder.hasCalendarAccessLevel()) {
            // Level 6 becomes provider access level 700 through mapAccessLevelFromZ7ToDb.
            calFolder.setCalendarAccessLevel(6);
        }
        
        if (!calFolder.hasAuthors()) {
            ArrayList<String> list = new ArrayList<String>(1);
            list.add(getOwnerAccount());
            calFolder.setAuthors(list);
        }
    }
    
    /**
     * Adds the calendar folder to native db.
     *
     * @param calFolder the cal folder
     * @param calendarNativeId the calendar native id
     * @return true, if successful
     */
    protected boolean addCalendarFolderToNativeDB(Z7CalendarFolder calFolder,
                    int calendarNativeId) {
        boolean added = true;
        ContentValues cv = createNewCalendarContentValues(calFolder);
        cv.put("_sync_id", calendarNativeId);                
        // The default folder takes over the precreated calendar instead of adding a second
        // calendar. Once its _sync_id is set, precreatedCalendarSelection no longer matches that
        // row, though mPrecreatedCalendarId still holds its id.
        if (calFolder.getCalendarIsDefaultFolder() && hasPrecreatedCalendar()) {
            // Update the precreated default calendar instead of adding a duplicate calendar.
            Z7Logger.d(TAG, "Updating precreated calendar to new default calendar: " + calFolder);
            Uri uri = ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, getPrecreatedCalendarId());
            if(getContentResolver().update(prepareUriParameter(uri), cv, null, null) <= 0L)
            {            
                added = false;
            }
        } else {
            Uri uri = getContentResolver().insert(prepareUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), cv);
            if (uri == null) {
                added = false;
            }
        }
        return added;
    }

    /**
     * Prepare uri parameter.
     *
     * @param base the base
     * @return the uri
     */
    protected Uri prepareUriParameter(Uri base) {
        Uri uri;
        
        // From Honeycomb on, the account name and type go into the URI as query parameters; older
        // versions take them from the row values (see z7AppointmentToCV).
        if (Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            uri = addICSSpecialUriParameter(base);
        }
        else {
            uri = addSyncAdapterUriParameter(base);
        }

        return uri;
    }

    /**
     * Add special ICS URI parameters.
     *
     * @param baseUri the base uri
     * @return the uri
     */
    protected Uri addICSSpecialUriParameter(Uri baseUri) {
        return baseUri.buildUpon().appendQueryParameter(Z7CalendarContent.CalendarsColumns._SYNC_ACCOUNT, getSyncAccount())
            .appendQueryParameter(Z7CalendarContent.CalendarsColumns._SYNC_ACCOUNT_TYPE, getSyncAccountType())
            .appendQueryParameter("caller_is_syncadapter", "true").build();
    }

    /**
     * Gets the sync account.
     *
     * @return the sync account
     */
    protected String getSyncAccount() {
        Z7Account account = m_cache.getAccount();
        return account.getAccount().name;
    }

    /**
     * Gets the sync account type.
     *
     * @return the sync account type
     */
    protected String getSyncAccountType() {
        Z7Account account = m_cache.getAccount();
        return account.getAccount().type;
    }
    
    /**
     * Insert calendar folder row.
     *
     * @param localFolderId the local folder id
     * @param calFolder the cal folder
     * @param canAddToNativeCalendar the can add to native calendar
     * @return true, if successful
     */
    protected boolean insertCalendarFolderRow(int localFolderId, Z7CalendarFolder calFolder, boolean canAddToNativeCalendar) {
        Uri uri = null;
        try {
            ContentValues cv = createCalendarFolderTableValues(localFolderId, calFolder, canAddToNativeCalendar);
            uri = getContentResolver().insert(Z7Content.CalendarFolders.CONTENT_URI, cv);                
        } catch (IOException e) {
            Z7Logger.e(TAG, "Couldn't create local calendar folder table row", e);
        } catch (NotSupportedTypeException e) {
            Z7Logger.e(TAG, "Couldn't create local calendar folder table row", e);
        }
        // Serialization errors are logged and reported as false.
        return uri != null;
    }

	protected boolean updateCalendarFolderTable(int localFolderId, Z7CalendarFolder calendarFolder) {
		int numRowsUpdated = 0;
		try {
			ContentValues values = createCalendarFolderTableValues(localFolderId, calendarFolder);
			
			String selection = "local_id=" + localFolderId + " AND account_id=" + m_account.m_id;
			numRowsUpdated = getContentResolver().update(Z7Content.CalendarFolders.CONTENT_URI, values, selection, null);
		} catch (IOException e) {
			Z7Logger.e(TAG, "Couldn't update local calendar folder table row", e);
		} catch (NotSupportedTypeException e) {
			Z7Logger.e(TAG, "Couldn't update local calendar folder table row", e);
		}
		// Zero rows updated counts as failure.
		return numRowsUpdated > 0;
	}
    
    protected void clearCalendarFolders() {
        String selection = "account_id=" + m_account.m_id;
        getContentResolver().delete(Z7Content.CalendarFolders.CONTENT_URI, selection, null);
    }

    /**
     * Delete calendar folder row.
     *
     * @param localFolderId the local folder id
     */
    protected void deleteCalendarFolderRow(int localFolderId) {
        String selection = "local_id=" + localFolderId + " AND account_id=" + m_account.m_id;
        getContentResolver().delete(Z7Content.CalendarFolders.CONTENT_URI, selection, null);
    }

    /**
     * Creates the calendar folder table values.
     *
     * @param localFolderId the local folder id
     * @param calendarFolder the calendar folder
     * @param canAddToNativeCalendar the can add to native calendar
     * @return the content values
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws NotSupportedTypeException the not supported type exception
     */
    protected ContentValues createCalendarFolderTableValues(int localFolderId, Z7CalendarFolder calendarFolder, boolean canAddToNativeCalendar) throws IOException, NotSupportedTypeException {
        
    	ContentValues cv = createCalendarFolderTableValues(localFolderId, calendarFolder);
        
    	cv.put("added_to_cal", canAddToNativeCalendar ? RECORD_IS_ADDED : RECORD_NOT_ADDED);
        return cv;
    }
	
	protected ContentValues createCalendarFolderTableValues(int localFolderId, Z7CalendarFolder calendarFolder) throws IOException, NotSupportedTypeException{
		
		ContentValues cv = new ContentValues();
      cv.put("sync_data", DataSerializer.serialize(calendarFolder));
      cv.put("account_id", m_account.m_id);
      cv.put("is_default", calendarFolder.getCalendarIsDefaultFolder() ? 1 : 0);
      cv.put("local_id", localFolderId);
      return cv;
	}

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncDataStore#deleteFolder(com.pelvitec.sync.Z7SyncFolderIdentifier)
     */
    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier) {
        return deleteFolder(folderIdentifier.toNativeId());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelvitec.sync.Z7SyncDataStore#deleteFolder(java.lang.String)
     */
    @Override
    public Z7Result deleteFolder(String nativeId) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        }
        else {
            int calendarNativeId = Integer.parseInt(nativeId);
            // The folder row is removed even when no native calendar matches; the result is then
            // Z7_E_NOT_FOUND.
            deleteCalendarFolderRow(calendarNativeId);
            
            String selection = syncableCalendarSelection(calendarNativeId);                
            int numRowsRemoved = getContentResolver().delete(prepareUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), selection, null);
            result = numRowsRemoved > 0 ? Z7Result.Z7_OK : Z7Result.Z7_E_NOT_FOUND;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncDataStore#getFolder(com.pelvitec.sync.Z7SyncFolderIdentifier, com.pelvitec.sync.Z7Folder[],
     * com.pelvitec.sync.Z7Folder)
     */
    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder[] outItemData, Z7Folder requestedTemplate) {
        // Calendar folders do not support query templates
        Z7Logger.w(TAG, "Template folders not supported");
        return getFolder(folderIdentifier, outItemData);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvitec.sync.Z7SyncDataStore#getFolder(com.pelvitec.sync.Z7SyncFolderIdentifier, com.pelvitec.sync.Z7Folder[])
     */
    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder[] outItemData) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        }
        else {
            int nativeId = Integer.parseInt(folderIdentifier.toNativeId());
            String selection =  syncableCalendarSelection(nativeId);                
            Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI,
                            CALENDAR_PROJECTION, selection, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        Z7CalendarFolder cal = createCalendarFolderFromCursor(c);
                        outItemData[0] = cal;
                        return Z7Result.Z7_OK;
                    }
                }
                finally {
                    c.close();
                }
            }
            result = Z7Result.Z7_E_FAIL;
        }
        return result;
    }

    /**
     * Creates the calendar folder from a cursor that iterates over the native calendar db.
     *
     * @param c Cursor object.
     * @return the z7 calendar folder
     */
    protected Z7CalendarFolder createCalendarFolderFromCursor(Cursor c) {
        Z7CalendarFolder cal = new Z7CalendarFolder();
        String author = c.getString(c.getColumnIndexOrThrow("ownerAccount"));
        ArrayList<String> l = new ArrayList<String>();
        l.add(author);
        cal.setAuthors(l);
        
        int nativeAccessLevel = c.getInt(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.ACCESS_LEVEL));
        // An unknown access level throws IllegalArgumentException, which ends getLocalCalendars or
        // getFolder.
        cal.setCalendarAccessLevel(mapAccessLevelFromDbToZ7(nativeAccessLevel));
        int color = c.getInt(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.COLOR));
        cal.setCalendarColor(mapCalendarColorFromDbToZ7(color));
        String name = c.getString(c.getColumnIndexOrThrow("name"));
        cal.setFolderName(name);            
        String location = c.getString(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.LOCATION));
        cal.setLocation(location);
        String timeZone = c.getString(c.getColumnIndexOrThrow(Z7CalendarContent.Calendars.TIMEZONE));
        cal.setTimeZone(timeZoneToZ7TimeZone(TimeZone.getTimeZone(timeZone)));
        return cal;
    }

	/*
     * (non-Javadoc)
     * @see com.pelvitec.sync.Z7SyncDataStore#updateFolder(com.pelvitec.sync.Z7SyncFolderIdentifier, com.pelvitec.sync.Z7Folder, com.pelvitec.sync.Z7SyncFolderIdentifier[],
     * com.pelvitec.sync.Z7SyncFolderIdentifier[], com.pelvitec.sync.Z7SyncItemChangeKey[])
     */
    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder itemData, 
                    Z7SyncFolderIdentifier[] newParentFolderIdentifier, 
                    Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        return updateFolder(folderIdentifier.toNativeId(), itemData, newParentFolderIdentifier, newFolderIdentifier, newChangeKey);
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.pelvitec.sync.Z7SyncDataStore#updateFolder(java.lang.String, com.pelvitec.sync.Z7Folder,
     * com.pelvitec.sync.Z7SyncFolderIdentifier[], com.pelvitec.sync.Z7SyncFolderIdentifier[], com.pelvitec.sync.Z7SyncItemChangeKey[])
     */
    @Override
    public Z7Result updateFolder(String folderIdentifier, Z7Folder itemData, 
                    Z7SyncFolderIdentifier[] newParentFolderIdentifier, 
                    Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        Z7Result result;
        if (!accountSupportsMultiCalendarSync()) {
            result = Z7Result.Z7_E_UNSUPPORTED;
        } else {
            Z7CalendarFolder calendarFolder = new Z7CalendarFolder(itemData);
            int calendarNativeId = Integer.parseInt(folderIdentifier);
            
            boolean updatedCalendarTableOK = updateCalendarFolderTable(calendarNativeId, calendarFolder);
            if(	updatedCalendarTableOK){
            	
            	// A folder still pending for the native calendar gets only its table row updated.
            	// Z7_OK is returned without filling newFolderIdentifier or newChangeKey.
            	if(!isAddedToCalendar(calendarNativeId))
            	{
            		Z7Logger.d(TAG, "Skip to update calendar " + itemData + " to " + Z7CalendarContent.Calendars.CONTENT_URI + 
            					"because object not yet in Calendar database.");
            		
            		return Z7Result.Z7_OK;
            	}
            	
                // Throws Resources.NotFoundException when no calendar carries the id.
                int numCalendarRowsUpdated = updateCalendarDB(calendarNativeId, calendarFolder);
                
                if (numCalendarRowsUpdated > 0) {
                    newFolderIdentifier[0] = createCalendarFolderIdentifier(calendarNativeId);
                    newChangeKey[0] = new Z7CalendarFolderChangeKey(calendarFolder);
                    result = Z7Result.Z7_OK;
                }
                else {
                    Z7Logger.w(TAG, "Failed to update calendar " + itemData + " to " + Z7CalendarContent.Calendars.CONTENT_URI);
                    result = Z7Result.Z7_E_FAIL;
                }
            }
            else {
                Z7Logger.w(TAG, "Failed to update calendar " + itemData + " to " + Z7Content.CalendarFolders.CONTENT_URI);
                result = Z7Result.Z7_E_FAIL;
            }
        }
        return result;
    }

	protected int updateCalendarDB(int calendarNativeId, Z7CalendarFolder calendarFolder) {
		ContentValues cv = createUpdatedCalendarContentValues(calendarFolder);                
		int _id = getCalendarIdFromNativeId(calendarNativeId);
		Uri uri = ContentUris.withAppendedId(Z7CalendarContent.Calendars.CONTENT_URI, _id);                    
		uri = prepareUriParameter(uri);
		return getContentResolver().update(uri, cv, null, null);
	}

    /**
     * Creates the pre-created calendar which is default for the account.
     *
     * @return the int
     */
    protected int createPrecreatedCalendar() {
        final ContentValues calendarValues = new ContentValues();
        // _sync_id stays unset, which is what precreatedCalendarSelection matches. Access level
        // 700 lets getDefaultCalendarFolderIdentifier find this calendar.
        calendarValues.putAll(createCalendarSyncFieldValues());
        
        String calOwner = getOwnerAccount();
        
        calendarValues.put("ownerAccount", calOwner);
        calendarValues.put(Z7CalendarContent.Calendars.SELECTED, 1);
        calendarValues.put("sync_events", 1);
        calendarValues.put(Z7CalendarContent.Calendars.ACCESS_LEVEL, 700);

        final Z7Account account = m_cache.getAccount();
        calendarValues.put("name", account.m_name);
        calendarValues.put(Z7CalendarContent.Calendars.DISPLAY_NAME, account.m_name);
        Z7DBSharedPreferences prefs = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(m_context.getContext(), m_account.m_id, m_account.getClientId());
        
        // The stored color may lack an alpha byte, so it is forced opaque.
        calendarValues.put(Z7CalendarContent.Calendars.COLOR, makeColorOpaque(prefs.getInt("calendar_default_color", DEFAULT_CALENDAR_COLOR)));
        calendarValues.put(Z7CalendarContent.Calendars.TIMEZONE, Time.getCurrentTimezone());
        final Uri uri = getContentResolver().insert(prepareUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), calendarValues);
        Z7Logger.i(TAG, "New predefined calendar added:" + uri + " ID:" + uri.getLastPathSegment());

        return (int) ContentUris.parseId(uri);
    }

    /**
     * Map the new calendar from Z7 calendarfolder object to android calendar provider values
     *
     * @param source
     * @return
     */
    protected ContentValues createNewCalendarContentValues(Z7CalendarFolder source) {
        final ContentValues cv = new ContentValues();
        cv.putAll(createCalendarSyncFieldValues());
        cv.putAll(createUpdatedCalendarContentValues(source));
        String calOwner = getOwnerAccount();
        // The first author becomes the owner. Without authors, the account email is used, or the
        // sync account name when there is no email.
        cv.put("ownerAccount", source.hasAuthors() ? (String) source.getAuthors().get(0) : calOwner);
        cv.put("sync_events", 1);
        cv.put(Z7CalendarContent.Calendars.SELECTED, 1);
        if (!Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            cv.put("hidden", 0);
        }
        return cv;
    }

    /**
     * Gets the owner's account
     *
     * @return the owner account
     */
    protected String getOwnerAccount() {
        String calOwner;
        final Z7Account account = m_cache.getAccount();
        calOwner = account.m_email != null ? account.m_email : mSyncAccount.name;
        return calOwner;
    }

    /**
     * Create the calendar sync account fields
     *
     * @return the content values
     */
    protected ContentValues createCalendarSyncFieldValues() {
        ContentValues cv = new ContentValues();
        cv.put(Z7CalendarContent.Calendars._SYNC_ACCOUNT, mSyncAccount.name);
        cv.put(Z7CalendarContent.Calendars._SYNC_ACCOUNT_TYPE, mSyncAccount.type);
        return cv;
    }

    /**
     * Creates the updated calendar content values.
     *
     * @param source the source
     * @return the content values
     */
    protected ContentValues createUpdatedCalendarContentValues(Z7CalendarFolder source) {
        final ContentValues cv = new ContentValues();
        if (source.hasLocation()) {
            cv.put(Z7CalendarContent.Calendars.LOCATION, source.getLocation());
        }
        if (source.hasFolderName()) {
            cv.put(Z7CalendarContent.Calendars.DISPLAY_NAME, source.getFolderName());
        }
        if (source.hasFolderName()) {
            cv.put("name", source.getFolderName());
        }
        if (source.hasTimeZone()) {
            cv.put(Z7CalendarContent.Calendars.TIMEZONE, source.hasTimeZone() ? source.getTimeZone().getCurrentTimeZoneID() : Time.getCurrentTimezone());
        }
        // Access level and color are written on every update. Without a color, the next queue
        // color is used, so an update without one changes the calendar's color.
        cv.put(Z7CalendarContent.Calendars.ACCESS_LEVEL, mapAccessLevelFromZ7ToDb(source.getCalendarAccessLevel()));
        
        int calColor;
        if (source.hasCalendarColor()) {
            calColor = mapCalendarColorFromZ7ToDb(source.getCalendarColor());
        }
        else {
			// Get next available color from queue
			calColor = mapCalendarColorFromZ7ToDb(mCalendarColorManger.getNextCalendarColor());
        }        
        cv.put(Z7CalendarContent.Calendars.COLOR, calColor);
        return cv;
    }
    
    /**
     * Map calendar color from z7 to db.
     *
     * @param color the color
     * @return the int
     */
    protected static int mapCalendarColorFromZ7ToDb(String color) {
        int nativeColor = DEFAULT_CALENDAR_COLOR;
        try {
            // Integer.decode accepts "#", "0x" and decimal forms, and the alpha byte is then
            // forced. Example: "#3366CC" gives 0xFF3366CC. Only NumberFormatException is caught,
            // so color must not be null.
            nativeColor = makeColorOpaque((int) Integer.decode(color));
        }
        catch (NumberFormatException e) {}
        return nativeColor;
    }

    /**
     * Make color opaque.
     *
     * @param rgb the rgb
     * @return the int
     */
    protected static int makeColorOpaque(int rgb)
    {
        // set the alpha byte to fully opaque
        return 0xFF000000 | rgb;
    }

    /**
     * Map calendar color from db to z7.
     *
     * @param calendarColor the calendar color
     * @return the string
     */
    protected static String mapCalendarColorFromDbToZ7(int calendarColor) {
        // Alpha is dropped and no zero padding is added, so 0xFF0033CC gives "#33cc".
        // mapCalendarColorFromZ7ToDb decodes that back to 0xFF0033CC.
        int rgb = calendarColor & 0xFFFFFF;
        return "#" + Integer.toHexString(rgb);
    }

    /**
     * Map Z7 calendar access level constants to Android calendar content provider access level
     *
     * @param calendarAccessLevel the calendar access level
     * @return the int
     */
    protected static int mapAccessLevelFromZ7ToDb(int calendarAccessLevel) {
        int dbCalendarAccessLevel;
        // One-to-one with mapAccessLevelFromDbToZ7; any other value throws
        // IllegalArgumentException.
        switch (calendarAccessLevel) {
            case 0:
                dbCalendarAccessLevel = 0;
                break;
            case 1:
                dbCalendarAccessLevel = 200;
                break;
            case 2:
                dbCalendarAccessLevel = 100;
                break;
            case 3:
                dbCalendarAccessLevel = 300;
                break;
            case 4:
                dbCalendarAccessLevel = 400;
                break;
            case 5:
                dbCalendarAccessLevel = 600;
                break;
            case 6:
                dbCalendarAccessLevel = 700;
                break;
            case 7:
                dbCalendarAccessLevel = 800;
                break;
            case 8:
                dbCalendarAccessLevel = 500;
                break;
            default:
                throw new IllegalArgumentException("Unknown z7 calendar access level: " + calendarAccessLevel);
        }
        return dbCalendarAccessLevel;
    }

    /**
     * Map Android calendar content provider access level to Z7 calendar access level constants
     *
     * @param dbCalendarAccessLevel the db calendar access level
     * @return the int
     */
    protected static int mapAccessLevelFromDbToZ7(int dbCalendarAccessLevel) {
        int calendarAccessLevel;
        // One-to-one with mapAccessLevelFromZ7ToDb; any other value throws
        // IllegalArgumentException.
        switch (dbCalendarAccessLevel) {
            case 0:
                calendarAccessLevel = 0;
                break;
            case 100:
                calendarAccessLevel = 2;
                break;
            case 200:
                calendarAccessLevel = 1;
                break;
            case 300:
                calendarAccessLevel = 3;
                break;
            case 400:
                calendarAccessLevel = 4;
                break;
            case 500:
                calendarAccessLevel = 8;
                break;
            case 600:
                calendarAccessLevel = 5;
                break;
            case 700:
                calendarAccessLevel = 6;
                break;
            case 800:
                calendarAccessLevel = 7;
                break;
            default:
                throw new IllegalArgumentException("Unknown db calendar access level: " + dbCalendarAccessLevel);
        }
        return calendarAccessLevel;
    }
    
    /**
     * Deletes the pre-created (default) calendar.
     */
    protected void deletePrecreatedCalendar() {
        String selection = precreatedCalendarSelection();
        getContentResolver().delete(prepareUriParameter(Z7CalendarContent.Calendars.CONTENT_URI), selection, null);
        // Reset so the next lookup queries the provider again.
        mPrecreatedCalendarId = -1;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
                    Z7SyncItemIdentifier identifier, boolean moveToTrash) {
        return deleteItem(folderIdentifier, identifier);
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier,
                    String identifier, boolean moveToTrash) {
        return deleteItem(folderIdentifier, identifier);
    }
    
    @Override
    protected void onAccountPairedWithAccountManager(Account account) {
		synchronized (lock) {
			// Updated under the lock, so initialize and addFolder see either the old or the new
			// account for their whole run.
			mSyncAccount = account;
		}
		super.onAccountPairedWithAccountManager(account);
    }
    
	public void integrateToNativeCalendar() {
    	if(canAddToNativeCalendar()) {
    		// Runs again whenever the account becomes usable. Pending folders are added first, and
    		// the observers are registered only once.
    		addPendingCalendars();
    		registerCalendarContentObserversIfNeeded();
    	}
    }
    
    protected void addPendingCalendars() {
    	Map<Integer, Z7CalendarFolder> pendingFolders = getPendingFoldersFromDB();
		for(Integer nativeId : pendingFolders.keySet()){
			boolean added = addCalendarFolderToNativeDB(pendingFolders.get(nativeId), nativeId);
			// A folder whose insert fails keeps its pending flag and is tried again on the next
			// call.
			if(added){
				clearPendingFlag(nativeId);
			}        			
		}
    }
    
    protected Map<Integer, Z7CalendarFolder> getPendingFoldersFromDB() {

        // build return map
    	Map<Integer, Z7CalendarFolder> returnableMap = new HashMap<Integer, Z7CalendarFolder>();
    	
		// build query parameters
		final Uri uri = Z7Content.CalendarFolders.CONTENT_URI;
		final String selection = "account_id=? AND added_to_cal=?";
		final String[] selectionArgs = new String[] { Integer.toString(m_accountId),
				Integer.toString(RECORD_NOT_ADDED) };
		final String[] projection = new String[] {  
				"local_id", 
				"sync_data" };

		final Cursor c = getContentResolver().query(uri, projection, selection,
				selectionArgs, null);

		// read cursor
		if (c != null) {
			try {
				while (c.moveToNext()) {
				
					// Get calendar folder
					byte[] syncDataBuf = c.getBlob(c
							.getColumnIndexOrThrow("sync_data"));
					
					Z7CalendarFolder folder = new Z7CalendarFolder(
							(IntArrayMap) DataSerializer.deSerialize(syncDataBuf));
					
					int localId = c.getInt(c
							.getColumnIndexOrThrow("local_id"));

					// add into return list
					returnableMap.put(localId, folder);
				}
			} catch (Exception e) {
				// A row that fails to deserialize ends the read; folders read before it are still
				// returned.
				Z7Logger.w(TAG, "Failed reading pending calendarfolders", e);
			} finally {
				c.close();
			}
		}

    	return returnableMap;
    }
    
    /**
     * Clear pending flag.
     *
     * @param nativeId the native id
     */
    protected void clearPendingFlag(int nativeId) {
        final Uri uri = Z7Content.CalendarFolders.CONTENT_URI;
		final String selection = "local_id=? AND added_to_cal=?";
		final String[] selectionArgs = new String[] { Integer.toString(nativeId),
				Integer.toString(RECORD_NOT_ADDED) };
		final ContentValues values = new ContentValues();
		values.put("added_to_cal", RECORD_IS_ADDED);
		
		getContentResolver().update(uri, values, selection, selectionArgs);		
    }
    
	/* (non-Javadoc)
	 * @see com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore#getFolderSyncModes()
	 */
	@Override
	public Map<Z7SyncFolderIdentifier, Boolean> getFolderSyncModes() {
		Map<Z7SyncFolderIdentifier, Boolean> calendarSyncModes = new HashMap<Z7SyncFolderIdentifier, Boolean>();
		Cursor c = getContentResolver().query(Z7CalendarContent.Calendars.CONTENT_URI, CALENDAR_PROJECTION, getSyncCalendarSelection(), null,
		                null);
		if (c != null) {
		    try {
		        while (c.moveToNext()) {
		            fillCalendarSyncModeFromCursor(c, calendarSyncModes);
		        }
		    }
		    finally {
		        c.close();
		    }
		}
		
		return calendarSyncModes;
	}
	
	@Override
	public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) {
		Z7Result res = super.purgeFolderContents(folderIdentifier);
		if (Z7Result.Z7_SUCCEEDED(res)) {
			Uri uri = prepareUriParameter(Z7CalendarContent.Events.CONTENT_URI);

			// Purge calendar contents
            String selection = "calendar_id=" + getCalendarIdFromNativeId(Integer.parseInt(folderIdentifier.toNativeId()));

    		getContentResolver().delete(uri, selection,
							null);
			res = Z7Result.Z7_OK;
		}
		return res;
	}
}
