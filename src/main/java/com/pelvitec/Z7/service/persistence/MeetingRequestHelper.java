package com.pelvitec.Z7.service.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Builds an outgoing meeting-request mail from an appointment, stores it in the account's outbox
 * and queues it for the engine.
 */
public class MeetingRequestHelper {
    public static final String TAG = "Z7MeetingRequestHelper";

    public final static int MEETING_INVITATION_TYPE_NEW = 0;
    public final static int MEETING_INVITATION_TYPE_UPDATE = 1;
    public final static int MEETING_INVITATION_TYPE_CANCEL = 2;



    /**
     * Sends meeting update/cancel/send to one or more people.
     *
     * @param inAppt Appt to send.
     * @param inEmailAddress List of email addresses to send the meeting request to.
     * @param type Type of initiation (ie. MEETING_INVITATION_TYPE_NEW)
     * @return 0 on success, -1 otherwise.
     */
    public static int sendMeetingUpdate(Z7Appointment inAppt, List inEmailAddress, int type, Z7Account account) {
        // A null or empty recipient list returns -1 before the appointment is changed or anything
        // is written.
        if((inEmailAddress == null) || (inEmailAddress.isEmpty() == true)) {
            return -1;
        }

        // Set the attendees we're going to send to in the appt.
        inAppt.put(Z7Constants.Z7_KEY_CALENDAR_ATTENDEES, inEmailAddress);

        // Set before the switch so the cancel case can overwrite it; the other types keep 1.
        inAppt.setMeetingStatus(1);

        // A type outside the three constants keeps this prefix and is still sent with status 1.
        String subjectPrefix = "resource is missing";
        // Update the subject and state depending on the type of request we're sending.
        switch(type) {
            case MEETING_INVITATION_TYPE_NEW:
                subjectPrefix = "Invitation:";
                break;
            case MEETING_INVITATION_TYPE_UPDATE:
                subjectPrefix = "Updated:";
                break;
            case MEETING_INVITATION_TYPE_CANCEL:
                subjectPrefix = "Canceled:";
                inAppt.setMeetingStatus(6);
                break;
        }

        // Get the local id for the outbox.
        int outboxId = -1;
        String queryString = "account_id=" + account.getAccountId() + " AND special_id=2";
        Cursor findOutbox = getContentResolver(account).query(
                        Z7Content.Folders.CONTENT_URI,
                        new String[] {"_id"},
                        queryString,
                        null,
                        null);
        // The cursor is closed in the finally block on both the early return and the success path.
        try {
            if((findOutbox == null) || (findOutbox.moveToFirst() == false)) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Failed to obtain local id of outbox");
                }
                return -1;
            }

            // Got outbox, cool.
            outboxId = findOutbox.getInt(0 /*first column*/);
        } finally {
            if(findOutbox != null) findOutbox.close();
        }

        // Get 'reply to' address.
        SharedPreferences prefs = Z7EngineDBSharedPreferenceCache.getAccountSharedPreferences(account.getServiceContext().getContext(), account.getAccountId(), account.getClientId());
        String replyTo = prefs.getString("edittext_preference_reply_to", "");

        // Write the message into the outbox.
        ContentValues cv = new ContentValues(12);
        cv.put("folder_id", Integer.valueOf(outboxId));
        cv.put("account_id", Integer.valueOf(account.getAccountId()));
        // The empty default means no reply_to column is stored, rather than an empty string.
        if(replyTo != null && replyTo.length() > 0) {
            cv.put("reply_to", replyTo);
        }

        // Subject.
        Z7Appointment subjectAppt = inAppt;
        // Build subject based on appointment that describes request. If it has exceptions, use the first one.
        if(inAppt.hasExceptions() == true) {
            // Only the subject comes from the first exception; the body and the encoded data still
            // come from the whole appointment.
            ArrayList<Z7Appointment> appts = (ArrayList<Z7Appointment>)inAppt.getExceptionsList();
            subjectAppt = (Z7Appointment)(appts.get(0));
        }
        String subj = subjectAppt.getSummary();
        // Example: prefix "Updated:" and summary "Team sync" give "Updated: Team sync"; a null
        // summary gives just "Updated:".
        cv.put("subject", subjectPrefix + ((subj == null) ? "" : (" " + subj)));
        // Put the description as the actual body of the message.
        cv.put("body", inAppt.getDescription());

        // Addresses we're going to send to.
        StringBuilder to = new StringBuilder();
        // Attendees without an address are skipped, and every kept address is followed by "; ", so
        // two give "a@x; b@y; ".
        int numAttendees = inAppt.getNumberOfAttendees();
        for(int attendeeCount =0; attendeeCount < numAttendees; attendeeCount++) {
            String addr = inAppt.getAttendee(attendeeCount).getEmailAddress();
            if(addr != null) {
                to.append(addr).append("; ");
            }
        }
        cv.put("_to", to.toString());

        // Marshall appointment object which will be transported as 'meeting information' below.
        IntArrayMap map = new IntArrayMap();
        map.put(Z7Constants.Z7_KEY_MAIL_MEETING_DATA, inAppt);
        byte[] apptData = null;
        // If encoding fails, the mail is still inserted without "bb" and the method still returns
        // 0.
        try {
            apptData = (byte[])Marshaller.encode(map);
            cv.put("bb", apptData);
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "serialize failed,", e);
            }
        }

        // The clock is read separately for each column, so the two times can differ slightly.
        cv.put("modified", Long.valueOf(System.currentTimeMillis()));
        cv.put("delivery_time", Long.valueOf(System.currentTimeMillis()));
        cv.put("has_attachments", Integer.valueOf(0));
        int importance = 5;
        cv.put("importance", Integer.valueOf(importance));
        cv.put("meet_state", Integer.valueOf(1));

        Uri mailUri = Z7Content.Emails.getUri(account.getClientId(), account.getAccountId());
        Uri newItem = getContentResolver(account).insert(mailUri, cv);
        if(newItem == null) {
            return -1;
        }
        // The new row id is read from the last segment of the returned URI and passed to the task
        // below.
        int id = Integer.parseInt(newItem.getLastPathSegment());

        // Queue a pending add task for the new mail
        SDTask task = new SDTask(SDTask.Type.PENDING_ADD, account);
        // Built only after the insert, because the task carries the new row id.
        task.put(SDTask.CONTENT_ID, Z7Constants.Z7_CONTENT_ID_MAIL);
        task.putInt(SDTask.FOLDER_ID, 2);
        task.putInt(SDTask.ITEM_ID, id);

        // Push task to engine
        account.getServiceContext().getTaskManager().submitTask(task);

        return 0;
    }


    private static ContentResolver getContentResolver(Z7Account account) {
        return account.getServiceContext().getContext().getContentResolver();
    }
}
