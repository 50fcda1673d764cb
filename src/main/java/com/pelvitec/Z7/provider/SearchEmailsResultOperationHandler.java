/*
 * Reads emails that have a row in search_emails, joined with accounts, newest delivery_time first.
 * It keeps the parent's encryption hooks and decrypting cursor. Writes have no target table,
 * because getModificationsTableName throws UnsupportedOperationException.
 */
package com.pelvitec.Z7.provider;

import android.content.Context;

import com.pelvitec.Z7.service.ClientConfigurationManager;

import java.util.Map;

public class SearchEmailsResultOperationHandler extends EmailsOperationHandler {

    
    public SearchEmailsResultOperationHandler(ClientConfigurationManager clientConfigurationManager, Context context) {
        super(clientConfigurationManager, context);
    }

    @Override
    protected String getQueryTableName() {
        StringBuilder builder = new StringBuilder("emails");
        builder.append(" inner join search_emails on " +
                "(emails._id=search_emails.email_id) inner join accounts USING (account_id)");

        return builder.toString();
    }
   
    @Override
    protected String getModificationsTableName() {
        throw new UnsupportedOperationException("Not support this feature by SearchEmailsResultOperationHandler");

    }

    @Override
    protected String getDefaultSortOrder() {

     // Qualified with emails. so the sort names the emails column inside the three-table join.
     return "emails.delivery_time" + " desc";

    }
    
    @Override
    protected Map<String, String> getQueryProjectionMap() {
        return Z7Tables.sEmailsAccountsJoinProjectionMap;
    }

}
