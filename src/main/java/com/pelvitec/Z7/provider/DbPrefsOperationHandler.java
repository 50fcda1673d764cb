package com.pelvitec.Z7.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.util.WhereBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class intended for manipulation of the preferences stored in the
 * <i>Dbprefs</i> table using the URIs prefixed by <code>dbprefs/</code>.
 * 
 */
public class DbPrefsOperationHandler extends AllowRegisteredOrSelfOperationHandler {

	protected DbPrefsOperationHandler(
			ClientConfigurationManager clientConfigurationManager, Context context) {
		
		super(clientConfigurationManager, context);
	}

	@Override
	protected ContentValues addCustomValuesForInsert(Uri uri, ContentValues values) {
		values.putAll(parseContentValuesFromUri(uri));
		
		// when inserting, find the correct client id for this account id
        Integer accountId = values.getAsInteger("account_id");
		values.put("client_id", String.valueOf(
		        (accountId > 0) ? findClientIdForInsertion(accountId, uri) : getClientId(uri)));
		return values;
	}
	
	@Override
    protected int getClientId(Uri uri) {
        String queryClientId = uri.getQueryParameter("client_id");
		return !TextUtils.isEmpty(queryClientId)
		    ? Integer.parseInt(queryClientId)
		    : (mClientConfigurationManager.isCallingBinderSelf())
		    	? 0
		        : mClientConfigurationManager.getClientIdFromBinder();
	}
	
	@Override
	protected ContentValues addCustomValuesForUpdate(Uri uri, ContentValues values) {
		return values;
	}

    /**
     * {@inheritDoc}
     * <br/><br/>
     * <i>NOTE:</i> Outside the Defaults category the client id is restricted to the one
     * belonging to the account id of the URI.
     **/
    @Override
    protected WhereBuilder combineUriInfoToSelection(Uri uri, String selection, String[] selectionArgs) {
        WhereBuilder wb = new WhereBuilder();
        ContentValues cv = parseContentValuesFromUri(uri);
        for(Iterator<Map.Entry<String, Object>> iter = cv.valueSet().iterator();iter.hasNext();) {
            Map.Entry<String, Object> entry = iter.next();
            wb.addCondition(entry.getKey() + "=?", entry.getValue().toString());
        }
        String category = cv.getAsString("category");

        // the Defaults category is not filtered by client id
        if (!"Defaults".equals(category)) {
            Integer accountIdValue = cv.getAsInteger("account_id");
            int accountId = (accountIdValue != null) ? accountIdValue : 0;
            wb.addCondition("client_id" + "=?", String.valueOf(findClientIdForInsertion(accountId, uri)));
        }
        return wb;
    }
    
    // path segment 1 is the account id, segment 2 the category and segment 3 the (encoded) key
    private ContentValues parseContentValuesFromUri(Uri uri) {
        List<String> uriPath = uri.getPathSegments();
        ContentValues cv = new ContentValues();
        if (uriPath.size() > 1) {
            String accountId = uriPath.get(1);
            cv.put("account_id", accountId);
        }
        if (uriPath.size() > 2) {
            String category = uriPath.get(2);
            cv.put("category", category);
        }
        if (uriPath.size() > 3) {
            String key = Uri.decode(uriPath.get(3));
            cv.put("key", key);
        }
        return cv;
    }
    
    private int findClientIdForInsertion(int accountId, Uri uri) {
        return (accountId == 0)
                ? getClientId(uri)
                            : mClientConfigurationManager.getClientIdOfAccount(accountId);
    }
    
    @Override
    protected String getQueryWhere() {
        return null;
    }
    
    @Override
    protected String getModificationsTableName() {
        return "dbprefs";
    }

    @Override
    protected String getQueryTableName() {
        return "dbprefs";
    }
    
    @Override
    protected String getDefaultSortOrder() {
        return "key DESC";
    }
    
}
