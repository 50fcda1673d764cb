package com.pelvitec.Z7.servicebundle.ping;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.ping.shared.ABRawDataEntry;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants.PingIntentAPI;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants.PreferenceKeys;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Collection of general purpose, common operations and definitions
 */
public class PingServiceCommons {
    
    public static final String TAG = "PingServiceCommons";
    /**
     * Cached result of isPingFeatureEnabled: null until the first call computes it, then kept for
     * the life of the process with no way to reset it.
     */
    private static Boolean sPingFeatureEnabled = null;
    
    
    /**
     * Retrieves the existng relevance period preference
     * 
     * @param context The application context used to access preferences and resources.
     * @return The relevance period in milliseconds
     */
    public static long getRelevancePeriod(Context context) {
        // Fallback of three years, returned when no ping account preferences exist or the key was
        // never stored.
        long result = PingServiceConstants.PAST_RELEVANCE_DATE_MS;
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            result = settings.getLong(PreferenceKeys.KEY_RELEVANCE_PERIOD, 
                                      PingServiceConstants.PAST_RELEVANCE_DATE_MS);
        }
        
        return result;  
    }

    
    /**
     * Assigns the relevance period preference
     * 
     * @param context The application context used to access preferences and resources.
     * @param period The period in milliseconds
     * @return <code>true</code> when the preference value was updated
     */
    public static boolean setRelevancePeriod(long period, Context context) {
        // Stays false when there is no preferences store; otherwise it is whatever commit()
        // reports.
        boolean result = false;
        
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            result = settings.edit().putLong(PreferenceKeys.KEY_RELEVANCE_PERIOD, period).commit();
        }
        
        return result;        
    }
    
    /**
     * Retrieves the last prune date preference
     * 
     * @param context The application context used to access preferences and resources.
     * @return The last prune date in milliseconds (0 when not set)
     */
    public static long getLastPruneDate(Context context) {
        // 0 means no prune date has been recorded, including when there is no preferences store.
        long result = 0;
        
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            result = settings.getLong(PreferenceKeys.KEY_LAST_PRUNE_DATE, 0);
        }
        
        return result;  
    }

  
    /**
     * Assigns the last prune date preference
     * 
     * @param lastPruneDate The date in milliseconds
     * @param context The application context used to access preferences and resources.
     * @return <code>true</code> when the preference value was updated
     */
    public static boolean setLastPruneDate(long lastPruneDate, Context context) {
        boolean result = false;
        
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            result = settings.edit().putLong(PreferenceKeys.KEY_LAST_PRUNE_DATE, lastPruneDate).commit();
        }
        
        return result;        
    }
    
    /**
     * Subscribes Ping with the Z7Service for SIM lock, network, telephone events
     * 
     * @param context The application context used to access preferences and resources.
     */
    public static void subscribeNetworkChanges(Context context) {
        // Implicit action; the extras ask the receiving service to check subscriptions for this
        // package, passed by name.
        Intent Z7Intent = new Intent("com.selnorel.Z7.service.Z7SERVICE");
        Z7Intent.putExtra("ping_check_subscriptions", true);
        Z7Intent.putExtra("ping_package_name", context.getPackageName());
        context.startService(Z7Intent);
    }
    

    /**
     * Sends the obliterate request to the central service
     * 
     * @param context The application context used to access preferences and resources.
     */
    public static void obliteratePingCentralService(Context context) {
        // Send an intent to the service
        Intent pingIntent = new Intent(PingIntentAPI.PING_OBLITERATE);
        // Cannot resolve the component without the package name
        pingIntent.setClassName(context, "com.pelvitec.Z7.servicebundle.ping.PingCentralService");
        context.startService(pingIntent);
    }
    
    
    /**
     * Launches the central service with an explicit launch action (implicit dependency)
     * 
     * @param context The application context used to access preferences and resources.
     */
    public static void launchPingCentralService(Context context) {
        // Launch ping service using an implicit action
        Intent pingIntent = new Intent("com.selnorel.Z7.service.PING");
        // Relies on some installed service declaring this action, since nothing here names the
        // component.
        context.startService(pingIntent);
    }    
    
    
    /**
     * Launches the central service and sends a PING_INITIALIZE to make sure it is functional
     * 
     * @param context The application context used to access preferences and resources.
     */
    public static void initializePingCentralService(Context context) {
        // Send an intent to the service
        Intent pingIntent = new Intent(PingIntentAPI.PING_INITIALIZE);
        // Explicit class name within the caller's package, so the target does not depend on the
        // action string.
        pingIntent.setClassName(context, "com.pelvitec.Z7.servicebundle.ping.PingCentralService");
        context.startService(pingIntent);
    }

    
    /**
     * Instructs the central service to evaluate all event sources for new entries and update the 
     * internal tables as needed.
     * 
     * @param context The application context used to access preferences and resources.
     */
    public static void refreshAllPingSources(Context context) {
        // Send an intent to the service
        Intent pingIntent = new Intent(PingIntentAPI.PING_REVIEW_ALL_SOURCES);
        pingIntent.setClassName(context, "com.pelvitec.Z7.servicebundle.ping.PingCentralService");
        context.startService(pingIntent);
    }
    
    /**
     * Retrieves and starts a new thread that can process work items
     * 
     * @param name Name of the thread
     * @return The HandlerThread object
     */
    public static HandlerThread getNewHandlerThread(String name) {
        HandlerThread pingWorker = new HandlerThread(name);
        pingWorker.start();
        
        // Ensure that the thread is in place before we return (msec resolution on sleep)
        while (!pingWorker.isAlive()) {
            // InterruptedException is swallowed, so the loop keeps polling every 15 ms until
            // isAlive() is true instead of returning early.
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
        
        return pingWorker;
    }
    
    
    /**
     * Pings feature availability status
     * @return true if PING is a feature enabled in native android
     */
    
    public static boolean isPingFeatureEnabled(Context context) {
        // Computed on the first call only. getIdentifier returns 0 when the string resource is
        // missing, which counts as disabled.
        if (sPingFeatureEnabled == null) {
            Resources resources = context.getResources();
            int resStringID = resources.getIdentifier(PingServiceConstants.RES_BUILD_FEATURES, 
                                                      "string", context.getPackageName());
            if (resStringID > 0) {
                String enabledFeatures = resources.getString(resStringID);
                
                // Case-insensitive substring test on the resource text: "email,Ping" gives true,
                // as would any other feature name containing "ping".
                sPingFeatureEnabled = enabledFeatures != null
                    && enabledFeatures.toLowerCase().contains(PingServiceConstants.FEATURE_PING);
            } else {
                sPingFeatureEnabled = Boolean.FALSE;
            }
        }
        
        // Unboxed here; it cannot be null because both branches above assign it.
        return sPingFeatureEnabled;
    }
    
    
    /**
     * Pings availability status
     * @return true if PING IM Account exists
     */
    public static boolean isPingIMProvisioned(Context context) {
        // Any id of 0 or below counts as not provisioned.
        int pingAccountId = PingSharedCommons.getPingChatAccountId(context);
        
        // id of ping account is greater than 0 provisioned
        return (pingAccountId > 0);
    }    
    
    
    /**
     * Gets the Ping IM Account Cursor
     * @return pingAccountCursor
     */
    public static Cursor getPingAccountCursor(Context context) {
        // Set only once query() returns, so the finally block closes nothing on success. The
        // returned cursor then belongs to the caller, who must close it. Null comes back when the
        // query throws or the provider gives none.
        boolean bDataAssigned = false;
        int pingAccountId = PingSharedCommons.getPingChatAccountId(context);
        Cursor pingAccountCursor = null;
    
	    try {
	        // Rows with status 5 are excluded from the match.
	        pingAccountCursor = 
	            context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null, 
	                                               "account_id = ? AND status!=5",
	                                               new String[] { String.valueOf(pingAccountId) }, 
	                                               null);
	
	        bDataAssigned = true;
	    } catch (Exception e) {
	        if (Z7Logger.isLoggable(Level.WARNING)) {
	            Z7Logger.log(Level.WARNING, TAG, "exception while fetching ping account: " + e);
	        }
	        
	    } finally { 
	        if (!bDataAssigned && (pingAccountCursor != null)) {
	            pingAccountCursor.close();
	        }
	    }
            
        return (pingAccountCursor);
    }    
    
    
    /**
     * Fetches the ID for a ping contact based on its mobile phone number
     * @param phone Phone number to search under
     * @param context Application context
     * @return number > 0 if found
     */
    public static long getPingContactByPhone(String phone, Context context) {
        // 0 covers both cases: no native contact for the number, and no ping contact for that
        // native contact.
        long result = 0L;
        long nativeContactId = AddressBookUtils.getNativeContactByPhone(phone, context);
        
        if (nativeContactId > 0) {
            result = getPingContact(nativeContactId, context);
        }
        
        return result;
    }
    
    
    /**
     * Fetches the ID for a ping contact based on the account email address
     * @param email Either an account email address
     * @param context Application context
     * @return number > 0 if found
     */
    public static long getPingContactByEmail(String email, Context context) {
        // The underlying search is identical
        return getMatchingPingContact(AddressBookUtils.getEmailSearchClause(email), context);
    }

    
    /**
     *  Fetches the ID for a ping contact based on the IM account address

     * @param imStr Either an account name or JID
     * @param context Application context
     * @return number > 0 if found
     */
    public static long getPingContactByIM(String imStr, Context context) {
        // The underlying search is identical
        return getMatchingPingContact(AddressBookUtils.getImSearchClause(imStr), context);
    }
    
    
    /**
     * Gets a unique identifier based on a Data (ContactsContract) query lookup
     * 
     * @param selectClause Search clause for either the email or im address
     * @param context Application context (for database access, etc)
     * @return -1 if no native contact matches, otherwise the ping contact ID (0 if not in the local cache)
     */
    private static long getMatchingPingContact(String selectClause, Context context) {
        // -1 means no native contact matched. 0, from getPingContact, means a native contact
        // exists but has no ping contact row. Lookups by email or IM can tell these apart; the
        // lookup by phone cannot.
        long result = -1;
        
        // First, transform the contact, then we need to follow through the native contacts db
        // to find the unified contact that contains the raw contacts
        ABRawDataEntry entry = AddressBookUtils.getRawContactData(selectClause, context);
        
        if (entry != null) {
            long tempResult = entry.getContactId();
            // Contact ids of 0 or below are treated as no match and keep -1.
            if (tempResult > 0) {
                result = getPingContact(tempResult, context);
            }
        }
        
        return result;
    }
    

    /**
     *  Fetches the ID for a ping contact based on the native contact id

     * @param nativeContactId ID of the (unified) contact
     * @param context Application context
     * @return number > 0 if found
     */
    public static long getPingContact(long nativeContactId, Context context) {
        long result = 0L;  // Not found
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;

        try {
            cur = cr.query(PingContent.PingContacts.CONTENT_URI, PingServiceConstants.PING_CONTACT_ID_PROJECTION, 
                           PingServiceConstants.PING_FK_CONTACT_ID_WHERE, new String[] { String.valueOf(nativeContactId) },
                           null);            
            
            // Only the first row is read; index 0 is the _id column of PING_CONTACT_ID_PROJECTION.
            // Any exception is logged and leaves 0.
            if (cur != null && cur.moveToFirst()) {
                result = cur.getLong(0);
            }
        } catch (Exception e) {
            // Log any unhandled exceptions (permissions, etc)
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "exception " + e);
                
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        return result;
    }
    
    
    /**
     * Gets user presence
     * @return int user presence
     */    
    public static int getUserPresence(String username, Context context) {
        Cursor imPresenceCursor = null;
        Cursor subscriptionCursor = null;
        // Results: -2 when there is no usable record or an error occurs, -1 when an invite is
        // pending, otherwise the mode from the presence table.
        int userPresence = -2; // not a valid zero based presence
        int pingAccountId = PingSharedCommons.getPingChatAccountId(context);
        
        try {
            subscriptionCursor = context.getContentResolver().query(
                    Z7ImContent.Contacts.CONTENT_URI, PingServiceConstants.IM_SUBSCRIPTION_PROJECTION,
                    PingServiceConstants.IM_USERNAME_WHERE, new String[] {username}, null);

            // Only the first row for the username is used. Indices 1 and 2 are
            // fromSubscriptionStatus and toSubscriptionStatus in IM_SUBSCRIPTION_PROJECTION, so
            // the two must stay in step.
            if (subscriptionCursor != null && subscriptionCursor.moveToFirst()) {
                int subscriptionStatusFrom = subscriptionCursor.getInt(1);
                int subscriptionStatusTo = subscriptionCursor.getInt(2);
                
                // We have to make sure that both sides of the subscription are set to allowed and 
                // active in order to continue. If we only have one or neither of these to 
                // characteristics, we cannot do anything with the buddy record, and perhaps 
                // (future) we should clean up some buddy records (for buddies we have no 
                // subscription status).
                
                if ((subscriptionStatusTo == 1) && (subscriptionStatusFrom == 1)) {
                    // Inner try so a failing presence query is logged at SEVERE and leaves -2,
                    // while the outer finally still closes the subscription cursor.
                    try {
                        imPresenceCursor =
                            context.getContentResolver().query(
                                    Z7ImContent.Presence.CONTENT_URI, PingServiceConstants.IM_PRESENCE_STATUS_PROJECTION,
                                    PingServiceConstants.IM_PRESENCE_WHERE,
                                    new String[] { String.valueOf(pingAccountId), username }, null);
                        
                        if (imPresenceCursor != null && imPresenceCursor.moveToFirst()) {
                            // Index 0 is the mode column of IM_PRESENCE_STATUS_PROJECTION; only
                            // the first row counts.
                            userPresence = imPresenceCursor.getInt(0);
                        }
                    } catch (Exception e) {
                        if (Z7Logger.isLoggable(Level.SEVERE)) {
                            Z7Logger.log(Level.SEVERE, TAG, "exception while fetching presence data for user " + 
                                              username + ": ", e);
                        }
                    } finally {
                        if (imPresenceCursor != null) {
                            imPresenceCursor.close();
                        }
                    }
                } else if (subscriptionStatusTo == 3) {
                    // A to-status of 3 yields -1 whatever the from-status is.
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, TAG, "Invite has been sent to user " + username);
                    }
                    userPresence = -1; 
                    // This signifies that a subscription to the user has been requested and we         
                    // are waiting to be approved.      
                }      
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, TAG, "exception while fetching im buddy info: " + e);
            }
        } finally {
            if (subscriptionCursor != null) {
                subscriptionCursor.close();            
            }
        }
        
         return userPresence;
    }   
    

    /**
     * Parses and returns an event's source key fields
     * 
     * @param sourceKey Compound key as stored in the database (subclassed/serialized)
     * @return The validated, parseable key as an array (or empty)
     */
    public static ArrayList<String> getSourceKeyTokens(String sourceKey) {

        // StringTokenizer treats "::" as a set of delimiter characters, so every single ':' splits
        // and empty tokens are dropped. "a::b:c" gives [a, b, c] and ":::" gives an empty list.
        // sourceKey must not be null.
        StringTokenizer st = new StringTokenizer(sourceKey, "::");
        ArrayList<String> tokens = new ArrayList<String>();

        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }


        return tokens;
    }


    /**
     * Sends a sms invite to the selected buddy
     * @param number Number of buddy to send invite to
     * @param body text string containing message to send
     * @return True if succesful send
     */
    public static boolean sendPingInviteSMS(String number, String body) {

        SmsManager sms = SmsManager.getDefault();
        // No sent or delivery intents are passed, so true is returned without any send result.
        // Exceptions from sendTextMessage reach the caller.
        sms.sendTextMessage(number, null, body, null, null);

        return true;
    }


    /**
     * Model/brand pairs, ended by a {null, null} row that stops the scan. New pairs must go before
     * it, or the loop runs past the end of the array.
     */
    private static final String[][] SMS_DATE_FIX_REQUIRED = {
        { "droidx", "verizon" } ,   
        { null, null }     
    };


    /**
     * @return true when the device model and brand are listed as requiring the SMS date fix
     */
    public static boolean applySMSDateTimeFix () {
        boolean ret = false;

        int i = 0;
        while ( SMS_DATE_FIX_REQUIRED[i][0] != null ) {
        // Both model and brand must match, ignoring case.
        if (    Build.MODEL.equalsIgnoreCase(SMS_DATE_FIX_REQUIRED[i][0]) &&
                Build.BRAND.equalsIgnoreCase(SMS_DATE_FIX_REQUIRED[i][1])) {
            ret = true;
            break;
        }
        i++;
        }

        return ret;
    }   


    /**
     * Gets the mode of a Ping IM Contact
     *
     * @param - NativeContactId - the id of the native contact with whom we would like to determine
     *            the availability
     * @param - context
     * @return - the Z7 presence value, or -2 if none was found
     */

    public static int getPingChatPresence(long nativeContactId, Context context) {
        Cursor c = null;

        // -2 is returned when no row matches or the query fails.
        int presence = -2;

        try {
            // Native Data rows for this contact whose IM handle contains "@chat.example".
            c = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] { "mode" },
                    "contact_id=? AND im_handle like '%@chat.example%'",
                    new String[] { nativeContactId + ""},
                    null);

            if (c != null && c.moveToFirst()) {
                // presence will contain the value of the last matching row

                do {
                    presence = c.getInt(0);
                    // Mode 0 falls back to the lookup by phone, whose getUserPresence value
                    // (including -1 or -2) is kept unmapped. Any other mode goes through
                    // mapAndroidPresenceToZ7.
                    if (presence == 0) {
                        // there are cases where Ping chat is not offline but appears to be so
                        presence = getPingPresenceByPhone(nativeContactId, context);
                    } else {
                        presence = mapAndroidPresenceToZ7(presence);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            // Better safe than sorry
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching IM record: ", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return presence;
    }

    private static int getPingPresenceByPhone(long nativeId, Context context) {

        int presence = PingServiceConstants.Z7PresenceColumns.OFFLINE;

        ArrayList<String> phoneNumbers = 
            AddressBookUtils.getContactPhoneNumbersStr(nativeId, true, true, context, null);

        String currentPhone;

        Iterator<String> itPhone = phoneNumbers.iterator();

        // use the first one that gives us a result, we only expect one anyway, the first phone number
        // has the priority
        while (itPhone.hasNext()) {
            currentPhone = itPhone.next() + "@chat.example";
            presence = getUserPresence(currentPhone, context);

            // -1 (invite pending) also counts as a result and stops the search.
            if (presence != -2) {
                // we have found a candidate hopefully
                break;
            }
        }

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, TAG, "using Z7 presence value of: " + presence);
        }

        return presence;
    }

    // Maps an Android IM presence mode to the Z7 presence code
    private static int mapAndroidPresenceToZ7(int androidPresence) {

        int z7Presence;

        // Android modes 2 -> 2, 3 and 5 -> 1, 4 -> 3. Every other value, including 0 and
        // negatives, gives 7.
        switch (androidPresence) {
            case 2:
                z7Presence = 2;
                break;

            case 3:
            case 5:
                z7Presence = 1;
                break;

            case 4:
                z7Presence = 3;
                break;
            default:
                z7Presence = 7;
        }

        return z7Presence;
    }
}
