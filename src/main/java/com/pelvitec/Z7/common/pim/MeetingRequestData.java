package com.pelvitec.Z7.common.pim;

import android.database.Cursor;

import java.util.Date;

/**
 * @ingroup UpdatesAndSync
 *
 * This class splits Cursor record into individual fields.
 */
public class MeetingRequestData {

	/**
	 * Must list every column the cursor constructor reads. getColumnIndexOrThrow raises
	 * IllegalArgumentException for any column missing from the query.
	 */
	public static String[] PROJECTION = { "_id", "status", "startTime", "location" };

	/** Meeting requisition identifier */
	private long m_id;

	/** Meeting requisition state */
	private int m_status;

	/** Meeting requisition start date */
	private Date m_startTime;

	/** Meeting requisition location */
	private String m_location;

	/**
	 * Class constructor that splits cursor data into individual fields
	 *
	 * @param cursor
	 *            cursor with the meeting requisition query results
	 */
	public MeetingRequestData(Cursor cursor) {
		m_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		m_status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		// startTime is stored as milliseconds since the epoch and wrapped without conversion.
		m_startTime = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("startTime")));
		// Location is null when the column holds SQL NULL.
		m_location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
	}

	/**
	 * The int id widens to the long field, so ids built here are limited to the int range.
	 */
	public MeetingRequestData(int id, int state, Date startTime, String location) {
		m_id = id;
		m_status = state;
		m_startTime = startTime;
		m_location = location;
	}

	/**
	 * Getter for the meeting requisition identifier
	 *
	 * @return meeting requisition identifier
	 */
	public long getId() {
		return m_id;
	}

	/**
	 * Getter for the meeting requisition state
	 *
	 * @return meeting requisition state
	 */
	public int getStatus() {
		return m_status;
	}

	/**
	 * Setter for the meeting requisition state
	 *
	 * @param status
	 *            new meeting requisition state
	 */
	public void setStatus(int status) {
		m_status = status;
	}

	/**
	 * Getter for the meeting requisition start date
	 *
	 * @return meeting requisition start date
	 */
	public Date getStartTime() {
		return m_startTime;
	}

	/**
	 * Getter for the meeting requisition location string
	 *
	 * @return meeting requisition location
	 */
	public String getLocation() {
		return m_location;
	}
}
