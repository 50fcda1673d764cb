/*
 * Loads the emails of one conversation off the UI thread and hands the cursor to consumers. The
 * conversation id is the first execute argument; doInBackground queries through a
 * ManagedQueryCursorFactory bound to the activity and publishes the cursor into a shared
 * FutureResponse. Factories returned by create block on that FutureResponse, so execute must
 * already be running for createCursor to get a cursor. onPostExecute only signals the optional
 * listener.
 */
package com.pelvitec.Z7.app.email.conversation;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvitec.Z7.app.email.ConversationItemCursorFactory;
import com.pelvitec.Z7.app.email.CursorFactory;
import com.pelvitec.Z7.common.pim.ManagedQueryCursorFactory;
import com.pelvitec.Z7.common.pim.PIMItemResolver;
import com.pelvitec.Z7.common.pim.selections.Selection;
import com.pelvitec.Z7.common.pim.selections.Selections;
import com.pelvitec.Z7.common.util.FutureResponse;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConversationLoader extends AsyncTask<Object, Void, Cursor> implements ConversationItemCursorFactory {

    /**
     * Seconds createCursor waits for the background query before giving up.
     */
    private static final int TIMEOUT = 5;
    
    private static final String TAG = ConversationLoader.class.getSimpleName();
    
    private Activity mActivity;
    private ManagedQueryCursorFactory mManagedCursorFactory;
    private ConversationLoadListener mLoadListener;
    
    /**
     * Written by the background thread in doInBackground and read by whichever thread calls
     * createCursor.
     */
    private FutureResponse<Cursor> mResponse;
    
    public ConversationLoader(Activity activity, ConversationLoadListener loadListener) {
        mActivity = activity;
        mLoadListener = loadListener;
        mManagedCursorFactory = new ManagedQueryCursorFactory(mActivity);
        mResponse = new FutureResponse<Cursor>();
     
    }
    
    /**
     * Variant without a listener, so onPostExecute notifies no one.
     */
    public ConversationLoader(Activity activity) {
        mActivity = activity;
        mLoadListener = null;
        mManagedCursorFactory = new ManagedQueryCursorFactory(mActivity);
        mResponse = new FutureResponse<Cursor>();
    }
    
    @Override
    public CursorFactory create(String conversationId) {
        return new CursorFactory() {
            
            @Override
            public void utilizeCursor(Cursor c) {
               // Releases the cursor from the activity's management, so the caller owns its
               // lifecycle from here on.
               mActivity.stopManagingCursor(c);
            }
            
            @Override
            public Cursor createCursor() {
                Cursor response = null;
                try {
                    // Blocks until doInBackground has set the result or the timeout expires; on
                    // any of the caught exceptions the trace is printed and null is returned.
                    response = mResponse.get(TIMEOUT, TimeUnit.SECONDS);
                }
                catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                catch (TimeoutException toe) {
                    toe.printStackTrace();
                }
                catch (ExecutionException ee) {
                    ee.printStackTrace();
                }
                if (response == null) {
                    Z7Logger.w(TAG, "Error occurred while creating conversation item cursor!");
                }
                    return response;
            }
        };
    }

    @Override
    protected Cursor doInBackground(Object... params) {
        // params[0] must be the conversation id string, or the cast fails.
        String conversationId = (String) params[0];
        Selection conversationSelection = Selections.Emails.conversationId(conversationId);
        Cursor result = PIMItemResolver.emailsFromConversation(mManagedCursorFactory, conversationSelection);
        // Set before returning, so waiting createCursor calls wake without waiting for
        // onPostExecute.
        mResponse.setResult(result);
        return result;
    }

    @Override
    protected void onPostExecute(Cursor result) {
        // The listener gets no cursor; consumers reach it only through the FutureResponse.
        if (mLoadListener != null) {
            mLoadListener.onChildItemLoadCompleted();
        }
    }
}
