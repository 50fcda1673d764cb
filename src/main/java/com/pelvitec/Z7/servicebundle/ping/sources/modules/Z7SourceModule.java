/*
 * Turns email and IM records from the content provider into ping events in the PingEvents
 * provider, each tied to a ping contact and identified by a source key. initialize and refreshAll
 * set a date mark for each service, then post task messages; internalHandleMessage answers them
 * with scans that read newer rows under mLockBusy and batch-insert events for senders that map to
 * a ping contact. processChange routes broadcast actions in a Bundle to handlers that insert,
 * acknowledge, delete or prune events, or set a contact's chat_status. Every source key begins
 * with the account id and "::", so prefix LIKE matches select all events of an account or of one
 * IM sender.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.ping.shared.PingContent;
import com.pelvitec.Z7.common.ping.shared.PingUtility;
import com.pelvitec.Z7.common.util.HTMLConverter;
import com.pelvitec.Z7.servicebundle.ping.PingDBUtility;
import com.pelvitec.Z7.servicebundle.ping.PingServiceCommons;
import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.SourceModule;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Subclass of SourceModule; mSrcID, mContext, mDestroyed, mLockBusy, applyBatch, sendTaskMessage,
 * withClientId and sourceKeyExists are used here but not declared here, so they come from the base
 * class.
 */
public class Z7SourceModule extends SourceModule
{
    public static final String TAG = "Z7SourceModule";

    /**
     * Columns read from unified-inbox email rows in refreshEmailEvents; each column is found by
     * name with getColumnIndex, so the order of this array does not matter.
     */
    public static final String[] Z7_EMAIL_PROJECTION = new String[]{
        "_id", 
        "subject",
        "_from",
        "_from_email",
        "_to",
        "delivery_time",
        "is_unread",
        "body",
        "html_body",
        "account_id"        
    };
    
    /**
     * Columns read from IM message rows in refreshIMEvents; the filter on "type" is applied in
     * that scan's where clause, not here.
     */
    public static final String[] Z7_IM_PROJECTION = new String[] {
    	"_id",
    	"contact",
    	"body",
    	"date",
    	"account",
    	"type"        
    };

    /**
     * The single column read by isIMAcked; its value is taken with getInt(0), so it must stay the
     * first entry.
     */
    public static final String[] Z7_IM_UNREAD_PROJECTION = 
    	new String[] { "unread" };
    
    /**
     * The two placeholders are bound in order: the account id as a string, then the sender's
     * username.
     */
    public static final String Z7_IM_UNREAD_WHERE = 
    	"account=? AND username=?";
    
    /**
     * Date marks in epoch milliseconds. A scan reads only rows dated strictly after its mark and
     * then moves the mark to the date of the last row read; the receive handlers also move a mark
     * forward, never back.
     */
    long mEmailLastDate = 0;
    long mIMLastDate = 0;
    
    public Z7SourceModule(long srcID, String srcName, long maxAge, ArrayList<ISourceObserver> sourceObservers, Context context, PingWakeLockOwner pingWakeLockOwner)
    {
        super(srcID, srcName, maxAge, sourceObservers, context, pingWakeLockOwner);
    }

    @Override
    public void refreshAll(Message msg)
    {
        // Sets both marks to now minus the relevance period and ignores stored event dates, unlike
        // initialize. With a period of 172800000 ms, rows from the last two days are read again;
        // rows already stored are skipped by sourceKeyExists.
        mEmailLastDate = mIMLastDate = System.currentTimeMillis() - PingServiceCommons.getRelevancePeriod(mContext);
        
        Date allImDate = new Date(mIMLastDate);
        if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "review ALL im events greater than: " + allImDate.toLocaleString());
        
        Date allEmailDate = new Date(mEmailLastDate);
        if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "review ALL for email events greater than: " + allEmailDate.toLocaleString());
        // 4 = refresh email events, 5 = refresh IM events
        sendTaskMessage(4);
        sendTaskMessage(5);
    }

    @Override
    public synchronized void initialize()
    {
        // Starts each mark at the newest stored event date of its service, so events already saved
        // are not scanned again; if none is found the mark keeps its current value.
        updateEmailLastDate();
        updateIMLastDate();
        
        // Clamps each mark so no scan reaches further back than the relevance period. Example: the
        // newest stored email event is five days old and the period is two days, so the email mark
        // becomes now minus two days.
        long twoDaysAgo = System.currentTimeMillis() - PingServiceCommons.getRelevancePeriod(mContext);
        if(mEmailLastDate < twoDaysAgo)
        {
            mEmailLastDate = twoDaysAgo;
        }
        
        if(mIMLastDate < twoDaysAgo)
        {
            mIMLastDate = twoDaysAgo;
        }
        
        Date imDate = new Date(mIMLastDate);
        if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "review im events greater than: " + imDate.toLocaleString());
        
        Date emailDate = new Date(mEmailLastDate);
        if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "review email events greater than: " + emailDate.toLocaleString());
        
        // 4 = refresh email events, 5 = refresh IM events
        sendTaskMessage(4);
        sendTaskMessage(5);
    }

    @Override
    public void internalHandleMessage(Message msg)
    {
        // Only what values 4 and 5 run work; any other value is ignored.
        switch (msg.what)
        {
            case 4:
                refreshEmailEvents();
            break;
            
            case 5:
                refreshIMEvents();
            break;                              

        }
    }

    @Override
    public void processChange(Bundle data)
    {
        // After the module is destroyed, incoming changes are dropped without setting the busy
        // state.
        if(this.mDestroyed)
        {
            return;
        }
        
        // Busy is reset in the finally block, so it is cleared even when a handler throws.
        notifyModuleBusyListeners(true);
        try
        {
            // A Bundle without src_action gives null, and the first equals call then throws; the
            // finally block still clears busy.
            String action = data.getString("src_action");
            
        	if(Z7Logger.isLoggable(Level.INFO))
        	{
            	Z7Logger.log(Level.INFO, TAG, "processing change for action: " + action);
            }
            
            // Actions are compared by exact string; an action matching none of the branches has no
            // effect.
            if(action.equals("com.selnorel.Z7.EMAIL_RECEIVED"))
            {
                handleZ7EmailReceived(data);
            }
            else if(action.equals("com.selnorel.Z7.EMAIL_UPDATED"))
            {
                handleZ7EmailUpdated(data);    
            }
            else if(action.equals("com.selnorel.Z7.EMAIL_REMOVED"))
            {
                handleZ7EmailRemoved(data);    
            }
            else if(action.equals("com.selnorel.Z7.RANGE_EMAIL_REMOVED"))
            {
            	handleZ7EmailsPruned(data);
            }
            else if(action.equals("com.selnorel.Z7.IM_RECEIVED"))                 
            {
                handleZ7IMReceived(data);
            }
            else if(action.equals("com.selnorel.Z7.UNREAD_COUNT_RESET"))                 
            {
                handleZ7IMUnreadCountReset(data);
            }
            else if(action.equals("com.selnorel.Z7.ACCOUNT_REMOVED"))
            {
            	handleAccountRemoved(data);
            }            
            else if(action.equals("com.selnorel.Z7.IM_CONTACT_ADDED"))
            {
            	handleIMContactAdded(data);
            }
            else if(action.equals("com.selnorel.Z7.IM_CONTACT_UPDATED"))
            {
            	handleIMContactUpdated(data);
            }
            else if(action.equals("com.selnorel.Z7.IM_CONTACT_REMOVED"))
            {
            	handleIMContactRemoved(data);
            }
            else if(action.equals("com.selnorel.Z7.IM_ROSTER_UPDATED"))
            {
            	handleIMRosterUpdate(data);
            }
            else if(action.equals("com.selnorel.Z7.IM_PRESENCE_UPDATED"))
            {
            	handleIMPresenceUpdate(data);
            }            
            else if(action.equals("com.selnorel.Z7.CHAT_REMOVED"))
            {
            	handleIMChatRemoved(data);
            }
            else if(action.equals("com.selnorel.Z7.PING_INVITE_SENT"))
            {
            	handlePingInviteEmailSent(data);
            }
        }
        finally
        {
            notifyModuleBusyListeners(false);
        }
    }

    private void handleIMChatRemoved(final Bundle data)
    {
    	// Deletes every IM event of this sender on this account but leaves the contact's chat
    	// status unchanged, unlike handleIMContactRemoved.
    	int accountId = data.getInt("account_id");
    	String userId = data.getString("email");
    	removeIMEventsFor(accountId, userId);
    }
    
    private void handleIMContactUpdated(final Bundle data) 
    {
    	contactChatStatusUpdate(data, false);
	}    

    private void handleIMContactRemoved(final Bundle data)
    {
    	// Deletes the sender's events first, then sets chat status to the removed value through
    	// contactChatStatusUpdate with deleted set to true.
    	int accountId = data.getInt("account_id");
    	String userId = data.getString("email");
    	removeIMEventsFor(accountId, userId);
    	
		contactChatStatusUpdate(data, true);
	}
    
    private void handleIMContactAdded(final Bundle data) 
    {
    	contactChatStatusUpdate(data, false);
	}    

    private void handleIMRosterUpdate(final Bundle data)
    {
    	
    }
    
	/**
	 * Deletes by key prefix, so events for every chat id and timestamp of the user go at once.
	 * Example: account 3 and user "a@b" match source_key LIKE "3::a@b::%". The count from the
	 * first result is only logged; null counts as 0, and exceptions are logged and swallowed.
	 */
	private void removeIMEventsFor(int accountId, String userId)
    {
	    try
	    {
	    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	
	    	ContentProviderOperation delOp = ContentProviderOperation
	    		.newDelete(PingContent.PingEvents.CONTENT_URI)
	    		.withSelection(
	    			"fk_source_id=? AND " +
	    			"service_type=? " +
	    			" AND " + 
	    			"source_key LIKE ?", 
	    		    new String[] { "" + mSrcID, "im", createPartialIMSourceKey(accountId, userId) + "%" })
	    		.build();
	    	
	    	opsList.add(delOp);
	
	    	ContentProviderResult[] results = applyBatch(opsList);

	    	int count = 0;
	    	
	    	if(results != null && results.length > 0)
	    	{
	    		count = (results[0].count != null) ? results[0].count : 0;
	    	}
	    	
	    	if(Z7Logger.isLoggable(Level.FINE))Z7Logger.log(Level.FINE, TAG, "handleIMChatRemoved count " + count);
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error in handleZ7IMUnreadCountReset ", ex);
	    }
    }
	
	private void handleIMPresenceUpdate(final Bundle data)
	{
		if(Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(Level.FINE, TAG, "presence update: " + data.toString());
		
		// The ping contact is looked up by the part of the user id before '@', used as a phone
		// value; presence is read again with getUserPresence, and the bundle's status is not used.
		String userId = data.getString("email");
		int status = data.getInt("status");
		// A user id without '@' makes indexOf return -1 and substring throw; this method does not
		// catch it, so it reaches processChange. Example: "5551234@host" gives "5551234".
		String userIdNoDomain = userId.substring(0, userId.indexOf('@'));
		int presence = PingServiceCommons.getUserPresence(userId, mContext);
		long pingContactId = PingServiceCommons.getPingContactByPhone(userIdNoDomain, mContext);
		if(pingContactId > 0)
		{
			updateChatStatus(pingContactId, presence);
		}
	}
	
	private void handlePingInviteEmailSent(final Bundle data)
	{
		// Maps the native contact id to a ping contact; only a positive id is updated, so a
		// missing contact changes nothing.
		long nativeContactId = data.getLong("native_contact_id");
		long pingContactId = PingServiceCommons.getPingContact(nativeContactId, mContext);
		if(pingContactId > 0)
		{
			// -1: ping invite pending
			updateChatStatus(pingContactId, -1);
		}
	}
	
    @Override
    protected void checkServiceStatus(HashMap<String, Boolean> statuses)
    {
    	Object objEmail = statuses.get("email");
    	if(objEmail != null)
    	{
    		boolean emailEnabled = (Boolean)objEmail;
    	}
    	
    	Object objIM = statuses.get("im");
    	if(objIM != null)
    	{
    		boolean imEnabled = (Boolean)objIM;
    	}
    	
    	Object objFB = statuses.get("facebook");
    	if(objFB != null)
    	{
    		boolean facebookEnabled = (Boolean)objFB;
    	}
    }
    
	/**
	 * Shared by contact add, update and remove: removal writes the no-status value, the other
	 * cases write the user's current presence. Nothing is written when no ping contact with a
	 * positive id matches.
	 */
	private void contactChatStatusUpdate(final Bundle data, boolean deleted) 
    {
		int accountId = data.getInt("account_id");
		String userId = data.getString("email");
		// Same rule as in handleIMPresenceUpdate: a user id without '@' throws here.
		String userIdNoDomain = userId.substring(0, userId.indexOf('@')); 
		long pingContactId = PingServiceCommons.getPingContactByPhone(userIdNoDomain, mContext);
		if(pingContactId > 0)
		{
			if(deleted)
			{
				// -2: no chat status
				updateChatStatus(pingContactId, -2);
			}
			else
			{
				int status = PingServiceCommons.getUserPresence(userId, mContext);
				updateChatStatus(pingContactId, status);
			}
		}
	}
    
    /**
     * Sends a one-operation batch that updates the contact row addressed by its id appended to the
     * URI. A count of 0 means no row matched and is only logged; exceptions are logged and not
     * rethrown.
     */
    private void updateChatStatus(long pingContactId, int status)
    {
    	ContentValues values = new ContentValues();
    	values.put("chat_status", status);
    	try
    	{
            Uri pingContactUri = ContentUris.withAppendedId(PingContent.PingContacts.CONTENT_URI, pingContactId);
            
            ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
            
            ContentProviderOperation updateOp = ContentProviderOperation
                .newUpdate(pingContactUri)
                .withValues(values)
                .build();
                       
            opsList.add(updateOp);
            
            ContentProviderResult[] results = applyBatch(opsList);

            int count = 0;
            if(results != null && results.length > 0)
            {
                count = (results[0].count != null) ? results[0].count : 0;
            }

            if(count > 0)
            {
            	if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, "successfully updated ping contact id " + pingContactId + " with chat status of " + status);
            }
            else if(Z7Logger.isLoggable(Level.WARNING))
            {
                Z7Logger.log(Level.WARNING, TAG, "failed to update ping contact id " + pingContactId + "char status");
            }
    	}
    	catch(Exception e)
    	{
    		if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while fetching ping contact updating chat status: ", e);
    	}
    }
    
    private void updateEmailLastDate()
    {
        // Only this module's events are considered; the service type is bound as a selection
        // argument.
        final String sourceWhere = "fk_source_id=" + mSrcID;
        
        Cursor c = null;
        
        try
        {
            // Sorting by date descending makes the first row the newest event, so only that row is
            // read.
            c = mContext.getContentResolver().query(PingContent.PingEvents.CONTENT_URI,
            		PingServiceConstants.EVENT_DATE_PROJECTION,
                    sourceWhere + " AND service_type=?", 
                    PingServiceConstants.TYPE_EMAIL, 
                    "date DESC"
                    );
            
            //load the date of the last event
            if(c != null && c.moveToFirst())
            {
                mEmailLastDate = c.getLong(0);
                
                Date lastDate = new Date(mEmailLastDate);
                
                if(Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "updating last email event date: " + lastDate.toLocaleString());
            }
        }
        catch(Exception e)
        {
            if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "updateEmailLastDate error - ", e);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
    }

    private void updateIMLastDate()
    {
        // Same steps as updateEmailLastDate, restricted to IM events, and the result goes to
        // mIMLastDate.
        final String sourceWhere = "fk_source_id=" + mSrcID;
        
        Cursor c = null;
        
        try
        {
            c = mContext.getContentResolver().query(PingContent.PingEvents.CONTENT_URI,
            		PingServiceConstants.EVENT_DATE_PROJECTION,
                    sourceWhere + " AND service_type=?", 
                    PingServiceConstants.TYPE_IM, 
                    "date DESC"
                    );
            
            //load the date of the last event
            if(c != null && c.moveToFirst())
            {
                mIMLastDate = c.getLong(0);
                
                Date lastDate = new Date(mIMLastDate);
                
                if(Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "updating last im event date: " + lastDate.toLocaleString());
            }
        }
        catch(Exception e)
        {
            if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "updateIMLastDate error - ", e);
        }
        finally
        {
            if(c != null)
            {
                c.close();
            }
        }
    }    

    private void handleAccountRemoved(final Bundle data)
    {
   		// Nothing is deleted once the module is destroyed.
   		if(this.mDestroyed)
   		{
   			return;
   		}
   		
    	// Holding mLockBusy keeps this delete from running between the reads and the batch of a
    	// refresh scan.
    	mLockBusy.lock();
    	try
    	{
    	    notifyModuleBusyListeners(true);
    	    
    		int accountId = data.getInt("account_id");
    		String sIsp = data.getString("isp");
    		// Deletion runs only when isp is present and differs from the one excluded value; a
    		// null isp deletes nothing.
    		if ( (sIsp != null) && (!sIsp.equals("mylife")))
    		{
		    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
		    	
		    	// The prefix "accountId::" matches both email keys and IM keys of the account.
		    	// Example: account 7 gives LIKE '7::%', which matches "7::42" but not "17::42",
		    	// because the match is anchored at the start of the key.
		    	ContentProviderOperation delOp = ContentProviderOperation
		    		.newDelete(PingContent.PingEvents.CONTENT_URI)
		    		.withSelection(
		    			"fk_source_id=? AND " +
		    		    "source_key LIKE '" + 
		    		    createPartialZ7SourceKey(accountId) + "%'", 
		    		    new String[] { "" + mSrcID })
		    		.build();
		    	
		    	opsList.add(delOp);
		
		    	ContentProviderResult[] results = applyBatch(opsList);
		    	
		    	if(results != null && results.length > 0)
		    	{
		    		int count = (results[0].count != null) ? results[0].count : 0;
		    		if(Z7Logger.isLoggable(Level.INFO)) Z7Logger.log(Level.INFO, TAG, " No. of Events Deleted - "+count);
		    	}
    		}
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error in handleAccountRemoved ", ex);
	    }
	    finally
	    {
	        notifyModuleBusyListeners(false);
	        mLockBusy.unlock();
	    }
    }
    
            
	private void refreshEmailEvents()
	{
		// The lock is taken before the try, so each return inside the try still reaches the
		// finally block that closes the cursor, clears busy and releases the lock.
		mLockBusy.lock();
		
	    Cursor c = null;
        
	    try
	    {
	        notifyModuleBusyListeners(true);
	        
	    	// Ascending delivery_time lets lastDate end at the newest row read, and the strict
	    	// greater-than skips the row that set the mark.
	    	c = mContext.getContentResolver().query(withClientId(Z7Content.Emails.CONTENT_URI_UNIFIED_INBOX),
	    			Z7_EMAIL_PROJECTION,
	                ("delivery_time > " + mEmailLastDate),
	                null,
	                "delivery_time ASC"
	                );
	    	
	    	if(c != null && c.moveToFirst())
	    	{
	    	    ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	    long lastDate = mEmailLastDate;
	    	    
	    	    while (!c.isAfterLast())
	    	    {
	    	    	// Stopping on destroy returns before the batch, so nothing from this scan is
	    	    	// stored and the mark stays where it was.
	    	    	if(mDestroyed)
	    	    	{
	    				return;
	    			}
	    	    	String email = c.getString(c.getColumnIndex("_from_email"));
	                // Rows whose sender has no ping contact create no event, but they still move
	                // lastDate forward, so they are not read again.
	                long contactId = PingServiceCommons.getPingContactByEmail(email, mContext);
	                long date = c.getLong(c.getColumnIndex("delivery_time"));
	                
	                if(contactId > 0)
	                {
	                	String msg = c.getString(c.getColumnIndex("subject"));
	                	// Event text comes from the subject; if the subject is blank, it comes
	                	// from html_body converted to plain text; if that is blank too, it comes
	                	// from the plain body.
	                	if(msg == null || msg.trim().length() == 0)
	                	{
		                	String body = c.getString(c.getColumnIndex("html_body"));
		                	if(body != null && body.trim().length() > 0)
		                	{
		                		msg = HTMLConverter.convertToPlainText(body);
		                	}
		                	else
		                	{
		                		msg = c.getString(c.getColumnIndex("body"));
		                	}
	                	}
	                	
	                	// The last argument to getEmailPingEventCV is true unless is_unread is
	                	// exactly 1.
	                	int ack = c.getInt(c.getColumnIndex("is_unread"));
	                	msg = PingUtility.formatMessage(msg);

	                	int accountId = c.getInt(c.getColumnIndex("account_id"));	               
	                	int messageId = c.getInt(c.getColumnIndex("_id"));
		            	
	                	// Same key format as handleZ7EmailReceived, so a broadcast and a later
	                	// scan of the same message give one event. Example: account 2, message 415
	                	// gives "2::415".
	                	String sourceKey = createEmailSourceKey(accountId, messageId);
	                	if(sourceKeyExists(sourceKey) == false)
	                	{
	                		ContentValues cv = PingDBUtility.getEmailPingEventCV(contactId, mSrcID, email, sourceKey, date, msg, (ack != 1));	                	
	    					
	    		            ContentProviderOperation insertOp = ContentProviderOperation
	    		                .newInsert(PingContent.PingEvents.CONTENT_URI)
	    		                .withValues(cv)
	    		                .build();
	    		                       
	    		            opsList.add(insertOp);
	                	}
	                }

	                lastDate = date;
	                
	                c.moveToNext();
	            }
	    	    
            	// A failed batch returns no results; the mark then stays, so the rows are read
            	// again on the next scan.
            	if(opsList.size() > 0 && applyBatch(opsList).length == 0)
            	{
            	    return;
            	}
            	mEmailLastDate = lastDate;
	         }        
	   	}
	    catch(Exception e)
	    {
	        if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "refreshEmailEvents error", e);
	    }
	    finally
	    {
	        if(c != null)
	        {
	            c.close();
	        }
	        
	        notifyModuleBusyListeners(false);
	        mLockBusy.unlock();
	    }
	}
	
	private void refreshIMEvents()
	{
	    // Unlike refreshEmailEvents, the destroyed flag is checked before the lock is taken, so a
	    // destroyed module does not wait on the lock.
	    if(this.mDestroyed)
	    {
	        return;
	    }
	    
		mLockBusy.lock();
		
	    Cursor c = null;
        
	    try
	    {
	        notifyModuleBusyListeners(true);
	        
	        // type 1: inbound messages
			c = mContext.getContentResolver().query(withClientId(Z7ImContent.Messages.CONTENT_URI),
	    			Z7_IM_PROJECTION,
	                ("date > " + mIMLastDate + " AND type = 1"),
	                null,
	                "date ASC"
	                );	    	
	    	
	    	if(c != null && c.moveToFirst())
	    	{
	    		ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    		long lastDate = mIMLastDate;
	            
	            while (!c.isAfterLast())
	            {
	            	if(mDestroyed)
	            	{
	            		return;
	            	}
	            	
	            	String contact = c.getString(c.getColumnIndex("contact"));
	                long date = c.getLong(c.getColumnIndex("date"));
	                // Rows without a matching IM ping contact are skipped but still move lastDate
	                // forward.
	                long contactId = PingServiceCommons.getPingContactByIM(contact, mContext);                
	                
	                if(contactId > 0)
	                {
	                	int accountId = c.getInt(c.getColumnIndex("account"));
	                	long msgDate = c.getLong(c.getColumnIndex("date"));
	                	
	                	// The key includes a chat id looked up in the IM contacts table. Example:
	                	// account 2, contact "x@y", chat id 9 and date 1000 give
	                	// "2::x@y::9::1000"; if no contact row is found the chat id is -1, giving
	                	// "2::x@y::-1::1000".
	                	String sourceKey = createIMSourceKey(accountId, contact, msgDate);
	                	if(sourceKeyExists(sourceKey) == false)
	                	{
		                	// The acknowledged state comes from the contact's unread count, not
		                	// from the message row.
		                	boolean ack = isIMAcked(accountId, contact);
		                	
		                	String msg = c.getString(c.getColumnIndex("body"));
		                	msg = PingUtility.formatMessage(msg);
		                			                	
		                	ContentValues cv;
		                	
		                	// Contacts whose address contains this domain suffix are built with
		                	// the other helper, which is not given the contact string.
		                	if(contact.contains("@chat.facebook.com"))
		                	{
		                		cv= PingDBUtility.getFacebookIMPingEventCV(contactId, mSrcID, sourceKey, date, msg, ack);
		                	}
		                	else
		                	{
		                		cv = PingDBUtility.getIMPingEventCV(contactId, mSrcID, contact, sourceKey, date, msg, ack);
		                	}
	    					
	    		            ContentProviderOperation insertOp = ContentProviderOperation
	    		                .newInsert(PingContent.PingEvents.CONTENT_URI)
	    		                .withValues(cv)
	    		                .build();
	    		                       
	    		            opsList.add(insertOp);
	                	}
	                }

	                lastDate = date;
	                c.moveToNext();
	            }
	            
            	// A failed batch returns no results; the mark then stays, so the rows are read
            	// again on the next scan.
            	if(opsList.size() > 0 && applyBatch(opsList).length == 0)
            	{
            	    return;
            	}
            	mIMLastDate = lastDate;
	         }
	    }
	    catch(Exception e)
	    {
	        if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "refreshEmailEvents error", e);
	    }
	    finally
	    {
	        if(c != null)
	        {
	            c.close();
	        }
	        
	        notifyModuleBusyListeners(false);
	        mLockBusy.unlock();
	    }
	}
	
	/**
	 * Inserts one event as a one-operation batch; the result of applyBatch is ignored.
	 */
	private void savePingEvent(final ContentValues cv)
	{
        ArrayList<ContentProviderOperation> opList = new ArrayList<ContentProviderOperation>();
        
    	ContentProviderOperation insertOp = ContentProviderOperation
            .newInsert(PingContent.PingEvents.CONTENT_URI)
            .withValues(cv)
            .build();
        opList.add(insertOp);
        
        this.applyBatch(opList);
	}
	
	/**
	 * Handles an update of an existing email event
	 * @param bundle -- the extras in the intent
	 */
	void handleZ7EmailUpdated(final Bundle bundle)
	{
		// A missing is_read flag counts as false, so acknowledged is set to 0.
		boolean isRead = bundle.getBoolean("is_read", false);
		int accountId = bundle.getInt("account_id");		
        int messageId = bundle.getInt("message_id");
        
        String sourceKey = createEmailSourceKey(accountId, messageId);
        
        try
	    {
	        int status = isRead ? 1 : 0;
	        
	        ContentValues values = new ContentValues();
	    	values.put("acknowledged", status);
	    	
	    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	
	    	// Matches only this module's email event with the exact key; if no row matches,
	    	// nothing changes.
	    	ContentProviderOperation updateOp = ContentProviderOperation
	    		.newUpdate(PingContent.PingEvents.CONTENT_URI)
	    		.withValues(values)
	    		.withSelection(
	    			"fk_source_id=? AND " +
	    			"service_type=? AND " +
	    			"source_key=?", 
	    		    new String[] { "" + mSrcID, "email", sourceKey })
	    		.build();
	    	
	                       
	    	opsList.add(updateOp);
	    	
	    	applyBatch(opsList);
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while Updating Email Event: ", ex);
	    }
	}
	
	/**
	 * Handles deletion of an existing email Event
	 * @param bundle -- the extras in the intent
	 */
	void handleZ7EmailRemoved(final Bundle bundle)
	{
        int accountId = bundle.getInt("account_id");
        int messageId = bundle.getInt("message_id");
        
        String sourceKey = createEmailSourceKey(accountId, messageId);
	        
		try
	    {
	    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	
	    	// The delete targets the source-key URI and also repeats the same match in its
	    	// selection.
	    	Uri pingEventSource = Uri.withAppendedPath(PingContent.PingEvents.CONTENT_URI_SOURCE_KEY, sourceKey);
	
	    	ContentProviderOperation delOp = ContentProviderOperation
	    		.newDelete(pingEventSource)
	    		.withSelection(
	    			"fk_source_id=? AND " +
	    			"service_type=? AND " +
	    			"source_key=?", 
	    		    new String[] { "" + mSrcID, "email", sourceKey })
	    		.build();
	                       
	    	opsList.add(delOp);
	    	
	    	applyBatch(opsList);
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting mail event: ", ex);
	    }
	}
	
	/**
	 * Handles deletion of an account's email events older than a given time
	 * @param bundle -- the extras in the intent
	 */
	void handleZ7EmailsPruned(final Bundle bundle)
	{
        int accountId = bundle.getInt("account_id");
        long deleteTimestamp = bundle.getLong("delete_timestamp");
        
		try
	    {
	    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	// Removes this account's email events dated strictly before the timestamp. Example:
	    	// account 4 and timestamp 5000 remove email events whose key starts with "4::" and
	    	// whose date is below 5000. A missing delete_timestamp reads as 0, so only negative
	    	// dates would match.
	    	String whereClause = "fk_source_id=? AND " +
				        	     "service_type=? " +
				        	     " AND source_key LIKE '" + 
		    		             createPartialZ7SourceKey(accountId) + "%' AND " + 
		    		             "date < " + deleteTimestamp;
	    	
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, "PAT-TEST", "handleZ7EmailsPruned where clause: " + whereClause);
	    	
	    	ContentProviderOperation delOp = ContentProviderOperation
	    		.newDelete(PingContent.PingEvents.CONTENT_URI)
	    		.withSelection(whereClause, 
	    		               new String[] { "" + mSrcID, "email" })
	    		.build();
	                       
	    	opsList.add(delOp);
	    	ContentProviderResult[] results = applyBatch(opsList);
	    	
	    	int count = 0;
	    	
	    	if(results != null && results.length > 0)
	    	{
	    		count = (results[0].count != null) ? results[0].count : 0;
	    	}
	    	
	    	if(Z7Logger.isLoggable(Level.FINE))Z7Logger.log(Level.FINE, TAG, "handleZ7EmailsPruned count " + count);
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "exception while deleting mail event: ", ex);
	    }
	}	
	
	/**
	 * Handles receiving of an email event
	 * @param bundle -- the extras in the intent
	 */
	void handleZ7EmailReceived(final Bundle bundle)
	{
	    long date = bundle.getLong("EXTRA_DATE");
	    
		String emailFrom = bundle.getString("email");
		// The second element of the extracted pair is used as the sender address for the contact
		// lookup.
		String email = PingUtility.extractNameEmail(emailFrom)[1];
        long contactId = PingServiceCommons.getPingContactByEmail(email, mContext);
        
		if(contactId > 0)
		{
	        int accountId = bundle.getInt("account_id");
	        // The message id is read as an int and widened to long; the key matches the format
	        // used by refreshEmailEvents.
	        long messageId = bundle.getInt("message_id");
	        String sourceKey = createEmailSourceKey(accountId, messageId);
	        
	        if(sourceKeyExists(sourceKey) == false)
	        {
		        String msg = bundle.getString("subject");
		        boolean isRead = bundle.getBoolean("is_read", false);
		        // A blank subject falls back to the "message" extra.
		        if(msg == null || msg.trim().length() == 0)
		        {
		            msg = bundle.getString("message");
		        }
	        
		        msg = PingUtility.formatMessage(msg);
		        
		        ContentValues cv = PingDBUtility.getEmailPingEventCV(contactId, mSrcID, email, sourceKey, date, msg, isRead);
		        savePingEvent(cv);
	        }
		}
		
		// The mark is moved even when the sender has no ping contact or the event already exists,
		// so the next scan starts after this date.
		if(date > mEmailLastDate)
        {
		    mEmailLastDate = date;
        }        
	}
	
	/**
	 * Handles receiving of an IM event
	 * @param bundle -- the extras in the intent
	 */
	void handleZ7IMReceived(final Bundle bundle)
	{		
		String sender = bundle.getString("email");
	    String msg = bundle.getString("message");
	    
	    long contactId = PingServiceCommons.getPingContactByIM(sender, mContext);
        
	    long date = bundle.getLong("EXTRA_DATE");
	    
	    if(contactId > 0)
	    {     
	        int accountId = bundle.getInt("account_id");
	        // The acknowledged state is read before the duplicate check, so the lookup runs even
	        // for events that are then dropped.
	        boolean isAcked = isIMAcked(accountId, sender);
	        
        	// The key carries the bundle's date, so the same message gives the same key here and
        	// in refreshIMEvents as long as the dates agree.
        	String sourceKey = createIMSourceKey(accountId, sender, date);
        	if(sourceKeyExists(sourceKey) == false)
        	{
                msg = PingUtility.formatMessage(msg);
                
		        ContentValues cv;
		        
		        if(sender.contains("@chat.facebook.com"))
		        {
		        	cv= PingDBUtility.getFacebookIMPingEventCV(contactId, mSrcID, sourceKey, date, msg, isAcked);
		        }
		        else
		        {	        
		        	cv = PingDBUtility.getIMPingEventCV(contactId, mSrcID, sender, sourceKey, date, msg, isAcked);
		        }
		        
		        savePingEvent(cv);
        	}
        	else
        	{
        		if(Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, TAG, "Duplicate IM Event. Not processed. ");
        		// Returning here leaves mIMLastDate as it was for a duplicate.
        		return;
	        }
	    }
	   
	    // The mark only moves forward. Senders without a ping contact still move it.
	    if(date > mIMLastDate)
	    {
		    mIMLastDate = date;
	    }
	}
	
	/**
     * Handles resetting of unread count for IM notifications
     * @param data -- the extras in the intent
     */
	private void handleZ7IMUnreadCountReset(Bundle data)
	{
	    final String fromUser = data.getString("email");
	    int accountId = data.getInt("account_id");
	    
	    try
	    {
	    	ContentValues cv = new ContentValues();
	    	// Marks every IM event of the sender on this account as acknowledged, matched by the
	    	// account::user:: prefix.
	    	cv.put("acknowledged", true);
	
	    	ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();
	    	
	    	ContentProviderOperation updateOp = ContentProviderOperation
	    		.newUpdate(PingContent.PingEvents.CONTENT_URI)
	    		.withValues(cv)
	    		.withSelection("fk_source_id=? AND " +
	    					   "service_type=? " +
	    					   " AND " + 
			    		       "source_key LIKE ?",
	    					   new String[] { "" + mSrcID, "im", createPartialIMSourceKey(accountId, fromUser) + "%" })
	    		.build();
	                       
	    	opsList.add(updateOp);
	
	    	applyBatch(opsList);
	    }
	    catch(Exception ex)
	    {
	    	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error in handleZ7IMUnreadCountReset ", ex);
	    }
	}
	
	private String createEmailSourceKey(int accountId, long messageId)
	{
	    // Example: account 3, message 42 gives "3::42".
	    return accountId + "::" + messageId;
	}
	
	private String createIMSourceKey(int accountId, String fromUser, long timestamp)
	{
		// Stays -1 when the contact query finds no row, returns null or throws, so keys can still
		// be built for senders without a contact row.
		long chatId = -1;
		Cursor c = null;
		
		try
        {
            c = mContext.getContentResolver().query(withClientId(Z7ImContent.Contacts.CONTENT_URI),
                    new String[] { "_id" },
                    "account=" + accountId + " AND " +
                    "username=?",
                    new String[] { fromUser },
                    null);
            
            if(c != null && c.moveToFirst())
            {
                chatId = c.getLong(0);
            }
        }
        catch (Exception ex)
        {
            if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "Error getting ChatId for [" + accountId + " , " + fromUser + "]", ex);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
		
	    return accountId + "::" + fromUser + "::" + chatId + "::" + timestamp;
	}
	
	private String createPartialIMSourceKey(int accountId, String fromUser)
	{
	    // The trailing "::" keeps user "a@b" from matching keys of user "a@bc" in prefix LIKE
	    // matches.
	    return accountId + "::" + fromUser + "::"; 
	}
	
	private String createPartialZ7SourceKey(int accountId)
	{
	    // Example: account 7 gives "7::", used as a LIKE prefix for all events of that account.
	    return accountId + "::"; 
	}
	
	private boolean isIMAcked(int accountId, String sender)
	{
		// Starts as acknowledged, so an exception also leaves the result true.
		boolean result = true;
        Cursor c = null;
        
        try
        {
        	c = mContext.getContentResolver().query(withClientId(Z7ImContent.Contacts.CONTENT_URI),
        			Z7_IM_UNREAD_PROJECTION,
        			Z7_IM_UNREAD_WHERE,
        			new String[] { "" + accountId, sender },
        			null
        			);
                    
            // No contact row, or a null cursor, counts as acknowledged.
            if(c == null || !c.moveToFirst())            
            {
            	result = true;
            }
            else
            {
            	// Acknowledged when unread is 0 or below; an unread count of 3 gives false.
            	result = (c.getInt(0) <= 0);
            }
        }
        catch(Exception e)
        {
        	if(Z7Logger.isLoggable(Level.SEVERE)) Z7Logger.log(Level.SEVERE, TAG, "handleZ7IMReceived error - ", e);
        }
        finally
        {
            if(c != null)
            {
            	c.close();
            }
        }
        
        return result;
	}
}
