/*
 * Entry screen that picks where the mail app should open and then finishes. On Ice Cream Sandwich
 * and newer it forwards to ForceUpgradeEmailFront. On older systems needToQueryAccountData first
 * handles relogin, share and external-view actions. Otherwise it queries the qualifying accounts,
 * newest first: with none it opens provisioning, otherwise it chooses the account from the intent
 * extra, then the last active account preference, then the newest row. getLaunchIntent builds the
 * EmailListActivity intent, resolving the target folder from the special folder id through
 * getFolderId.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.comscore.instrumentation.InstrumentedActivity;
import com.pelvitec.Z7.app.ResourceHelper;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Check if there are any accounts, then go to first account's default folder to view mails.
 * 
 */
public class EmailFront extends InstrumentedActivity {
    
    private static final String TAG = EmailFront.class.getSimpleName();
    /**
     * Combined with the "created DESC" sort in onCreate, the first cursor row is the newest
     * account that passes this filter.
     */
    private static final String EMAIL_ACCOUNTS_WHERE =
        "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5 AND status!=1 AND status!=0 ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // newer OS versions are sent to ForceUpgradeEmailFront.
            Intent intent = new Intent(this, ForceUpgradeEmailFront.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // continue for older OS's
            if (needToQueryAccountData(getIntent())) {
                // Declared outside the try so the finally block can close it on every path.
                Cursor cursor = null;
                try {
                    cursor =
                        getContentResolver().query(Z7Content.Accounts.CONTENT_URI, null,
                            EMAIL_ACCOUNTS_WHERE, null, "created DESC");
    
                    // A null cursor makes this call throw, and the catch below then just finishes
                    // the activity.
                    if (cursor.getCount() == 0) {
                        Z7Logger.v(TAG, "onCreate(), no accounts found, go to provisioning...");
                        goToProvisioning();
                    } else {
                        // Account choice order: the intent extra first, then the saved last active
                        // account, then the newest account.
                        int lastActiveAccountId = getLastActiveAccountId();
                        int toLoadAccountId = getIntent().getIntExtra("account_id", -1);
                        if (toLoadAccountId != -1) {
                            Z7Logger.v(TAG, "onCreate(), using account id [" + toLoadAccountId + "] from intent...");
                            // The cursor is still positioned before its first row, so
                            // gotoEmailListActivity's moveToNext loop starts at row one.
                            gotoEmailListActivity(cursor, toLoadAccountId);
                        } else if (lastActiveAccountId != -1) {
                            Z7Logger.v(TAG, "onCreate(), using account id [" + lastActiveAccountId
                                          + "] from saved shared preferences...");
                            gotoEmailListActivity(cursor, lastActiveAccountId);
                        } else {
                            startWithNewestAccount(cursor);
                        }
                    }
                } catch (Exception e) {
                    Z7Logger.e(TAG, "onCreate(), cannot get account data!");
                    finish();
                } finally {
                    // getLaunchIntent has already copied every needed column into the intent, so
                    // closing here is done after the cursor is last read.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        Z7Logger.d(TAG, "onPause, begin to call super.onPause() method");
        super.onPause();
        Z7Logger.d(TAG, "onPause, finish to call super.onPause() method");
    }
    @Override
    protected void onResume() {
        Z7Logger.d(TAG, "onResume, begin to call super.onResume() method");
        super.onResume();
        Z7Logger.d(TAG, "onResume, finish to call super.onResume() method");
    }
    
    /**
     * Returns false when the action was handled by launching another screen; onCreate then
     * finishes without querying accounts.
     */
    private boolean needToQueryAccountData(Intent intent) {
        boolean rc = true;
        String action = intent.getAction();
        Z7Logger.v(TAG, "needToQueryAccountData(), handling action [" + action + "]");
        // Without a true relogin extra, this action falls through to the normal account lookup.
        if ("com.selnorel.Z7.ACTION_RELOGIN".equals(action)) {
            final boolean relogin = intent.getBooleanExtra("relogin", false);
            if (relogin == true) {
                final int accountId = intent.getIntExtra("account_id", -1);
                Utility.launchReloginIntent(this, accountId);
                rc = false;
            }
        } else if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Copying the incoming intent keeps its action, data and extras; setClass only changes
            // the target to EmailEditor.
            Intent editIntent = new Intent(intent);
            editIntent.setClass(getApplicationContext(), EmailEditor.class);
            editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(editIntent);
            rc = false;
        } else if("com.selnorel.Z7.email.VIEW".equals(action)) {
            Intent readIntent = new Intent(this, ExternalMailViewer.class);
            // The message id is passed as a string: the last path segment of the intent data, for
            // example "42" from a path ending in /42.
            readIntent.putExtra("message_id", intent.getData().getLastPathSegment());
            startActivity(readIntent);
            rc = false;
        }
        return rc;
    }
    
    /**
     * moveToFirst rewinds the cursor, so this works even after gotoEmailListActivity has walked to
     * the end; on an empty cursor nothing is launched and the activity does not finish.
     */
    private void startWithNewestAccount(Cursor c) {
        if (c.moveToFirst()) {
            int idId = c.getColumnIndexOrThrow("account_id");
            int firstAccountId = c.getInt(idId);
            Z7Logger.v(TAG, "startWithNewestAccount(), starting with the newest account id [" + firstAccountId + "]");
            Intent intent = getLaunchIntent(c, firstAccountId);
            startActivity(intent);
            finish();
        }
    }
    
    /**
     * On a match the loop breaks with the cursor still on that row, so getLaunchIntent reads the
     * matching account's email and am_type.
     */
    private void gotoEmailListActivity(Cursor cursor, int accountId) {
        boolean matchFound = false;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int accountIdId = cursor.getColumnIndexOrThrow("account_id");
                int id = cursor.getInt(accountIdId);
                if (id == accountId) {
                    Z7Logger.v(TAG, "gotoEmailListActivity(), starting with account id [" + accountId + "]");
                    Intent intent = getLaunchIntent(cursor, accountId);
                    startActivity(intent);
                    matchFound = true;
                    finish();
                    break;
                }
            }
            // Reached when the requested id is not among the filtered accounts, for example a
            // saved id whose account no longer passes the query.
            if (matchFound == false) {
                Z7Logger.i(TAG, "gotoEmailListActivity(), no match found for account id [" + accountId + "], using newest...");
                startWithNewestAccount(cursor);
            }
        }
    }
    
    /**
     * Reads the email and am_type columns from the cursor's current row, so the caller must
     * position it on the account's row first.
     */
    private Intent getLaunchIntent(Cursor cursor, int accountId) {
        int nameId = cursor.getColumnIndexOrThrow("email");
        int amTypeId = cursor.getColumnIndexOrThrow("am_type");
        String name = cursor.getString(nameId);
        String amType = cursor.getString(amTypeId);
        
        int specialFolderId = getIntent().getIntExtra("folder_special_id", -1);
        // The extra is consumed once read, so a later launch built from this same intent falls
        // back to the default.
        getIntent().removeExtra("folder_special_id");
        // With no special folder id given, 1 is used, which the code treats as the inbox.
        if (specialFolderId == -1) {
            // default to the inbox
            specialFolderId = 1;
        }
        
        // May be -1 when the account has no folder with that special id; it is still passed on as
        // is.
        int folderId = getFolderId(accountId, specialFolderId);
        ResourceHelper helper = new ResourceHelper(getResources());
        String folderName = helper.getPredefinedFolderName(specialFolderId);
        
        Intent intent = new Intent(this, EmailListActivity.class);
        intent.putExtra("account_id", accountId);
        intent.putExtra("am_type", amType);
        intent.putExtra("email", name);
        intent.putExtra("folder", folderId);
        intent.putExtra("folder_special_id", specialFolderId);
        intent.putExtra("folder_name", folderName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    private void goToProvisioning() {
        Intent intent = new Intent(this, Provisioning.class);
        // Forwards every extra of the incoming intent before adding the provisioning extras below.
        intent.putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filter", 1);
        intent.putExtra("prov_go_to_inbox", true);
        intent.putExtra("has_account", false);
        startActivity(intent);
        finish();
    }

    /**
     * Returns -1 when no last active account has been saved, which onCreate treats as absent.
     */
    private int getLastActiveAccountId() {
        SharedPreferences settings = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this);
        return settings.getInt("last_active_account_id", -1);
    }

    /**
     * For account 7 and special id 1 the selection is "account_id=7 AND special_id=1"; the result
     * is the _id of the first matching row, or -1 when the cursor is null or empty.
     */
    private int getFolderId(int accountId, int folderSpecialId) {
        int folderId = -1;
        final String[] projection = new String[] { "_id" };
        final StringBuilder where = new StringBuilder("account_id");
        where.append("=").append(accountId).append(" AND ").append("special_id");
        where.append("=").append(folderSpecialId);
        
        final Cursor folderIdCursor = getContentResolver().query(Z7Content.Folders.CONTENT_URI, projection, where.toString(), null, null);
        if (folderIdCursor != null) {
            try {
                // No sort order is given, so if several folders match, the provider's first row
                // wins.
                if (folderIdCursor.moveToFirst()) {
                    folderId = folderIdCursor.getInt(0);
                }
            } finally {
                folderIdCursor.close();
            }
        }
        return folderId;
    }
}
