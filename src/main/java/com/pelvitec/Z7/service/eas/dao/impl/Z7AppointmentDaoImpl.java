/*
 * Reads calendar appointments for sync in two ways. findById loads one by item identifier from the
 * calendar sync data store and can also attach attendees. findDeletedItem queries the calendar
 * content provider for a locally deleted event with a given sync id, limited to the account's sync
 * account name and type and issued as a sync adapter. On Froyo or above it filters the regular
 * events table on deleted and sync-dirty flags. On older versions it reads a separate
 * deleted-events URI.
 */
package com.pelvitec.Z7.service.eas.dao.impl;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.pelvitec.Z7.service.eas.dao.IZ7AppointmentDao;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.pim.Z7CalendarContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.util.Z7Result;

import java.util.logging.Level;

public class Z7AppointmentDaoImpl implements IZ7AppointmentDao {

    private final static String TAG = "Z7AppointmentDaoImpl";

    private Z7ClientCalendarSyncDataStore mDataStore;

    public Z7AppointmentDaoImpl(Z7ClientCalendarSyncDataStore dataStore) {
        mDataStore = dataStore;
    }

    @Override
    public Z7Appointment findById(Z7SyncItemIdentifier id, boolean getAttendees) throws EasException {
        Z7SyncItemData[] outData = new Z7SyncItemData[1];
        // getItem fills outData[0]. Any failing result becomes an EasException with code -1, so a
        // missing id is reported by exception rather than by null.
        if (Z7Result.Z7_FAILED(mDataStore.getItem(null, id, outData))) {
            throw new EasException(-1, "Calendar event not found");
        }

        Z7Appointment z7appt = new Z7Appointment(outData[0]);

        // Attendees are fetched only when the caller asks for them.
        if (z7appt != null && getAttendees) {
            mDataStore.getAttendees(id, z7appt);
        }
        return z7appt;
    }

    /*
     * Selection on the sync account name and type; both are passed as selection arguments.
     */
    private String syncAccountSelection() {
        // The two placeholders bind, in order, to the account name and type, which are the first
        // two selection arguments in findDeletedItem.
        return "(" + Z7CalendarContent.Calendars._SYNC_ACCOUNT + "=? AND "
                + Z7CalendarContent.Calendars._SYNC_ACCOUNT_TYPE + "=?)";
    }

    /*
     * This method searches for deleted calendar event in the local CalendarProvider DB.
     */
    @Override
    public Z7Appointment findDeletedItem(Z7Account account, String syncId) {
        Uri deletedEventsUri;
        String where;
        if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
            deletedEventsUri = Z7CalendarContent.Events.CONTENT_URI;
            where = syncAccountSelection()
            // Only events that are deleted
                    + " AND deleted=1"
                    // Only events that are sync dirty
                    + " AND " + getEventColumnName(Z7CalendarContent.Events._SYNC_DIRTY) + "=1"
                    // Only return the event with the specified sync id
                    + " AND _sync_id=?";
        } else {
            // Rows at this URI are already deleted events, so no deleted or dirty filter is added.
            deletedEventsUri = Z7CalendarContent.Events.PRE_FROYO_DELETED_CONTENT_URI;
            where = syncAccountSelection()
                    // Only return the event with the specified sync id
                    + " AND _sync_id=?";
        }
        // The order must match the placeholders: account name, account type, then sync id.
        String[] selectionArgs = new String[] {
                account.getAccount().name, account.getAccount().type, syncId
        };

        // Marks the query with caller_is_syncadapter=1 so the provider treats it as coming from a
        // sync adapter.
        deletedEventsUri = addSyncAdapterUriParameter(deletedEventsUri);
        ContentResolver contentResolver = account.getServiceContext().getContext().getContentResolver();
        Cursor c = null;

        Z7Appointment z7appt = null;
        try {
            c = contentResolver.query(deletedEventsUri, null, where, selectionArgs, null);
            // Only the first matching row is converted, even when the logged count is higher.
            if (c != null && c.moveToFirst()) {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, TAG, "# of deleted events found: "
                            + c.getCount());
                }
                z7appt = new Z7Appointment();
                // On Froyo or above the whole row is converted; on older versions only the
                // organizer is read from the cursor.
                if (Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
                    mDataStore.cursorToZ7Appointment(c, z7appt, contentResolver);
                } else {
                    Z7ClientCalendarSyncDataStore.readOrganizer(c, z7appt);
                }
                // Attendees and the global meeting id are loaded only when the cursor exposes an
                // _id column.
                int idColIndex = c.getColumnIndex("_id");
                if (idColIndex != -1) {
                    int eventId = c.getInt(idColIndex);
                    mDataStore.getAttendees(eventId, z7appt);
                    mDataStore.getGlobalMeetingIdFromDb(eventId, z7appt);
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the query or conversion is only logged. The method
            // then returns whatever z7appt holds, which is null if no row was read.
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, TAG, "Seven." + e.getMessage(), e);
            }
        } finally {
            // The cursor is closed on every path, including after the caught exception.
            if (c != null)
                c.close();
        }

        return z7appt;
    }

    /**
     * Adds the caller_is_syncadapter parameter to the URI
     * 
     * @param uri The URI to add the parameter to
     * @return The URI with the parameters
     */
    private static Uri addSyncAdapterUriParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "1").build();
    }

    private static String getEventColumnName(String noPrefixColumnName) {
        // On older versions the column is qualified with "Events.".
        if (!Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE) {
            return "Events." + noPrefixColumnName;
        }
        return noPrefixColumnName;
    }

}
