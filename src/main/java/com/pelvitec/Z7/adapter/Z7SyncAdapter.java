/*
 * Bridges Android's sync framework to the Z7 services. onPerformSync handles only manual requests:
 * it maps the authority to a content id and, for a known account, blocks until the update
 * finishes. SyncAdapterHelper binds the common service, registers a callback and asks the email
 * service to check content updates. It then waits on a lock until a sync-done callback for its
 * account arrives or two minutes pass. The finally block then unregisters the callback, unbinds
 * both services and stops the helper thread.
 */
package com.pelvitec.Z7.adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.pelvitec.Z7.am.AccountManagementHelper;
import com.pelvitec.Z7.api.CommonServiceSource;
import com.pelvitec.Z7.api.EmailServiceSource;
import com.pelvitec.Z7.api.ServiceHolder;
import com.pelvitec.Z7.api.UsingRemote;
import com.pelvitec.Z7.common.IZ7Common;
import com.pelvitec.Z7.common.IZ7Email;
import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7ServiceCallback;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.app.Z7Constants;

import java.util.logging.Level;

/**
 * Interface between Z7 and Android SyncAdapter framework.
 */
public class Z7SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = "Z7SyncAdapter";

	protected static final long MAX_SYNC_TIME_BEFORE_TIMEOUT = 120000L; // ms

	public Z7SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	// 258: contacts, 257: calendar, 256: everything else
	public static int getContentIdByAuthority(String auth) {
		// A null or unknown authority falls through to the mail id, since equals on a literal does
		// not throw.
		return "com.android.contacts".equals(auth) ? 
				Z7Constants.Z7_CONTENT_ID_CONTACTS :
					("com.android.calendar".equals(auth) || "calendar".equals(auth)) ? 
							Z7Constants.Z7_CONTENT_ID_CALENDAR : 
								Z7Constants.Z7_CONTENT_ID_MAIL;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		boolean isManual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, TAG, "onPerformSync " + account + " auth:" + authority + " B:" + extras + " cp:" + provider + " Manual:" + isManual + " Result: " + syncResult);
		}
		// Requests not flagged as manual are logged and ignored.
		if(isManual)
		{
			AccountManagementHelper accountManagementHelper = AccountManagementHelper.get(getContext());
			int accountId = accountManagementHelper.getAccountId(account);
			int contentId = getContentIdByAuthority(authority);

			// Only positive account ids proceed; otherwise no helper is created and the method
			// returns.
			if (accountId > 0) {
				SyncAdapterHelper helper = new SyncAdapterHelper(getContext(), accountId, contentId, true);
				helper.doBlockingContentUpdate();
			}
		} else {
			Z7Logger.i(TAG, "Automatic sync request received. Ignoring...");
		}
	}

	/**
	 * Internal helper class that makes sure we block the caller until 
	 * the sync operation is complete.
	 */
	static class SyncAdapterHelper {
		final int accountId;
		final int contentId;
		Context context;
		Handler handler;
		boolean isForced;
		ServiceHolder<IZ7Common> commonService;
		ServiceHolder<IZ7Email> emailService;
		final SyncLock lock = new SyncLock();

		SyncAdapterHelper(Context context, int accountId, int contentId, boolean isForced) {
			this.context = context;
			this.accountId = accountId;
			this.contentId = contentId;
			this.isForced  = isForced;
			this.commonService = new ServiceHolder<IZ7Common>(context, new CommonServiceSource(context));
			this.emailService = new ServiceHolder<IZ7Email>(context, new EmailServiceSource(context));
		}

		void doBlockingContentUpdate() {
			// The handler built on this thread is passed to runConnected for the service actions,
			// while the calling thread waits on the lock.
			HandlerThread thread = new HandlerThread(SyncAdapterHelper.class.getSimpleName());
			thread.start();
			try {
				handler = new Handler(thread.getLooper());
				synchronized (lock) {
					// This thread holds the lock until wait releases it, so a notifyLock from
					// another thread cannot run before the loop first checks the flag.
					lock.done = false;
					commonService.runConnected(handler, bindingAction);
					long start = SystemClock.elapsedRealtime();
					while (!lock.done) {
						long delta = SystemClock.elapsedRealtime() - start;
						// The remaining time is recomputed after every wakeup, so wakeups or
						// interrupts do not stretch the total wait: woken after 50 s, it waits at
						// most 70 s more.
						long timeout = MAX_SYNC_TIME_BEFORE_TIMEOUT - delta;
						if (timeout <= 0) break;
						try {
							lock.wait(timeout);
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				// Unregistering is tried only while still connected. A remote failure is logged,
				// and the unbinding and thread shutdown still run.
				if (commonService.isConnected()) {
					try {
						commonService.getService().unregisterCallback(listener);
					} catch (RemoteException e) {
						Z7Logger.w(TAG, "Could not unregister: " + e.getMessage());
					}
				}
				emailService.unbind();
				commonService.unbind();
				thread.quit();
			}
		}
		
		void handleCallback(Z7ServiceConstants.SystemCallbackType type, int accountId) {
			// Only a sync-done event for this helper's account releases the wait; other events and
			// other accounts are ignored.
			if ((type == Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE) && (accountId == this.accountId)) {
				Log.d(TAG, "sync(" + contentId + ") done for account "  + accountId);
				notifyLock();
			}
		}

		void notifyLock() {
			synchronized (lock) {
				lock.done = true;
				lock.notifyAll();
			}
		}

		private class SyncLock {
			boolean done = true;
		}

		private UsingRemote<IZ7Common> bindingAction = new UsingRemote<IZ7Common>() {
			@Override
			public void use(IZ7Common with) throws RemoteException {
				Z7Logger.i(TAG, "Connected to service");
				boolean waitingForSync = false;
				try {
					// The listener is registered before the update is requested, so the sync-done
					// callback cannot arrive unheard. Forced helpers skip the relay check.
					if (isForced || with.isRelayConnected()) {
						with.registerCallback(listener, null);
						emailService.runConnected(handler, checkUpdatesAction);
						waitingForSync = true;
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// If no request was made or a remote call failed, the waiting thread is released
				// at once instead of running until the timeout.
				if ( ! waitingForSync) notifyLock();
			}
		};

		private final IZ7ServiceCallback.Stub listener = new IZ7ServiceCallback.Stub() {

			@Override
			public void callback(Bundle data) throws RemoteException {
				int id = data.getInt("event-id");
				// Bundles without a result key are ignored; the result holds the account id that
				// handleCallback compares.
				if (data.containsKey("result")) {
					int accountId = data.getInt("result");
					handleCallback(Z7ServiceConstants.SystemCallbackType.fromId(id), accountId);
				}
			}

			@Override
			public void callback2(Z7ServiceCallback clbk) throws RemoteException {
				handleCallback(clbk.getSystemCallbackType(), clbk.getAccountId());
			}
		};

		private final UsingRemote<IZ7Email> checkUpdatesAction = new UsingRemote<IZ7Email>() {
			@Override
			public void use(IZ7Email with) throws RemoteException {
				with.checkContentUpdates(accountId, contentId, 1);
			}
		};
	}
}
