/*
 * Copies incoming inbox SMS and incoming MMS from the device's message providers into Ping event
 * rows. An event is created for each message whose sender matches an address-book contact that
 * PingServiceCommons maps to a Ping contact. Each SMS pass holds the superclass lock and runs in
 * order: it deletes Ping events whose native row is gone, batches inserts for messages newer than
 * a watermark, hands the newest date seen to updateLastEvent, and copies read flags onto stored
 * events. The MMS pass then repeats the delete, insert and read-sync steps. All three steps link
 * events to native rows through a "::"-joined source key of address, thread ID, row ID and type.
 * Initial and full refreshes run the pass on a new thread, while change notifications run it on
 * the caller's thread.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingUtility;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

public class SMSSourceModule extends SourceModule {

    public static final String TAG = "SMSSourceModule";

    /**
     * Columns fetched by the inbox query; values are read by name through getColumnIndex, so their
     * order here can change freely.
     */
    private static final String[] SMS_PROJECTION = new String[] { SMSColumn._ID, SMSColumn.THREAD_ID,
            SMSColumn.ADDRESS, SMSColumn.PERSON, SMSColumn.DATE, SMSColumn.READ, SMSColumn.STATUS, SMSColumn.PROTOCOL,
            SMSColumn.TYPE, SMSColumn.SUBJECT, SMSColumn.BODY };

    public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/conversations");
    /**
     * Inbox SMS table, queried for new messages, for read flags during sync and for existence
     * checks during delete detection.
     */
    public static final Uri CONTENT_URI_SMS = Uri.parse("content://sms");
    /**
     * MMS table, filtered by m_type in every query below; its date column holds seconds, unlike
     * the SMS table's milliseconds.
     */
    public static final Uri CONTENT_URI_MMS = Uri.parse("content://mms/");

    /**
     * m_type value used to select incoming MMS both in the new-message query and in the read-flag
     * sync.
     */
    private static final String MMS_INCOMING_TYPE = "132"; // PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF
    /**
     * Type value that getMMSFromAddress filters the addr sub-table on to pick the sender row.
     */
    private static final String MMS_ADDR_TYPE = "137"; // PduHeaders.FROM

    /**
     * Passes everything to SourceModule; this class keeps no instance fields of its own, only
     * static constants.
     */
    public SMSSourceModule(long srcID, String srcSourceID, long lastEventDate, ArrayList<ISourceObserver> observers,
            Context context, PingWakeLockOwner wlockOwner) {
        super(srcID, srcSourceID, lastEventDate, observers, context, wlockOwner);
    }

    @Override
    public void processChange(Bundle params) {
        // Runs synchronously on the caller's thread and reviews from the stored watermark
        // mLastEventDate, not from the relevance window.
        this.reviewSourceDatabase(mLastEventDate);
    }

    @Override
    public void refreshAll(Message msg) {
        // Looks back a full relevance period whatever the watermark is, so stored messages are
        // scanned again; sourceKeyExists keeps them from being inserted twice. Example: with a
        // seven-day period, every inbox message of the last seven days is re-examined, and
        // mLastEventDate itself is not changed here.
        long queryDate = System.currentTimeMillis() - PingServiceCommons.getRelevancePeriod(mContext);

        this.initializeDatabase(queryDate);
    }

    @Override
    public void initialize() {
        // Raises a stored watermark that is older than now minus the relevance period, including
        // 0, to that boundary before the first pass; a newer watermark is kept as it is.
        long firstTime = System.currentTimeMillis() - PingServiceCommons.getRelevancePeriod(mContext);

        // don't look further back than the relevance period
        if (firstTime > mLastEventDate)
            mLastEventDate = firstTime;

        this.initializeDatabase(mLastEventDate);
    }

    private void initializeDatabase(final long sinceDate) {
        // Unnamed thread that nobody joins, so the caller returns at once; overlapping passes from
        // several threads wait on mLockBusy inside reviewSourceDatabase.
        Thread th = new Thread() {
            public void run() {
                reviewSourceDatabase(sinceDate);
            }
        };
        th.start();
    }

    public void reviewSourceDatabase(long lastEvent) {
        // Checked before the lock is taken, so this early return needs no unlock or idle
        // notification.
        if (mDestroyed) {
            return;
        }

        // Held for the whole pass, reviewMMS included. The finally block below releases it and
        // reports idle on every exit, including the return taken when the module is destroyed
        // mid-loop.
        mLockBusy.lock();

        this.notifyModuleBusyListeners(true);

        Cursor cur = null;
        try {
            /**
             * first, review all sms messages that have arrived since lastEvent
             */
            long maxDate = lastEvent;
            // Deletes run before inserts, so stale events are removed first; only events whose key
            // ends in sms can be deleted by this call.
            this.checkForDeletes(true);

            Date date = new Date(lastEvent); // for logging
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "review for events greater than: " + date.toLocaleString());
            }

            // Type 1 is the inbox, so sent messages never become events. The ascending order makes
            // the last row read the newest, which maxDate relies on.
            cur = mContext.getContentResolver().query(CONTENT_URI_SMS, SMS_PROJECTION, "type = 1 AND date > " // inbox
                    + lastEvent, null, "date ASC");

            if (cur != null) {

                if (cur.moveToFirst()) {
                    // Only these contact columns are fetched, and just _ID is read below.
                    final String numberProjection[] = new String[] { Contacts.LOOKUP_KEY, 
                                                               		 Contacts.DISPLAY_NAME,
                                                           	 		 Contacts._ID };
                    // Collects every insert of this pass; it is applied once after the loop.
                    final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();              
                    do {

                        // Returning here leaves the batch unapplied and skips updateLastEvent, so
                        // these messages come up again on the next pass.
                        if (mDestroyed) {
                            return;
                        }

                        long eventDate = cur.getLong(cur.getColumnIndex(SMSColumn.DATE));
                        long threadID = cur.getLong(cur.getColumnIndex(SMSColumn.THREAD_ID));
                        long nativeEventID = cur.getLong(cur.getColumnIndex(SMSColumn._ID));

                        // Set before the contact lookup and before the time-zone shift. Messages
                        // skipped for having no contact still count toward maxDate, and maxDate
                        // stays in the provider's unshifted time.
                        maxDate = eventDate;

                        Date dateObj = new Date(eventDate);
                        if (Z7Logger.isLoggable(Level.FINE)) {
                            Z7Logger.log(Level.FINE, TAG, "Reviewing sms with local time: " + dateObj.toString());
                        }

                        String phoneNumber = cur.getString(cur.getColumnIndex(SMSColumn.ADDRESS));

                        // General contact lookup by phone number

                        Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
                        Cursor contactInfo = null;

                        try {
                            contactInfo = mContext.getContentResolver().query(phoneUri, numberProjection, null, null,
                                    null);

                            // A null cursor or no matching contact skips the message. In a
                            // do-while, continue jumps to the moveToNext test, and the finally
                            // block still closes the contact cursor.
                            if (contactInfo == null || !contactInfo.moveToNext()) {
                                if (Z7Logger.isLoggable(Level.FINEST)) {
                                    Z7Logger.log(Level.FINEST, TAG,
                                            "no contact found in native address book for number (not an error): "
                                                    + phoneNumber);
                                }
                                continue;
                            }

                            long contactID = contactInfo.getLong(contactInfo.getColumnIndex(Contacts._ID));
                            // Example: address 5550100, thread 12 and row 40 give
                            // "5550100::12::40::sms". The row ID keeps keys unique within a pass,
                            // and sourceKeyExists stops repeats across passes.
                            String srcKey = this.createSourceKey(phoneNumber, threadID, nativeEventID, true);
                            if (!this.sourceKeyExists(srcKey)) // only queue
                                                               // for insertion
                                                               // if this
                                                               // source key is
                                                               // NOT already
                                                               // in the db
                            {
                                long pingContactID = PingServiceCommons.getPingContact(contactID, mContext);
                                // A contact with no Ping mapping (zero or negative result)
                                // produces no event.
                                if (pingContactID <= 0) {
                                    continue;
                                }

                                int read = cur.getInt(cur.getColumnIndex(SMSColumn.READ));
                                // Only read == 1 counts as acknowledged; 0 or any other value
                                // leaves the event unacknowledged.
                                boolean acknowledged = (read == 1) ? true : false;

                                // A present subject wins; the body is the fallback, and the
                                // literal "no message" is used when both are null.
                                String tempMsg = cur.getString(cur.getColumnIndex(SMSColumn.SUBJECT));
                                if (tempMsg == null)
                                    tempMsg = cur.getString(cur.getColumnIndex(SMSColumn.BODY));
                                String message = PingUtility.formatMessage((tempMsg != null) ? tempMsg : "no message");

                                if (Z7Logger.isLoggable(Level.FINE)) {
                                    Z7Logger.log(Level.FINE, TAG, "thread id: " + threadID + ", sms id: "
                                            + nativeEventID + ", msg: " + message);
                                }

                                // Shifts the event time by the negated zone offset at that
                                // instant. Example: in a zone at +3,600,000 ms, msOffset is
                                // -3,600,000, so the event is stored one hour earlier; a zone west
                                // of UTC moves it later instead.
                                if (PingServiceCommons.applySMSDateTimeFix()) {
                                    TimeZone tz = TimeZone.getDefault();
                                    int msOffset = tz.getOffset(eventDate) * -1;
                                    eventDate += msOffset;

                                    dateObj = new Date(eventDate);

                                    if (Z7Logger.isLoggable(Level.FINE)) {
                                        Z7Logger.log(Level.FINE, TAG, "fixing up date:");
                                    }

                                    if (Z7Logger.isLoggable(Level.FINE)) {
                                        Z7Logger.log(Level.FINE, TAG, "Reviewing sms with local time: "
                                                + dateObj.toString());
                                    }

                                }
                                /*
                                 * an sms from someone on Ping that has not
                                 * been inserted before, create the event
                                 */
                                ContentValues cvEvent = PingDBUtility.getSMSEventCV(pingContactID, this.mSrcID, srcKey,
                                        eventDate, message, acknowledged);

                                // Only queued here; nothing is written until applyBatch runs after
                                // the loop.
                                ContentProviderOperation insOp = ContentProviderOperation
                                        .newInsert(PingContent.PingEvents.CONTENT_URI).withValues(cvEvent) 
                                        .build();
                                batch.add(insOp);
                            }
                        } catch (Exception eLocalSearch) {

                            // A failure in the lookup or in building the insert drops only the
                            // current message.
                            if (Z7Logger.isLoggable(Level.SEVERE)) {
                                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching contact: ", eLocalSearch);
                            }
                            // ignore and keep going, this error should not
                            // interrupt the run through of sms
                        } finally {

                            if (contactInfo != null)
                                contactInfo.close();
                        }
                    } while (cur.moveToNext());

                    if (batch.size() > 0) {
                        this.applyBatch(batch);
                    }
                }
            }
            // Reached only when the query and loop finish without throwing or returning early.
            // maxDate is then the newest inbox date seen, or lastEvent when there were no rows.
            this.updateLastEvent(maxDate);

            /*
             * finally, check for sms acks and updates since last sync since as
             * a result of above last event dates, only new incoming/outgoing
             * sms check for updated sms rows, such as sms read status
             */
            this.checkForUnreadChanges(true);

            // Receives the original lastEvent, not maxDate, so the MMS window matches the SMS one
            // whatever SMS rows were found.
            this.reviewMMS(lastEvent);

        } catch (Exception e) {

            // Failures are logged and swallowed, so the caller sees a normal return and listeners
            // are still told the module is idle.
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching sms data: ", e);
            }
            // ignore
        } finally {

            if (cur != null)
                cur.close();

            // Listeners hear that the module is idle before the lock is released.
            this.notifyModuleBusyListeners(false);

            mLockBusy.unlock();
        }

    }

    /**
     * Runs the delete, insert and read-sync steps for incoming MMS. It takes no lock, checks no
     * destroyed flag and never calls updateLastEvent; within this class it is called only from
     * reviewSourceDatabase while the lock is held.
     */
    public void reviewMMS(long lastEvent) {
        Cursor cur = null;
        try {
            /**
             * first, review all mms messages that have arrived since lastEvent
             */
            this.checkForDeletes(false);

            Date date = new Date(lastEvent); // for logging
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, TAG, "review MMS for events greater than: " + date.toLocaleString());
            }

            // mms dates are stored in seconds
            cur = mContext.getContentResolver().query(CONTENT_URI_MMS,
                    new String[] { BaseColumns._ID, MMSColumn.THREAD_ID, MMSColumn.DATE, MMSColumn.SUB,
                    		MMSColumn.READ },
                    MMSColumn.M_TYPE + "=? AND " + MMSColumn.DATE + " > ?",
                    new String[] { MMS_INCOMING_TYPE, (lastEvent / 1000) + "" }, MMSColumn.DATE + " ASC");

            if (cur != null) {
                if (cur.moveToFirst()) {
                    final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                    do {
                        long eventDate = cur.getLong(cur.getColumnIndex(MMSColumn.DATE));
                        eventDate = eventDate * 1000; // java date is 13 digits,
                                                      // mms insertion date
                                                      // stored as 10 digit
                                                      // secs, add zeros to
                                                      // match everywhere here
                                                      // for dates

                        Date dateObj = new Date(eventDate);
                        if (Z7Logger.isLoggable(Level.INFO)) {
                            Z7Logger.log(Level.INFO, TAG, "event date: " + dateObj.toLocaleString());
                        }

                        long threadID = cur.getLong(cur.getColumnIndex(MMSColumn.THREAD_ID));
                        long nativeEventID = cur.getLong(cur.getColumnIndex(MMSColumn._ID));

                        // The sender comes from the addr sub-table, one extra query per message. A
                        // null result, including one from a failed query, skips the message
                        // without a contact lookup.
                        String phoneNumber = getMMSFromAddress(nativeEventID);
                        if (phoneNumber != null) {

                            dateObj = new Date(eventDate);
                            if (Z7Logger.isLoggable(Level.FINE)) {
                                Z7Logger.log(Level.FINE, TAG, "Reviewing mms with local time: " + dateObj.toString());
                            }

                            // General contact lookup by phone number

                            Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
                            Cursor contactInfo = null;

                            try {
                                // A null projection fetches every contact column; only _ID is
                                // read.
                                contactInfo = mContext.getContentResolver().query(phoneUri, null, null, null, null);
                                if (contactInfo == null || !contactInfo.moveToNext()) {
                                    if (Z7Logger.isLoggable(Level.FINEST)) {
                                        Z7Logger.log(Level.FINEST, TAG,
                                                "no contact found in native address book for number (not an error): "
                                                        + phoneNumber);
                                    }
                                    continue;
                                }

                                long contactID = contactInfo.getLong(contactInfo.getColumnIndex(Contacts._ID));
                                // Same layout as the SMS key but with the mms suffix, so an SMS
                                // row and an MMS row with equal IDs never share a key.
                                String srcKey = this.createSourceKey(phoneNumber, threadID, nativeEventID, false);
                                if (!this.sourceKeyExists(srcKey)) // only queue
                                                                   // for insertion
                                                                   // if this
                                                                   // source key is
                                                                   // NOT already
                                                                   // in the db
                                {
                                    long pingContactID = PingServiceCommons.getPingContact(contactID, mContext);
                                    if (pingContactID <= 0) {
                                        continue;
                                    }

                                    int read = cur.getInt(cur.getColumnIndex(MMSColumn.READ));
                                    boolean acknowledged = (read == 1) ? true : false;

                                    // Only the subject is used. Unlike SMS there is no body
                                    // fallback and no "no message" default, so a null subject is
                                    // passed to formatMessage as it is.
                                    String tempMsg = cur.getString(cur.getColumnIndex(MMSColumn.SUB));

                                    String message = PingUtility.formatMessage(tempMsg);

                                    if (Z7Logger.isLoggable(Level.INFO)) {
                                        Z7Logger.log(Level.INFO, TAG, "phone: " + phoneNumber + "thread id: "
                                                + threadID + ", sms id: " + nativeEventID + ", msg: " + message);
                                    }

                                    /*
                                     * an mms from someone on Ping that has
                                     * not been inserted before, create the
                                     * event
                                     */
                                    ContentValues cvEvent = PingDBUtility.getSMSEventCV(pingContactID, this.mSrcID,
                                            srcKey, eventDate, message, acknowledged);

                                    // The values come from the same builder the SMS pass uses,
                                    // with eventDate already scaled to milliseconds.
                                    ContentProviderOperation insOp = ContentProviderOperation
                                            .newInsert(PingContent.PingEvents.CONTENT_URI).withValues(cvEvent) 
                                            .build();
                                    batch.add(insOp);
                                }
                            } catch (Exception eLocalSearch) {

                                if (Z7Logger.isLoggable(Level.SEVERE)) {
                                    Z7Logger.log(Level.SEVERE, TAG, "exception while fetching contact: ", eLocalSearch);
                                }
                                // ignore and keep going, this error should not
                                // interrupt the run through of sms
                            } finally {

                                if (contactInfo != null)
                                    contactInfo.close();
                            }
                        }
                    } while (cur.moveToNext());

                    if (batch.size() > 0) {
                        this.applyBatch(batch);
                    }
                }
            }

            /*
             * finally, check for mms acks and updates since last sync since as
             * a result of above last event dates, only new incoming/outgoing
             * mms check for updated mms rows, such as mms read status
             */
            this.checkForUnreadChanges(false);
        } catch (Exception e) {

            if (Z7Logger.isLoggable(Level.SEVERE)) {
                // Logged and swallowed, so reviewSourceDatabase carries on to its finally block as
                // usual.
                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching sms data: ", e);
            }
            // ignore
        } finally {

            if (cur != null)
                cur.close();
        }
    }

    private String getMMSFromAddress(long mmsId) {
        // get the FROM address
        String result = null;
        Cursor cursor = null;

        try {
            Uri.Builder builder = Uri.parse("content://mms").buildUpon();
            builder.appendPath(String.valueOf(mmsId)).appendPath("addr");

            cursor = mContext.getContentResolver().query(builder.build(), new String[] { MMSColumn.ADDRESS },
                    MMSColumn.TYPE + "=" + MMS_ADDR_TYPE, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is the only projected column, ADDRESS.
                result = cursor.getString(0);
            }
        } catch (Exception e) {

            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "Exception: ", e);
            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }

            if (result == null && Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "cannot locate from address for mms");
            }
        }

        return result;
    }

    private String createSourceKey(String phoneNumber, long threadID, long nativeEventID, boolean isSMS) {
        // Joins the parts with "::". A null address becomes the text "null", so a key is still
        // built. The delete step reads token 2 of the key as the native row ID and token 3 as the
        // type.
        return phoneNumber + "::" + threadID + "::" + nativeEventID + "::" + (isSMS ? "sms" : "mms");
    }

    /**
     * Copies each native message's read flag onto the matching Ping event of this source when the
     * two differ. For every Ping event, the whole native cursor is scanned from the start and each
     * row's key rebuilt, so the work grows with events times messages; for MMS, every scanned row
     * also costs an addr-table query.
     */
    private void checkForUnreadChanges(boolean isSMS) {

        Cursor unreadSourceCursor = null;
        try {
            if (isSMS) {
                // Only inbox SMS (type 1) or incoming MMS are fetched, newest first, with just the
                // columns needed to rebuild keys and read flags.
                unreadSourceCursor = mContext.getContentResolver().query(CONTENT_URI_SMS,
                        new String[] { SMSColumn.ADDRESS, SMSColumn.THREAD_ID, SMSColumn._ID, SMSColumn.READ },
                        SMSColumn.TYPE + "=?", new String[] { "" + 1 }, // SMS_INBOX
                        SMSColumn.DATE + " DESC");

            } else {

                unreadSourceCursor = mContext.getContentResolver().query(CONTENT_URI_MMS,
                        new String[] { MMSColumn._ID, MMSColumn.THREAD_ID, MMSColumn.READ },
                        MMSColumn.M_TYPE + "=?", new String[] { MMS_INCOMING_TYPE }, MMSColumn.DATE + " DESC"); 
            }
        } catch (Exception e) {

            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching sms: ", e);
            }
        } finally {

            // Placed in finally, so Ping events are still scanned when the native query throws.
            // unreadSourceCursor is then null, no event matches and nothing is updated.
            try {
                final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                Cursor unreadCursor = null;
                try {
                    String columns[] = new String[] { "source_key",
                    								  "_id",
                    								  "acknowledged"	};
                    
                    // Fetches every event of this source, SMS and MMS alike. An event of the other
                    // type never equals a key rebuilt here, because the type suffix differs.
                    unreadCursor = mContext.getContentResolver().query(
                    									PingContent.PingEvents.CONTENT_URI, 
                    									columns,
                                                        "fk_source_id = ?", 
                                                        new String[] { String.valueOf(this.mSrcID) }, null); 

                    if (unreadCursor != null) {

                        if (unreadCursor.moveToFirst()) {
                            do {
                                String sourceKey = unreadCursor.getString(0);
                                long sourceAcknowledged = 0, pingAcknowledged = 0;

                                boolean forUpdate = false;

                                if (unreadSourceCursor != null) {

                                    // Rewound for every Ping event, so each event is compared
                                    // against all native rows.
                                    if (unreadSourceCursor.moveToFirst()) {
                                        do {
                                        	String possibleKey = null;
                                            if (isSMS) {
                                            	String address = unreadSourceCursor.getString(unreadSourceCursor.getColumnIndex(SMSColumn.ADDRESS));

                                                long threadID = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(SMSColumn.THREAD_ID));
                                                long eventID = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(SMSColumn._ID));

                                                sourceAcknowledged = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(SMSColumn.READ));
                                                possibleKey = this.createSourceKey(address, threadID, eventID, true);
                                            } else {

                                                long threadID = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(MMSColumn.THREAD_ID));
                                                long eventID = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(MMSColumn._ID));
                                                // An MMS key needs the sender from the addr
                                                // sub-table. A null address still yields a key, with
                                                // "null" in place of the number.
                                                String address = getMMSFromAddress(eventID);

                                                sourceAcknowledged = unreadSourceCursor.getLong(unreadSourceCursor.getColumnIndex(MMSColumn.READ));
                                                possibleKey = this.createSourceKey(address, threadID, eventID, false);
                                            }                                              
                                    		
                                    		// On a match, the Ping value is read and the scan
                                    		// stops, so sourceAcknowledged holds the flag of the
                                    		// matching row.
                                    		if (possibleKey.equals(sourceKey)) 
                                            {
                                                pingAcknowledged = unreadCursor.getLong(unreadCursor.getColumnIndex("acknowledged"));                                                    
                                                forUpdate = true;
                                                break;
                                            }
                                        } while(unreadSourceCursor.moveToNext());
                                    }
                                }
                                // Only matched events whose flag differs are updated. Example:
                                // native read 1 against stored acknowledged 0 queues an update to
                                // 1; equal values queue nothing, and unmatched events are left
                                // alone.
                                if (forUpdate && pingAcknowledged != sourceAcknowledged) { // mark
                                                                                           // for
                                                                                           // update
                                    ContentValues cv = new ContentValues();
                                    cv.put("acknowledged", sourceAcknowledged);
                                    try {
                                        if (Z7Logger.isLoggable(Level.INFO)) {
                                            Z7Logger.log(Level.INFO, TAG, "marking acked state of sms/sms");
                                        }
                                        
                                        long eventId = unreadCursor.getLong(unreadCursor.getColumnIndex("_id"));
                                        // Targets the event by its _id, not by its source key.
                                        Uri eventUri = ContentUris.withAppendedId(PingContent.PingEvents.CONTENT_URI, eventId);
                                        
                                        ContentProviderOperation updOp = ContentProviderOperation
                                                .newUpdate(eventUri).withValues(cv) 
                                                .build();
                                        batch.add(updOp);

                                    } catch (Exception e) {

                                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                                            Z7Logger.log(Level.SEVERE, TAG,
                                                    "exception while updating acks: ", e);
                                        }

                                    }
                                }

                            } while (unreadCursor.moveToNext());
                        }
                    }

                    // Applied once, after every event has been compared.
                    if (batch.size() > 0) {
                        this.applyBatch(batch);
                    }

                } catch (Exception eNoUnread) {

                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, TAG,
                                "exception while fetching ping unacked sms events: ", eNoUnread);
                    }

                } finally {

                    if (unreadCursor != null) {
                        unreadCursor.close();
                    }
                }

            } catch (Exception e) {

                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "exception while fetching sms unread messages: ", e);
                }
            } finally {
                // Closed last, since the comparison loop rewinds and reads it for every Ping
                // event.
                if (unreadSourceCursor != null) {
                    unreadSourceCursor.close();
                }
            }
        }
    }

    /*
     * detect the case where native sms/mms items have been deleted and cleanup
     * ping event items, this should be called prior to doing inserts
     */
    protected void checkForDeletes(boolean isSMS) {
        // Collects every delete of this call; it is applied after the event cursor is closed.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        Cursor cursorEvents = null;

        try {
            // Every event of this source is checked, whatever its type.
            cursorEvents = mContext.getContentResolver().query(PingContent.PingEvents.CONTENT_URI, 
                    new String[] { "source_key" }, 
                    "fk_source_id = ?",
                    new String[] { String.valueOf(this.mSrcID) },
                    null);

            if (cursorEvents != null && cursorEvents.moveToFirst()) {
                do {
                    String srcKey = cursorEvents.getString(0);
                    // Token 2 is used as the native row ID and token 3 as the type, the positions
                    // createSourceKey writes them in.
                    ArrayList<String> tokens = PingServiceCommons.getSourceKeyTokens(srcKey);

                    Cursor nativeEvent = null;
                    try {
                        if (isSMS) {
                            nativeEvent = mContext.getContentResolver().query(CONTENT_URI_SMS,
                                                												new String[] { SMSColumn._ID },
                                                												SMSColumn._ID + "=?",
                                                                             new String[] { tokens.get(2) },
                                                                             null);
                        } else {
                            nativeEvent = mContext.getContentResolver().query(CONTENT_URI_MMS,
                                                                             new String[] { MMSColumn._ID },
                                                                             MMSColumn._ID + "=?",
                                                                             new String[] { tokens.get(2) },
                                                                             null);
                        }
                        // Example: during the SMS pass, key "5550100::12::40::mms" is kept even
                        // when no SMS row 40 exists, because its type is mms; it can only be
                        // removed by the MMS pass.
                        if ((nativeEvent == null || !nativeEvent.moveToFirst())
                                && ((isSMS && tokens.get(3).equals("sms")) || (!isSMS && tokens.get(3).equals(
                                        "mms")))) // only delete events whose
                                                  // type matches the table
                                                  // being checked
                        {
                            if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, TAG,
                                        "deleting sms/mms event as it is no longer in its source table: " + srcKey);
                            }
                            // The delete is addressed by source key through the provider's
                            // source-key URI, not by event _id.
                            Uri delURI = Uri.withAppendedPath(PingContent.PingEvents.CONTENT_URI_SOURCE_KEY, srcKey);
                            // Yield is allowed after each delete, so a long batch can let other
                            // database work run in between.
                            ContentProviderOperation delOp = ContentProviderOperation
                                    .newDelete(delURI).withYieldAllowed(true) 
                                    .build();
                            batch.add(delOp);
                        }

                    } catch (Exception e) {

                        // A failed existence check skips only that event; the remaining events are
                        // still checked.
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, TAG, "exception while checking for deleted sms/mms: ", e);
                        }
                    } finally {

                        if (nativeEvent != null) {
                            nativeEvent.close();
                        }
                    }
                } while (cursorEvents.moveToNext());
            }
        } catch (Exception e) {

            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "exception while checking for deleted sms/mms: ", e);
            }
        } finally {

            if (cursorEvents != null) {
                cursorEvents.close();
            }
        }

        // Outside the try, so deletes gathered before a failure are still applied.
        if (batch.size() > 0) {
            this.applyBatch(batch);
        }
    }

    /**
     * Column names of the SMS provider table, with _ID inherited from BaseColumns; used in
     * projections, selections and getColumnIndex lookups.
     */
    public interface SMSColumn extends BaseColumns { 
        /**
         * The thread ID of the SMS. Type: INTEGER
         */
        public static final String THREAD_ID = "thread_id";

        /**
         * The address of the other party. Type: TEXT
         */
        public static final String ADDRESS = "address";

        /**
         * The ID of the sender.
         */
        public static final String PERSON = "person";

        /**
         * The date the message was received. Type: INTEGER
         */
        public static final String DATE = "date";

        /**
         * The protocol identifier of the message. Type: INTEGER
         */
        public static final String PROTOCOL = "protocol";

        /**
         * Has the message been read?. 0 = No, 1 = Yes; Type: INTEGER
         */
        public static final String READ = "read";

        /**
         * The TP-Status value for the message, or -1 if no status has been
         * received. Type: INTEGER
         */
        public static final String STATUS = "status";

        /**
         * The subject of the message, if present. Type: TEXT
         */
        public static final String SUBJECT = "subject";

        /**
         * The body of the message. Type: TEXT
         */
        public static final String BODY = "body";

        /**
         * The type of the message 1 = Inbox, 2 = Outbox; Type: INTEGER
         */
        public static final String TYPE = "type";
    }

    /**
     * Column names for both the MMS table and its addr sub-table: ADDRESS and TYPE are read from
     * addr rows, and the others from message rows.
     */
    public interface MMSColumn extends BaseColumns {
        /**
         * The thread ID of the MMS. Type: INTEGER
         */
        public static final String THREAD_ID = "thread_id";

        /**
         * The date the message was received. Type: INTEGER
         */
        public static final String DATE = "date";

        /**
         * Message type. Type: INTEGER
         */
        public static final String M_TYPE = "m_type";
        
        /**
         * The subject of the message, if present. Type: TEXT
         */
        public static final String SUB = "sub";
        
        /**
         * The address of the other party. Type: TEXT
         */
        public static final String ADDRESS = "address";

        /**
         * The type of an address entry, 137 = sender; Type: INTEGER
         */
        public static final String TYPE = "type";

        /**
         * Has the message been read?. 0 = No, 1 = Yes; Type: INTEGER
         */
        public static final String READ = "read";
    }

}
