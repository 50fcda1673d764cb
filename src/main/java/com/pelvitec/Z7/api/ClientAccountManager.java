package com.pelvitec.Z7.api;

import android.content.Context;
import android.database.Cursor;

import com.pelvitec.Z7.api.account.AccountStatusChangeListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The ClientAccountManager is the entry point for managing Z7 accounts.<br/>
 */
public class ClientAccountManager 
{
    private static final String TAG = "ClientAccountManager";
    /**
     * Battery and roaming changes from this manager reach only accounts matched by this clause.
     */
    public static final String EMAIL_ACCOUNTS_WHERE = "(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5";
    private final Context m_context;
    /**
     * Holds one ClientAccountImpl per account id, reused on later lookups. Entries are never
     * removed here.
     */
    private final HashMap<Integer, ClientAccount> mAccounts;
    private final ApiResolver mResolver;
    private final List<AccountStatusChangeListener> mAccountStatusListeners = Collections.synchronizedList(new ArrayList<AccountStatusChangeListener>());
    
    private AccountStatusChangeListener m_accountListener = new AccountStatusChangeListener()
    {
        
        @Override
        public void accountStatusChanged(int accountId)
        {
            // Dispatches over a snapshot, so listeners may register or unregister during the
            // callback. The synchronized list's lock is not held while calling out.
            AccountStatusChangeListener[] listeners = ClientAccountManager.this.mAccountStatusListeners.toArray(new AccountStatusChangeListener[0]);
            for(AccountStatusChangeListener lst : listeners)
            {
                lst.accountStatusChanged(accountId);
            }
            
        }
    };
    
    ClientAccountManager(Context context, ApiResolver resolver)
    {
        m_context = context;
        mResolver = resolver;
        mAccounts = new HashMap<Integer, ClientAccount>();
    }
  
    /**
     * Retrieve accounts based on a database query where clause (see query in {@link android.content.ContentResolver})
     * @param where SQL WHERE clause w/o the 'WHERE' itself
     * @param selectionArgs You may include ?s in where, which will be replaced by the values from selectionArgs, in order that they appear in the selection. 
     * The values will be bound as Strings.
     * @return list of ClientAccount objects
     */
    public List<ClientAccount> getAccounts(String where, String... selectionArgs)
    {
        List<ClientAccountAdapter> accountAdapters = getAccountAdapters(m_context, where , selectionArgs);
        return findAccounts(accountAdapters);
    }

    /**
     * Ids with no matching account row are dropped. A null adapter list, meaning the query failed,
     * yields an empty list.
     */
    private List<ClientAccount> findAccounts(List<ClientAccountAdapter> accountAdapters)
    {
        ArrayList<ClientAccount> list = new ArrayList<ClientAccount>();
        if(accountAdapters != null)
        {
            for(ClientAccountAdapter worker:accountAdapters)
            {
                ClientAccount a = getOrCreateAccount(worker.getId());
                if(a != null)
                {
                    list.add(a);
                }
            }
        }
        return list;
    }
    
    public ClientAccount getAccount(int accountId)
    {
        return getOrCreateAccount(accountId);
    }

    /**
     * A cache hit returns without checking the database again, so a cached account is returned
     * even after its row is gone.
     */
    private ClientAccount getOrCreateAccount(int accountId)
    {
        ClientAccount a = mAccounts.get(accountId);
        if(a == null)
        {
            if(getAccountAdapter(accountId, m_context) == null)
            {
                Z7Logger.e(TAG, "Could not find account with id " + accountId);
                a = null;
            }
            else
            {
                a = new ClientAccountImpl(accountId, m_context, mResolver, m_accountListener);
                mAccounts.put(accountId, a);
            }
        }
        return a;
    }
    
    public void setLowPower(boolean isLowPower)
    {
        
        List<ClientAccount> accounts = getAccounts(EMAIL_ACCOUNTS_WHERE);
        for(ClientAccount account:accounts)
        {
            account.setLowBattery(isLowPower);
        }
    }
    
    public void setRoaming(boolean isRoaming)
    {
        List<ClientAccount> accounts = getAccounts(EMAIL_ACCOUNTS_WHERE);
        for(ClientAccount account:accounts)
        {
            account.setRoaming(isRoaming);
        }
    }
    
    public static ClientAccountAdapter getAccountAdapter(int accountId, Context context)
    {
        // Rows with status 5 are excluded, and only the first matching row is used.
        final Cursor query = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, 
                null, 
                "account_id = ? AND status!=5", 
                new String[] { String.valueOf(accountId)}, 
                null);
        if (query != null)
        {
            try
            {
                if (query.moveToFirst())
                {
                    // The adapter is built from the current row before finally closes the cursor.
                    return new ClientAccountAdapter(query);
                }
            }
            finally
            {
                query.close();
            }
        }
        return null;
    }
    
    
    
    /**
     * Retrieve accounts wrapper objects based on a database query where clause (see query in {@link android.content.ContentResolver})
     * @param context the application context 
     * @param where SQL WHERE clause w/o the 'WHERE' itself
     * @param selectionArgs You may include ?s in where, which will be replaced by the values from selectionArgs, in order that they appear in the selection. 
     * The values will be bound as Strings.
     * @return list of ClientAccountAdapter objects, or null if the query failed
     */
    public static List<ClientAccountAdapter> getAccountAdapters(Context context, String where, String...selectionArgs)
    {
        // Stays null only when the query itself returns no cursor. That keeps a failed query
        // distinct from an empty result.
        List<ClientAccountAdapter> results = null;
        Cursor query = context.getContentResolver()
            .query(Z7Content.Accounts.CONTENT_URI, 
                null, 
                where, 
                selectionArgs, 
                null);
        if (query != null)
        {
            results = new ArrayList<ClientAccountAdapter>();
            try
            {
                while(query.moveToNext())
                {
                    results.add(new ClientAccountAdapter(query));
                }
            }
            finally
            {
                query.close();
            }
        }
        return results;
    }
    
    /**
     * Registers an AccountStatusChangeListener to be notified of changes in ClientAccount objects.
     * @param listener 
     */
    public void registerAccountStatusChangeListener(final AccountStatusChangeListener listener)
    {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per change.
        if(listener != null && !mAccountStatusListeners.contains(listener))
        {
            mAccountStatusListeners.add(listener);
        }
    }
    
    /**
     * Removes the previously registered AccountStatusChangeListener.
     * @param listener 
     */
    public void unregisterAccountStatusChangeListener(final AccountStatusChangeListener listener)
    {
        if(listener != null && !mAccountStatusListeners.isEmpty())
        {
            mAccountStatusListeners.remove(listener);
        }
    }
}
