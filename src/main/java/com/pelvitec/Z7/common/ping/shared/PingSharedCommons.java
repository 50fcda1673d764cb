/*
 * Helpers for finding the ping chat account and for applying batched writes to the ping provider.
 * getPingAccountPreferences builds on getPingChatAccountId, and applyPingDBOpsBatch uses the class
 * lock so batches from this class run one at a time.
 */
package com.pelvitec.Z7.common.ping.shared;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.logging.Level;

public class PingSharedCommons {

    public static final String TAG = "PingSharedCommons";

    public static int getPingChatAccountId(Context context) {
        int account = -1;
        Cursor cursor = null;
        try {
            // Both bound arguments are "5": the query keeps rows with scope 5 and status other
            // than 5, the same as PING_CHAT_ACCOUNT_SCOPE_WHERE.
            cursor = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                    PingConstants.PING_CHAT_ACCOUNT_PROJECTION,
                    "scope = ? AND status != ?",
                    new String[] {"5", "5"}, null);
            if (null != cursor && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String nameIdstr = cursor.getString(1);
                    if (nameIdstr.equals(PingConstants.PING_CONNECTOR_STR)) {
                        // The first row whose name id equals PING_CONNECTOR_STR wins; later
                        // matches are ignored.
                        account = cursor.getInt(0);
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, "Error in getPingChatAccountId ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // Returns -1 when no row matches or the query throws.
        return account;
    }

    public static Z7DBSharedPreferences getPingAccountPreferences(Context context) {
        int account = getPingChatAccountId(context);
        // The check is > 0 rather than >= 0, so an account id of 0 also yields null, as does the
        // -1 not-found result.
        return account > 0 ? Z7DBSharedPreferenceCache.getAccountSharedPreferences(context, account)
                : null;
    }

    /**
     * Returns null when ops is null or empty, when no provider client can be acquired, or when
     * applyBatch throws.
     */
    public static synchronized ContentProviderResult[] applyPingDBOpsBatch(ArrayList<ContentProviderOperation> ops,
            Context context) {
        ContentProviderResult[] results = null;
        if (null != ops && ops.size() > 0) {
            ContentProviderClient contentProviderClient = context.getContentResolver()
                    .acquireContentProviderClient(PingContent.AUTHORITY);
            if (null != contentProviderClient) {
                try {
                    results = contentProviderClient.applyBatch(ops);
                } catch (Exception e) {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.log(Level.SEVERE, TAG, "Error in applyBatch", e);
                } finally {
                    // Releases the client in finally, so it is freed even when applyBatch fails.
                    contentProviderClient.release();
                }
            }
        }
        return results;
    }

}
