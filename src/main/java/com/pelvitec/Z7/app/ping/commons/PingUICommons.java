/*
 * Static helpers that the UI uses to read and write small settings, map service names to drawable
 * icons and back, build intents that open a message, call, chat or URI, and query content
 * providers for contacts, accounts, unread counts and the services a contact can be reached by.
 * Global settings live in the private "ping_ui_global" preferences, while the launch setting lives
 * in per-account preferences from PingSharedCommons, which may be null. Icons travel as drawable
 * ids: getServicesByNativeContact collects them from contact data rows and orders them by
 * PingUIConstants.SOURCE_DRAWABLES, and getUnreadCounts keys its counts by the ids that the
 * two-argument getResId returns. The query methods close their cursor in a finally block, and on
 * an exception they log it and return a default. sendInvitation relies on the registered phone
 * number and on getPingAccountDisplayName, which can fall back through getPingChatAccountId to an
 * account query.
 */
package com.pelvitec.Z7.app.ping.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.ping.shared.AddressBookDataEntry;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.common.ping.shared.PingConstants;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingServicesCacheHelper;
import com.pelvitec.Z7.common.ping.shared.PingSharedCommons;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class PingUICommons {

    public static final String TAG = "PingUICommons";

    private static final String GLOBAL_SHARED_PREF = "ping_ui_global";

    private static final String LAUNCH_SETTING_PREF = "launch_setting";

    private static final String PING_REG_PHONE = "registered_phone";

    private static final String TRANSPARENCY_PREF = "transparency";

    /**
     * Shared zero-length array returned whenever the services of a contact cannot be determined,
     * so callers never receive null from getServicesByNativeContact.
     */
    private static final Integer [] DEFAULT_INTEGER_ARRAY = new Integer [] {};

    /**
     * Shared map returned when there are no unread rows or the query fails; the same instance goes
     * to every such caller, so callers must treat it as read-only.
     */
    private static final HashMap<Integer, Integer> DEFAULT_INTEGER_MAP = new HashMap<Integer, Integer>();

    /**
     * The transparency and registered-number settings go through this one private preferences
     * file, so clearAllSettings wipes them together but leaves the launch setting, which is stored
     * in the account preferences.
     */
    public static SharedPreferences getGlobalPreferences(Context context) {
        return (context.getSharedPreferences(GLOBAL_SHARED_PREF, Context.MODE_PRIVATE));
    }

    public static void clearAllSettings(Context context) {
        // commit() writes synchronously, so the settings are gone from storage when this returns.
        getGlobalPreferences(context).edit().clear().commit();
    }

    public static int getBgAlpha(Context context) {
        // Defaults to 255, the fully opaque alpha value, when nothing has been saved.
        return getGlobalPreferences(context).getInt(TRANSPARENCY_PREF, 255);
    }

    public static boolean saveAlpha(int alpha, Context context) {
        // Returns the result of commit(), which is true only once the value has been written to
        // storage.
        return getGlobalPreferences(context).edit().putInt(TRANSPARENCY_PREF, alpha).commit();
    }

    /**
     * Returns 0 both when no value is stored and when the account preferences are unavailable, so
     * a caller cannot tell these cases apart.
     */
    public static int getLaunchSetting(Context context) {
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            return settings.getInt(LAUNCH_SETTING_PREF, 0);
        }
        return 0;
    }

    /**
     * Returns false without storing anything when the account preferences are null, so the new
     * value is lost in that case.
     */
    public static boolean saveLaunchSetting(int newVal, Context context) {
        Z7DBSharedPreferences settings = PingSharedCommons.getPingAccountPreferences(context);
        if (settings != null) {
            return settings.edit().putInt(LAUNCH_SETTING_PREF, newVal).commit();
        }
        return false;
    }

    public static void saveRegisteredPhoneNumber(Context context, String phoneNumber) {
        getGlobalPreferences(context).edit().putString(PING_REG_PHONE, phoneNumber).commit();
    }

    /**
     * Returns "" when no number has been saved; getDataEntries and sendInvitation pass this value
     * on to AddressBookUtils as the local number.
     */
    public static String getRegisterdPhoneNumber(Context context) {
        return getGlobalPreferences(context).getString(PING_REG_PHONE, "");
    }
    
    /**
     * Hot buttons count as enabled whenever the configured string resource is non-blank; its
     * content is not parsed here.
     */
    public static boolean isHotButtonsEnabled(Context context){
        String hotButtonsStr = context.getResources().getString(R.string.client_android_push_applications);
        if(hotButtonsStr != null && hotButtonsStr.trim().length() > 0){
            return true;
        }
        return false;
    }
    
    /**
     * Reverse of getResId for the five base icons only; any other id, including the read variants
     * and the call direction icons, yields "".
     */
    public static String getServiceStr(int resId) {
        String svc = "";
        switch (resId) {
            case R.drawable.sms_icon:
                svc = "sms";
                break;

            case R.drawable.facebook_icon:
                svc = "facebook";
                break;

            case R.drawable.im_icon:
                svc = "im";
                break;

            case R.drawable.call_icon:
                svc = "call";
                break;

            case R.drawable.email_icon:
                svc = "email";
                break;
        }
        return svc;
    }

    /**
     * The checks run in a fixed order: service "facebook" wins over everything, then serviceType
     * "email" and "im", then service "call", and anything else is shown as SMS. For a call,
     * callType 1 gives the incoming icon, 2 the outgoing one and any other value the missed one,
     * so ("call", "x", false, 3) returns si_phone_missed. The read flag only changes the email and
     * SMS icons.
     */
    public static int getResId(String service, String serviceType, boolean read, int callType) {
        if ("facebook".equals(service)) {
            return R.drawable.facebook_icon;
        }
        if ("email".equals(serviceType)) {
            return (read) ? R.drawable.email_icon_read : R.drawable.email_icon;
        }
        if ("im".equals(serviceType)) {
            return R.drawable.im_icon;
        }
        if ("call".equals(service)) {

            int resId = R.drawable.si_phone_missed;
            if (callType == 1) {
                resId = R.drawable.si_phone_in;
            } else if (callType == 2) {
                resId = R.drawable.si_phone_out;
            }
            return resId;
        }
        return (read) ? R.drawable.sms_icon_read : R.drawable.sms_icon;
    }

    /**
     * Uses the same order of checks as the four-argument overload but always returns the base
     * icons, which lets getUnreadCounts group counts under the same ids that
     * getServicesByNativeContact produces.
     */
    public static int getResId(String service, String serviceType) {
        if ("facebook".equals(service)) {
            return R.drawable.facebook_icon;
        }
        if ("email".equals(serviceType)) {
            return R.drawable.email_icon;
        }
        if ("im".equals(serviceType)) {
            return R.drawable.im_icon;
        }
        if ("call".equals(service)) {
            return R.drawable.call_icon;
        }
        return R.drawable.sms_icon;
    }

    public static int getHBResId(Context context, String type) {
        int resId = 0;
        Resources resources = context.getResources();
        // Resolves a drawable by name at runtime, so type "news" looks for hb_news; getIdentifier
        // returns 0 when no such resource exists, which triggers the generic_isp fallback below.
        resId = resources.getIdentifier("hb_" + type, "drawable", context.getPackageName());
        if (resId <= 0) {
            resId = R.drawable.generic_isp;
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "No Icon for " + type);
            }
        }
        return resId;
    }

    public static int getSvcResId(Context context, String type) {
        int resId = 0;
        Resources resources = context.getResources();
        // The type is lowercased first, so "SMS" resolves to sms_icon; a null type throws
        // NullPointerException here, and the exception is not caught.
        resId = resources.getIdentifier(type.toLowerCase() + "_icon", "drawable",
                context.getPackageName());
        if (resId <= 0) {
            resId = R.drawable.generic_isp;
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "No Icon for " + type);
            }
        }
        return resId;
    }

    /**
     * Statuses 1, 2 and 3 map to online, away and busy, -1 to an invitation already sent and -2 to
     * one that can be sent; every other value, including 0, shows the offline bubble.
     */
    public static int getChatStatusIcon(int status) {

        switch (status) {
            case 1:
                return R.drawable.bubble_online;

            case 2:
                return R.drawable.bubble_away;

            case 3:
                return R.drawable.bubble_busy;

            case -1:
                return R.drawable.bubble_invite_sent;

            case -2:
                return R.drawable.bubble_send_invite;
        }
        return R.drawable.bubble_offline;
    }

    public static final void startPingEngine(Context context) {
        // Starts the background service through an implicit action intent that carries no extras.
        Intent intent = new Intent("com.selnorel.Z7.service.PING");
        context.startService(intent);
    }

    /**
     * Picks the format by age: a time from today shows only the time; one from midnight six days
     * ago up to yesterday also shows the weekday; anything older shows a numeric date without the
     * time.
     */
    public static String getFormattedDate(long timeInMillis, Context context) {

        int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH;

        if (!DateUtils.isToday(timeInMillis)) {
            Calendar calendar = Calendar.getInstance();
            // subtract 6 days to get the start of the day before 6 days
            calendar.add(Calendar.DAY_OF_MONTH, -6);
            // Zeroing the time fields moves the boundary to the start of that day, so on a Friday
            // afternoon every time from the previous Saturday at 00:00 onward gets a weekday.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (timeInMillis >= calendar.getTimeInMillis()) {
                flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            } else {
                // Clearing FORMAT_SHOW_TIME removes the time that the initial flags turned on, so
                // older entries show only the date.
                flags &= ~DateUtils.FORMAT_SHOW_TIME;
                flags |= DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE;
            }
        }
        return DateUtils.formatDateTime(context, timeInMillis, flags);
    }

    /**
     * Converts the ping contact id to a native contact id first; if that lookup fails, -1 is
     * passed on to AddressBookUtils. Any svcStr other than the five known services returns null.
     * "facebook" uses the IM lookup filtered by the service string, while "im" uses the unfiltered
     * one, and call and sms both read phone numbers together with the registered number.
     */
    public static ArrayList<AddressBookDataEntry> getDataEntries(long pingcontactId, String svcStr,
            Context context) {
        long nativeContactId = getNativeContactID(pingcontactId, context);
        ArrayList<AddressBookDataEntry> addresses = null;
        if ("email".equals(svcStr)) {
            addresses = AddressBookUtils.getContactEmailAddresses(nativeContactId, context);
        } else if ("facebook".equals(svcStr)) {
            addresses = AddressBookUtils
                    .getContactIMAddresses(nativeContactId, context, svcStr);
        } else if ("im".equals(svcStr)) {
            addresses = AddressBookUtils.getContactIMAddresses(nativeContactId, context);
        } else if ("call".equals(svcStr) || "sms".equals(svcStr)) {
            addresses = AddressBookUtils.getContactPhoneNumbers(nativeContactId, true, false,
                    context, PingUICommons.getRegisterdPhoneNumber(context));
        }
        return addresses;
    }

    /**
     * serviceType is checked before service for email and IM, while call, sms and "facebook" are
     * matched on service, so service "facebook" with serviceType "im" still yields a chat intent.
     * For the key "5::alice::42" the IM branch sets accountId 5, from "alice" and chatId 42;
     * email, call and sms read only token 1. A key with too few tokens throws
     * IndexOutOfBoundsException and a non-numeric id throws NumberFormatException, and neither is
     * caught here. "facebook" returns null, while any unrecognised service gets a bare ACTION_VIEW
     * intent with no data or type.
     */
    public static Intent getLauncherIntent(String service, String serviceType, String sourceKey) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        ArrayList<String> result = getSourceKeyTokens(sourceKey);
        if ("email".equals(serviceType)) {
            long messageId = Long.parseLong(result.get(1));
            intent.setType("vnd.android.cursor.item/vnd.seven.email");
            intent.putExtra("message_id", messageId);
        } else if ("im".equals(serviceType)) {
            String from = result.get(1);
            int accountId = Integer.parseInt(result.get(0));
            long chatId = Long.parseLong(result.get(2));
            intent.setType("vnd.android.cursor.item/im-chats");
            intent.putExtra("chatId", chatId);
            intent.putExtra("accountId", accountId);
            intent.putExtra("from", from);
        } else if ("call".equals(service)) {
            String _id = result.get(1);
            intent.setData(Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, _id));
        } else if ("sms".equals(service)) {
            String threadId = result.get(1);
            intent.setData(Uri.parse("content://mms-sms/conversations/" + threadId));
        } else if ("facebook".equals(service)) {
            return null;
        }
        return intent;
    }

    /**
     * Wraps any non-empty string as the data of an ACTION_VIEW intent; a null or empty string, or
     * an exception while parsing, gives null.
     */
    public static Intent createActionableIntent(String actionStr) {
        Intent intent = null;
        if (actionStr != null && actionStr.length() > 0) {
            intent = new Intent(Intent.ACTION_VIEW);
            try {
                Uri dataUri = Uri.parse(actionStr);
                intent.setData(dataUri);
            } catch (Exception ex) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.log(Level.SEVERE, TAG, "Error in executeAction() " + actionStr, ex);
                }
                intent = null;
            }
        } else if (Z7Logger.isLoggable(Level.WARNING)) {
            Z7Logger.log(Level.WARNING, TAG, "Empty Action. Cannot execute.");
        }
        return intent;
    }

    private static ArrayList<String> getSourceKeyTokens(String sourceKey) {
        // StringTokenizer treats each character of "::" as a delimiter and skips empty tokens, so
        // "a::b", "a:b" and ":a:::b" all yield [a, b], and a null key throws NullPointerException.
        StringTokenizer tokenizer = new StringTokenizer(sourceKey, "::");
        ArrayList<String> result = new ArrayList<String>();

        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken());
        }
        return result;
    }

    public static boolean isPingIMProvisioned(Context context) {
        // Only a positive id counts, so the -1 returned for a missing row or a failed query means
        // the account is not provisioned.
        return getPingChatAccountId(context) > 0;
    }

    /**
     * Takes column 0 of the first returned row whose column 1 equals "mylife" and stops there; if
     * no row matches, the result stays -1.
     */
    public static int getPingChatAccountId(Context context) {
        int accountId = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                    PingConstants.PING_CHAT_ACCOUNT_PROJECTION,
                    PingConstants.PING_CHAT_ACCOUNT_SCOPE_WHERE, // whereScope, selectionString
                    null, // whereArgs
                    null); // sortOrder
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // A null value in column 1 makes equals throw, which the catch below turns
                    // into -1.
                    if (cursor.getString(1).equals("mylife")) {
                        accountId = cursor.getInt(0);
                        break;
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in getPingChatAccountId ", ex);
            }
            accountId = -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return accountId;
    }

    /**
     * Reads contact_id from the ping contact row addressed by appending the id to the content URI;
     * returns -1 when no row exists or the query fails.
     */
    public static long getNativeContactID(long pingContactID, Context context) {

        long contactId = -1;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(PingContent.PingContacts.CONTENT_URI, pingContactID + "");
            String[] projection = {
                "contact_id"
            };

            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
            }

        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in getContactString ", ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactId;
    }

    /**
     * Being static synchronized, this call and getUnreadCounts lock the same class object, so they
     * never run at the same time.
     */
    public final synchronized static Integer[] getServicesByNativeContact(long nativeContactId,
            Context context) {

        Integer[] result = null;
        Cursor cursor = null;
        // Becomes true only once the cursor has a first row; the finally block replaces the result
        // with the empty array whenever it is still false, which covers a null list, a null
        // cursor, no rows and errors before the first row.
        boolean hasEveryThing = false;
        try {
            ArrayList<String> eList = PingServicesCacheHelper.getEnabledServices(context);
            if (eList == null) {
                result = DEFAULT_INTEGER_ARRAY;
                return result;
            }
            ContentResolver cr = context.getContentResolver();

            // Matches this contact's phone, email and IM rows, any row whose MIME type contains
            // "facebook", and any row with a presence mode, so the IM check below can also see
            // email rows that carry presence.
            String selection = ContactsContract.Data.CONTACT_ID + "=? AND ("
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + " OR "
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" + " OR "
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'" + " OR "
                    + ContactsContract.Data.MIMETYPE + " like '%facebook%' OR "
                    + "presence.mode IS NOT NULL )";

            cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection,
                    new String[] {
                        String.valueOf(nativeContactId)
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                hasEveryThing = true;
                HashSet<Integer> set = new HashSet<Integer>();
                do {
                    String mimeType = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Data.MIMETYPE));
                    String presence = null;
                    // A failure to read the "mode" column is logged and leaves presence null, so
                    // the row is still used for its phone or email value.
                    try {
                        presence = cursor.getString(cursor
                                .getColumnIndex("mode"));
                    } catch (Exception ex) {
                        if (Z7Logger.isLoggable(Level.WARNING)) {
                            Z7Logger.log(Level.WARNING, TAG, "Error in retrieving presence", ex);
                        }
                    }
                    if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        String addr = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.DATA1));
                        if (addr == null || addr.trim().length() == 0) {
                            // Inside a do-while, continue jumps to the moveToNext condition, so a
                            // blank address skips only this row.
                            continue;
                        } else if (eList.contains("email")) {
                            set.add(R.drawable.email_icon);
                        }
                    } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            .equals(mimeType)) {
                        String addr = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if (addr == null || addr.trim().length() == 0) {
                            continue;
                        }else {
                            if (eList.contains("call")) {
                                set.add(R.drawable.call_icon);
                            }
                            if (eList.contains("sms")) {
                                set.add(R.drawable.sms_icon);
                            }
                        }

                    }
                    // This is a separate check rather than an else branch: an email row with a
                    // non-null presence is evaluated again as an IM address, so one row can add
                    // both email_icon and an IM or facebook icon. Addresses containing
                    // "@chat.facebook.com" give facebook_icon and all others give im_icon, each
                    // only if that service is enabled.
                    if (ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)
                            || (presence != null && ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                                    .equals(mimeType))) {
                        String imAddr = cursor.getString(cursor
                                .getColumnIndex(ContactsContract.Data.DATA1));
                        if (imAddr == null || imAddr.trim().length() == 0) {
                            continue;
                        } else if (imAddr.contains("@chat.facebook.com")) {
                            if (eList.contains("facebook")) {
                                set.add(R.drawable.facebook_icon);
                            }
                        } else {
                            if (eList.contains("im")) {
                                set.add(R.drawable.im_icon);
                            }
                        }
                    }
                } while (cursor.moveToNext());
                // The set removes duplicates, so a contact with three phone numbers still yields
                // one call icon and one SMS icon.
                result = getSortedServiceList(set);
            }

        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in getServicesByNativeContact ", ex);
            }
            result = DEFAULT_INTEGER_ARRAY;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (!hasEveryThing) {
                result = DEFAULT_INTEGER_ARRAY;
            }
        }

        return result;
    }

    /**
     * Fills the array in the order of PingUIConstants.SOURCE_DRAWABLES rather than the set's hash
     * order, so icons always appear in the same order whatever order the rows arrive in.
     */
    private static Integer[] getSortedServiceList(HashSet<Integer> srcDrawables) {
        Integer[] result = new Integer[srcDrawables.size()];
        int i = 0;
        for (int source : PingUIConstants.SOURCE_DRAWABLES) {
            if (srcDrawables.contains(source)) {
                result[i++] = source;
            }
        }
        return result;
    }

    /**
     * The contact id is passed as the only selection argument with a null selection, so how rows
     * are filtered is left to the provider behind CONTENT_URI_UNREAD. Each row gives a count, a
     * service and a service type, and rows that map to the same base icon are summed: (3, "sms",
     * "x") and (2, "sms", "y") both map to sms_icon, giving 5. An empty result or an error returns
     * the shared empty map.
     */
    public synchronized static HashMap<Integer, Integer> getUnreadCounts(long pingcontactId,
            Context context) {
        HashMap<Integer, Integer> map = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PingContent.PingEvents.CONTENT_URI_UNREAD, null, null,
                    new String[] {
                        pingcontactId + ""
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                map = new HashMap<Integer, Integer>();
                while (!cursor.isAfterLast()) {
                    int unreadCount = cursor.getInt(0);
                    String service = cursor.getString(1);
                    String serviceType = cursor.getString(2);
                    Integer iconId = getResId(service, serviceType);
                    // Looking up the count saved so far and adding to it is what merges rows that
                    // differ in service type but share an icon.
                    Integer saved = map.get(iconId);
                    if (saved != null) {
                        unreadCount += saved.intValue();
                    }
                    map.put(iconId, unreadCount);
                    cursor.moveToNext();
                }
            } else {
                map = DEFAULT_INTEGER_MAP;
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in updateUnreadCounts. ", ex);
            }
            map = DEFAULT_INTEGER_MAP;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Returns 0 when no drawable named appName exists, unlike getHBResId, which falls back to a
     * generic icon.
     */
    public static int getPushResId(String appName, Context context) {
        Resources resources = context.getResources();
        return resources.getIdentifier(appName, "drawable", context.getPackageName());
    }

    public static String getContactDisplayName(long nativeContactId, Context context) {
        Cursor cursor = null;
        String displayName = "";
        try {
            // The numeric id is appended straight into the selection, so no selection arguments
            // are needed.
            cursor = context.getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI,
                            PingUIConstants.CONTACTS_PROJECTION,
                            ContactsContract.Contacts._ID + "=" + nativeContactId, // selectionString,
                            null, // selection args
                            null); // sort order
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in updateContactDetails for "
                        + nativeContactId, ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Stays "" when there is no row or the query fails; a row whose display name is null
        // returns null.
        return displayName;
    }

    /**
     * Any phone row counts, even one whose number is blank, whereas getServicesByNativeContact
     * skips blank numbers.
     */
    public static boolean hasPhoneNumber(long nativeContactId, Context context) {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { String.valueOf(nativeContactId) }, null);

            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Error in hasPhoneNumber", ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Rewrites the caller's phoneNumbers list in place, replacing each entry with its E.164 form
     * plus a fixed domain suffix. For type 1 the sender's address is built the same way from
     * typeString; for other types typeString is used as the address unchanged. The invite text
     * joins two string resources, and any exception, including one from normalisation, is logged
     * and the invitation is not sent.
     */
    public static void sendInvitation(long pingcontactId, long nativeContactId, String displayName,
            int type, String typeString, ArrayList<String> phoneNumbers,
            ArrayList<String> emails, Context context, InstantMessagingService imService) {

        try {
            String myPhoneNumber = PingUICommons.getRegisterdPhoneNumber(context);
            if (phoneNumbers != null) {
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    // If normalisation throws partway through the loop, entries before that index
                    // have already been rewritten and the rest have not.
                    String address = AddressBookUtils.normalizePhoneNumberEx(context,
                            phoneNumbers.get(i), myPhoneNumber).e164PhoneNumber
                            + "@ping.example";
                    phoneNumbers.set(i, address);
                }
            }
            // type 1 means the invite info is a mobile number
            String myAddress = (type == 1) ? AddressBookUtils
                    .normalizePhoneNumberEx(context, typeString, myPhoneNumber).e164PhoneNumber
                    + "@ping.example"
                    : typeString;
            String myName = PingUICommons.getPingAccountDisplayName(context);
            String messageStr = context.getResources().getString(R.string.ping_sms_invite_text)
                    + context.getResources().getString(R.string.ping_download_link);
            imService.pingInviteBuddy(type, typeString, myName, displayName, nativeContactId,
                    myAddress, Utility.getListAsString(phoneNumbers, ";"),
                    Utility.getListAsString(emails, ";"), messageStr);

        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "Exception in sendInvitation: ", ex);
            }
        }
    }

    /**
     * Account names of the type requested first are preferred, and all accounts are used only when
     * there are none of that type. The first name that passes email validation wins; if none
     * passes, the default display name is used instead.
     */
    public static String getPingAccountDisplayName(Context context) {
        String myName = null;
        boolean defaultsNeedToUsed = true;
        /*
         * First preference is google account.
         */
        Account[] list = AccountManager.get(context).getAccountsByType("com.google");
        if (list == null || list.length <= 0) {
            list = AccountManager.get(context).getAccounts();
        }
        if (list != null && list.length > 0) {
            for (Account account : list) {
                myName = account.name;
                if (Utility.validateEmailAddress(myName)) {
                    defaultsNeedToUsed = false;
                    break;
                }
            }
        }
        if (defaultsNeedToUsed) {
            myName = getPingAccountDefaultDisplayName(context);
        }
        return myName;
    }

    /**
     * Starts with a fixed fallback name and replaces it only when the ping chat account row,
     * excluding status 5, has a non-empty user_name. If getPingChatAccountId returned -1, the
     * query runs with "-1". A missing user_name column makes getColumnIndexOrThrow throw, and a
     * null value throws on length(); both are logged and the fallback is returned.
     */
    private static String getPingAccountDefaultDisplayName(Context context) {
        String name = "Example Corp.";
        int pingAccountId = getPingChatAccountId(context);
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null,
                    "account_id = ? AND status!=5",
                    new String[] {
                        String.valueOf(pingAccountId)
                    }, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String userName = cursor.getString(cursor
                            .getColumnIndexOrThrow("user_name"));
                    if (userName.length() > 0) {
                        String displayName = getDisplayNameFromNumber(userName, context);
                        if (displayName.length() > 0) {
                            name = displayName;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, TAG, "exception while fetching ping account: ", ex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Cuts the name at the first '@', so "15551234@host" becomes "15551234", and asks
     * AddressBookUtils for a name for that number. When that lookup returns null, the stripped
     * text itself is returned, so a non-null input never gives a null result, which is what lets
     * the caller call length() on it.
     */
    private static String getDisplayNameFromNumber(String myName, Context context) {
        int index = myName.indexOf('@');
        String temp = myName;
        if (index >= 0) {
            temp = myName.substring(0, index);
        }
        String result = AddressBookUtils.getDisplayNameFromPhone(temp, context);
        if (result != null) {
            return result;
        }
        return temp;
    }
}
