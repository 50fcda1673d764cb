/*
 * Integer codes for appointment free/busy type, visibility, status and meeting response. Each
 * group numbers from 0, so the same value recurs across groups and has meaning only within its own
 * group.
 */
package com.pelvitec.Z7.common;

public interface Z7AppointmentConstants {
    // Appointment Busy Type for Free/Busy Status
	public static final int Z7_APPT_BUSY_TYPE_BUSY = 0;
	public static final int Z7_APPT_BUSY_TYPE_UNAVAILABLE = 1;
	public static final int Z7_APPT_BUSY_TYPE_FREE = 2;

    // Appointment Visibility (privacy)    
    public static final int Z7_APPT_CLASS_PUBLIC      = 0;
    public static final int Z7_APPT_CLASS_PRIVATE     = 1;
    public static final int Z7_APPT_CLASS_CONFIDENTIAL= 2;
    public static final int Z7_APPT_CLASS_PERSONAL    = 3;
    
    //Appointment Status 
    public static final int Z7_APPT_STATUS_CONFIRMED = 0;
    /**
     * This TENTATIVE is 1, while Z7_APPT_MEETING_STATUS_TENTATIVE is 5, so the two codes cannot be
     * swapped.
     */
    public static final int Z7_APPT_STATUS_TENTATIVE = 1;    
    public static final int Z7_APPT_STATUS_CANCELED = 2;
   
    //Meeting Status   
    public static final int Z7_APPT_MEETING_STATUS_NONE = 0; 
    public static final int Z7_APPT_MEETING_STATUS_NOT_RESPONDED = 1;
    public static final int Z7_APPT_MEETING_STATUS_ORGANIZED = 2;
    public static final int Z7_APPT_MEETING_STATUS_ACCEPTED = 3;
    public static final int Z7_APPT_MEETING_STATUS_DECLINED = 4;
    public static final int Z7_APPT_MEETING_STATUS_TENTATIVE = 5; 
    public static final int Z7_APPT_MEETING_STATUS_CANCELLED = 6;
}
