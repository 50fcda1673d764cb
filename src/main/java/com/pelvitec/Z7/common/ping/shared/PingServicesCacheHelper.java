/*
 * Caches two things in static fields guarded by the class lock: the enabled service ids read from
 * the provider, and a SQL selection built from them for filtering events. buildEventsWClause calls
 * getEnabledServices first, so one call fills both caches, and resetCache clears both so the next
 * call rereads the provider. A failed or empty query returns null and leaves the list uncached. A
 * clause built without a list is not cached either, so later calls retry.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

public class PingServicesCacheHelper {
    public static String TAG = "PingServicesCache";
    /**
     * Null means either not loaded yet or the last query found no rows. Callers receive this same
     * list object, which is why buildEventsWClause clones it before removing entries.
     */
    private static ArrayList<String> sEnabledServices = null;
    private static String sEventsWClause = null;

    /**
     * A shared empty list used when no services are enabled. Its identity is what later tells
     * buildEventsWClause not to cache the result. Removing from it changes nothing because it is
     * empty.
     */
    private static final ArrayList<String> DEFAULT_LIST = new ArrayList<String>();

    public static synchronized ArrayList<String> getEnabledServices(Context context) {
        if (null != sEnabledServices) {
            return sEnabledServices;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(PingContent.PingServices.CONTENT_URI,
                    PingConstants.PING_SERVICES_PROJECTION, PingConstants.PING_SVC_ENABLED_WHERE, null, null);
            // moveToFirst is false on an empty cursor, which falls through to return null without
            // filling the cache.
            if (null != cursor && cursor.moveToFirst()) {
                sEnabledServices = new ArrayList<String>();
                do {
                    String svc = cursor.getString(cursor.getColumnIndex(PingContent.PingServices.SERVICE_ID));
                    sEnabledServices.add(svc);
                } while (cursor.moveToNext());
                return sEnabledServices;
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, PingServicesCacheHelper.TAG, "Error in getEnabledServices ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return null;
    }

    public static synchronized String buildEventsWClause(Context context) {
        if (null != sEventsWClause) {
            return sEventsWClause;
        }
        StringBuffer sbuf = new StringBuffer();
        ArrayList<String> enabledSvc = getEnabledServices(context);
        if (null != enabledSvc) {
            // Works on a clone so the removals below leave the cached enabled list intact.
            enabledSvc = (ArrayList<String>) enabledSvc.clone();
        } else {
            enabledSvc = DEFAULT_LIST;
        }
        // remove returns whether the value was present, so each flag records whether that service
        // is enabled, and the value drops out of the service_type list.
        boolean hasFB = enabledSvc.remove(PingConstants.PingService.FACEBOOK);
        boolean hasCall = enabledSvc.remove(PingConstants.PingService.CALL);
        boolean hasSMS = enabledSvc.remove(PingConstants.PingService.SMS);
        ArrayList<String> serviceNames = new ArrayList<String>();
        // The service list is always ordered call, sms, facebook, whatever order the provider
        // returned.
        if (hasCall || hasSMS || hasFB) {
            if (hasCall) {
                serviceNames.add(PingConstants.PingService.CALL);
            }
            if (hasSMS) {
                serviceNames.add(PingConstants.PingService.SMS);
            }
            if (hasFB) {
                serviceNames.add(PingConstants.PingService.FACEBOOK);
            }
        }
        /*
		 * "service IN ('xyz') OR service_type IN ('social')";
		 */
        sbuf.append("( (");
        /* only sms, call and facebook are matched against the service column */
        sbuf.append(PingContent.PingEvents.SERVICE);
        sbuf.append(" IN ");
        // Example: enabled ["facebook","gmail"] gives "( (service IN ('facebook'))  OR
        // (service_type IN ('gmail')) ) " with no trailing AND, because facebook is enabled.
        sbuf.append(createINClause(serviceNames));
        sbuf.append(") ");
        sbuf.append(" OR ");
        sbuf.append(" (");
        sbuf.append(PingContent.PingEvents.SERVICE_TYPE);
        sbuf.append(" IN ");
        sbuf.append(createINClause(enabledSvc));
        sbuf.append(") ) ");
        // When facebook is not enabled, this explicitly excludes events whose service is facebook,
        // even if their service_type is in the enabled list.
        if (!hasFB) {
            sbuf.append(" AND (");
            sbuf.append(PingContent.PingEvents.SERVICE);
            sbuf.append(" <> '");
            sbuf.append(PingConstants.PingService.FACEBOOK);
            sbuf.append("') ");
        }
        String clause = sbuf.toString();
        // The clause is cached only when it was built from a real enabled list, never from
        // DEFAULT_LIST.
        if (enabledSvc != DEFAULT_LIST) {
            sEventsWClause = clause;
        }
        return clause;
    }

    public static synchronized void resetCache() {
        sEventsWClause = null;
        sEnabledServices = null;
    }

    /**
     * Quotes each value and joins the values with commas, e.g. ["call","sms"] gives
     * "('call','sms')". A null or empty list gives "()".
     */
    private static String createINClause(ArrayList<String> list) {

        if (null == list || 0 == list.size()) {
            return "()";
        }
        StringBuffer inList = new StringBuffer();
        inList.append("(");
        for (String id : list) {
            inList.append("'");
            inList.append(id);
            inList.append("'");
            inList.append(",");
        }
        // Drops the trailing comma; the list is known to be non-empty here, so at least one comma
        // exists.
        inList.setLength(inList.length() - 1);// removes the last ,
        inList.append(")");
        return inList.toString();
    }
}
