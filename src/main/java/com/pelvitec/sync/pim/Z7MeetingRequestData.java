/*
 * Wraps one meeting request together with its appointment, built either from a database cursor row
 * or from an appointment object, and turns it back into ContentValues for storage. The cursor
 * constructor decodes the appointment blob with Marshaller, and asContentValues encodes it back
 * into the same "appointment" column. Status, start time and location are kept by the superclass;
 * the appointment constructor derives them from the appointment.
 */
package com.pelvitec.sync.pim;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvitec.Z7.common.pim.MeetingRequestData;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.IOException;

public class Z7MeetingRequestData extends MeetingRequestData {

    /**
     * The column order matters: the cursor constructor reads the appointment blob by index 4, so
     * "appointment" must stay fifth.
     */
    public static final String[] PROJECTION_WITH_APPOINTMENT = {
      "_id",
      "status",
      "startTime",
      "location",
      "appointment"
    };
    
    private static final String TAG = "Z7MeetingRequestData";
    private final Z7Appointment m_appointment;
    
    public Z7MeetingRequestData(Cursor c) {
        super(c);
        // A null blob or a failed decode yields null here, which leaves m_appointment null.
        IntArrayMap apptdata = convertAppintmentData(c.getBlob(4));
        m_appointment = apptdata != null ? new Z7Appointment(apptdata) : null;
    }
    
    /**
     * Returns null both for null input and for an IOException, which is only logged, so callers
     * must handle a null map.
     */
    public static IntArrayMap convertAppintmentData(byte[] bytes) {
        IntArrayMap result = null;
        if ( bytes != null ) {
            try {
                result = (IntArrayMap) Marshaller.decode(bytes);
            } catch (IOException e) {
                Z7Logger.e(TAG, "Error convert meeting request", e);
            }            
        }
        return result;
    }
    
    /**
     * Uses the meeting status of exception 0 when that exception exists, otherwise the
     * appointment's own status; a null status in either case becomes 0.
     */
    private static int getMeetingStatus(Z7Appointment appointment) {
        Integer status = 0;
        Integer meetingStatus;
        if(appointment.getException(0) != null) {
            meetingStatus = appointment.getException(0).getMeetingStatus();
            if(meetingStatus != null)
                status = meetingStatus;
        } else {
            meetingStatus = appointment.getMeetingStatus();
            if(meetingStatus != null)
                status = meetingStatus;
        }
        return status;
    }

    public Z7MeetingRequestData(int id, Z7Appointment appointment) {
        super(id, getMeetingStatus(appointment), appointment.getStartTime(), appointment.getLocation());
        m_appointment = appointment;
    }

    public Z7Appointment getAppointment() {
        return m_appointment;
    }

    public ContentValues asContentValues() {
        ContentValues result = new ContentValues();
        // Give the ContentProvider the permission to generate the _id if
        // needed (i.e. during first insertion in the DB)
        // Write the original id only when a valid ID is given:
        if (getId() != -1)
            result.put("_id", getId());
        result.put("status", getStatus());
        // The start time is stored as epoch milliseconds and the column is left out entirely when
        // there is no start time.
        if(getStartTime() != null)
            result.put("startTime", getStartTime().getTime());
        result.put("location", getLocation());
        
        // If encoding fails the error is only logged and the values are returned without the
        // appointment column.
        try {
            result.put("appointment", Marshaller.encode(m_appointment));
        } catch (IOException e) {
            Z7Logger.e(TAG, "Error writing meetingrequest", e);
        }

        return result;
    }

}
