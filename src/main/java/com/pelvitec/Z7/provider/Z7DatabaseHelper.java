/*
 * Builds, upgrades and opens the app's SQLite database, email.db at schema version 63. onCreate
 * creates every table, index, trigger and view in one pass. onUpgrade enters a switch at the
 * stored version and falls through every later step in ascending order until case 62, and versions
 * without a case are wiped and rebuilt. Several steps copy older preference storage into the
 * dbprefs table: SharedPreferences files, "Account-<id>" categories and the settings table. They
 * also record the lowest engine migration level reached, and after the switch that level is sent
 * to the background service in an Intent. onOpen runs after either path and, on a writable handle,
 * refreshes default preferences and empties the search table.
 */
package com.pelvitec.Z7.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.util.Rfc822Token;
import android.util.Log;

import com.microsoft.live.OAuthLoginUserInfo;
import com.microsoft.live.OAuthManager;
import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.service.ClientConfiguration;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.NotSupportedTypeException;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * SQLiteOpenHelper subclass. The framework calls onCreate for a new file, onUpgrade when the
 * stored version is below 63, and onOpen after either of them. SQLiteOpenHelper runs onCreate and
 * onUpgrade inside its own transaction, so the begin/end pairs in the helpers below nest in it. If
 * one of them ends without being marked successful, the whole upgrade rolls back.
 */
class Z7DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "Z7DBHelper";
    /**
     * Used for SharedPreferences, the package name, the AccountManager, the OAuth token lookup and
     * starting the engine service, so it must outlive the helper's use.
     */
    private final Context mContext;
    /**
     * Decides in onOpen whether the default preferences need rewriting, and writes those defaults
     * into dbprefs during create and upgrade.
     */
    private final DbPrefsDefaultValues mDefaultsHelper;

    Z7DatabaseHelper(Context context) {
        // The last argument is the schema version. A stored version with no matching case in
        // onUpgrade falls to the default branch and loses all data, so raising this number needs a
        // new case for the old value.
        super(context, "email.db", null, 63);
        mContext = context;
        mDefaultsHelper = new DbPrefsDefaultValues(mContext);
    }

    // Create db tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets in one statement every emails column that onUpgrade adds
        // piecemeal: _from_email in case 28, conversation_id and conversation_index in 53, preview
        // in 54, sender in 57 and sync_flag in 58. Both paths end with the same columns, though in
        // a different order.
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,folder_id INTEGER,bb BLOB,mesage_type INTEGER,subject TEXT,_from TEXT,_from_email TEXT,sender TEXT,_to TEXT,cc TEXT,bcc TEXT,delivery_time TEXT,body TEXT,has_attachments SHORT DEFAULT 0,meet_state INTEGER DEFAULT -1,message_content_type TEXT,org_action INTEGER,show_action INTEGER,is_unread BOOLEAN,importance INTEGER,org_id INTEGER,followup_status INTEGER,is_receipt_pending BOOLEAN,is_omit_receipt BOOLEAN,missing_body INTEGER DEFAULT 0,reply_to TEXT,created INTEGER,modified INTEGER,html_body TEXT,missing_html_body INTEGER DEFAULT 0,unk_encoding INTEGER DEFAULT 0,pr_userdata_native_email_id TEXT, conversation_id TEXT,conversation_index BLOB,preview TEXT,sync_flag INTEGER DEFAULT 0" + ");");
        // The conversation, folder and account indexes below are created under the same names in
        // case 53 for upgraded databases.
        db.execSQL("CREATE INDEX emailsDateIndex ON emails (delivery_time);");
        db.execSQL("CREATE INDEX emailsFromIndex ON emails (_from);");
        db.execSQL("CREATE INDEX emailsSubjectIndex ON emails (subject);");
        db.execSQL("CREATE INDEX emailsConversationIndex ON emails (conversation_id);");
        db.execSQL("CREATE INDEX emailsFolderIndex ON emails (folder_id);");
        db.execSQL("CREATE INDEX emailsAccountIndex ON emails (account_id);");

        // The triggers and the folder view join emails.folder_id to folders._id, and the folder
        // trigger deletes folders whose folder_id equals a deleted folder's _id.
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT,folder_id INTEGER,account_id INTEGER,content_id INTEGER,special_id INTEGER,name TEXT,kept_in_sync BOOLEAN,"
                +"created INTEGER,modified INTEGER);");

        // Other tables link to accounts through account_id, not _id. client_id is NOT NULL here,
        // so every insert must supply it. The upgrade path adds the same column as a plain
        // INTEGER.
        db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,name TEXT DEFAULT '',allow_pwd_save BOOLEAN,user_name TEXT,password TEXT,endpoint TEXT,"
                + "email TEXT,enterprise TEXT,"+"status INTEGER,status2 INTEGER DEFAULT 1,name_id TEXT,provision_name TEXT,scope INTEGER,url TEXT,last_sync INTEGER,isp_server_id INTEGER,mode INTEGER,do_certs BOOLEAN,"
                + "is_expired BOOLEAN,is_exclusive BOOLEAN,created INTEGER,modified INTEGER,service_states BLOB,needs_pwd_save BOOLEAN DEFAULT 0,im_mode INTEGER,im_status TEXT,client_id INTEGER NOT NULL,am_type TEXT,am_name TEXT,password_expiration INTEGER,"
                + "password_refresh_token TEXT" + ");");

        // The search table is emptied on every writable open, so it only holds results for the
        // current session.
        createSearchTable(db);

        // Rows are tied to an email through email_id, which emails_cleanup_delete uses to remove
        // them with their email.
        db.execSQL("CREATE TABLE attachments (_id INTEGER PRIMARY KEY AUTOINCREMENT,file_name TEXT,display_name TEXT,mime_type TEXT,offset TEXT,uri TEXT,"
                + "email_id INTEGER,size INTEGER,est_size INTEGER,bb BLOB,pos INTEGER,status INTEGER NOT NULL DEFAULT 0,created INTEGER,modified INTEGER,content_id TEXT,can_download BOOLEAN DEFAULT 1,remote_location TEXT"
                + ");");

        // For content_id 256 and date_type 101, local_id holds an emails._id, and the emails
        // trigger deletes those rows. sync_id is what syncmap_cleanup_delete matches against
        // easkeymap.local_key.
        db.execSQL("CREATE TABLE sync (_id INTEGER PRIMARY KEY AUTOINCREMENT,content_id SHORT,account_id INTEGER,change_key BLOB,date_type SHORT,"
                + "folder_id INTEGER,local_id INTEGER,extra_folder_id INTEGER,sync_id INTEGER,local_count INTEGER,remote_count INTEGER,state_flags INTEGER,created INTEGER,"
                + "modified INTEGER);");

        // UNIQUE(account_id, content_id) allows one row per pair, so a plain second insert for the
        // same pair fails.
        db.execSQL("CREATE TABLE service_info (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,content_id INTEGER,datastore_count INTEGER,created INTEGER,"
                + "modified INTEGER,UNIQUE(account_id,content_id));");
               
        // migrateTransportSettings reads the value blob of a type 1 row from this table during the
        // client migration.
        db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,content_id INTEGER,context_id INTEGER,property INTEGER,type INTEGER,value BLOB,value2 BLOB,"
                + "desc TEXT, created INTEGER,modified INTEGER);");
        
        // Holds per-account queued items as blobs. It is removed with its account by
        // account_cleanup.
        db.execSQL("CREATE TABLE pending (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,type INTEGER,folder_id BLOB,si_id BLOB,"
                + "si_item BLOB,si_ck BLOB,created INTEGER,modified INTEGER);");

        db.execSQL("CREATE TABLE notification (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,date INTEGER,title TEXT,desc TEXT,"
                + "type INTEGER,m_id INTEGER,created INTEGER,modified INTEGER);");

        db.execSQL("CREATE TABLE fieldmap (_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,contact_id INTEGER,mappings BLOB,"+"created INTEGER,modified INTEGER);");
        
        // Messages are keyed by the contact's username plus the account number, which is how
        // contact_cleanup finds them.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,packet_id TEXT,contact TEXT,account INTEGER,body TEXT,date INTEGER,type INTEGER,"
                + "err_code INTEGER NOT NULL DEFAULT 0,err_msg TEXT);");
        
        // contact_id is UNIQUE, so each contact has at most one chat row. contact_cleanup deletes
        // it by contacts._id.
        db.execSQL("CREATE TABLE chats (_id INTEGER PRIMARY KEY,contact_id INTEGER UNIQUE,jid_resource TEXT,groupchat INTEGER,last_unread_message TEXT,last_message_date INTEGER DEFAULT NULL,unsent_composed_message TEXT,shortcut INTEGER" +
                ",unread INTEGER);");
        
        // contact_cleanup below is declared ON contacts, so the contact tables created here have
        // to exist before that trigger.
        createImTables(db);
        createClientsTable(db);
        // With false, the dbprefs table is created empty and filled with engine defaults instead
        // of migrated SharedPreferences.
        createZ7DBPrefsTable(db, false);
        createResourcesTable(db);

        // Deleting an accounts row removes the rows in these tables for the same account number.
        // The contacts, contactList and messages tables name that column "account", the others
        // "account_id".
        db.execSQL("CREATE TRIGGER account_cleanup DELETE ON accounts BEGIN DELETE FROM emails WHERE account_id = old.account_id;" +
                        "DELETE FROM sync WHERE account_id = old.account_id;" +
                        "DELETE FROM folders WHERE account_id = old.account_id;" +
                        "DELETE FROM settings WHERE account_id = old.account_id;" +
                        "DELETE FROM pending WHERE account_id = old.account_id;" +
                        "DELETE FROM service_info WHERE account_id = old.account_id;" +
                        "DELETE FROM contacts WHERE account = old.account_id;" +
                        "DELETE FROM contactList WHERE account = old.account_id;" +
                        "DELETE FROM avatars WHERE account_id = old.account_id;" +
                        "DELETE FROM fieldmap WHERE account_id = old.account_id;" +
                        "DELETE FROM messages WHERE account = old.account_id;" +
                        "DELETE FROM presence WHERE account_id = old.account_id;" +
                        "END;");

        // Messages and avatars are matched by username plus account, and chats by the contact's
        // _id.
        db.execSQL("CREATE TRIGGER contact_cleanup DELETE ON contacts BEGIN " +
                "DELETE FROM messages WHERE contact = old.username AND account = old.account;" +
                "DELETE FROM avatars WHERE contact = old.username AND account_id = old.account;"+
                "DELETE FROM chats WHERE contact_id = old._id;"+
                "END;");
        // The emails trigger treats meetings._id as the owning email's _id, so the table and that
        // trigger rely on the same numbering.
        createMeetingsTable(db);

        // Both trigger helpers drop before creating, so the same calls can be reused by onUpgrade.
        createEmailsCleanupTrigger(db);
        createFolderCleanupTrigger(db);

        //views
        createAccountClientView(db);
        // Reads account_client_view, which is created just before it.
        createEmailClientView(db);
        // Also reads account_client_view and aggregates emails per folder.
        createFolderAccountEmailView(db);
        // Creates the easkeymap table together with its index and the sync cleanup trigger.
        createEasKeyMapTable(db);
        createCalendarFoldersTable(db);
        createEmailExtraTable(db);
        createSearchEmailsTable(db);
    }

    /**
     * email_id is the primary key, so an email appears at most once. token defaults to 0.
     */
    private void createSearchEmailsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_emails (email_id INTEGER PRIMARY KEY,"
                + "account INTEGER,token INTEGER DEFAULT 0);");

        createSearchEmailsTableTrigger(db);
    }

    /**
     * Used in case 59 before the table is rebuilt. It removes both trigger names and the table if
     * they exist.
     */
    private void dropOldSearchEmailsTable(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS sync_clear;");
        db.execSQL("DROP TRIGGER IF EXISTS search_emails_clear;");
        db.execSQL("DROP TABLE IF EXISTS search_emails;");
    }

    private void createSearchEmailsTableTrigger(SQLiteDatabase db) {
        // Dropping first lets this run on a database that already has the trigger, where a plain
        // CREATE TRIGGER would fail.
        db.execSQL("DROP TRIGGER IF EXISTS search_emails_clear;");
        // Removing a search_emails row deletes the matching email only when that email has
        // sync_flag 1. For example, deleting (email_id 42, account 3) removes email 42 of account
        // 3 only if it is flagged, and emails with flag 0 stay.
        db.execSQL("CREATE TRIGGER search_emails_clear DELETE ON search_emails " +
                "BEGIN DELETE FROM emails WHERE sync_flag=1 AND _id=old.email_id AND account_id=old.account; END;");
    }

    /**
     * Creates the email_extras table to keep email extra attributes we aren't able to add into the email table itself
     * @param db the database
     */
    private void createEmailExtraTable(SQLiteDatabase db) {
        // Key/value pairs per email, removed with their email by the trigger created below.
        db.execSQL("CREATE TABLE email_extras (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "email_id INTEGER NOT NULL, key STRING, value STRING );");
        db.execSQL("CREATE INDEX email_extraskeyIndex ON email_extras (key);");
        db.execSQL("CREATE TRIGGER email_extras_cleanup DELETE ON emails "
                + "BEGIN DELETE FROM email_extras WHERE email_id = old._id;"
                + "END;");
    }

    /**
     * startTime is NOT NULL, so every meeting insert must provide it. status defaults to -1.
     */
    private void createMeetingsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meetings (" +
                "_id INTEGER PRIMARY KEY, " +
                "status INTEGER DEFAULT -1, " +
                "startTime INTEGER NOT NULL, " +
                "location STRING, " +
                "appointment BLOB" +
                ");");
    }

    /**
     * Created without IF NOT EXISTS, so calling it a second time on the same database fails.
     */
    private void createResourcesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resources (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "resource_uid STRING, resource_base_id STRING, provisioning_id STRING, "
                + "locale STRING, content_type STRING, timestamp INTEGER, _data STRING);");
    }

    /**
     * Sets status2 to 1 on every account, the same value the column defaults to in onCreate.
     */
    private void updateOnlineState(SQLiteDatabase db) {
        db.execSQL("UPDATE accounts SET status2=1;");
    }

    private void createFolderCleanupTrigger(SQLiteDatabase db) {
        // Drop-then-create lets upgrade cases 29/30 and 59 reinstall the trigger with its current
        // body.
        db.execSQL("DROP TRIGGER IF EXISTS folders_cleanup_delete");
        // Deleting a folder deletes its emails only when the deleted folder's content_id is 256.
        // It also deletes folders of the same account and content_id whose folder_id equals the
        // deleted _id. For example, deleting folder 10 (content 256, account 2) removes emails
        // with folder_id 10 of account 2 and folders with folder_id 10, content 256 and account 2.
        db.execSQL("CREATE TRIGGER folders_cleanup_delete DELETE ON folders "
                +"BEGIN "
                +"DELETE FROM emails WHERE folder_id=old._id "
                +" AND old.content_id=256"
                +" AND account_id=old.account_id;"
                +"DELETE FROM folders WHERE folder_id=old._id AND content_id=old.content_id"
                +" AND account_id=old.account_id;"
                +"END;");
    }

    private void createEmailsCleanupTrigger(SQLiteDatabase db) {
        // Replaced on upgrade, since case 43 needed the meetings delete and case 59 the sync_flag
        // condition.
        db.execSQL("DROP TRIGGER IF EXISTS emails_cleanup_delete");
        // Attachments and the meeting row always go with the email. The sync row is removed only
        // when the email had sync_flag 1 and the row has content_id 256, date_type 101 and
        // local_id equal to the email's _id in the same account.
        db.execSQL("CREATE TRIGGER emails_cleanup_delete DELETE ON emails "
                +"BEGIN "
                +"DELETE FROM attachments WHERE email_id=old._id;"
                + " DELETE FROM meetings WHERE _id=old._id;"
                +"DELETE FROM sync "
                                +"WHERE old.sync_flag=1 AND local_id=old._id AND content_id=256"
                                +" AND account_id=old.account_id AND date_type=101;"

                +"END;");
    }

    /**
     * Called on every open after onCreate or onUpgrade has finished.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Both steps write, and a read-only handle would reject them.
        if (!db.isReadOnly()) {
            // check default values, restore them if an update is required
            if (mDefaultsHelper.requiresUpdate()) {
                // Only when the defaults helper reports that its stored defaults are out of date,
                // so normal opens skip the rewrite.
                updateEngineDefaultsToDbPrefs(db);
            }

            // Clear search results on open
            Log.i(TAG,"DELETE TABLE search");
            // Deletes every row but keeps the table and its AUTOINCREMENT sequence.
            db.execSQL("DELETE FROM search");
        }
    }

    /**
     * Each case label is an old version, and the cases fall through in ascending order, so
     * entering at oldVersion applies every later step once. For example, oldVersion 57 adds
     * sender, then sync_flag, rebuilds search_emails and its triggers, then the view and index,
     * and breaks at 62. Versions below 18, 46 to 49 and above 62 reach default and are rebuilt
     * from scratch.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.i(TAG, "DB VERSION UPGRADE FROM " + oldVersion + " TO " + newVersion);
        // Tracks the lowest engine level marked during the fall-through. From version 40 the marks
        // are 1, 2 and 3, and it keeps 1. From version 60 only 3 is marked.
        EngineFromVersion engineFromVersion = new EngineFromVersion();
        switch (oldVersion) {
            case 18:
            case 19:
                // unread is added to chats and contacts, matching the columns onCreate declares.
                db.execSQL("ALTER TABLE chats ADD COLUMN unread INTEGER;");
                db.execSQL("ALTER TABLE contacts ADD COLUMN unread INTEGER;");
                // Intended fall-through.

            case 20:
                db.execSQL("ALTER TABLE accounts ADD COLUMN provision_name TEXT;");
                // Intended fall-through.

            case 21:
            case 22:
                // Only presence is dropped. createImTables uses IF NOT EXISTS, so the contact
                // tables and avatars keep their data while presence is rebuilt.
                db.execSQL("DROP TABLE IF EXISTS presence;");
                createImTables(db);
                // Intended fall-through.

            case 23:
            case 24:
                // Drops and recreates search, so any stored results are lost.
                createSearchTable(db);
                // Intended fall-through.

            case 25:
            case 26:
                db.execSQL("ALTER TABLE attachments ADD COLUMN can_download BOOLEAN DEFAULT 1;");
                // Intended fall-through.

            case 27:
            case 28:
                db.execSQL("ALTER TABLE emails ADD COLUMN _from_email TEXT;");
                // Intended fall-through.

            case 29:
            case 30:
                // Reinstalls both triggers with their bodies as defined now.
                createEmailsCleanupTrigger(db);
                createFolderCleanupTrigger(db);
                // Intended fall-through.

            case 31:
                db.execSQL("ALTER TABLE attachments ADD COLUMN display_name TEXT;");
                // Intended fall-through.

            case 32:
            case 33:
                // Databases from 32 or 33 need the full engine migration from level 0.
                engineFromVersion.mark(0);
                // Intended fall-through.

            case 34:
                // With true, the dbprefs table is dropped and recreated, and the old
                // SharedPreferences files are copied into it and then cleared.
                createZ7DBPrefsTable(db, true);
                // Intended fall-through.

            case 35:
                int index = columnIndex(db, "dbprefs", "flags");
                // columnIndex returns -1 when the column is absent. Entered from 34, the freshly
                // created table already has flags. Entered at 35, the older table may not.
                if (index < 0) {
                    db.execSQL("ALTER TABLE dbprefs ADD COLUMN flags INTEGER;");

                }
                // Folds the old *_SETTING_FLAG rows into the flags column of the preferences they
                // belong to.
                migrateDBPrefsFlags(db);
                // Intended fall-through.

            case 36:
                createResourcesTable(db);
                // Intended fall-through.

            case 37:
                // Resets status2 on all accounts to 1.
                updateOnlineState(db);
                // Intended fall-through.

            case 38:
            case 39:
                db.execSQL("ALTER TABLE emails ADD COLUMN pr_userdata_native_email_id TEXT;");
                // Intended fall-through.

            case 40:
                // This runs while categories still have the "Account-<id>" form, which case 43
                // later converts.
                migrateGeneralPrefsToPerAccountPrefs(db);
                // Intended fall-through.

            case 41:
            case 42:
                db.execSQL("ALTER TABLE attachments ADD COLUMN remote_location TEXT;");
                // Creates easkeymap together with its index and the sync cleanup trigger.
                createEasKeyMapTable(db);
                // Intended fall-through.

            case 43:

                // drop old table
                db.execSQL("DROP TABLE IF EXISTS thirdpartapps");

                // Created without IF NOT EXISTS, so a leftover clients table would make this
                // statement fail.
                createClientsTable(db);
                // Row id of the clients entry built from this package's configuration, or -1 when
                // there is none or the insert fails.
                long embeddedClientId = createClientIdForEmbeddedClient(db);
                // Without a client to attach accounts to, the database is rebuilt empty instead of
                // migrated.
                if (embeddedClientId < 0) {
                    Log.w(TAG, "No embedded client found to migrate accounts to, recreating DB");
                    destroyOldTables(db);
                    // onCreate recreates every table, so the remaining cases must not run on top
                    // of it. The return also skips the engine migration Intent.
                    onCreate(db);
                    // don't continue, as we've basically destroyed and created entirely new tables
                    return;
                }

                // Adds client_id, am_type and am_name to accounts and assigns every existing
                // account to the embedded client.
                migrateAccountsToEmbeddedClient(db, embeddedClientId);

                // Fills am_name and am_type from device accounts whose stored internal id matches
                // an account_id.
                migrateAmAccounts(db);

                // The view has to exist before email_client_view, which selects from it.
                createAccountClientView(db);
                createEmailClientView(db);
                // Moves dbprefs to the account_id/client_id layout. It must run after case 40 has
                // copied Global prefs into the "Account-<id>" categories it converts.
                migrateDBPrefsForAccountAndClientId(db, embeddedClientId);
                // Defaults are written only after the layout change, so they land in the migrated
                // table.
                updateEngineDefaultsToDbPrefs(db);
                // The recreated search table has the NOT NULL client_id column.
                createSearchTable(db);
                createMeetingsTable(db);
                // Reinstalled so that deleting an email also deletes its meetings row.
                createEmailsCleanupTrigger(db);
                // Runs after the meetings table exists, and moves meeting data out of the email
                // blobs into it.
                doMeetingMigration(db);
                // Intended fall-through

            case 44:
                createCalendarFoldersTable(db);
                // Upgrades from 44 onward need the engine migration from level 1 at the lowest.
                engineFromVersion.mark(1);
                // Intended fall-through

            case 45:
                // Creates email_extras, its key index and its cleanup trigger on emails.
                createEmailExtraTable(db);
                // Intended fall-through
            case 50:
                // The guard keeps the ALTER from failing when calendar_folders already has the
                // column, as it does when the table was created in case 44.
                if (columnIndex(db, "calendar_folders", "added_to_cal") < 0) {
                    db.execSQL("ALTER TABLE calendar_folders ADD COLUMN added_to_cal INTEGER DEFAULT 1;");
                }
                // Intended fall-through
            case 51:
                // Restore the default value of list_log_level
                mDefaultsHelper.restoreSinglePreference(db, "list_log_level");
                // Intended fall-through.
            case 52:
                // Replaces the stored change key of the sync rows with content_id 256 and
                // date_type 101 with a newly serialized empty key.
                reformatEmailChangeKey(db);
                // set am_name for accounts that have none
                db.execSQL("UPDATE accounts SET am_name=email WHERE am_name IS NULL");
                // Intended fall-through

            case 53:
                // Add conversation id and index columns to mails
                db.execSQL("ALTER TABLE emails ADD COLUMN conversation_id TEXT;");
                // conversation_index stays NULL for existing rows. conversation_id gets a
                // placeholder in the UPDATE below.
                db.execSQL("ALTER TABLE emails ADD COLUMN conversation_index BLOB;");
                // Set conversationId to existing email rows and create indexes for folderId and accountId, conversationId
                db.execSQL("UPDATE emails SET conversation_id = ('z7_' || _id) WHERE conversation_id IS NULL");
                // These index names match onCreate, so a database created at 54 or later never
                // reaches this case.
                db.execSQL("CREATE INDEX emailsConversationIndex ON emails (conversation_id);");
                db.execSQL("CREATE INDEX emailsFolderIndex ON emails (folder_id);");
                db.execSQL("CREATE INDEX emailsAccountIndex ON emails (account_id);");

                // Intended fall-through

            case 54:
                // Add preview text column to mails
                db.execSQL("ALTER TABLE emails ADD COLUMN preview TEXT;");
                // Upgrades from 45 to 54 start the engine migration at level 2 at the lowest.
                engineFromVersion.mark(2);
                // Intended fall-through

            case 55:
            case 56:
                db.execSQL("ALTER TABLE accounts ADD COLUMN password_expiration INTEGER;");
                // Both columns are then filled from the stored OAuth tokens by the next call.
                db.execSQL("ALTER TABLE accounts ADD COLUMN password_refresh_token TEXT;");
                // restore Live Connect authentication tokens
                restoreOAuthTokensFromPreferences(db);
                // Intended fall-through

            case 57:
                // sender stays NULL for existing emails.
                db.execSQL("ALTER TABLE emails ADD COLUMN sender TEXT;");
                //no break here, next fall-through

            case 58:
                // Existing emails get 0, which keeps them visible in the folder view and protected
                // from the search_emails trigger.
                db.execSQL("ALTER TABLE emails ADD COLUMN sync_flag INTEGER DEFAULT 0;");
                // Intended fall-through

            case 59:
                // search_emails is dropped and recreated, so existing rows in it are lost.
                dropOldSearchEmailsTable(db);
                createSearchEmailsTable(db);
                // The three trigger helpers reinstall bodies that test sync_flag, which case 58
                // just added.
                createEmailsCleanupTrigger(db);
                createFolderCleanupTrigger(db);
                createSyncMapCleanupTrigger(db);
                // Seeds the next sync id preferences from existing counters and key maps. It must
                // run after easkeymap and the Account categories exist.
                createNextSyncIds(db);
                // Intended fall-through

            case 60:
                // This case has no break and falls into case 61 like the others.
                createFolderAccountEmailView(db);
            case 61:
                createEasKeyMapIndexes(db);
            case 62:
                // Every successful upgrade marks level 3, so the engine migration always runs
                // after an upgrade unless case 43 rebuilt the database.
                engineFromVersion.mark(3);

                // The only exit from the chain. The default branch is reached only when oldVersion
                // matched no case.
                break;
                
            default:
                Log.w(TAG, "Couldn't upgrade db from " + oldVersion + ". Destroying old data.");
                // Drops every table and view, and the triggers go with their tables, so onCreate
                // can rebuild on an empty file.
                destroyOldTables(db);
                onCreate(db);
                break;
        }

        // Runs after the schema changes, so the service is started only once the upgrade steps
        // have all executed.
        if(engineFromVersion.isSet()){
            doEngineMigration(engineFromVersion.get());
        }
    }

    /**
     * Serializes a new empty mail change key and writes it over change_key for every sync row with
     * content_id 256 and date_type 101.
     */
    private void reformatEmailChangeKey(SQLiteDatabase db) {
        byte[] latestkey = null;
        try {
            latestkey = DataSerializer.serialize(new Z7ClientMailChangeKey());
        }catch(IOException ioe){
            // A serialization failure is only logged, and the update below still runs.
            Z7Logger.i(TAG, "reformatEmailChangeKey failed with error:" + ioe);
        }catch(NotSupportedTypeException nste){
            Z7Logger.i(TAG, "reformatEmailChangeKey failed with error:" + nste);
        }

        ContentValues cv = new ContentValues();
        cv.put("change_key", latestkey);
        db.update("sync", cv, "content_id=256" +
                " AND date_type=101", null);
    }

    /**
     * Also created in case 44. added_to_cal is declared here without a default, unlike the ALTER
     * in case 50.
     */
    private void createCalendarFoldersTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calendar_folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, local_id INTEGER, is_default INTEGER, is_synced INTEGER, sync_data BLOB, added_to_cal INTEGER, created INTEGER, modified INTEGER" + ");");
    }

    /**
     * After the table, it creates the lookup index and the trigger on sync that clears matching
     * entries.
     */
    private void createEasKeyMapTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE easkeymap("
                +"_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                +"account_id INTEGER, "
                +"server_key TEXT, "
                +"local_key INTEGER, "
                +"guid TEXT DEFAULT NULL"
                +");");
        
        // The index is on (account_id, local_key), the two columns the sync trigger filters on.
        createEasKeyMapIndexes(db);
        createSyncMapCleanupTrigger(db);
    }

    private void createEasKeyMapIndexes(final SQLiteDatabase db){
        // Dropping first lets case 61 rebuild the index on databases that already have it.
        db.execSQL("DROP INDEX IF EXISTS easkeymap_local_key_index");
        db.execSQL("CREATE INDEX easkeymap_local_key_index ON easkeymap (account_id,local_key);");
    }
    
    /**
     * Deleting a sync row deletes the easkeymap entries of the same account whose local_key equals
     * the row's sync_id.
     */
    private void createSyncMapCleanupTrigger(final SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS syncmap_cleanup_delete");

        db.execSQL("CREATE TRIGGER syncmap_cleanup_delete DELETE ON sync " +
                "BEGIN DELETE FROM easkeymap WHERE local_key=old.sync_id AND account_id=old.account_id; " +
                "END;");
    }

    /**
     * Parses the client configuration for this package and inserts it as a clients row. A missing
     * configuration, a failed insert or any exception gives -1.
     */
    private long createClientIdForEmbeddedClient(final SQLiteDatabase db) {
        long clientId = -1;
        try {
            final String myPackage = mContext.getPackageName();
            ClientConfiguration config = ClientConfiguration.parseClientConfig(mContext, myPackage);
            if (config == null) {
                Log.e(TAG, "[createClientIdForEmbeddedClient] Could not find an embedded client");
            } else {
                ContentValues cv = config.getAsContentValues();
                clientId = db.insert("clients", null, cv);
            }

        } catch (Exception e) {
            Log.w(TAG, "[createClientIdForEmbeddedClient]", e);
        }
        return clientId;
    }

    /**
     * ALTER TABLE fails if these columns already exist, so this only suits accounts tables from
     * before version 43.
     */
    private void migrateAccountsToEmbeddedClient(final SQLiteDatabase db,final long embeddedClientId) {
        db.execSQL("ALTER TABLE accounts ADD COLUMN client_id INTEGER;");
        db.execSQL("ALTER TABLE accounts ADD COLUMN am_type TEXT;");
        db.execSQL("ALTER TABLE accounts ADD COLUMN am_name TEXT;");

        ContentValues cv = new ContentValues();
        cv.put("client_id", embeddedClientId);
        // A null where clause updates every account, so all accounts end up on the same client.
        int count = db.update("accounts", cv, null, null);
        Log.d(TAG, "migrated " + count + " accounts to clientId " + embeddedClientId);
    }

    /**
     * Two passes: matches are collected while the cursor is open, and the accounts rows are
     * updated after it is closed.
     */
    private void migrateAmAccounts(final SQLiteDatabase db) {
        Map<Integer, Account> foundAmAccounts = new HashMap<Integer, Account>();
        AccountManager am = AccountManager.get(mContext);
        // Returns the device's accounts of every type, and each is tested by its stored internal
        // id.
        final Account[] accounts = am.getAccounts();

        // match the accounts in the DB with the AM accounts
        final String[] projection = {"account_id"};
        final Cursor c = db.query("accounts", projection, null, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    int accountId = c.getInt(0);
                    // Scans all device accounts for each database account, which is a count of
                    // database accounts times device accounts lookups.
                    final Account amAccount = findAccount(am, accounts, accountId);
                    Log.d(TAG, "AM account match from accountId " + accountId + ": " + amAccount);
                    if (amAccount != null) {
                        // Only matched accounts get am_name and am_type. Unmatched ones keep NULL
                        // until case 52 copies email into am_name.
                        foundAmAccounts.put(accountId, amAccount);
                    }
                }
            } finally {
                c.close();
            }
        }

        for (Integer accountId : foundAmAccounts.keySet()) {
            Account amAccount = foundAmAccounts.get(accountId);
            Log.d(TAG, "Account ID " + accountId + " matched with am account " + amAccount);
            ContentValues cv = new ContentValues();
            cv.put("am_name", amAccount.name);
            cv.put("am_type", amAccount.type);
            String where = "account_id=" + accountId;
            db.update("accounts", cv, where, null);
        }

    }

    /**
     * Returns the first device account whose user data id equals accountId, or null when none
     * does.
     */
    private Account findAccount(AccountManager am, Account[] accounts, int accountId) {
        for (Account account : accounts) {
            int accountIdInUserData = getAccountIdFromUserData(am, account);
            if (accountIdInUserData == accountId) {
                return account;
            }
        }
        return null;
    }

    /**
     * Reads the "account_internal_id" user data as an int. It returns -1 when the value is absent,
     * not a number, or the lookup throws.
     */
    private int getAccountIdFromUserData(AccountManager am, Account account) {
        int accountId = -1;
        try {
            String aId = am.getUserData(account, "account_internal_id");
            if (aId != null) {
                try {
                    accountId = Integer.parseInt(aId);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "invalid value in AM account user data", e);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return accountId;
    }

    /**
     * The Global category is read once and reused for every account, and account-specific values
     * already present are never overwritten.
     */
    private void migrateGeneralPrefsToPerAccountPrefs(final SQLiteDatabase db) {
        Map<String, ContentValues> globalPrefs = getOldPrefs(db, "Global");
        Cursor c = null;
        try {
            String[] columns = new String[]{ "account_id" };
            c = db.query("accounts", columns, null, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                // Only keys in this fixed set are copied, and other Global preferences stay
                // global.
                Set<String> migratedKeys = getAccountPreferenceKeys();

                while(!c.isAfterLast()) {
                    int accId = c.getInt(c.getColumnIndex("account_id"));
                    // Copies each Global preference whose key is in the per-account set into
                    // category "Account-<id>", unless the account already has that key. For
                    // example, account 7 gets push_weekdays under "Account-7".
                    Map<String, ContentValues> accPrefs = getOldPrefs(db, "Account-" + accId);
                    for(Map.Entry<String, ContentValues> entry : globalPrefs.entrySet()) {
                        // Each insert has its own transaction, so one failed key is logged and the
                        // others are still copied.
                        if(!accPrefs.containsKey(entry.getKey()) && migratedKeys.contains(entry.getKey())) {
                            db.beginTransaction();
                            try {
                                // The same ContentValues object is reused across accounts.
                                // Category and key are overwritten before each insert, so no
                                // account gets another's category.
                                ContentValues cv = globalPrefs.get(entry.getKey());
                                cv.put("category", "Account-" + accId);
                                cv.put("key", entry.getKey());
                                db.insert("dbprefs", "key", cv);
                                db.setTransactionSuccessful();
                            } catch (Exception e) {
                                Z7Logger.e(TAG, "Error when insert data into dbprefs");
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }

                    c.moveToNext();
                }
            }
        } catch(Exception e) {
            Z7Logger.e(TAG, "Error when migrate general prefs to 'per account' db settings", e);
        } finally {
            if(c != null)
                c.close();
        }
    }

    /**
     * The fixed list of preference keys that become per-account in case 40. Adding a key here
     * changes which Global values are copied.
     */
    private Set<String> getAccountPreferenceKeys(){
        Set<String> keys = new HashSet<String>();

        keys.add("push_default_always_on_home");
        keys.add("push_weekdays");
        keys.add("list_log_level");
        keys.add("checkbox_allow_log_download");
        keys.add("checkbox_quiet_time_roaming");
        keys.add("checkbox_quiet_time_low_power");
        keys.add("checkbox_quiet_time_nights");
        keys.add("checkbox_quiet_time_weekends");
        keys.add("long_quiet_time_weekdays_push_start");
        keys.add("long_quiet_time_weekdays_push_stop");
        keys.add("long_quiet_time_weekend_push_start");
        keys.add("long_quiet_time_weekend_push_stop");
        keys.add("pref_truc_time");
        keys.add("pref_trunc_size");
        keys.add("pref_email_format");
        keys.add("checkbox_email_load_images");
        keys.add("checkbox_use_sig_new_emails");
        keys.add("edittext_preference_user_sig");
        keys.add("hidden_pref_max_attachment_size");
        keys.add("edittext_preference_sender_name");
        keys.add("checkbox_oof_state");
        keys.add("checkbox_oof_enable_timer");
        keys.add("long_oof_start_time");
        keys.add("long_oof_end_time");
        keys.add("oof_reply_message");
        keys.add("oof_reply_message_format");
        keys.add("checkbox_oof_only_reply_to_contacts");
        keys.add("oof_dirty_flag");
        keys.add("oof_allow_flag");
        keys.add("oof_hash_code");
        keys.add("email_default_from_address");

        return keys;
    }

    /**
     * Returns key to {type, value, flags} for one category, or an empty map when there are no
     * rows. value is read as a string, so numeric values come back as text. With duplicate keys,
     * the last row read wins.
     */
    private Map<String, ContentValues> getOldPrefs(SQLiteDatabase db, String category) {
        Map<String, ContentValues> prefs = new HashMap<String, ContentValues>();
        Cursor c = null;
        try {
            String[] columns = new String[]{
                    "type", "key", "value", "flags"};
            String[] where = new String[]{ category };
            // The category is passed as a bound argument, so names like "Account-7" need no
            // quoting.
            c = db.query("dbprefs", columns, "category" + "=?", where, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            ContentValues cv = new ContentValues();
                            cv.put("type", c.getInt(c.getColumnIndex("type")));
                            cv.put("value", c.getString(c.getColumnIndex("value")));
                            cv.put("flags", c.getInt(c.getColumnIndex("flags")));
                            prefs.put(c.getString(c.getColumnIndex("key")), cv);
                            c.moveToNext();
                        }
                    }
                } catch(Exception e) {
                    Z7Logger.e(TAG, "Error when get old prefs with category: " + category, e);
                }
            }
        } finally {
            if(c != null)
                c.close();
        }

        return prefs;
    }

    /**
     * The account_id check makes this work both on a dbprefs table from before 34 and on the newer
     * layout, which already has these columns.
     */
    private void migrateDBPrefsForAccountAndClientId(final SQLiteDatabase db, long embeddedClientId) {
        if (columnIndex(db, "dbprefs", "account_id") < 0) {
            db.execSQL("ALTER TABLE dbprefs ADD COLUMN account_id INTEGER;");
            db.execSQL("ALTER TABLE dbprefs ADD COLUMN client_id INTEGER");
            db.execSQL("ALTER TABLE dbprefs ADD COLUMN low INTEGER;");
            db.execSQL("ALTER TABLE dbprefs ADD COLUMN high INTEGER;");
            db.execSQL("ALTER TABLE dbprefs ADD COLUMN blob BLOB");
        }
        ContentValues cv = new ContentValues();
        cv.put("client_id", embeddedClientId);
        // Assigns every preference to the embedded client. The last step below overrides this for
        // one key.
        db.update("dbprefs", cv, null, null);
        migrateDbprefCategories(db);
        migrateTransportSettings(db, embeddedClientId);
        // Runs last, so it can override the blanket client_id assignment above.
        makeHighestAccountUsedToEngineGlobal(db);
    }

    /**
     * Sets client_id to 0 on every highest_used_account_id row, taking it out of the embedded
     * client.
     */
    private static void makeHighestAccountUsedToEngineGlobal(final SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put("client_id", 0);
        db.update("dbprefs",
                  cv,
                  "key" + "=?",
                  new String[] { "highest_used_account_id" });
    }

    /**
     * Reads only the first settings row with type 1. It wraps that blob with Java serialization
     * and stores it as a Global type 6 preference of the embedded client.
     */
    private static void migrateTransportSettings(final SQLiteDatabase db, long embeddedClientId) {
        Cursor c = db.query("settings", 
                new String[] { "value" },
                "type=1",
                null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final byte[] data = c.getBlob(0);
                    ByteArrayOutputStream outs = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(outs);
                    // writeObject stores the serialized array, not the raw bytes, so a reader
                    // needs an ObjectInputStream to get the original array back.
                    out.writeObject(data);
                    
                    ContentValues cv = new ContentValues();
                    cv.put("account_id", 0);
                    cv.put("category", "Global");
                    cv.put("flags", 0);
                    cv.put("client_id", embeddedClientId);
                    cv.put("key", "client.transport.settings");
                    cv.put("type", 6);
                    cv.put("blob", outs.toByteArray());
                    // insert returns -1 on failure, which is logged rather than thrown.
                    if (db.insert("dbprefs", null, cv) != -1) {
                        Log.i(TAG, "Transport settings migrated from Setting to Dbprefs table");
                    } else {
                        Log.e(TAG, "failed to migrate transport settings - unable to insert value to Dbprefs table");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to migrate transport settings - unable to read value from Settings table", e);
            } finally {
                c.close();
            }
        }
    }

    /**
     * "Account-7" rows become category "Account" with account_id 7. "Global" rows in any letter
     * case keep their category and get account_id 0. Any other category is left alone.
     */
    private static void migrateDbprefCategories(final SQLiteDatabase db) {
        final Set<String> categories = findDbprefCategories(db);
        for (String cat : categories) {
            final String[] whereArgs = new String[]{cat};
            if (cat.startsWith("Account-")) {
                int accountId = Integer.parseInt(cat.substring("Account-".length()));
                ContentValues cv = new ContentValues();
                cv.put("category", "Account");
                cv.put("account_id", accountId);
                int count = db.update("dbprefs", cv, "category" + "=?", whereArgs);
                Log.d(TAG, "updated " + count + " preferences from category " + cat + " with value " + cv);
            } else if (cat.equalsIgnoreCase("Global")) {
                ContentValues cv = new ContentValues();
                cv.put("account_id", 0);
                int count = db.update("dbprefs", cv, "category" + "=?", whereArgs);
                Log.d(TAG, "updated " + count + " preferences from category " + cat + " with value " + cv);
            }
        }
    }

    /**
     * Collects the distinct category values of dbprefs, so each category is updated once.
     */
    private static Set<String> findDbprefCategories(final SQLiteDatabase db) {
        Set<String> categories = new HashSet<String>();
        Cursor c = db.query("dbprefs", new String[] {"category"}, null, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    categories.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return categories;
    }

    /**
     * Renames account_id so that views joining it with emails or folders don't get two columns of
     * the same name.
     */
    private void createAccountClientView(SQLiteDatabase db){
        db.execSQL("CREATE VIEW account_client_view AS SELECT "+
                "account_id AS account_id_in_view,"+
                "client_id"+
                " FROM "+
                "accounts"
        );
    }

    /**
     * Maps each email _id to the client of its account through account_client_view.
     */
    private void createEmailClientView(SQLiteDatabase db){
        db.execSQL("CREATE VIEW email_client_view AS SELECT "+
                inTable("emails","_id")+" AS emails_renamed_id,"+
                "client_id"+
                " FROM "+
                "emails"+","+"account_client_view"+
                " WHERE "+
                inTable("emails","account_id")+"=account_id_in_view"
        );
    }

    /**
     * The LEFT JOIN keeps folders with no emails. Their single joined row has NULL email columns,
     * the CASE yields 0 and COUNT skips NULL, so both counts are 0. Emails with sync_flag 1 are
     * not counted. The INNER JOIN drops folders whose account has no accounts row.
     */
    private void createFolderAccountEmailView(SQLiteDatabase db) {
        db.execSQL("CREATE VIEW folder_account_email_view AS SELECT " +
                "folders._id, " +
                "folders.folder_id, " +
                "folders.content_id, " +
                "folders.account_id, " +
                "folders.special_id, " +
                "folders.name, " +
                "folders.kept_in_sync, " +
                "folders.created, " +
                "folders.modified, " +
                "account_client_view.client_id, " +
                "SUM(CASE WHEN emails.is_unread THEN 1 ELSE 0 END) AS unread_count, " +
                "COUNT(emails._id ) AS mail_count" +
                " FROM folders" +
                " INNER JOIN account_client_view ON (folders.account_id=account_client_view.account_id_in_view)" +
                " LEFT JOIN emails ON (folders._id=emails.folder_id" +
                " AND emails.sync_flag = 0"
                + ")" +
                " GROUP BY folders._id");
    }

    /**
     * Queries at most one row only to read the column names. It returns -1 when the column is
     * absent, and a missing table makes the query throw.
     */
    private int columnIndex(SQLiteDatabase db, String table, String column) {
        Cursor c = null;
        try {
            c = db.query(table, null, null, null, null, null, null, "1");
            int index = c.getColumnIndex(column);
            return index;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Each row whose key ends in _SETTING_FLAG moves its value into the flags column of the
     * preference named by the key prefix in the same category, and the row is then deleted. For
     * example, "push_weekdays_SETTING_FLAG" with value 1 in Global sets flags 1 on Global
     * push_weekdays.
     */
    private void migrateDBPrefsFlags(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query("dbprefs", new String[] {
                "_id", "key",
                    "value", "category" },
                    "key" + " LIKE \"%%_SETTING_FLAG\"", null, null, null,
                    null);
            // All rows share one transaction, so an exception inside the loop is logged and every
            // change is rolled back together.
            db.beginTransaction();
            try {
                 if(c != null && c.moveToFirst()){
                    while(!c.isAfterLast()){
                        ContentValues cv = new ContentValues();
                        // Column 2 of the projection is value, which holds the flag bits.
                        cv.put("flags", c.getInt(2));
                        // The key prefix before "_SETTING_FLAG" names the preference that receives
                        // the flag.
                        String key = c.getString(1).subSequence(0, c.getString(1).indexOf("_SETTING_FLAG")).toString();
                        // The category is quoted inline, not bound as an argument.
                        String where = "category" + "=" + "\"" + c.getString(3) + "\"";

                        // Weekend days special case - we don't have a preference for the checkbox corresponding to the flag,
                        // instead we have checkbox_weekend_xxxx associated to each day, which needs to get its flag set if
                        // the weekend_days flag migration is found
                        if(key.equals("weekend_days")){
                            where += " AND " + "key" + " LIKE \"checkbox_weekend_%%\"";
                        } else {
                            where += " AND " + "key" + "=" + "\"" + key + "\"";
                        }
                        db.update("dbprefs", cv, where, null);
                        // The flag row is deleted only after its value has been copied.
                        db.delete("dbprefs", "_id" + "=" + c.getInt(0), null);
                        c.moveToNext();
                    }
                }
                db.setTransactionSuccessful();
            } catch(Exception e) {
                Log.w(TAG, "Error when migrating flags", e);
            }
            db.endTransaction();
        } catch (Exception e) {
         // ignore the error here, not being able to move flags once isn't
         // critical for engine functionality
        } finally {
            if(c != null)
                c.close();
        }
    }

    /**
     * Starts the engine service with the lowest marked level in the "handle_upgrade" extra, and
     * the service does its own data migration from that level.
     */
    private void doEngineMigration(int version){
        final Intent startServiceIntent = new Intent("com.selnorel.Z7.service.Z7SERVICE");
        startServiceIntent.putExtra("handle_upgrade", version);
        mContext.startService(startServiceIntent);
    }

    /**
     * For each email with meet_state other than -1, it decodes the bb blob, builds a meeting row
     * under the email's _id, and replaces bb with a single zero byte. A single transaction holds
     * all of this, so one bad blob logs and rolls back every meeting insert and update.
     */
    private void doMeetingMigration(SQLiteDatabase db){
        Cursor c = db.query("emails",
                new String[]{"_id", "bb"},
                "meet_state" + " != -1", null, null,null,null);
        if (c != null) {
            try {
                db.beginTransaction();
                try {
                    while (c.moveToNext()) {
                        int mailId = c.getInt(0);
                        // The meeting data sits under a nested map inside the decoded email blob.
                        final IntArrayMap mailData = (IntArrayMap) Marshaller.decode(c.getBlob(1));
                        final Z7Appointment appointment = new Z7Appointment(mailData
                                .getIntArrayMap(Z7ExtConstants.Z7Constants.Z7_KEY_MAIL_MEETING_DATA));
                        final Z7MeetingRequestData meeting =
                                new Z7MeetingRequestData(mailId,appointment);
                        db.insert("meetings",
                                null,
                                meeting.asContentValues());

                        ContentValues values = new ContentValues();
                        // A one-byte array stands in for the removed meeting data.
                        values.put("bb",new byte[1]);
                        db.update("emails", values,"_id =" + mailId,null);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, "doMeetingMigration", e);
                } finally {
                    db.endTransaction();
                }
            } finally {
                    c.close();
            }
        }
    }

    /**
     * Always drops dbprefs first, so any rows it held are lost. On upgrade the SharedPreferences
     * files are then copied in, and on a fresh create the engine defaults are written.
     */
    private void createZ7DBPrefsTable(SQLiteDatabase db, boolean onUpgrade) {
        Z7Logger.v("Z7ContentProvider", "create db prefs onUpgrade: " + onUpgrade);
      
        db.execSQL("DROP TABLE IF EXISTS dbprefs");
                
        db.execSQL("CREATE TABLE dbprefs(_id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, type INTEGER, "
                + "key TEXT, value TEXT, flags INTEGER,account_id INTEGER,client_id INTEGER,high INTEGER,low INTEGER, blob BLOB);");

        if (onUpgrade) {
            // The "Global" and "UIPrefs" files both land in category "Global". With a duplicate
            // key, both rows are inserted.
            migrateXMLPrefsToDB("Global", "Global", db);
            migrateXMLPrefsToDB("UIPrefs", "Global", db);

            Cursor c = null;
            try {
                c = db.query("accounts", new String[] { "account_id" }, null, null, null, null, null);
                if(c != null && c.getCount() > 0 && c.moveToFirst()){
                    while(!c.isAfterLast()){
                        // For example, file "Account.5" becomes category "Account-5", the form
                        // that migrateDbprefCategories later converts.
                        migrateXMLPrefsToDB("Account." + c.getInt(0), "Account-" + c.getInt(0), db);
                        c.moveToNext();
                    }
                }
            } catch (Exception e) {
                // ignore, account preferences are not migrated then
            } finally {
                if(c != null)
                    c.close();
            }
        } else {
            updateEngineDefaultsToDbPrefs(db);
        }
    }

    /**
     * Delegates to the defaults helper, which writes the engine's default preferences into
     * dbprefs.
     */
    private void updateEngineDefaultsToDbPrefs(final SQLiteDatabase db) {
        Z7Logger.d(TAG, "updating defaults preferences...");
        mDefaultsHelper.update(db);
    }
    
    /**
     * Copies one SharedPreferences file into dbprefs under the given category in a single
     * transaction. The file is cleared only after every key was inserted, so a failure leaves it
     * intact for another attempt.
     */
    private void migrateXMLPrefsToDB(String prefsName, String category, SQLiteDatabase db){
        Z7Logger.v("a", "migrate: " + prefsName + " " + category);
        final SharedPreferences sPrefs = mContext.getSharedPreferences(prefsName, 0);
        Map<String, ?> map = sPrefs.getAll();
        Iterator<String> itr =  map.keySet().iterator();
        db.beginTransaction();
        try {
            while(itr.hasNext()){
                String key = itr.next();
                ContentValues cv = new ContentValues();
                cv.put("category", category);
                cv.put("key", key);
                addValueAndType(map.get(key), cv);
                // "key" is the null-column hack, which lets a row with no type or value still be
                // inserted.
                db.insert("dbprefs", "key", cv);
            }
            db.setTransactionSuccessful();
            sPrefs.edit().clear().commit();

        } catch(Exception e){
            Z7Logger.e(TAG, "Error Migrating Preferences - " + prefsName, e);
        }
        db.endTransaction();
    }

    /**
     * Type codes are 1 Integer, 2 Long, 3 Float, 4 Boolean, 5 String and 6 byte[]. Any other type,
     * such as a string set, is only logged, leaving the row with just category and key.
     */
    private void addValueAndType(Object val, ContentValues cv){
        if(val instanceof Integer){
            cv.put("type", 1);
            cv.put("value", (Integer)val);
        } else if(val instanceof Long){
            cv.put("type", 2);
            cv.put("value", (Long)val);
        } else if(val instanceof Float){
            cv.put("type", 3);
            cv.put("value", (Float)val);
        } else if(val instanceof Boolean){
            cv.put("type", 4);
            cv.put("value", (Boolean)val);
        } else if(val instanceof String){
            cv.put("type", 5);
            cv.put("value", (String)val);
        } else if(val instanceof byte[]){
            cv.put("type", 6);
            cv.put("value", (byte[])val);
        } else {
            Z7Logger.e(TAG, "Unexpected object type encountered when migrating shared preferences: " + val.getClass());
        }
    }

    /**
     * Create the search table.
     */
    private void createSearchTable(SQLiteDatabase db) {
        // Delete the table (if it exists)
        db.execSQL("DROP TABLE IF EXISTS search");
        // And recreate it
        db.execSQL("CREATE TABLE search (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "source TEXT," + "source_id INTEGER," + "blob BLOB," + "name TEXT"
                + " COLLATE NOCASE," + "phone TEXT," + "email TEXT," + "created INTEGER," + "modified INTEGER," + "client_id INTEGER NOT NULL);");
    }

    /**
     * The IF NOT EXISTS clauses let case 21/22 call this after dropping presence without touching
     * the contact tables or avatars.
     */
    private void createImTables(SQLiteDatabase db) {
        createContactsTables(db);
        // UNIQUE(account_id, contact) keeps one avatar per contact per account.
        db.execSQL("CREATE TABLE IF NOT EXISTS avatars (" +
                "_id INTEGER PRIMARY KEY,contact TEXT,account_id INTEGER,hash TEXT,data BLOB,UNIQUE (account_id, contact)" +
                ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS presence (" +
                "_id INTEGER PRIMARY KEY,jid_resource TEXT,client_type INTEGER,priority INTEGER,mode INTEGER,status TEXT, resource_map BLOB, contact TEXT, account_id INTEGER, prefromSubscriptionStatus INTEGER, UNIQUE (account_id, contact)" +
                ");");
    }

    /**
     * One builder is reused, emptied with delete between statements so each execSQL gets a single
     * CREATE statement.
     */
    private void createContactsTables(SQLiteDatabase db) {
        final StringBuilder buf = new StringBuilder();
        String contactsTableName = "contacts";
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append(contactsTableName);
        buf.append(" (");
        buf.append("_id INTEGER PRIMARY KEY,");
        buf.append("username TEXT,");
        buf.append("nickname TEXT,");
        buf.append("account INTEGER,");
        buf.append("contactList INTEGER,");
        buf.append("fromSubscriptionStatus INTEGER,");
        buf.append("toSubscriptionStatus INTEGER,");
        buf.append("rejected INTEGER,");
        buf.append("unread INTEGER");
        buf.append(");");
        db.execSQL(buf.toString());
        buf.delete(0, buf.length());
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append("contactList");
        buf.append(" (");
        buf.append("_id INTEGER PRIMARY KEY,");
        buf.append("name TEXT,");
        buf.append("account INTEGER");
        buf.append(");");
        db.execSQL(buf.toString());
        buf.delete(0, buf.length());
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append("blockedList");
        buf.append(" (");
        buf.append("_id INTEGER PRIMARY KEY,");
        buf.append("username TEXT,");
        buf.append("nickname TEXT,");
        buf.append("account INTEGER");
        buf.append(");");
        db.execSQL(buf.toString());
    }

    /**
     * permission and package_name are UNIQUE, so one package can register only once.
     */
    private void createClientsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE clients (_id INTEGER PRIMARY KEY AUTOINCREMENT,permission TEXT UNIQUE,package_name TEXT UNIQUE, version INTEGER, key BLOB, debug_uri TEXT);");
    }

    /**
     * Dropping a table also drops its triggers. The views are dropped last, and every name carries
     * IF EXISTS, so this works on databases of any age.
     */
    private void destroyOldTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS emails");
        db.execSQL("DROP TABLE IF EXISTS folders");
        db.execSQL("DROP TABLE IF EXISTS accounts");
        db.execSQL("DROP TABLE IF EXISTS search");
        db.execSQL("DROP TABLE IF EXISTS attachments");
        db.execSQL("DROP TABLE IF EXISTS email_extras");
        db.execSQL("DROP TABLE IF EXISTS sync");
        db.execSQL("DROP TABLE IF EXISTS service_info");
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("DROP TABLE IF EXISTS pending");
        db.execSQL("DROP TABLE IF EXISTS notification");
        db.execSQL("DROP TABLE IF EXISTS fieldmap");
        db.execSQL("DROP TABLE IF EXISTS resources");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        db.execSQL("DROP TABLE IF EXISTS contactList");
        db.execSQL("DROP TABLE IF EXISTS blockedList");
        db.execSQL("DROP TABLE IF EXISTS avatars");
        db.execSQL("DROP TABLE IF EXISTS presence");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS chats");
        db.execSQL("DROP TABLE IF EXISTS clients");
        db.execSQL("DROP TABLE IF EXISTS dbprefs");
        db.execSQL("DROP TABLE IF EXISTS easkeymap");
        db.execSQL("DROP TABLE IF EXISTS search_emails");
        db.execSQL("DROP TABLE IF EXISTS meetings");
        db.execSQL("DROP TABLE IF EXISTS calendar_folders");
        db.execSQL("DROP VIEW IF EXISTS folder_account_email_view");
        db.execSQL("DROP VIEW IF EXISTS email_client_view");
        db.execSQL("DROP VIEW IF EXISTS account_client_view");
    }

    /**
     * Returns the first RFC 822 token of the address list, or a token built from three empty
     * strings when the input yields none.
     */
    static Rfc822Token parseFirstAddress(final String from) {
        final Rfc822Token[] fromTokens = CachedRfc822Tokenizer.tokenize(from);
        return fromTokens.length > 0 ? fromTokens[0] : new Rfc822Token("", "", "");
    }

    /**
     * Qualifies a column with its table, for example ("emails", "_id") gives "emails._id".
     */
    static String inTable(final String table, final String column) {
        return table + "." + column;
    }

    /**
     * Looks up a stored OAuth token by each account's user_name and copies it into the account
     * row. Any exception ends the loop silently, leaving later accounts without restored tokens.
     */
    private void restoreOAuthTokensFromPreferences(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.query("accounts", new String[] { "account_id", "user_name" }, null, null, null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                while(!c.isAfterLast()) {
                    int accountId = c.getInt(0);
                    String userName = c.getString(1);
                    OAuthLoginUserInfo.OAuthToken token = OAuthManager.getOAuthToken(mContext, userName);
                    if (token != null) {
                        updateAccountOAuthToken(db, accountId, token);
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            // ignore, tokens are not restored then
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The expiration is stored as epoch milliseconds, or NULL when the token has none.
     */
    private void updateAccountOAuthToken(SQLiteDatabase db, int accountId, OAuthLoginUserInfo.OAuthToken token) {
        ContentValues cv = new ContentValues();
        cv.put("password_expiration", token.expiration != null ? new Long(token.expiration.getTime()) : null);
        cv.put("password_refresh_token", token.refreshToken);
        db.update("accounts", cv, "account_id" + "=" + accountId, null);
    }

    /**
     * Migrate client sync ids to dbprefs
     * */
    private void createNextSyncIds(SQLiteDatabase db){
        // For each account with scope 8, this inserts a NextClientSyncId preference holding the
        // highest numeric value among its Account-category sync_id_counter* keys. For example,
        // counters 12 and 30 give 30.
        db.execSQL("INSERT INTO dbprefs (category,type,key,value,flags,account_id,client_id) "
                +"SELECT category,type,\"NextClientSyncId\",MAX(CAST(value AS INTEGER)),0,accounts.account_id,accounts.client_id "
                +"FROM dbprefs "
                +"JOIN accounts ON dbprefs.account_id=accounts.account_id AND accounts.scope=8 "
                +"WHERE category=\"Account\" AND key LIKE \"sync_id_counter%\" "
                +"GROUP BY accounts.account_id");

        // type 1 is an integer preference
        db.execSQL("INSERT INTO dbprefs (category,type,key,value,flags,account_id,client_id) "
                +"SELECT \"Account\",1,\"NextServerSyncId\",MAX(local_key),0,accounts.account_id,client_id "
                +"FROM easkeymap "
                +"JOIN accounts ON easkeymap.account_id=accounts.account_id AND accounts.scope=8 "
                +"GROUP BY accounts.account_id");
    }

    /**
     * Keeps the lowest engine db version that the db was upgraded from; the value
     * is passed to the engine service to handle the db upgrade
     * */
    private static class EngineFromVersion{
        /**
         * -1 means no level has been marked yet.
         */
        private int version = -1;

        /**
         * Keeps the lowest level marked. For example, mark(1) then mark(3) leaves 1.
         */
        public void mark(int v){
            //Only write once, or write lower version than the already written one
            if(!isSet() || v < version)
                version = v;
        }

        public int get(){ return version;}

        /**
         * False until the first mark, so an upgrade that marks nothing starts no service.
         */
        public boolean isSet(){ return version != -1;}
    }
}
