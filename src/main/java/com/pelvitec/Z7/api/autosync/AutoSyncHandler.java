/*
 * Keeps a single wakeup alarm set to the earliest poll time among the pull-mode accounts selected
 * by a fixed account query. startPolling and cancelPolling write or clear an account's stored next
 * trigger time. onAutosyncTrigger runs when the alarm fires: it checks content for each pull
 * account whose time has passed and moves that time one poll interval ahead. Each of these three
 * paths ends in rescheduleNextPoll, which cancels the pending alarm and registers a new one for
 * the earliest enabled time. The stored next trigger time in each account's autosync settings is
 * the state they share, and -1 marks it disabled.
 */
package com.pelvitec.Z7.api.autosync;

import android.app.PendingIntent;
import android.content.Intent;

import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.common.alarm.AlarmRegister;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.IAutosyncSettings;
import com.pelvitec.Z7.shared.TimeInterval;
import com.pelvitec.Z7.shared.Z7Logger;

public class AutoSyncHandler {

	private ClientAccountManager mAccountManager;
	
	private AlarmRegister mAlarmRegister;

	public AutoSyncHandler(AlarmRegister alarmRegister,ClientAccountManager accountManager) {
		mAccountManager = accountManager;	
		mAlarmRegister = alarmRegister;
	}

	/**
	 * Hands the change to the account itself; an unknown id is ignored and no alarm is rescheduled
	 * here.
	 */
	public void onAutosyncSettingsChanged(int accountId) {
		ClientAccount acc = mAccountManager.getAccount(accountId);
		if (acc != null) {
			acc.updateAutoSync();	
		}
	}

	public void onAutosyncTrigger() {
		// Uses the same account filter as rescheduleNextPoll, so every account that can get an
		// alarm is also checked here.
		for (ClientAccount account : mAccountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5")) {

			Long nextTrig = account.getAutoSyncSettings().getNextTriggerTime();
			long now = System.currentTimeMillis();
			IAutosyncSettings settings = account.getAutoSyncSettings();
			Z7Logger.v("AutoSyncHandler","onAutosyncTrigger() now=" + now + "; accountId=" + account.getId() 
					+ "; nextTrigger=" + (nextTrig == null? "unset" : nextTrig));
			// Only due pull accounts run; an unset (null) time or the -1 written by cancelPolling
			// is skipped.
			if (settings.getAutosyncMode() == AutosyncMode.PULL 
					&& nextTrig != null && nextTrig > 0 && nextTrig <= now) {
				Z7Logger.v("AutoSyncHandler","onAutosyncTrigger() -> trigging check content updates for accountId="+account.getId());
				account.checkContentUpdates(0);

				TimeInterval pollInterval = settings.getPollInterval();
				// The next due time is counted from this run, not from the old trigger; for
				// example, with a 15 minute interval and now = T, it becomes T + 900000 ms.
				// Without an interval the old time stays, but rescheduleNextPoll skips such
				// accounts.
				if (pollInterval != null)
					account.getAutoSyncSettings().setNextTriggerTime(pollInterval.toMillis()+now);					
			} 
		}

		// Runs after all accounts are updated so that the alarm is computed from the new times.
		rescheduleNextPoll();
	}

	private void rescheduleNextPoll() {
		ScheduledAccountAutosyncTrigger nextTrigger = null;
		for (ClientAccount account : mAccountManager.getAccounts("(scope=1 OR scope=3 OR scope=2 OR scope=8 OR scope=0) AND status!=5")) {
			IAutosyncSettings settings = account.getAutoSyncSettings();
			if (settings.getAutosyncMode() == AutosyncMode.PULL) {
				TimeInterval pollInterval = settings.getPollInterval();
				if (pollInterval != null) {
					// For an account with no stored time, this gives now plus the interval without
					// saving it, so that account still counts toward the alarm.
					ScheduledAccountAutosyncTrigger trigger = getNextAccountTrigger(account, settings);

					Z7Logger.v("AutoSyncHandler","");
					// Times of zero or less are dropped, and the strict comparison keeps the first
					// account on ties; for example, candidates 5000 and 3000 leave 3000.
					if (trigger.isEnabled()) {
						if (nextTrigger == null || trigger.isBefore(nextTrigger))
							nextTrigger = trigger;
					}
				}
			}
		}

		// The old alarm is cancelled even when no new one follows, so cancelling the last pull
		// account leaves no wakeup registered.
		mAlarmRegister.cancelIntentWakeup(createAutosyncTriggerIntent());

		if (nextTrigger != null) {
			mAlarmRegister.registerIntentToWakeAtTime(
					createAutosyncTriggerIntent(), 		
					"com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED",
					nextTrigger.mNextTriggerTime);
		}
	}

	/**
	 * Callers must have checked that the poll interval is non-null, because a null stored time
	 * reads it unguarded.
	 */
	private ScheduledAccountAutosyncTrigger getNextAccountTrigger(ClientAccount account, IAutosyncSettings settings) {
		ScheduledAccountAutosyncTrigger res = null;
		Long nextTrig = account.getAutoSyncSettings().getNextTriggerTime();
		if (nextTrig == null)
			nextTrig = System.currentTimeMillis() + settings.getPollInterval().toMillis();

		res = new ScheduledAccountAutosyncTrigger(nextTrig);
		return res;
	}

	/**
	 * Overwrites any earlier stored time with one interval from now; a missing or non-pull account
	 * only triggers the reschedule.
	 */
	public void startPolling(int accountId) {
		ClientAccount acc = mAccountManager.getAccount(accountId);
		if (acc != null) {
			IAutosyncSettings settings = acc.getAutoSyncSettings();
			if (settings.getAutosyncMode() == AutosyncMode.PULL) {
				TimeInterval pollInterval = settings.getPollInterval();
				if (pollInterval != null) {
					acc.getAutoSyncSettings().setNextTriggerTime(
							System.currentTimeMillis()+settings.getPollInterval().toMillis());
				}
			}
		}
		rescheduleNextPoll();
	}

	public void cancelPolling(int accountId) {
		ClientAccount acc = mAccountManager.getAccount(accountId);
		if (acc != null) {
			// -1 fails both the > 0 check in onAutosyncTrigger and isEnabled, so the account
			// neither polls nor sets the alarm.
			acc.getAutoSyncSettings().setNextTriggerTime(-1L);
		}
		rescheduleNextPoll();
	}

	private PendingIntent createAutosyncTriggerIntent() {
		Intent intent = new Intent("com.selnorel.Z7.ACCOUNT_AUTOSYNC_TRIGGERED");
		return mAlarmRegister.getBroadcast(intent);
	}

	/**
	 * Holds one candidate wall-clock alarm time in milliseconds, used only to pick the earliest
	 * one.
	 */
	private class ScheduledAccountAutosyncTrigger {
		long mNextTriggerTime = -1;
		public ScheduledAccountAutosyncTrigger(long nextTriggerTime) {
			mNextTriggerTime = nextTriggerTime;
		}

		// Disabled trigger if trigger time is zero or negative
		public boolean isEnabled() {
			return mNextTriggerTime > 0;
		}

		public boolean isBefore(ScheduledAccountAutosyncTrigger another) {
			return mNextTriggerTime < another.mNextTriggerTime;
		}
	}
}
