/*
 * Answers conversation queries over the emails table with one hand-built SQL statement in place of
 * the table-based query path; the table and sort methods here all throw. Each row combines
 * per-conversation counts over the emails that match the caller's selection with the columns of
 * the latest email in that conversation, limited to sync_flag 0. The client's key from
 * ClientConfigurationManager decides whether the cursor decrypts the encrypted email columns.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.ArrayList;
import java.util.Map;

public class EmailsConversationCurrentFolderOperationHandler
        extends ReadRegisteredWriteSelfOperationHandler {
    private static final String TAG = "EmailsConversationCurrentFolderOperationHandler";
    
    protected EmailsConversationCurrentFolderOperationHandler(ClientConfigurationManager clientConfigurationManager,
            Context context) {
        super(clientConfigurationManager, context);              
    }

    @Override
    protected String getQueryTableName() {        
        throw new UnsupportedOperationException("No table used by " + TAG);
    }

    @Override
    protected String getModificationsTableName() {       
        throw new UnsupportedOperationException("Not support getModificationsTableName() in " + TAG);
    }

    @Override
    protected String getDefaultSortOrder() {        
        throw new UnsupportedOperationException("No default sort order for " + TAG);
    }

    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sEmailsConversationProjectionMap;
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
               
        String proj = "";
        String sort = "";
        String sql = "";
        
        if(projection != null) {
            for(int i = 0;i < projection.length;i++) {
                // Each requested column must be a key of sEmailsConversationProjectionMap. Columns
                // are joined with commas, so a and b become a,b, and a null projection selects
                // every column.
                if(!getQueryProjectionMap().containsKey(projection[i])) {
                    throw new IllegalArgumentException("Invalid column " + projection[i]);
                }
                proj += projection[i];
                if(i != (projection.length - 1)) {
                    proj += ",";
                }
            }
        }
        else {
            proj = "*";
        }
        
        String where = "";
        String subwhere = "";
        // The selection applies only when its arguments are also given; a selection with null
        // arguments is dropped entirely.
        if(selection != null && selectionArgs != null) {
            //
            // The selection is used twice, so its arguments are needed twice
            //
            ArrayList<String> al = new ArrayList<String>();
            // Example: the arguments [5] become [5, 5], the first copy for the
            // distinct-conversation subquery and the second for the join condition.
            for(String param : selectionArgs) al.add(param);
            for(String param : selectionArgs) al.add(param);                        
            selectionArgs = new String[al.size()];
            al.toArray(selectionArgs);
                
            where = " where (" + selection + ")";
            subwhere = " and (" + selection + ")";
        }        
            
        if(sortOrder != null) {
            sort = " order by " + sortOrder;
        }
        
        // The inner query picks each conversation id that has a matching email. The middle query
        // turns that conversation's matching emails into counts and a newest delivery time. The
        // outer join then attaches the email whose delivery time equals that newest time, or is
        // null, and the final group by keeps one row per conversation.
        sql = "select " + proj + 
              " from (" + 
              //
              // Per conversation aggregates with given selection
              //
              "select conversation_id as c_dc," +
              "count(*) as mail_count," +
              "max(delivery_time) as max_delivery_time," +
              "sum(case when is_unread then 1 else 0 end) as unread_count," + 
              "sum(has_attachments) as attachments_count," +
              "sum(case when importance=7 then 1 else 0 end) as importance_high_count," +
              "sum(case when importance=3 then 1 else 0 end) as importance_low_count," +
              "sum(followup_status) as followup_status_count" +              
              " from (" + 
              //
              // Distinct conversation id with given selection
              //
              "select distinct(conversation_id) as dc from emails" + where +
              //
              // Emails of each conversation matching the selection
              //
              ") as d left join emails on (c_dc=d.dc" + subwhere +
              ") group by d.dc) as l" +
              //
              // Latest email of each conversation
              //
              " left join emails on (l.c_dc=emails.conversation_id and (l.max_delivery_time=emails.delivery_time or emails.delivery_time is null))" + 
              " where (emails.sync_flag=0)" +
            " group by emails.conversation_id" + sort;

        // Without a key, a default cursor returns values as stored; with a key, the columns in
        // EmailsOperationHandler.ENCRYPTED_COLUMNS are decrypted.
        byte[] key = mClientConfigurationManager.getClientConfiguration(getClientId(uri)).getKey();
        return db.rawQueryWithFactory(key == null ? null : new DecryptingSQLiteCursorFactory(EmailsOperationHandler.ENCRYPTED_COLUMNS, key), sql, selectionArgs, null);
    }
}
