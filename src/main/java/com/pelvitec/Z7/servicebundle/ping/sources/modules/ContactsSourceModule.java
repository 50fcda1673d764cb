/*
 * Mirrors the device's native contacts into a local ping contact table and keeps it in step. A
 * content change only re-arms a single review alarm, so bursts of edits end in one review run; the
 * alarm and initialize() both send task 3, and refreshAll walks the native contacts, queues
 * inserts and updates, and applies them in one batch. Each contact gets two CRC32 values, one over
 * its emails and phone numbers and one over its name and starred flag, and the stored pair decides
 * whether its row needs an update. After the walk, ping rows that were not matched and whose
 * native contact is gone are deleted in a second batch.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;

import com.pelvitec.Z7.common.ping.shared.AddressBookDataEntry;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.zip.CRC32;

/**
 * Runs as a SourceModule whose review pass is guarded twice: mLockBusy serialises refreshAll
 * calls, and the static mIterateNAB flag makes onAlarm skip a review while a pass is still
 * iterating.
 */
public class ContactsSourceModule
    extends SourceModule {

    public static final String TAG = "ContactsSourceModule";

    // check for changes in contacts db every 3 minutes
    private static final long CONTACT_CHANGE_UPDATE_DELAY = 180000L;

    /************************************************************************************************************
     * Changes in the native contact database are not processed immediately: a review alarm is (re)set on every
     * change and the contacts are only checked once the alarm fires after a few minutes.
     * ***********************************************************************************************************/

    private boolean mFirstTime = true;

    // if we are looping through the native address book
    private static boolean mIterateNAB = false;

    /**
     * The broadcast behind the review alarm that is currently armed, kept so the next change can
     * cancel it. It is null until the first change arrives and is only touched inside the
     * synchronized setContactsReviewAlarm.
     */
    private PendingIntent mContactsReviewAlarmIntent = null;

    /**
     * Registers for the same action string that setContactsReviewAlarm broadcasts and onAlarm
     * matches. Without it the review alarm would fire with nothing listening.
     */
    public ContactsSourceModule( long srcID, String srcName, long lastEventTime,
                                 ArrayList<ISourceObserver> observerList,
                                 Context context, PingWakeLockOwner wakelockOwner ) {
        super( srcID, srcName, lastEventTime, observerList, context, wakelockOwner );

        // register for the contacts review alarm; when it fires we check for any updates
        // to our local ping contact store ...
        registerAlarmReceiver( new IntentFilter(
                "com.selnorel.Z7.ping.contactsReview" ) );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public void processChange(Bundle src) {
        if ( mDestroyed ) return;

        try {
            notifyModuleBusyListeners( true );

            String intentAction = src.getString( "src_action" );
            if ( null == intentAction ) {
                if ( Z7Logger.isLoggable( Level.INFO ) )
                    Z7Logger.log( Level.INFO, TAG, "changes detected in contacts database" );

                setContactsReviewAlarm();
            } else {
                if ( Z7Logger.isLoggable( Level.WARNING ) )
                    Z7Logger.log( Level.WARNING, TAG, "unhandled intent: " + intentAction );
            }
        } finally {
            notifyModuleBusyListeners( false );
        }
    }

    @Override
    public void initialize() {
        // just refresh all (task 3)
        sendTaskMessage( 3 );
    }

    /**
     * Cancels any armed alarm before creating a new one, so each change pushes the review back by
     * the full delay rather than adding alarms. For example, changes at 0 s and 60 s give a single
     * review at 240 s, not one at 180 s. FLAG_CANCEL_CURRENT also replaces any existing
     * PendingIntent for this action. The method is synchronized so two changes arriving together
     * cannot both arm an alarm.
     */
    private synchronized void setContactsReviewAlarm() {
        if ( null != mContactsReviewAlarmIntent ){
            cancelWakeUpAlarm( mContactsReviewAlarmIntent );
            mContactsReviewAlarmIntent = null;
        }

        Intent i = new Intent( "com.selnorel.Z7.ping.contactsReview" );
        mContactsReviewAlarmIntent = PendingIntent.getBroadcast( mContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT );

        registerWakeUpAlarm( mContactsReviewAlarmIntent, CONTACT_CHANGE_UPDATE_DELAY );
    }

    @Override
    protected void onAlarm( Intent i ) {
        String action = i.getAction();
        if ( ( null != action ) && action.equals( "com.selnorel.Z7.ping.contactsReview" ) ) {
            if ( mIterateNAB ) return;

            if ( Z7Logger.isLoggable( Level.INFO ) )
                Z7Logger.log( Level.INFO, TAG, "reviewing native address book for updates/adds" );

            // similar to our initial init stage, we just iterate & check our contacts db (refresh all task)...
            sendTaskMessage( 3 );
        }
    }

    @Override
    public void refreshAll(Message msg) {
        if ( mDestroyed ) return;

        // The lock is taken before the try block and released only in finally, so every exit path
        // unlocks it, including the early return when the module is destroyed.
        mLockBusy.lock();

        if ( Z7Logger.isLoggable( Level.INFO ) )
            Z7Logger.log( Level.INFO, TAG, "reviewing native contact..." );

        Cursor cNative = null;

        // Set before the query so an alarm firing during a long pass is dropped, and cleared in
        // finally so a failed pass does not block later reviews.
        mIterateNAB = true;
        try {
            notifyModuleBusyListeners( true );

            cNative = mContext.getContentResolver().query( ContactsContract.Contacts.CONTENT_URI,
                                                           PingServiceConstants.NATIVE_CONTACTS_REVIEW_PROJECTION,
                                                           "DISPLAY_NAME != ''", null, "DISPLAY_NAME ASC" );
            // Collects the ping row ids matched to a native contact in this pass. checkForDeletes
            // uses it to skip the per-contact native lookup for those rows.
            HashSet<Long> foundSet = new HashSet<Long>( cNative.getCount() );

            ArrayList<ContentProviderOperation> opsList =
                new ArrayList<ContentProviderOperation>();

            // With no native rows the walk and the batch are skipped, but checkForDeletes still
            // runs with an empty set. Every ping row is then checked against the native store one
            // by one.
            if ( ( null != cNative ) && cNative.moveToFirst() ) {
                if ( Z7Logger.isLoggable( Level.FINE ) )
                    Z7Logger.log( Level.FINE, TAG, "contact count: " + cNative.getCount() );

                while ( !cNative.isAfterLast() ) {
                    if ( mDestroyed ) {
                        if ( Z7Logger.isLoggable( Level.FINEST ) )
                            Z7Logger.log( Level.FINEST, TAG, "we are being destroyed... bail" );
                        // Returning here still runs finally, which closes the cursor, clears the
                        // flag and unlocks. The queued operations are dropped and no delete check
                        // runs.
                        return;
                    }

                    String lKey = cNative.getString( cNative.getColumnIndex( ContactsContract.Contacts.LOOKUP_KEY ) );
                    long contactID = cNative.getLong( cNative.getColumnIndex( ContactsContract.Contacts._ID ) );
                    String displayName = cNative.getString( cNative.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
                    boolean bFavorite = ( ( 1 == cNative.getInt(
                                              cNative.getColumnIndex( ContactsContract.Contacts.STARRED ) ) ) ? true : false );

                    // ignore contact names beginning with # and * ...
                    if ( displayName.startsWith( "*" ) ||
                         displayName.startsWith( "#" ) ) {
                        if ( Z7Logger.isLoggable( Level.FINE ) )
                            Z7Logger.log( Level.FINE, TAG, "ignoring contact: " + displayName );

                        cNative.moveToNext();
                        continue;
                    }

                    // Only contacts that already have a ping row return a positive id. New inserts
                    // return 0, so their rows, once the batch below creates them, are not in
                    // foundSet and go through the native presence check instead.
                    long pingID = reviewContact( lKey, contactID, displayName, bFavorite, opsList );
                    if ( pingID > 0 ) foundSet.add( pingID );

                    cNative.moveToNext();
                }

                // All adds and updates are written in one batch after the walk. This has to happen
                // before checkForDeletes, which then reads the updated ping table.
                applyBatch( opsList );
            }

            // updateCount is the number of queued insert and update operations, not a count of
            // rows confirmed changed.
            int updateCount = opsList.size(), delCount = checkForDeletes( foundSet );

            checkNetworkSubscription();

            // The first completed pass always initialises the ping service, even when nothing
            // changed. Later passes refresh the sources only when at least one operation was
            // queued.
            if ( mFirstTime ) {
                mFirstTime = false;
                PingServiceCommons.initializePingCentralService( mContext );
            } else {
                if ( updateCount > 0 )
                    PingServiceCommons.refreshAllPingSources( mContext );
            }

            if ( Z7Logger.isLoggable( Level.INFO ) )
                Z7Logger.log( Level.INFO, TAG,
                              "Contact Add/Update :" + updateCount + "  Deletes: " + delCount );
        } catch ( Exception e ) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "exception while reading native contacts store", e );
        } finally {
            if ( null != cNative ) cNative.close();
            mIterateNAB = false;

            if ( Z7Logger.isLoggable( Level.INFO ) )
                Z7Logger.log( Level.INFO, TAG, "reviewing native contacts... done" );

            notifyModuleBusyListeners( false );

            mLockBusy.unlock();
        }
    }

    /**
     * Returns the existing ping row id when the contact is already stored. It returns 0 when the
     * contact is new, excluded, or the lookup failed. Changes are only appended to opsList, with
     * one exception: event deletion on a source CRC change runs immediately.
     */
    private long reviewContact( String lookupKey, long contactID, String displayName, boolean favorite,
                                ArrayList<ContentProviderOperation> opsList ) {

        long ret = 0, crcValueSource = calculateSourceModuleRelevanceCRC( displayName, contactID );
        long crcValue = calculateNonRelevanceCRC( displayName, favorite );

        Cursor cPing = null;
        try {
            cPing = mContext.getContentResolver().query( PingContent.PingContacts.CONTENT_URI,
                                                         PingServiceConstants.PING_CONTACT_CRC_PROJECTION,
                                                         "contact_id = ?",
                                                         new String[] { String.valueOf( contactID ) }, null );

            if ( ( null != cPing ) && cPing.moveToFirst() ) {
                ret = cPing.getLong( cPing.getColumnIndex( "_id" ) );

                // The two CRCs are read by column position, so they rely on the order of
                // PING_CONTACT_CRC_PROJECTION: stored CRC first, source CRC second.
                long currentCRC = cPing.getLong( 0 );
                long currentCRCSource = cPing.getLong( 1 );

                // A change in either CRC queues an update. The last argument tells the update
                // builder whether the emails or phones changed; a name or star change alone leaves
                // it false.
                if ( ( crcValueSource != currentCRCSource ) ||
                     ( crcValue != currentCRC ) ) {

                    if ( Z7Logger.isLoggable( Level.INFO ) )
                        Z7Logger.log( Level.INFO, TAG, "change detected for a contact" );

                    long contactRowID = cPing.getLong( cPing.getColumnIndex( "_id" ) );
                    ContentValues cv = PingDBUtility.getPingContactUpdateCV(
                                           crcValue, crcValueSource, displayName, lookupKey,
                                           favorite, 0, ( crcValueSource != currentCRCSource ) );

                    ContentProviderOperation op = ContentProviderOperation.newUpdate( PingContent.PingContacts.CONTENT_URI )
                                                                      .withValues( cv )
                                                                      .withSelection( "_id = ?",
                                                                                      new String[] { String.valueOf( contactRowID ) } )
                                                                      .build();

                    opsList.add( op );

                    // Runs right away, before the queued update is applied by the batch, and only
                    // when the emails or phones changed.
                    if ( crcValueSource != currentCRCSource )
                        deleteAllEventsFor( contactRowID );
                }
            } else {
                // make sure this is not a standalone twitter contact (single raw contact)

                Cursor cc = null;
                try {
                    cc = mContext.getContentResolver().query( ContactsContract.RawContacts.CONTENT_URI,
                                                              new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE },
                                                              ContactsContract.RawContacts.CONTACT_ID + "=?",
                                                              new String[] { contactID + "" }, null );
                    // A contact backed by exactly one raw contact with a matching account type
                    // prefix is left out: no row is inserted and 0 is returned. A null account
                    // type throws inside this try, is logged, and the contact is then inserted as
                    // usual.
                    if ( ( null != cc ) && cc.moveToFirst() &&
                         ( 1 == cc.getCount() ) && cc.getString( 0 ).startsWith( "com.twitter" ) ) {

                        if ( Z7Logger.isLoggable( Level.FINE ) )
                            Z7Logger.log( Level.FINE, TAG, "standalone twitter contact; not including this contact: " + displayName );

                        return 0;
                    }
                } catch ( Exception e ) {
                  if ( Z7Logger.isLoggable( Level.SEVERE ) )
                      Z7Logger.log( Level.SEVERE, TAG, "exception while reading raw contacts table: ", e );
                } finally {
                    if ( null != cc )
                        cc.close();
                }

                // new ping contact ...

                int chatStatus = PingServiceCommons.getPingChatPresence( contactID, mContext );
                ContentValues values = PingDBUtility.getPingContactInsertCV(
                                           lookupKey, contactID, displayName, chatStatus, crcValue, crcValueSource,
                                           favorite );

                ContentProviderOperation op =
                    ContentProviderOperation.newInsert( PingContent.PingContacts.CONTENT_URI )
                                            .withValues( values ).build();

                // A zero CRC is only logged; the insert is still queued.
                if ( ( 0 == crcValue ) ) {
                    if ( Z7Logger.isLoggable( Level.SEVERE ) )
                        Z7Logger.log( Level.SEVERE, TAG, "crc cannot be 0" );
                }

                opsList.add( op );
            }
        } catch ( Exception e ) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "exception while fetching ping contact: ", e );
        } finally {
            if ( null != cPing )
                cPing.close();
        }

        return ret;
    }

    /**
     * Deletes every event linked to one ping contact row by appending the row id to the
     * events-by-contact URI. Failures are logged without the exception and do not stop the review.
     */
    private void deleteAllEventsFor( long contactRowID ) {
        Uri eUri = ContentUris.withAppendedId( PingContent.PingEvents.CONTENT_URI_CONTACT_ID, contactRowID );
        try {
            int delCount = mContext.getContentResolver().delete( eUri, null, null );
            if ( Z7Logger.isLoggable( Level.INFO ) )
                Z7Logger.log( Level.INFO, TAG, "deleted " + delCount +
                              " events for contact due to source event CRC change" );
        } catch ( Exception e ) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "Error in deleteAllEventsFor " + contactRowID );
        }
    }

    // iterate through the complete ping contact database & pick up records that no longer exist in the native address book
    protected int checkForDeletes( HashSet<Long> foundSet ) {
        if (Z7Logger.isLoggable( Level.WARNING ) )
            Z7Logger.log( Level.WARNING, TAG, "checking for deletes - enter" );

        ArrayList<ContentProviderOperation> deleteOpsList = new ArrayList<ContentProviderOperation>();

        Cursor cPing = null;

        try {
            cPing = mContext.getContentResolver().query( PingContent.PingContacts.CONTENT_URI,
                                                         PingServiceConstants.PING_NATIVE_CONTACT_PROJECTION,
                                                         null, null, null );
            if ( ( null != cPing ) && cPing.moveToFirst() ) {
                do {
                    // Read by position from PING_NATIVE_CONTACT_PROJECTION: the ping row id is
                    // column 0 and the native contact id is column 1.
                    long pingContactID = cPing.getLong( 0 );
                    long nativeContactID = cPing.getLong( 1 );

                    // check if this contact from our ping database exists in the native store...
                    if ( !foundSet.contains( new Long( pingContactID ) ) ) {
                        if ( !AddressBookUtils.isNativeContactPresent( nativeContactID, mContext ) ) {
                            ContentProviderOperation op =
                                ContentProviderOperation.newDelete( PingContent.PingContacts.CONTENT_URI )
                                                        .withSelection( "_id = ?", new String[] { pingContactID + "" } ).withYieldAllowed( true ).build();

                            deleteOpsList.add( op );
                        }
                    }
                } while ( cPing.moveToNext() );
            }
        } catch ( Exception e ) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "exception while checking for deleted contacts: ", e );
        } finally {
            if ( null != cPing )
                cPing.close();
        }

        if ( deleteOpsList.size() > 0 )
            applyBatch( deleteOpsList );

        if ( Z7Logger.isLoggable( Level.WARNING ) )
            Z7Logger.log( Level.WARNING, TAG, "checking for deletes - exit" );

        return deleteOpsList.size();
    }

    // a messaging client case: would look for emails or phone numbers
    private long calculateSourceModuleRelevanceCRC( String name, long uid ) {
        long ret = 0;

        String contactCRCInput = new String();

        ArrayList<AddressBookDataEntry> eList = AddressBookUtils.getContactEmailAddresses( uid, mContext );
        ArrayList<AddressBookDataEntry> pList = AddressBookUtils.getContactPhoneNumbers( uid, false, false, mContext, null );

        int i;
        for ( i = 0; i < eList.size(); i ++ )
            contactCRCInput += eList.get( i ).getData();

        for ( i = 0; i < pList.size(); i ++ )
            contactCRCInput += pList.get( i ).getData();

        // update with the UTF-8 encoding of the source string
        CRC32 crc = new CRC32();
        try {
            // The CRC32 value lies in 0 to 2^32 - 1 and is held in a long. If encoding fails, 0 is
            // returned, and that value is then compared against the stored CRC like any other.
            crc.update( contactCRCInput.getBytes( "UTF-8" ) );
            ret = crc.getValue();
        } catch (Exception e) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "exception while computing source module relevance crc: ", e );
        }

        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG,
                          "Sources CRC for contact " + name + " is " + ret + " source string: " + contactCRCInput );

        return ret;
    }

    /**
     * Hashes the display name followed by "fav:" and the flag; for example, "Ann" starred gives
     * "Annfav:true". Starring or renaming a contact therefore changes this CRC and queues an
     * update, but does not delete its events.
     */
    private long calculateNonRelevanceCRC( String name, boolean favorite ) {
        long ret = 0;

        // specific to contacts source module (the name and the favorite flag)
        String contactCRCInput = new String( name ) +
                                 "fav:" + favorite;

        // update with the UTF-8 encoding of the source string
        CRC32 crc = new CRC32();
        try {
            crc.update( contactCRCInput.getBytes( "UTF-8" ) );
            ret = crc.getValue();
        } catch (Exception e) {
            if ( Z7Logger.isLoggable( Level.SEVERE ) )
                Z7Logger.log( Level.SEVERE, TAG, "exception while computing crc: ", e );
        }

        if ( Z7Logger.isLoggable( Level.FINEST ) )
            Z7Logger.log( Level.FINEST, TAG,
                          "CRC for contact " + name + " is " + ret + " source string: " + contactCRCInput );

        return ret;
    }

    /**
     * Reads the hidden preference from the ping chat account's preferences, with false as the
     * default when it is missing. It only ever subscribes, and runs once per completed review
     * pass.
     */
    private void checkNetworkSubscription() {
        int pingAccID = PingSharedCommons.getPingChatAccountId( mContext );
        boolean announceContacts = Z7DBSharedPreferenceCache.getAccountSharedPreferences( mContext, pingAccID )
                                                            .getBoolean( "hidden_preference_announce_contacts", false );

        // subscribe to network changes if the hidden announce-contacts preference is enabled
        if ( announceContacts )
            PingServiceCommons.subscribeNetworkChanges( mContext );
    }
}
