/*
 * Models a calendar appointment as a keyed map: each property lives in the inherited IntArrayMap
 * under a Z7_KEY_CALENDAR_* key, and most properties get a set/get/has trio that writes, reads and
 * tests that key. List-valued properties (categories, attendees, recurrence dates, deleted
 * occurrences, exceptions) are created on first add and then changed in place. Exceptions are held
 * as Z7Appointment objects ordered by recurrence ID. addException re-sorts after each insert and
 * updateException inserts at its binary-search position, keeping the order that updateException
 * and deleteException search on. applyUpdates merges another appointment's non-null values into
 * this one, sending its exceptions through updateException. A dirty flag and two base-recurrence
 * fields are plain fields outside the map.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.common.Z7AppointmentConstants;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Setters all return Z7Result.Z7_OK except setDuration, which can fail. Getters of missing keys
 * fall back to null, or to the default passed to getInt or getBoolean.
 */
public class Z7Appointment extends Z7SyncItemData implements Z7AppointmentConstants {
	
	/**
	 * Sync-mode codes. This class only declares them and does not read them.
	 */
	public static final int Z7_CALENDAR_SYNC_MODE_PRIMARY_ONLY = 0;
	public static final int Z7_CALENDAR_SYNC_MODE_PRIMARY_PLUS_SELECTED_CALENDARS = 1;
	public static final int Z7_CALENDAR_SYNC_MODE_FULL = 2;
	public static final int Z7_CALENDAR_SYNC_MODE_SELECTED_CALENDARS = 3;
	
	/**
	 * Integer keys for appointment settings. This class only declares them, each with a distinct
	 * value from 0 to 10.
	 */
	public static final int Z7_APPT_SETTING_CONTEXT = 0;
	public static final int Z7_APPT_SETTING_MAX_AGE = 1;
	public static final int Z7_APPT_SETTING_TRUNCATION_LIMIT = 2;
	public static final int Z7_CALENDAR_SETTING_SYNC_WINDOW_END = 3;
	public static final int Z7_CALENDAR_SETTING_SYNC_RECURRENCE_EXCEPTIONS = 4;
	public static final int Z7_CALENDAR_SETTING_SYNC_FOLDER = 5;
	public static final int Z7_CALENDAR_SETTING_SYNC_MODE = 6;
	public static final int Z7_CALENDAR_CLIENT_FOLDER_SYNC_CAPABILITY_ENABLED = 7;
	public static final int Z7_CALENDAR_SETTING_CONNECTOR_SUPPORTED_EXTRA_FEATURES = 8;
	public static final int Z7_CALENDAR_SETTING_CLIENT_SUPPORTED_EXTRA_FEATURES = 9;
	public static final int Z7_CALENDAR_SETTING_ACCOUNT_AWARED_EXTRA_FEATURES = 10;
	
	public static final String Z7_CALENDAR_EXTRA_FEATURE_FOLDERS = "folders";

	/**
	 * Kept outside the map, so it is not part of the keyed data. The IntArrayMap constructor
	 * copies it only when the source is itself a Z7Appointment.
	 */
	private boolean mDirty;
	
	/**
	 * Plain fields, not map entries, so the copying constructor does not carry them over and
	 * applyUpdates does not touch them.
	 */
	private boolean mIsBaseReccurAllDay = false;
	private Z7TimeZone mBaseReccurTimezone = null;

	public Z7Appointment() {
	}

    /**
     * Builds an appointment from any IntArrayMap. The dirty flag is copied only from another
     * Z7Appointment, because a plain map has no such flag.
     */
    public Z7Appointment(IntArrayMap obj) {
        super(obj);
        if (obj instanceof Z7Appointment){
        	this.setDirty(((Z7Appointment)obj).isDirty());
        }
        //Exception should be Z7Appointments
        if (this.hasExceptions()) {
	        ArrayList<IntArrayMap> exceptions = getExceptionsList();
	        for (int i = 0; i < exceptions.size(); ++i) {
	        	IntArrayMap exce = exceptions.get(i);
	        	// Entries that are already Z7Appointment are kept as they are. Only plain maps are
	        	// wrapped.
	        	if (!(exce instanceof Z7Appointment)) 
	        		exceptions.set(i, new Z7Appointment(exce));
	        }
        }
    }
    
	public boolean isBaseReccurAllDay() {
		return mIsBaseReccurAllDay;
	}

	public void setBaseReccurAllDay(boolean isBasereccurAllDay) {
		this.mIsBaseReccurAllDay = isBasereccurAllDay;
	}
	
	public Z7TimeZone getBaseReccurTimezone() {
        return mBaseReccurTimezone;
    }

    public void setBaseReccurTimezone(Z7TimeZone baseReccurTimezone) {
        this.mBaseReccurTimezone = baseReccurTimezone;
    }

    

	public boolean isDuplicate(Z7Appointment appointment) {
		return false;
	}
	

	
	/**
	 * Returns 0 for every argument, and equals is defined from it.
	 */
	public  int compare(Object objectRef){
	      return 0;
	}

	@Override
	public boolean equals( Object objectRef ) { 
		return this.compare(objectRef) ==0; 
	}
		

    ///////////////////////////////////////////////////////////////////////////
	// Utility functions
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setNativeId(Integer nativeId) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID, nativeId);
    	return Z7Result.Z7_OK;
    }

    /**
     * Boxes the int and delegates, so both overloads store an Integer under the same key.
     */
    public Z7Result setNativeId(int nativeId) {
    	return setNativeId(new Integer(nativeId));
    }

    public Integer getNativeId() {
    	return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }

    /**
     * Returns the removed value, or null when no native ID was stored.
     */
    public Integer removeNativeId() {
    	return (Integer) remove(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }

    public boolean hasNativeId() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_SYNC_NATIVE_ID);
    }
	
    ///////////////////////////////////////////////////////////////////////////
    // Summary
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setSummary(String summary) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY, summary);
    	return Z7Result.Z7_OK;
    }

    public String getSummary() {
    	return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY);
    }
    
    /**
     * Passes the summary through SensitiveDataPrinter with the SUBJECT mask, so it can be logged
     * without exposing the raw text.
     */
    public String getPrintableSummary() {
        return SensitiveDataPrinter.getMasked(getSummary(), SensitiveDataPrinter.MaskSpec.SUBJECT);
    }

    public boolean hasSummary() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_SUMMARY);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Description
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setDescription(String description) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION, description);
    	return Z7Result.Z7_OK;
    }

    public String getDescription() {
    	return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION);
    }

    public boolean hasDescription() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION);
    }

    public Z7Result setDescriptionInfo(Z7PartialSyncDataInfo info) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO, info);
    	return Z7Result.Z7_OK;
    }

    /**
     * Wraps the stored map in a new Z7PartialSyncDataInfo on every call, so each call returns a
     * different wrapper object over the same stored value.
     */
    public Z7PartialSyncDataInfo getDescriptionInfo() {
    	return new Z7PartialSyncDataInfo((IntArrayMap) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO));
    }

    public boolean hasDescriptionInfo() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DESCRIPTION_INFO);
    }
	
    ///////////////////////////////////////////////////////////////////////////
    // Location
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setLocation(String location) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION, location);
    	return Z7Result.Z7_OK;
    }

    public String getLocation() {
    	return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }

    public boolean hasLocation() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_LOCATION);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Start time, end time, and duration
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setStartTime(Date startTime) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME, startTime);
    	return Z7Result.Z7_OK;
    }

    public Date getStartTime() {
    	return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME);
    }

    public boolean hasStartTime() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_START_TIME);
    }

    public Z7Result setEndTime(Date endTime) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME, endTime);
    	return Z7Result.Z7_OK;
    }

    public Date getEndTime() {
    	return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME);
    }

    public boolean hasEndTime() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_END_TIME);
    }

    /**
     * Duration in minutes
     *
     */
    public Z7Result setDuration(int duration) {
		Z7Result result;

		Date startTime = getStartTime();

		if (startTime == null) {
			result = Z7Result.Z7_E_INVALID_STATE;
		}
		else {
			// The long cast keeps minutes times 60,000 from overflowing int. 35,791 minutes still
			// fits in int, but 35,792 would not. Example: a start at 10:00 with duration 90 gives
			// an end 5,400,000 ms later, at 11:30.
			Date endTime = new Date(startTime.getTime() + ((long) duration) * 60 * 1000);
			result = setEndTime(endTime);
		}
		return result;
    }

    /**
     * Computed from start and end rather than stored. The result is 0 when either time is missing
     * or when the end is before the start.
     */
    public int getDuration() {
    	int	duration = 0;
    	
    	Date startTime = getStartTime();
    	Date endTime = getEndTime();

    	if (startTime != null  && endTime != null) {
    		// Integer division truncates partial minutes. A span of 89 minutes 59 seconds gives
    		// 89.
    		long durationMinutes = (endTime.getTime() - startTime.getTime())/(60*1000);
    		if (durationMinutes >= 0) {
    			// Only non-negative spans are kept. The int cast assumes the span fits in int
    			// minutes.
    			duration = (int) durationMinutes;
    		}
    	}

    	return(duration);
    }

    /**
     * True only when both times are present, matching the cases where getDuration can compute a
     * non-zero value.
     */
    public boolean hasDuration() {
    	return hasStartTime() && hasEndTime();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Priority
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setPriority(int priority) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY, new Integer(priority));
    	return Z7Result.Z7_OK;
    }

    public int getPriority() {
    	// A missing priority reads as 0, so getPriority alone cannot tell 0 from absent. Use
    	// hasPriority for that.
    	return getInt(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY, 0);
    }

    public boolean hasPriority() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_PRIORITY);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Type
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setType(Integer appointmentType) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS, appointmentType);
    	return Z7Result.Z7_OK;
    }

    public Integer getType() {
    	return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS);
    }

    public boolean hasType() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CLASS);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Status
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setStatus(Integer status) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS, status);
    	return Z7Result.Z7_OK;
    }

    public Integer getStatus() {
    	return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS);
    }

    public boolean hasStatus() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_STATUS);
    }

    ///////////////////////////////////////////////////////////////////////////
    // BusyType
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setBusyType(Integer busyType) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE, busyType);
    	return Z7Result.Z7_OK;
    }

    public Integer getBusyType() {
    	return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE);
    }

    public boolean hasBusyType() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_BUSY_TYPE);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reminder
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setReminder(boolean reminder) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER, new Boolean(reminder));
    	return Z7Result.Z7_OK;
    }

    public boolean isReminderSet() {
    	// A missing flag reads as false. hasReminder tells an explicit false from no value.
    	return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER, false);
    }

    public boolean hasReminder() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reminder time
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setReminderMinutes(int reminderMinutes) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES, new Integer(reminderMinutes));
    	return Z7Result.Z7_OK;
    }

    public int getReminderMinutes() {
    	// A missing value reads as 0 minutes.
    	return getInt(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES, 0);
    }

    public boolean hasReminderMinutes() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_REMINDER_MINUTES);
    }

    ///////////////////////////////////////////////////////////////////////////
    // All day
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setAllDay(boolean allDay) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY, new Boolean(allDay));
    	return Z7Result.Z7_OK;
    }

    public boolean isAllDay() {
    	return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY, false);
    }

    public boolean hasAllDay() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ALL_DAY);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Anniversary
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setAnniversary(boolean anniversary) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY, new Boolean(anniversary));
    	return Z7Result.Z7_OK;
    }

    public boolean isAnniversary() {
    	return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY, false);
    }

    public boolean hasAnniversary() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ANNIVERSARY);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Categories
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result clearCategories() {
		List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);

		if (categories == null) {
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES, new ArrayList());
		}
		else {
			categories.clear();
		}

    	return Z7Result.Z7_OK;
    }

    /**
     * Creates and stores the list on first use, then appends. Duplicates and nulls are not
     * filtered.
     */
    public Z7Result addCategory(String category) {
		List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);

		if (categories == null) {
			categories = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES, categories);
		}

		categories.add(category);

    	return Z7Result.Z7_OK;
    }

    public int getNumberOfCategories() {
    	int	numberOfCategories = 0;

		List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
    	if (categories != null) {
    		numberOfCategories = categories.size();
    	}

    	return numberOfCategories;
    }

    /**
     * Returns null when there is no category list. An index outside the list throws
     * IndexOutOfBoundsException from List.get.
     */
    public String getCategory(int index) {
		String category = null;

		List categories = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
    	if (categories != null) {
    		category = (String) categories.get(index);
    	}

    	return category;
    }

    public boolean hasCategories() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CATEGORIES);
    }
    

    ///////////////////////////////////////////////////////////////////////////
    // Attendees
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setOrganizer(Z7MeetingParticipant organizer) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER, organizer);
    	return Z7Result.Z7_OK;
    }

    public Z7MeetingParticipant getOrganizer() {
	    // Wraps the stored map in a new Z7MeetingParticipant each call. Returns null when no
	    // organizer is stored.
	    IntArrayMap orgData = (IntArrayMap) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER);
	    return (orgData != null ? new Z7MeetingParticipant(orgData) : null);
    }

    public boolean hasOrganizer() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ORGANIZER);
    }
    
    /**
     * True only when the meeting status is present and equals 2. A missing status gives false.
     */
    public boolean isOrganizer() {
        Integer status = getMeetingStatus();
        return (status != null && status.intValue() == 2);
    }
    
    /**
     * Any present meeting status other than 0 counts as a meeting. A missing status gives false.
     */
    public boolean isMeeting() {
        Integer status = getMeetingStatus();
        return (status != null && status.intValue() != 0);
    }
    
    /**
     * As with categories, the key keeps an empty list, so hasAttendees stays true after clearing.
     */
    public Z7Result clearAttendees() {
		List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);

		if (attendees == null) {
			attendees = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
		}
		else {
			attendees.clear();
		}

    	return Z7Result.Z7_OK;
    }
    
    /**
     * Adds an attendee, or merges it into an existing one with the same email. The first attendee
     * goes into a new list without any check.
     */
    public Z7Result addAttendee(Z7MeetingParticipant attendee) {
		List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
		
		if (attendees == null) {
			attendees = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
		} else {
		    // When an attendee matches by email, its data is overwritten through copyAttendeeData
		    // and no new entry is added, so the list holds at most one entry per email among
		    // entries added through this method.
		    Z7MeetingParticipant sameEmailAttendee = getSameEmailAttendee(attendees, attendee);
		    if (sameEmailAttendee != null) {
		        sameEmailAttendee.copyAttendeeData(attendee);
		        return Z7Result.Z7_OK;
		    }
		    //no same email attendee was found - create new one
		}
		
		attendees.add(attendee);

    	return Z7Result.Z7_OK;
    }
    
    /**
     * Linear scan that returns the first entry for which isEqualsByEmail is true, or null. The
     * list elements must be Z7MeetingParticipant instances for the loop variable's cast.
     */
    private Z7MeetingParticipant getSameEmailAttendee(List<Z7MeetingParticipant> attendees, Z7MeetingParticipant compareWith) {
        for (Z7MeetingParticipant existedAttendee : attendees) {
            if (existedAttendee.isEqualsByEmail(compareWith)) {
                return existedAttendee;
            }
            
        }
        
        return null;
    }
    
    /**
     * Updates the stored attendee whose email address equals the given one, or appends the given
     * attendee when none matches or the list is missing.
     */
    public Z7Result updateAttendee(Z7MeetingParticipant attendee) {
		Z7Result result;
		
		List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);

		if (attendees != null) {
	        Iterator iter = attendees.iterator();
	        while (iter.hasNext()) {
	        	IntArrayMap participantData = (IntArrayMap) iter.next();
	        	
	        	// The stored entry is read as a plain IntArrayMap and wrapped, so the update is
	        	// made on the wrapper and then written back.
	        	Z7MeetingParticipant participant = new Z7MeetingParticipant(participantData);
	        	
	        	// Exact, case-sensitive String.equals on the addresses. A stored participant with
	        	// a null email address would throw here.
	        	if (participant.getEmailAddress().equals(attendee.getEmailAddress())) {
	        		result = participant.applyUpdates(attendee);
	        		if (Z7Result.Z7_SUCCEEDED(result)) {
	        			// Copies the updated fields back into the stored map only when
	        			// applyUpdates succeeds, so the stored entry reflects the change whether
	        			// or not the wrapper shares its storage. A failed result is returned and
	        			// the entry is left as it was.
	        			participantData.putAll(participant);
	        		}
	        		return result;
	        	}
	        }
		}
		else {
			attendees = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, attendees);
		}

		// Reached both when the list was missing and when no email matched, so a new attendee is
		// appended in either case.
		attendees.add(attendee);

		result = Z7Result.Z7_OK;
		
		return result;		
    }

    public int getNumberOfAttendees() {
    	int	numberOfAttendees = 0;

		List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
    	
		if (attendees != null) {
    		numberOfAttendees = attendees.size();
    	}

    	return numberOfAttendees;
    }

    /**
     * Returns null when there is no attendee list or the entry at index is null. Otherwise it
     * returns a new wrapper around the stored map.
     */
    public Z7MeetingParticipant getAttendee(int index) {
    	Z7MeetingParticipant	attendee	= null;
		IntArrayMap	attenData;

		List attendees = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
    	if (attendees == null) {
    		attenData = null;
    	}
    	else {
    		 attenData = (IntArrayMap) attendees.get(index);
    	}

    	if (attenData != null) {
    		attendee = new Z7MeetingParticipant(attenData);
    	}

    	return attendee;
    }

    public boolean hasAttendees() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEES);
    }

    public Z7Result setAttendeeInfo(Z7PartialSyncListInfo info) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO, info);
    	return Z7Result.Z7_OK;
    }

    /**
     * Unlike getDescriptionInfo, this casts the stored value directly, so the stored object must
     * already be a Z7PartialSyncListInfo.
     */
    public Z7PartialSyncListInfo getAttendeeInfo() {
    	return (Z7PartialSyncListInfo) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO);
    }

    public boolean hasAttendeeInfo() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_ATTENDEE_INFO);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Global meeting ID
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setGlobalMeetingId(byte[] globalMeetingId) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID, globalMeetingId);
    	return Z7Result.Z7_OK;
    }

    public byte[] getGlobalMeetingId() {
    	return getBytes(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID);
    }

    public boolean hasGlobalMeetingId() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_GLOBAL_MEETING_ID);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Meeting status
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setMeetingStatus(Integer meetingStatus) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS, meetingStatus);
    	return Z7Result.Z7_OK;
    }

    public Integer getMeetingStatus() {
    	return (Integer) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS);
    }

    public boolean hasMeetingStatus() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_MEETING_STATUS);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Critical time
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setCriticalTime(Date criticalTime) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME, criticalTime);
    	return Z7Result.Z7_OK;
    }

    public Date getCriticalTime() {
    	return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME);
    }

    public boolean hasCriticalTime() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_CRITICAL_TIME);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Date time stamp
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setDateTimeStamp(Date dateTimeStamp) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP, dateTimeStamp);
    	return Z7Result.Z7_OK;
    }

    public Date getDateTimeStamp() {
    	return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP);
    }

    public boolean hasDateTimeStamp() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DATE_TIME_STAMP);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recurring
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setRecurring(boolean recurring) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING, new Boolean(recurring));
    	return Z7Result.Z7_OK;
    }

    public boolean isRecurring() {
    	return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING, false);
    }

    public boolean hasRecurring() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRING);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recurrence dates
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result addRecurrenceDate(Date recurrenceDate) {
		List recurrenceDates;

		recurrenceDates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
		if (recurrenceDates != null) {
			//Have to generate ordered list for further optimization during sending the appointment to a device
		    //It will be much faster to send ordered list in one block than perform multiple inserting
		    boolean placed = false;
		    for (int i = 0; i < recurrenceDates.size(); ++i){
		        Date tmpRecurrenceDate = (Date)recurrenceDates.get(i);
		        // Compares the millisecond values. Zero means the same instant, and a positive
		        // result means the stored date is later.
		        long comparisonResult = tmpRecurrenceDate.getTime() - recurrenceDate.getTime();
		        if (comparisonResult == 0) {
		            //The element is already within the list - leave the list unchanged
		            placed = true;
		            break;
		        }
		        else if (comparisonResult > 0) {
		            //Place the element here
		            recurrenceDates.add(i, recurrenceDate);
		            placed = true;
		            break;
		        }
		    }
		    if (!placed) {
		        //Later than every date already in the list
		        recurrenceDates.add(recurrenceDate);
		    }
		}
		else {
			recurrenceDates = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES, recurrenceDates);

			recurrenceDates.add(recurrenceDate);
		}

    	return Z7Result.Z7_OK;
    }

    public int getNumberOfRecurrenceDates() {
    	int	numberOfRecurrenceDates = 0;

		List recurrenceDates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    	if (recurrenceDates != null) {
    		numberOfRecurrenceDates = recurrenceDates.size();
    	}

    	return numberOfRecurrenceDates;
    }

    /**
     * Returns null when the list is missing. The caller's index must be within
     * getNumberOfRecurrenceDates.
     */
    public Date getRecurrenceDate(int index) {
		Date recurrenceDate = null;

		List recurrenceDates = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    	if (recurrenceDates != null) {
    		recurrenceDate = (Date) recurrenceDates.get(index);
    	}

    	return recurrenceDate;
    }

    public boolean hasRecurrenceDates() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    }

    public void removeRecurrenceDates() {
    	remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_DATES);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Deleted occurrences
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result addDeletedOccurrence(Date deletedOccurrence) {
		List	deletedOccurences = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);

		if (deletedOccurences == null) {
			deletedOccurences = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES, deletedOccurences);
			deletedOccurences.add(deletedOccurrence);
		}
		else {			
    		deletedOccurences.add(deletedOccurrence);
		}

    	return Z7Result.Z7_OK;
    }

    public int getNumberOfDeletedOccurrences() {
    	int	numberOfDeletedOccurrences = 0;

		List deletedOccurences = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    	if (deletedOccurences != null) {
    		numberOfDeletedOccurrences = deletedOccurences.size();
    	}

    	return numberOfDeletedOccurrences;
    }

    public Date getDeletedOccurrence(int index) {
		Date deletedOccurrence = null;

		List deletedOccurences = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    	if (deletedOccurences != null) {
    		deletedOccurrence = (Date) deletedOccurences.get(index);
    	}

    	return deletedOccurrence;
    }

    /**
     * Linear scan for an exact millisecond match. It reads the list without a null check, so
     * callers should check hasDeletedOccurrences first. The stored list must be an ArrayList for
     * the cast.
     */
    public boolean isDeletedOccurrence(Date recurID) {
    	long eventTime = recurID.getTime();
    	boolean isDeleted = false;
    	int size;
    	ArrayList dletedList = (ArrayList)this.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    	size = dletedList.size();
    	for (int i = 0; i < size; i++) {
    	    if (eventTime == ((Date)dletedList.get(i)).getTime()) {
    	        isDeleted = true;
                break;
    	    }
    	}
		
		return isDeleted;
    }

    public boolean hasDeletedOccurrences() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }

    public void removeDeletedOccurrences() {
    	remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }
    
    /**
     * Returns the stored list itself, so changes to it change the appointment.
     */
    public ArrayList getDeletedExceptionsList() {
        return (ArrayList) this.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
    }
    
    /**
     * Returns false when there is no list. The scan stops at the first stored date later than the
     * one asked for, so the result is only complete when the list is in ascending order.
     */
    public boolean isOccurrenceDeleted(Date date) {
        boolean retValue = false;
        List deletedOccurences = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_DELETED_OCCURRENCES);
        if (deletedOccurences != null)
        {
            long comparisonResult;
            Date tmpDeletedOccurence;
            for (int i = 0; i < deletedOccurences.size(); ++i){
                tmpDeletedOccurence = (Date)deletedOccurences.get(i);
                // Example: stored times 100, 300 and a query of 200 stop at 300 (300 − 200 > 0)
                // and return false without reading further.
                comparisonResult = tmpDeletedOccurence.getTime() - date.getTime();
                if (comparisonResult == 0){
                    retValue = true;
                    break;
                }
                else if (comparisonResult > 0){
                    //We are done here
                    break;
                }
            }
        }
        return retValue;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Recurrence rule
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setRecurrenceRule(Z7RecurrenceRule recurrenceRule) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE, recurrenceRule);
    	return Z7Result.Z7_OK;
    }

    /**
     * Wraps the stored map in a new Z7RecurrenceRule on every call.
     */
    public Z7RecurrenceRule getRecurrenceRule() {
    	return new Z7RecurrenceRule(getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE));
    }

    public boolean hasRecurrenceRule() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_RULE);
    }

    ///////////////////////////////////////////////////////////////////////////
	// Exceptions
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result clearExceptions() {
		List exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);

		if (exceptionList == null) {
			exceptionList = new ArrayList();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS, exceptionList);
		}
		else {
			exceptionList.clear();
		}

    	return Z7Result.Z7_OK;
    }
    
    /**
     * Orders appointments by recurrence ID, with a missing ID sorting before any present one.
     * Example: IDs null, t2, t1 with t1 < t2 sort to null, t1, t2, and two missing IDs compare
     * equal.
     */
    private Comparator<Z7Appointment> recurrendIdComparator = new Comparator<Z7Appointment>() {
        @Override
        public int compare(Z7Appointment appt1, Z7Appointment appt2) {
          Date recurrenceId1 = appt1.getRecurrenceId();
          Date recurrenceId2 = appt2.getRecurrenceId();
          return (recurrenceId1 == null && recurrenceId2 == null) ? 0 : ((recurrenceId1 == null) ? -1 : ((recurrenceId2 == null) ? 1 : recurrenceId1.compareTo(recurrenceId2)));
        }
    };

    /**
     * Appends and then re-sorts the whole list, so exceptions stay ordered by recurrence ID.
     * Duplicates are not merged here, unlike updateException.
     */
    public Z7Result addException(Z7Appointment exception) {
		List<Z7Appointment> exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);

		if (exceptionList == null) {
			exceptionList = new ArrayList<Z7Appointment>();
			put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS, exceptionList);
		}

		exceptionList.add(exception);
		Collections.sort(exceptionList, recurrendIdComparator);

    	return Z7Result.Z7_OK;
    }
    
    /**
     * Merges by recurrence ID: an existing exception with the same ID takes the new values through
     * applyUpdates, and otherwise the new one is inserted at its sorted position. The binary
     * search is only correct on a list already ordered by recurrendIdComparator.
     */
    public Z7Result updateException(Z7Appointment exception) {
        List<Z7Appointment> exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);

        Z7Result result;
        if (exceptionList == null) {
            exceptionList = new ArrayList<Z7Appointment>();
            put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS, exceptionList);
            exceptionList.add(exception);
            result = Z7Result.Z7_OK;
        }
        else {
            int index = Collections.binarySearch(exceptionList, exception, recurrendIdComparator);
            if (index >= 0) {
                //exception was found, we are going to update it
                Z7Appointment existingException = exceptionList.get(index);
                // The result of applyUpdates is not checked, and the method reports Z7_OK either
                // way.
                existingException.applyUpdates(exception);
            } else {
                // Turns binarySearch's negative result into the insertion point. Example: -3
                // becomes 2, so the new exception goes before the element then at index 2.
                index = -(index + 1);
                //recurrence_id of the new exception isn't contained in the list, hence inserting it right here
                exceptionList.add(index, exception);
            }

            result = Z7Result.Z7_OK;
        }
        
        return result;
    }

    public int getNumberOfExceptions() {
    	int	numberOfExceptions = 0;

		List exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    	if (exceptionList != null) {
    		numberOfExceptions = exceptionList.size();
    	}

    	return numberOfExceptions;
    }

    /**
     * Returns the stored object itself when it is already a Z7Appointment, so changes made through
     * it reach the list. A plain map is wrapped in a new Z7Appointment instead. Returns null when
     * the list or entry is missing.
     */
    public Z7Appointment getException(int index) {
		IntArrayMap exceptionData = null;

		List exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    	if (exceptionList == null) {
    		exceptionData = null;
    	}
    	else {
    		exceptionData = (IntArrayMap) exceptionList.get(index);
    	}

		Z7Appointment exception;
		if (exceptionData == null) {
			exception = null;
		}
		else if (exceptionData instanceof Z7Appointment) {
			exception = (Z7Appointment) exceptionData;
		}
		else {
			exception = new Z7Appointment(exceptionData);
		}

    	return exception;
    }
    
    /**
     * Linear scan for the exception whose recurrence ID has the same millisecond value, returning
     * its index or -1. Each exception visited must have a recurrence ID, because its getTime is
     * called.
     */
    public int getExceptionIndex(Date recurID) {
        int exListSize, exIndex = -1;
        long eventTime = recurID.getTime();
        ArrayList exList = (ArrayList)this.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
        Z7Appointment exApt;
        if (exList != null) {
            exListSize = exList.size();
            for (int i = 0; i < exListSize; i++) {
                exApt = this.getException(i);
                if (eventTime == exApt.getRecurrenceId().getTime()) {
                    exIndex = i;
                    break;
                }
                exIndex = -1;
            }
        }
        else
            exIndex = -1;   
        
        return exIndex;
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList getExceptionsList() {
        return (ArrayList)this.getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }

    /**
     * Dates in the exception list are ordered in ASC order
     */
    public Z7Result deleteException(Date date) {
		Z7Result result;

		List<Z7Appointment> exceptionList = getList(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);

		if (exceptionList == null) {
			result = Z7Result.Z7_E_NOT_FOUND;
		}
		else {
			Z7Appointment psuedoException = new Z7Appointment();
			psuedoException.setRecurrenceId(date);
			int index = Collections.binarySearch(exceptionList, psuedoException, recurrendIdComparator);
			if (index >= 0) {
				exceptionList.remove(index);
				result = Z7Result.Z7_OK;
			} else {
				result = Z7Result.Z7_E_NOT_FOUND;
			}
		}

		return result;
    }

    public boolean hasExceptions() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }

    public void removeExceptions() {
    	remove(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Time zone
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setTimeZone(Z7TimeZone timeZone) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE, timeZone);
    	return Z7Result.Z7_OK;
    }

    public Z7TimeZone getTimeZone() {
    	return (Z7TimeZone) get(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE);
    }

    public boolean hasTimeZone() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_TIME_ZONE);
    }

    public boolean hasColor() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    public String getColor() {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_COLOR_ID);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Original date / recurrence ID
    ///////////////////////////////////////////////////////////////////////////
    public Z7Result setRecurrenceId(Date recurrenceId) {
    	put(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID, recurrenceId);
    	return Z7Result.Z7_OK;
    }

    public Date getRecurrenceId() {
    	return getDate(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID);
    }

    public boolean hasRecurrenceId() {
    	return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_RECURRENCE_ID);
    }

    /**
     * Not supported for appointments. Only applyUpdates merges data.
     */
    public Z7Result applyAdds(Z7SyncItemData appointment) {
    	return Z7Result.Z7_E_UNSUPPORTED;
    }
    
    @SuppressWarnings("unchecked")
    public Z7Result applyUpdates(Z7SyncItemData apptData) {
    	
		Z7Result result;
		
		if (apptData == null) {
			result = Z7Result.Z7_OK;
		}
		else {
			Z7Appointment appointment = (Z7Appointment)apptData;
			int count = appointment.size();
			int	nTmpKey;
			Object newObj;
			List newList;
			Z7Appointment newException;
			for (int i = 0; i < count; i++) {
				newObj = appointment.getAt(i);
				// A null value is skipped, not treated as a delete, so an update cannot clear a
				// field by sending null.
				if (newObj != null) {
					nTmpKey = appointment.getKeyAt(i);
					
					// Exceptions are merged one by one through updateException instead of
					// replacing the whole list. Existing exceptions that the update does not
					// mention are kept.
					if (nTmpKey == Z7ExtConstants.Z7Constants.Z7_KEY_CALENDAR_EXCEPTIONS) {
						newObj = (List<Z7Appointment>)newObj;
						newList = (List<Z7Appointment>)newObj;
						int exceptionCount = newList.size();
						for (int j = 0; j < exceptionCount; j++) {
							newException = (Z7Appointment)newList.get(j);
							if (newException != null) {
								updateException(newException);
							}
						}
						
					}
					else {
						// Every other key is replaced whole. For list-valued keys such as
						// attendees or categories, the incoming list replaces the stored one.
						put(nTmpKey, newObj);
					}
				}				
			}
			result = Z7Result.Z7_OK;			
		}
		
		return result;
	}

    public Z7Result applyDeletes(Z7SyncItemData appointment) {
    	return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
	public void toString(StringBuffer buf) {
    	SensitiveDataPrinter.appendMasked(this, buf);
    }
    
    /**
     * Set dirty
     * 
     * @param dirty
     */
    public void setDirty(boolean dirty){
    	mDirty = dirty;
    }
    
    /**
     * Get dirty
     */
    public boolean isDirty(){
    	return mDirty;
    }
}
