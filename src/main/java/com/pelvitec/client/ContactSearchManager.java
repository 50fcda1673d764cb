/*
 * Runs a contact search for one client over two sources at the same time: a remote search task for
 * each of the client's accounts that has the GAL service enabled, and a query of the device
 * phonebook posted to the service handler. Both paths write matching rows into the shared search
 * content table, each row stamped with the client id, and that table is emptied for this client at
 * the start of every search. Remote tasks report back through taskFinished and then
 * notifySearchComplete, which track outstanding tokens in m_pendingTasks. The search-done callback
 * is dispatched when the last pending token resolves, or right after the phonebook pass if no
 * remote task was submitted. Tasks that fail with a login error wait in m_reloginWaitingTasks
 * until redoAccountSearch resubmits them or dropAccountSearch gives them up.
 */
package com.pelvitec.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.common.util.Z7ThinContact;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.service.reporting.eas.reporting.ContactReportHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.contact.Z7Contact;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class ContactSearchManager implements CoreTaskListener
{
    public static final String TAG = "ContactSearchManager";
    public static final int MAX_SEARCH_RESULT = 25;
    
    private final SystemDataCache m_systemDataCache;
    private final ContactManagerCore m_contactManager;
    private final ConnectionContext m_context;
    private int m_clientId;
    private TaskManager m_taskManager;
    /**
     * True from the start of a search until a Z7_OK completion or a cancellation; the phonebook
     * loop and addSearchContacts stop adding rows once it turns false.
     */
    private boolean mSearching = false;
    /**
     * Set when at least one remote task was submitted, so that the phonebook pass leaves the
     * search-done callback to the remote tasks.
     */
    private boolean mhasRemoteSearch = false;
    /**
     * Tokens of the remote tasks of the current search; doSearch replaces it with a new vector, so
     * completions from an earlier search find no match here.
     */
    Vector<Integer> m_pendingTasks;
    /**
     * Tasks whose search failed with a login error, keyed by token; taskFinished creates the table
     * when the first such failure arrives.
     */
    Hashtable<Integer, SDTask> m_reloginWaitingTasks;
    /**
     * Empty for a plain search, or the email item MIME type when only contacts that have an email
     * address are wanted.
     */
    private String contactMethodFilter;
    private ContentResolver mContentResolver;

    public ContactSearchManager(final ConnectionContext context, ContactManagerCore contactManager, final SystemDataCache cache, int clientId) {
        this.m_context = context;
        this.m_contactManager = contactManager;
        this.m_taskManager = context.getTaskManager();
        this.m_systemDataCache = cache;
        this.mContentResolver = context.getContext().getContentResolver();
        this.m_clientId = clientId;
    }

    /**
     * Plain search with no contact-method filter, so every named match is stored.
     */
    public void doSearch(final String searchString) {
        doSearch(searchString, "");
    }

    /**
     * Keeps only contacts with at least one email address, for picking mail recipients.
     */
    public void doSearchMailRecipient(final String searchString) {
        doSearch(searchString, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
    }
    
    private void doSearch(final String searchString, final String requiredContactMethod) {
        mSearching = true;
        contactMethodFilter = requiredContactMethod;
        // The pending list and the result table are reset before any task is submitted, so
        // completions of this search are counted against the new list.
        m_pendingTasks = new Vector<Integer>();
        clearSearchResults();
        mhasRemoteSearch = false;

        for (final Z7Account a : m_systemDataCache.getAccounts()) {
            // Only search the accounts of this client
            if (!(a.getClientId() == m_clientId))
                continue;
            
            // Accounts with status 4 are not searched; the client instead gets a relogin-required
            // callback carrying the account id.
            if (a.m_accountStatus == 4) {
                m_context.getCallbackHandler().dispatchCallback(
                        m_context.getCallbackHandler().obtain(
                                Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED.getEventId(), a.m_id), a.getClientId());
            } else if (a.isServiceEnabled(Z7Constants.Z7_CONTENT_ID_GAL)) {
                // The returned token is what taskFinished, dropAccountSearch and redoAccountSearch
                // later use to match the task to this search.
                final int token = a.getTaskExecutor().submitContactSearchTask(a, searchString, this);
                m_pendingTasks.addElement(token);
                mhasRemoteSearch = true;
            }
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                searchPhonebook(searchString);

                // We've queued the remote search and executed the phonebook search at the same time,
                // perform a combined search complete if there is no remote search to wait for.
                if (!mhasRemoteSearch) {
                    searchComplete(Z7Result.Z7_OK, null);
                }
            }
        };

        // The phonebook pass is posted to the service handler rather than run here, so doSearch
        // returns once the remote tasks are queued.
        m_context.getServiceHandler().post(r);
    }

    /**
     * Gives up on one account's task; if it was the last pending token, the search is reported
     * done with Z7_OK.
     */
    public void dropAccountSearch(int token) {
        m_pendingTasks.remove(Integer.valueOf(token));
        m_reloginWaitingTasks.remove(Integer.valueOf(token));

        if (m_pendingTasks.isEmpty()) {
            searchComplete(Z7Result.Z7_OK, null);
        }
    }

    /**
     * Retries a task parked by taskFinished after a login error. The new password is set on the
     * account and saved to the cache, written into the task under key 3, and the same task object
     * is resubmitted so it keeps its token. An unknown token is handled like a drop, so the search
     * can still finish.
     */
    public void redoAccountSearch(int token, final String pwd, final Date passwordExpiration, final String passwordRefreshToken, final boolean setToWaiting) {
        SDTask t = m_reloginWaitingTasks.get(token);

        if (t != null) {
            final Z7Account a = t.getAccount();
            a.setPassword(pwd, passwordExpiration, passwordRefreshToken);
            m_systemDataCache.updateAccount(a);
            t.put(3, pwd);
            m_taskManager.submitTask(t);
        } else {
            Z7Logger.w(TAG, "Attempt to redo search with token " + token + ", task not found");
            dropAccountSearch(token);
        }
    }

    /**
     * Copies one stored search result into the local contacts: the marshalled contact blob is
     * decoded and saved, then the new uid and the row's source are written back into the same
     * search row.
     */
    public void saveSearchResult(long id) {
        Uri searchUri = Uri.withAppendedPath(Z7Content.Search.CONTENT_URI, String.valueOf(id));
        Cursor searchCursor = mContentResolver.query(searchUri,
                new String[] {
                        "blob", "source"
                }, null, null, null);
        try {
            if (searchCursor != null && searchCursor.moveToFirst()) {
                IntArrayMap iam = (IntArrayMap)Marshaller.decode(searchCursor.getBlob(0));
                Z7Contact contact = new Z7Contact(iam);
                String[] newUid = new String[1]; // uid will be saved in this array, to be put into the original record
                try {
                    // try to save contact to default group
                    m_contactManager.saveLocalContact(contact, -1, newUid, null);
                }
                catch (Exception e1) {
                    Z7Logger.d(TAG, "Can't save contact to My Contacts group", e1);
                    // if default group isn't found, save without a group
                    m_contactManager.saveLocalContact(contact, 0, newUid, null);
                }
                ContentValues cv = new ContentValues();
                cv.put("source_id", Integer.valueOf(newUid[0]));
                cv.put("source", searchCursor.getString(1));
                mContentResolver.update(searchUri, cv, null, null);
            }
        }
        catch (IOException e) {
            Z7Logger.e(TAG, "onItemClick", e);
        } finally {
            if (searchCursor != null) {
                searchCursor.close();
            }
        }
    }

    /**
     * Stops the search. Clearing mSearching halts row insertion, and each token is removed before
     * its task is cancelled, so a late taskFinished for it is ignored by notifySearchComplete.
     * Each cancelled task is reported with Z7_E_CANCELED, which does not dispatch search-done.
     */
    public void cancelPendingTasks() {
        mSearching  = false;
        while(m_pendingTasks != null && !m_pendingTasks.isEmpty()) {
            final int token = m_pendingTasks.firstElement().intValue();
            m_pendingTasks.removeElement(m_pendingTasks.firstElement());
            Z7Logger.v(TAG, "cancelling SDTask w/token" + token);
            SDTask r = m_taskManager.cancel(token);
            searchComplete(r, Z7Result.Z7_E_CANCELED);
        }
    }

    /**
     * Listener callback for the remote tasks submitted in doSearch. A Z7_OK result with no
     * response map, or with an error entry, becomes Z7_E_FAIL. A login failure is the exception:
     * the task is parked for relogin and the method returns without reporting, which leaves its
     * token pending.
     */
    public void taskFinished(SDTask task, Z7Result ret) {

        Object resultData = task.get(SDTask.RESULT_DATA);
        IntArrayMap result = null;
        // A result payload that is not an IntArrayMap is treated as a missing response.
        if(resultData instanceof IntArrayMap)
            result = (IntArrayMap)resultData;
        Z7Account account = task.getAccount();
        if (ret.equals(Z7Result.Z7_OK) )  {

            if ( (result == null) || (result.get(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR) != null)) {
                if (result != null) {
                    Z7Error err = result.getError(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_RESPONSE_ERROR);
                    Z7Logger.e(TAG, "Contact search Got error: " + err);
                    if (err != null && (Z7ErrorCode.Z7_ERR_LOGIN_FAILED_CE.equals(err.getErrorCode()) || Z7ErrorCode.Z7_ERR_LOGIN_FAILED.equals(err.getErrorCode()))) {

                        //adds task to task waiting list
                        if (m_reloginWaitingTasks == null)
                            m_reloginWaitingTasks = new Hashtable<Integer, SDTask>();

                        m_reloginWaitingTasks.put(task.getToken(), task);

                        //raise relogin event
                        m_context.getCallbackHandler().dispatchCallback(
                                m_context.getCallbackHandler().obtain(
                                        Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH.getEventId(), account.m_id), account.getClientId());
                        return; // we must wait
                    }
                } else {
                    Z7Logger.e(TAG, "Contact search Got error: response is null");
                }
                Z7Logger.d(TAG, "ContactManager Z7_E_FAIL");
                ret = Z7Result.Z7_E_FAIL;

            }
            else {
                List resultList = (List)result.get(Z7ExtConstants.Z7Constants.Z7_KEY_CONTACTS_RESPONSE_RESULT_LIST);
                // An empty or missing list adds no rows, but the task still counts as a success.
                if (resultList != null && resultList.size() != 0 ) {
                    addSearchContacts(resultList, account);
                }
           
            }
        }
        notifySearchComplete(task, ret);
    }

    
    public void notifySearchComplete(SDTask task, Z7Result ret) {
        // A token that is no longer pending belongs to an earlier search or to a task already
        // cancelled and reported, so it leaves the current search's list alone.
        if (!m_pendingTasks.removeElement(task.getToken())) {
            return;
        }
        // While other tasks are still pending, a success is reported as partial. That result logs
        // OK in the report but does not dispatch search-done. For example, with two tokens
        // pending, a first Z7_OK becomes Z7_S_PARTIAL_SUCCESS and the second stays Z7_OK.
        Z7Result result = ((Z7Result.Z7_OK.equals(ret) ) && (!m_pendingTasks.isEmpty()))  
            ? Z7Result.Z7_S_PARTIAL_SUCCESS : ret;
        searchComplete(task, result);
        // The last outstanding task ends the search even when it did not succeed.
        if (m_pendingTasks.isEmpty() && !Z7Result.Z7_OK.equals(result) && !Z7Result.Z7_E_CANCELED.equals(result)) {
            // The null helper keeps this second call out of the account's report, so the failed
            // task is counted just once.
            searchComplete(Z7Result.Z7_OK, null);
        }
    }
    
    public void addSearchContacts(List resultList, Z7Account account) {

        // A null account gives an empty source value on every stored row.
        String source = account==null? "" : account.m_logoId;

        Iterator i = resultList.iterator();

        // Iteration stops as soon as mSearching turns false, so a cancelled search stores no
        // further remote rows.
        while (mSearching && i.hasNext() ) {
                Z7ThinContact contact = new Z7ThinContact((IntArrayMap)i.next());
                addSearchContact(contact, source);
            }
        }


    void addSearchContact(Z7ThinContact contact, String source) {

    	// Under the email filter, a contact starts out skipped and is kept only if list 5 holds an
    	// address that is not blank.
    	boolean skipContact = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactMethodFilter);
    	if (skipContact) {
    		List emails = contact.getList(5);
    		if (emails != null) {
    			for (Iterator it = emails.iterator(); it.hasNext() && skipContact; ) {
    				// Entries come in pairs: the type, then the address.
    				it.next();
					String email = (String) it.next();
					if (email.trim().length() != 0) {
    					skipContact = false;
    				}
    			}
    		}
    	}
    	if (skipContact) {
    		return;
    	}

        String name = contact.getContactName();
        // A blank name falls back to findNameReplacement; a null replacement drops the contact at
        // the next check.
        if (TextUtils.isEmpty(name.trim())) {
            name = findNameReplacement(contact);
        }     
        
        if (!TextUtils.isEmpty(name)) { // Skip contacts with empty names            
            ContentValues cv = new ContentValues();
            try {
                cv.put("blob", Marshaller.encode(contact));
                cv.put("source", source);
                cv.put("name", name);
                addSearchContact(cv);
            } catch (IOException e) {
                Z7Logger.e(TAG, "addContact", e);
            }
        }
    }
    
    /**
     * Returns the first non-empty String element, skipping nulls and other types; returns null for
     * a null list or when nothing matches.
     */
    private static String findFirstStringFromList(List l) {
        if (l != null) {
            for (Object o : l) {
                if (o != null && (o instanceof String) && !TextUtils.isEmpty((String) o)) {
                    return (String) o;
                }
            }
        }
        return null;
    }

    /**
     * Finds a replacement for an empty contact name: the first non-empty email,
     * otherwise the first non-empty entry of the fallback lists 22 and 4, in that order.
     */
    public static String findNameReplacement(Z7ThinContact contact) {
        String res = findFirstStringFromList(contact.getList(5));
        if (TextUtils.isEmpty(res)) {
            res = findFirstStringFromList(contact.getList(22));
            if (TextUtils.isEmpty(res)) {
                res = findFirstStringFromList(contact.getList(4));
                if (TextUtils.isEmpty(res)) {
                    res = null;
                }
            }
        }
        
        return res;
    }
    
    /**
     * Stores one phonebook match by raw contact id. Under the email filter, it first queries the
     * Data rows of that raw contact with the email MIME type and stores nothing when there are
     * none.
     */
    void addSearchContact(String name, String source, int source_id) {
    	boolean hasEmail = true;
    	if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(contactMethodFilter)) {
			hasEmail = false;
    		String emailSelection = ContactsContract.Data.RAW_CONTACT_ID+"="+source_id + " AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
            Cursor emailCursor = null;
            try {
            	emailCursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, null, emailSelection, null, null);
            	hasEmail = emailCursor != null && emailCursor.getCount() != 0;
                Z7Logger.d(TAG, " --- addSearchContact, name=" + name + "id=" + source_id + " hasEmail?"+hasEmail);
            } finally {
            	if (emailCursor != null) {
            		emailCursor.close();
            	}
            }
    	}
    	if (hasEmail) {
	        ContentValues cv = new ContentValues();
	        cv.put("name", name);
	        cv.put("source", source);
	        cv.put("source_id", source_id);
	        addSearchContact(cv);
    	}
    }

    /**
     * Every row is stamped with m_clientId, which is the key clearSearchResults deletes by.
     */
    void addSearchContact(ContentValues values) {
        values.put("client_id", m_clientId);
        mContentResolver.insert(Z7Content.Search.CONTENT_URI, values);
    }

    /**
     * Builds one selection from the keyword: each whitespace token adds a LIKE on the display name
     * and a LIKE on the email data column, all ORed together. For example, "ann lee" gives name
     * like '%ann%' OR name like '%lee%' OR ((email like '%ann%' OR email like '%lee%') AND the
     * mimetype is email). Only the first Data row of each raw contact is stored, tracked in
     * matchingContacts.
     */
    public void searchPhonebook(final String keyWord){
        Z7Logger.i(TAG, "start to search local contact");
        long curTime = SystemClock.elapsedRealtime();
        
        String s = Utils.removeInvalidCharForSql(keyWord);
        // An empty cleaned keyword returns before any row is added; the runnable in doSearch still
        // sends search-done if no remote search is running.
        if(s.length() == 0)
            return; //empty search word
        StringTokenizer st = new StringTokenizer(s);
        
        String number = "";
        String item = "";// email here
        while (st.hasMoreTokens())
        {
            String value = st.nextToken().trim();
            if(value.length() == 0)
                continue; //skip empty tokens        
            
            if(number.length()>0)
                number += " OR ";
            if(item.length()>0)
                item += " OR ";
            
            number += ContactsContract.Data.DISPLAY_NAME + " like '%" + value + "%'";
            item += ContactsContract.CommonDataKinds.Email.DATA + " like '%" + value + "%'";
            
        }
            
        final String searchByName_selection = number + " OR  (  ( " + item + " ) AND mimetype='vnd.android.cursor.item/email_v2') ";
          
        final Hashtable<Integer, String> matchingContacts = new Hashtable<Integer, String>();
        
        Cursor managedCur = null;
        
        try {
            long msStart = SystemClock.elapsedRealtime();
            managedCur = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                           new String[]{
                    ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
            }, searchByName_selection, null, null);

            Z7Logger.d(TAG, "Search Query done in " + (SystemClock.elapsedRealtime() - msStart) +
            		"ms, " + (managedCur != null? managedCur.getCount() : "null") + " results:");
            
            if (managedCur != null && managedCur.moveToFirst()){
                
                do {
                    int raw_id = managedCur.getInt(0);
                    int contact_id = managedCur.getInt(1);
                    String dispName = managedCur.getString(2);
                    // A null display name is stored as an empty string rather than skipped.
                    if (dispName == null)
                        dispName = "";
                    if (!matchingContacts.containsKey(raw_id)) {
                        addSearchContact(dispName, "phonebook", raw_id);
                        matchingContacts.put(raw_id, dispName);
                        Z7Logger.d(TAG, " -- raw_contact_id:" + raw_id + " contact_id:" + contact_id + " DisplayName=" +dispName);
                    }
                } while (mSearching && managedCur.moveToNext());
            }
        } finally {
           if (managedCur != null)
               managedCur.close();
        } 
        curTime = SystemClock.elapsedRealtime() - curTime;
        Z7Logger.i(TAG, "finish search local contact in " + curTime + "ms");
    }

    private void searchComplete(SDTask task, Z7Result result) {
        // Builds a contact report helper from the task's account; a null task produces no report.
        searchComplete(result, task != null ? task.getAccount().getReportFactory().createContactReport() : null);
    }

    private void searchComplete(Z7Result result, ContactReportHelper contactReportHelper ) {
        // Only Z7_OK dispatches search-done and clears mSearching. Both Z7_OK and partial success
        // are reported as ReportStatus.OK, and any other result as FAIL.
        if (Z7Result.Z7_OK.equals(result)) {
            m_context.getCallbackHandler().dispatchCallback(new Z7ServiceCallback(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SEARCH_DONE, null), m_clientId);
            mSearching = false;
        }
        if (contactReportHelper != null) {
            contactReportHelper.remoteContactSearch(
                (Z7Result.Z7_OK.equals(result) || Z7Result.Z7_S_PARTIAL_SUCCESS.equals(result)) ? ReportStatus.OK : ReportStatus.FAIL );
        }
    }

    public void clearSearchResults() {
        // Deletes only this client's rows, leaving other clients' results in the shared table.
        mContentResolver.delete(Z7Content.Search.CONTENT_URI, "client_id=" + m_clientId, null);
    }
}
