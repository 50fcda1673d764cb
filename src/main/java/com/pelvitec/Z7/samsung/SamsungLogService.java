/*
 * Records email and instant-message events as rows in two content-provider log tables. Intents
 * reach onHandleIntent one at a time on the service's worker thread. The first one triggers a
 * one-time probe that sets the static sSupported and sAccountIdSupported flags, and the receiver
 * reads sSupported to stop forwarding once the provider is found missing. onSevenEvent dispatches
 * by action to a builder that maps bundle extras to columns and inserts or updates a row. An email
 * insert also needs its account type to resolve to a known sp_type, or the event is dropped.
 */
package com.pelvitec.Z7.samsung;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.app.AccountTypeHelper;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashSet;
import java.util.Set;

public class SamsungLogService extends IntentService {
    private static final String TAG         = "SamsungLogService";

    private static final String EVENT_EMAIL_RECEIVED    = "com.selnorel.Z7.EMAIL_RECEIVED";
    private static final String EVENT_EMAIL_SENT        = "com.selnorel.Z7.EMAIL_SENT";
    private static final String EVENT_EMAIL_UPDATED        = "com.selnorel.Z7.EMAIL_UPDATED";
    private static final String EVENT_IM_RECEIVED       = "com.selnorel.Z7.IM_RECEIVED";
    private static final String EVENT_IM_SENT           = "com.selnorel.Z7.IM_SENT";

    /**
     * isIntentSupported checks actions against this set. Each entry also needs a branch in
     * onSevenEvent, or it only produces a warning.
     */
    private static final Set<String> SUPPORTED_EVENTS;
    static {
        SUPPORTED_EVENTS = new HashSet<String>();
        SUPPORTED_EVENTS.add(EVENT_EMAIL_RECEIVED);
        SUPPORTED_EVENTS.add(EVENT_EMAIL_SENT);
        SUPPORTED_EVENTS.add(EVENT_EMAIL_UPDATED);
        SUPPORTED_EVENTS.add(EVENT_IM_RECEIVED);
        SUPPORTED_EVENTS.add(EVENT_IM_SENT);
    }

    /**
     * These flags are static, so they outlive a service instance; the probe runs once per process,
     * not once per started service.
     */
    private static boolean  sInitialized    = false;    //will be set to true when the first intent is handled
    private static boolean  sSupported      = true;     //will be set to false if target can not be reached

    private static boolean  sAccountIdSupported = false;    //if true, account_id will be included in email history


    private static final Uri EMAIL_LOG_URI  = Uri.parse("content://logs/email_seven");
    private static final Uri IM_LOG_URI     = Uri.parse("content://logs/im");



    /**
     * A null intent, a null action or an action outside SUPPORTED_EVENTS all give false.
     */
    public static boolean isIntentSupported(Intent intent) {
        if(intent != null) {
            return SUPPORTED_EVENTS.contains(intent.getAction());
        } else {
            return false;
        }
    }

    public static boolean isSupported() {
        return sSupported;
    }

    public SamsungLogService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is set even when the probe fails, so a missing provider is never re-checked and
        // every later intent is ignored.
        if(!sInitialized) {
            initialize();
            sInitialized = true;
        }
        if(sSupported) {
            onSevenEvent(intent.getAction(), intent.getExtras());
        }
    }

    /**
     * The account_id probe runs only when the provider was reached; otherwise sAccountIdSupported
     * keeps its default of false.
     */
    private void initialize() {
        //check if target content provider is available
        sSupported = checkTargetContentProviderAvailable();
        if(sSupported) {
            //check if target supports "account_id" field
            sAccountIdSupported = checkAccountIdSupported();
        }
    }

    /**
     * check if target supports "account_id" field
     * @return true if the field can be queried
     */
    private boolean checkAccountIdSupported() {
        boolean supported = false;
        Cursor    cursor  = null;
        try {
            // A projection naming only account_id makes the query throw when that column is
            // absent. A query that just returns null still counts as supported.
            cursor = getApplicationContext().getContentResolver().query(EMAIL_LOG_URI, new String[]{"account_id"}, null, null, null);
            supported = true;
        } catch (Exception e) {
            // not supported
            Z7Logger.w(TAG, "account_id not supported");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return supported;
    }

    /**
     * check if target content provider is available
     * @return true if target content provider is available
     */
    private boolean checkTargetContentProviderAvailable() {
        boolean supported = false;
        try {
            // acquireContentProviderClient returns null when no provider serves the URI. release()
            // then throws NullPointerException, which the catch turns into false.
            ContentProviderClient cpClient = getApplicationContext().getContentResolver().acquireContentProviderClient(EMAIL_LOG_URI);
            cpClient.release();
            supported = true;
        } catch (Exception e) {
            Z7Logger.w(TAG, "not supported: " + EMAIL_LOG_URI);
        }
        return supported;
    }




    /**
     * Any exception from a builder, such as a NullPointerException when the intent carried no
     * extras, is caught and logged, so later intents are still handled.
     */
    private void onSevenEvent(String action, Bundle event) {
        if(isSupported()) {
            try {
                if(EVENT_EMAIL_RECEIVED.equals(action)) {
                    logEmailAdd(event, true);
                }
                else if(EVENT_EMAIL_SENT.equals(action)) {
                    logEmailAdd(event, false);
                }
                else if(EVENT_EMAIL_UPDATED.equals(action)) {
                    logEmailUpdate(event);
                }
                else if(EVENT_IM_RECEIVED.equals(action)) {
                    logImAdd(event, true);
                }
                else if(EVENT_IM_SENT.equals(action)) {
                    logImAdd(event, false);
                } else {
                    Z7Logger.w(TAG, "Event not handled: " + action);
                }
            } catch (Exception e) {
                Z7Logger.w(TAG, "Error while processing event " + action);
            }
        }
    }

    private void logEmailAdd(final Bundle event, final boolean received) {
        final ContentValues cv = new ContentValues();
        cv.put("messageid", event.getInt("message_id"));
        // The new column is the inverse of is_read: unread gives 1, read gives 0.
        cv.put("new", event.getBoolean("is_read") ? 0 : 1);
        cv.put("date", event.getLong("EXTRA_DATE"));
        // type is 1 for received and 2 for sent, the same coding logImAdd uses.
        cv.put("type", received ? 1 : 2);
        cv.put("address", event.getString("email"));
        cv.put("m_subject", event.getString("subject"));
        cv.put("m_content", event.getString("message"));

        // account_id is written only when the startup probe could query that column, so the insert
        // never names a column the probe rejected.
        if(sAccountIdSupported) cv.put("account_id", event.getInt("account_id"));
        cv.put("account_name", event.getString("account_name"));
        int spType = 0;
        try {
            // A null or unknown account type makes the helper throw. Returning here skips the
            // insert, so no row is written without a valid sp_type.
            spType = getSpTypeFromEmailAccountType(event.getString("am_account_type"));
        } catch (IllegalArgumentException e) {
            Z7Logger.d(TAG, "getSpTypeFromEmailAccountType not adding history log line: " + e.getMessage());
            return;
        }
        cv.put("sp_type", spType);
        getApplicationContext().getContentResolver().insert(EMAIL_LOG_URI, cv);
    }

    private void logEmailUpdate(final Bundle event) {
        // The id is an int, so the where clause is plain text with no arguments. For example,
        // message_id 42 gives messageid=42, and every row with that id is updated. A missing extra
        // reads as 0.
        String where = "messageid=" + event.getInt("message_id");
        ContentValues values = new ContentValues();
        values.put("new", event.getBoolean("is_read") ? 0 : 1);
        getApplicationContext().getContentResolver().update(EMAIL_LOG_URI, values, where, null);
    }

    private void logImAdd(Bundle event, final boolean received) {
        final ContentValues cv = new ContentValues();
        // IM rows are stamped with the time the intent is handled, not a time carried by the
        // event.
        cv.put("date", System.currentTimeMillis());
        cv.put("type", received ? 1 : 2);
        cv.put("address", event.getString("email"));
        // The buddy id fills messageid, and isp_type is copied as given, whereas email rows derive
        // sp_type from the account type.
        cv.put("messageid", event.getInt("buddy_id"));
        cv.put("sp_type", event.getInt("isp_type"));
        cv.put("duration", 0);
        cv.put("m_content", event.getString("message"));
        getApplicationContext().getContentResolver().insert(IM_LOG_URI, cv);
    }

    //ACCOUNT_ISP_ENTERPRISE -> 0x00000000
    //ACCOUNT_ISP_MSN        -> 0x00000001
    //ACCOUNT_ISP_YAHOO      -> 0x00000002
    //ACCOUNT_ISP_AOL        -> 0x00000003
    //ACCOUNT_ISP_GMAIL      -> 0x00000004
    private final int getSpTypeFromEmailAccountType(String type) throws IllegalArgumentException {
       // Each case compares against the string AccountTypeHelper returns for that name. work and
       // eas both map to 0, and a type equal to the gmail account type gives 4. Null or unmatched
       // input falls through to the throw.
       if(type != null)  {
           if(type.equals(AccountTypeHelper.getAccountTypeForIsp("work")) || type.equals(AccountTypeHelper.getAccountTypeForIsp("eas"))) {
               return 0;
           } else if(type.equals(AccountTypeHelper.getAccountTypeForIsp("msn"))) {
               return 1;
           } else if(type.equals(AccountTypeHelper.getAccountTypeForIsp("yahoo"))) {
               return 2;
           }else if(type.equals(AccountTypeHelper.getAccountTypeForIsp("aol"))) {
               return 3;
           } else if(type.equals(AccountTypeHelper.getAccountTypeForIsp("gmail"))) {
               return 4;
           }
       }
       throw new IllegalArgumentException("Unknown account type: " + type);
    }
}
