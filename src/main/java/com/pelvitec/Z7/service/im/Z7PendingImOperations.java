/*
 * Queues ContentProviderOperations for the IM provider, with optional result callbacks keyed by
 * each operation's batch index. applyBatch sends that batch first; only if it succeeds does it
 * apply the separate contacts-provider presence batch, hand each callback the row id parsed from
 * its result URI, and dispatch the queued callback Bundles with the account's client id. Results
 * and the committed flag persist until clear() is called, and clear() must run before the object
 * is reused for a new batch.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelvitec.Z7.service.CallbackHandler;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class Z7PendingImOperations {
	private static final String TAG = "Z7PendingImOperations";

	private Context mContext;
	private Z7Account mAccount;
	/**
	 * The position of an operation in this list is the index returned by add, the key in
	 * resultCallback and the slot in results.
	 */
	ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
	ArrayList<Bundle> callbacks;
	private CallbackHandler mCallbackHandler;
	/**
	 * Stays null until applyBatch succeeds and is reset to null by clear, which is why getResult
	 * guards against null.
	 */
	ContentProviderResult[] results;
	private java.util.HashMap<Integer, Z7ImBatchResultCallback> resultCallback = new HashMap<Integer, Z7ImBatchResultCallback>();
	boolean isCommited = false;

    // External presence updates happen in a separate batch
    // because it must appl to a different content provider
    private ArrayList<ContentProviderOperation> mExternalPresenceBatch;

	public Z7PendingImOperations(Context context, Z7Account account, CallbackHandler callbackHandler) {
		mContext = context;
		mAccount = account;
		mCallbackHandler = callbackHandler;
	}
	
	/**
	 * Will submit the batch to the ImProvider
	 */
	public boolean applyBatch () {
		
		if (isCommited) {
			// This only logs with a stack trace; execution still continues and the same batch is
			// sent again.
			Z7Logger.e(TAG, "to resue PendingImTransaction, must call clear()", new RuntimeException());
		}
		
		ContentProviderClient conentProviderClient = mContext.getContentResolver()
			.acquireContentProviderClient("com.selnorel.Z7.provider.im");
		if (null != conentProviderClient) {
			try {
				// If this throws, isCommited stays false, so presence updates are not applied, no
				// callbacks run and the method returns false.
				results = conentProviderClient.applyBatch(batch);
				isCommited = true;
				
				applyExternalPresenceBatch();
				
				// call callbacks for each
				for (int i = 0; results != null && i < results.length; i++) {
					// The loop index matches the batch index, so each callback receives the row id
					// of its own operation, or -1.
					Z7ImBatchResultCallback callback = resultCallback.get(i);
					if (callback != null) {
						int result = getResult (results[i]);
						callback.onResult (result);
					}
				}
				
				// post callbacks
				if (null != callbacks) {
					for (Bundle b : callbacks) {
						mCallbackHandler.dispatchCallback (b, mAccount.getClientId());
					}
					
					// Clearing after dispatch keeps a later commit of this object from posting the
					// same Bundles twice.
					callbacks.clear();
				}
				
			} catch (RemoteException e) {
				Z7Logger.e(TAG, e.getMessage(), e);
			} catch (OperationApplicationException e) {
				Z7Logger.e(TAG, e.getMessage(), e);
			}
			// Runs after success and after either caught exception, so the client is always
			// released once acquired.
			conentProviderClient.release();
		} else {
			Z7Logger.e(TAG, "failed acquiring ContentProviderClient for com.selnorel.Z7.provider.im");
		}
		return isCommited;
	}
	
	public int add(ContentProviderOperation op) {
		return add(op, null);
	}
	
	public int add(ContentProviderOperation op, Z7ImBatchResultCallback callback) {
		batch.add(op);
		// The new operation's index is the size minus one, so adding a third operation returns 2.
		int i = batch.size() - 1;
		if (callback != null) {
			resultCallback.put(i, callback);
		}
		return i;
	}


	public int size() {
		return batch.size();
	}

	/**
	 * Returns -1 before a successful applyBatch or when messagePos is beyond the results, for
	 * example index 5 in a three-result batch.
	 */
	public int getResult (int messagePos) {
		Z7Logger.v(TAG, "batch results "+results);
		
		if (results != null && results.length > messagePos) {
			return getResult(results[messagePos]);
		}
		
		return -1;
	}
	

	/**
	 * Takes the trailing numeric id of the inserted row's URI; it returns -1 for a null result, a
	 * null URI, or a URI whose last segment does not parse as a number.
	 */
	private int getResult(ContentProviderResult cpr) {
		int result = -1;
		
		try {
			if(null != cpr && null != cpr.uri) {
				 result = (int)ContentUris.parseId(cpr.uri);
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * Pending external presence updates are left in place; they are emptied only after an attempt
	 * to apply them.
	 */
	public void clear() {
		batch.clear();
		resultCallback.clear();
		isCommited=false;
		results=null;
		if (callbacks != null) {
			callbacks.clear();
		}
	}

	public void addExternalPresenceUpdate(ContentProviderOperation op) {
		if (mExternalPresenceBatch == null) {
			mExternalPresenceBatch = new ArrayList<ContentProviderOperation>();
		}
		mExternalPresenceBatch.add(op);
		Z7Logger.v(TAG, "external presence update added.");
	}

	private void applyExternalPresenceBatch() {
		// No-op when nothing was queued, so the contacts provider is contacted only when updates
		// exist.
		if (mExternalPresenceBatch == null || mExternalPresenceBatch.isEmpty()) {
			return;
		}
		ContentProviderClient conentProviderClient = mContext.getContentResolver()
				.acquireContentProviderClient(ContactsContract.AUTHORITY);
		if (null != conentProviderClient) {
			try {
				conentProviderClient.applyBatch(mExternalPresenceBatch);
				Z7Logger.v(TAG, "external presence updates applied.");
			} catch (RemoteException e) {
				Z7Logger.e(TAG, e.getMessage(), e);
			} catch (OperationApplicationException e) {
				Z7Logger.e(TAG, e.getMessage(), e);
			}
			// Emptied even after a caught failure, so failed presence updates are dropped rather
			// than retried; if no client was acquired, they stay queued.
			mExternalPresenceBatch.clear();
			conentProviderClient.release();
		}
	}

	public void addCallback(Bundle b) {
		if (callbacks == null) {
			callbacks = new ArrayList<Bundle>();
		}
		callbacks.add(b);
	}

	/**
	 * @param taskType
	 * @param obj
	 */
	public void addCallback(ImServiceConstants.ImCallbackType taskType, Object obj) {
		// Builds the Bundle through the handler with both integer arguments 0 and obj as the
		// payload; it is only dispatched after a successful applyBatch.
		addCallback(mCallbackHandler.obtain(
				taskType.getEventId(),
				0, //arg1
				0, //arg2, 
				obj, // obj
				null
			));
	}

	/**
	 * @param taskType
	 * @param accountId
	 * @param userName
	 */
	public void addCallback(ImServiceConstants.ImCallbackType taskType, int accountId, String userName) {
				
		// Packs the account id and user name into one payload object for the roster callback.
		Object obj = new IMRosterCallbackData(accountId, userName);
	
		addCallback(mCallbackHandler.obtain(
				taskType.getEventId(),
				0, //arg1
				0, //arg2, 
				obj, // obj
				null
			));
	}
	

}
