/*
 * Enforces a password lock over the app's activities, keeping its state in the UI shared
 * preferences plus two static fields: the lockable activity in the foreground and a pending
 * timeout handler. Activities call lockActivityIfRequired when they resume and
 * lockedActivityPaused when they pause; those calls, the broadcast receiver and the timeout
 * runnable set the validation-requested flag and launch the password entry or selection screen
 * through the stored activity. Account and domain broadcasts rescan the accounts provider to
 * decide whether any account's domain requires a lock, clearing the password or flagging the lock
 * as no longer required when that answer changes. Passwords are stored as a Base64-encoded SHA-1
 * digest.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.preferences.GeneralPreferencesActivity;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements app locking functionality
 */
public class AppLock extends BroadcastReceiver {
	public static final String 	TAG =  "AppLock"; //$NON-NLS-1$
	/**
	 * Request codes passed to startActivityForResult by displayAppLockScreen: the first goes with
	 * the password selection screen, the second with the password entry screen.
	 */
	public static final int 	REQUEST_CODE_DISPLAY_APP_LOCK_PASSWORD_ENTRY = 24051;
	public static final int 	REQUEST_CODE_APP_LOCK_REQUIRED = 24052;
    	
	private static final String SETTING_LAST_APP_USAGE_TIME = "setting_app_lock_last_app_usage_time"; //$NON-NLS-1$
	private static final String SETTING_APP_LOCKED_EMAIL_ACCOUNT_PRESENT = "setting_app_locked_email_acocunt_present"; //$NON-NLS-1$
	public static final String 	SETTING_APP_LOCK_NO_LONGER_REQUIRED = "setting_app_lock_no_longer_required"; //$NON-NLS-1$
	private static final String SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED = "setting_app_lock_password_validation_requested"; //$NON-NLS-1$
	private static final String SETTING_APP_LOCKED_EMAIL_DOMAINS = "setting_app_locked_email_domains"; //$NON-NLS-1$
	private static final String PREFERENCE_APP_LOCK_PASSWORD = "prefs_app_lock_password"; //$NON-NLS-1$
	
	/**
	 * Set when a lockable activity resumes and cleared when it pauses; displayAppLockScreen
	 * launches its screens from it, so the receiver and the timeout runnable check it for null
	 * first.
	 */
	private static Activity 	lockableActivity;
	/**
	 * Non-null only while a timeout is posted, which lets startTimeoutHandler keep at most one
	 * pending timeout; new Handler() binds it to the calling thread's looper.
	 */
	private static Handler 		appLockTimeoutHandler;
    
    /**
     * Clears the foreground activity first so that later lock triggers don't launch screens from a
     * paused activity, then restarts the timer so the pause counts as the last usage. The timer is
     * skipped while validation is pending because restartAppLockTimer would clear that flag and
     * unlock.
     */
    public static void lockedActivityPaused(Activity activity) {
    	lockableActivity = null;
    	if (!isAppLockSupported(activity)) return;

    	if (!isPasswordValidationRequested(activity) && isAppPasswordPresent(activity)) {
    		restartAppLockTimer(activity);
    	}
    }
    
	/**
	 * Decides on resume which lock path applies: a pending validation shows the entry screen at
	 * once; otherwise the gap since the last recorded usage is compared with the allowed
	 * inactivity. Example: with a 300000 ms limit and last usage at 1000000, resuming at 1400000
	 * (past 1300000) locks, while resuming at 1200000 only restarts the timer.
	 */
	public static void lockActivityIfRequired(Activity activity) {
		if (!isAppLockSupported(activity)) return;

		lockableActivity = activity;
        final Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getUISharedPreferences(activity);		

        if (isAppPasswordPresent(activity)) {
        	if (isPasswordValidationRequested(activity)) {
        		displayAppLockScreen();
        		return;
        	}
        	
        	// The -1 default makes a missing timestamp look long past, so the check below locks.
        	long lastAppUsageTime = prefs.getLong(SETTING_LAST_APP_USAGE_TIME, -1);
        	long allowedInactivityTime = getAllowedInactivityTime(activity);
        	if (System.currentTimeMillis() > lastAppUsageTime + allowedInactivityTime) {
        		Z7Logger.i(TAG, "App locked due to inactivity."); //$NON-NLS-1$
        		// The flag is committed before the screen is shown, so leaving and resuming again
        		// still goes straight to the entry screen through the branch above.
        		prefs.edit().putBoolean(SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED, true).commit();
        		displayAppLockScreen();
        	} else {
        		restartAppLockTimer(activity);
        	}
        } else if (isAppLockRequiredButNotYetEnabled(activity)) {
        	displayAppLockScreen();
        } else if (prefs.getBoolean(SETTING_APP_LOCK_NO_LONGER_REQUIRED, false)) {
        	showAppLockNoLongerRequiredDialog(activity);
        }
	}


    @Override
    public void onReceive(Context context, Intent intent) {
    	Z7DBPrefsEditor prefs = Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit();
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
        	//upon device screen unlock, lock the app so that user is prompted for
        	//password if the app is in the foreground
        	if (isAppPasswordPresent(context)) {
        		prefs.putBoolean(SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED, true).commit();
        		// The flag stays set even with no activity in front, so the next
        		// lockActivityIfRequired shows the entry screen.
        		if (lockableActivity != null) {
        			Z7Logger.i(TAG, "Device screen unlocked so lock the app."); //$NON-NLS-1$
        			displayAppLockScreen();
        		}
        	}
        } else if ("com.selnorel.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED".equals(intent.getAction())) { //$NON-NLS-1$
        	String appLockEmailDomains = intent.getStringExtra("app_lock_email_domains"); //$NON-NLS-1$
			Z7Logger.i(TAG, "Received new App Lock domains: " + appLockEmailDomains); //$NON-NLS-1$
        	// Spaces are stripped so that a list like "a.com, b.com" splits on commas into exact
        	// domains for updateAppLockAccounts.
        	appLockEmailDomains = appLockEmailDomains.replaceAll(" ", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
			prefs.putString(SETTING_APP_LOCKED_EMAIL_DOMAINS, appLockEmailDomains).commit();
			updateAppLockAccounts(context);			
        } else if ("com.selnorel.Z7.ACCOUNT_REMOVED".equals(intent.getAction()) //$NON-NLS-1$
        		|| "com.selnorel.Z7.ACCOUNT_ADDED".equals(intent.getAction())) { //$NON-NLS-1$
        	updateAppLockForAccountsChanged(context);
        }
    }
    
    public static void updateAppLockForAccountsChanged(Context context) {
    	updateAppLockAccounts(context);    	
    }

    public static boolean isPasswordValidationRequested(Context context) {
    	return Z7DBSharedPreferenceCache.getUISharedPreferences(context)
    								.getBoolean(SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED, false);
    }
    
    public static boolean isAppLockedEmailAccountPresent(Context context) {
    	return Z7DBSharedPreferenceCache.getUISharedPreferences(context)
    								.getBoolean(SETTING_APP_LOCKED_EMAIL_ACCOUNT_PRESENT, false);    	
    }
    
    /**
     * Takes each account's email, uses the text after its first '@' as the domain, and compares it
     * exactly against the stored comma-separated list. It then compares the result with the
     * previous state: a newly required lock clears any existing password so a new one must be
     * chosen, zero accounts clears the password, and losing the last locked account sets the
     * no-longer-required flag.
     */
    private static void updateAppLockAccounts(Context context) {
    	Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getUISharedPreferences(context);
		String emailDomains = prefs.getString(SETTING_APP_LOCKED_EMAIL_DOMAINS, ""); //$NON-NLS-1$
		
		Z7Logger.i(TAG, "Updating App Lock for domains: " + emailDomains); //$NON-NLS-1$
    	int numberOfAccounts = 0;
		ArrayList<String> requestedAppLocks = new ArrayList<String>();
		Cursor cursor = null;
		try {
			String projection[] = {"account_id", "email"}; //$NON-NLS-1$ //$NON-NLS-2$
			cursor = context.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, projection, null, null, null);
    		if (cursor != null) {
    			numberOfAccounts = cursor.getCount();
    			if (numberOfAccounts > 0 && cursor.moveToFirst()) {
    				do {
    					String emailAddress = cursor.getString(1);
    					Z7Logger.i(TAG, "Testing App Lock for account: " + emailAddress); //$NON-NLS-1$

    					int atSignIndex = emailAddress.indexOf('@');
    					String emailDomain = emailAddress.substring(atSignIndex + 1, emailAddress.length());

    					StringTokenizer tokenizer = new StringTokenizer(emailDomains, ","); //$NON-NLS-1$
    				    while (tokenizer.hasMoreTokens()) {
    				        String domain = tokenizer.nextToken();

    				        //As soon as a match is found there's no need to keep testing to see if it's required.
    				        if (emailDomain.equals(domain)) {
    				        	requestedAppLocks.add(emailAddress);
    				        	break;
    				        }
    				    }   				
    				} while (cursor.moveToNext() && requestedAppLocks.size() == 0);
    			}
    		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Read before it is overwritten below, because the transitions are detected by comparing
		// this old value with the new result.
		boolean accountWithRequiredAppLockPresentBefore = prefs.getBoolean(SETTING_APP_LOCKED_EMAIL_ACCOUNT_PRESENT, false);
		if (requestedAppLocks.size() > 0) {
			if (isAppPasswordPresent(context) && !accountWithRequiredAppLockPresentBefore) {
				//User added an account which requires locking so clear their password and
				//require them to re-select locked application password at the next restart.
				clearAppLockPassword(context);
			}
			prefs.edit().putBoolean(SETTING_APP_LOCKED_EMAIL_ACCOUNT_PRESENT, true).commit();
		} else {
			if (numberOfAccounts == 0) {
				//If the user has no more accounts remove their application password immediately
				clearAppLockPassword(context);
			} else if (accountWithRequiredAppLockPresentBefore) {
				//If the user had an email address that was app locked, but now does not,
				//inform user that app lock is no longer required
				prefs.edit().putBoolean(SETTING_APP_LOCK_NO_LONGER_REQUIRED, true).commit();
				
				// The dialog is shown at once only when an activity is in front; otherwise the
				// persisted flag makes the next resume show it.
				if (lockableActivity != null) {
					showAppLockNoLongerRequiredDialog(lockableActivity);
				}
			}
			prefs.edit().putBoolean(SETTING_APP_LOCKED_EMAIL_ACCOUNT_PRESENT, false).commit();
		}

		Z7Logger.i(TAG, "App lock requested: " + (requestedAppLocks.size() > 0)); //$NON-NLS-1$    	
    }
    
    /**
     * True only when the lock feature is enabled, no password is stored, and a locked-domain
     * account has been recorded.
     */
    public static boolean isAppLockRequiredButNotYetEnabled(Context context) {
    	return isAppLockSupported(context) && !isAppPasswordPresent(context) && isAppLockedEmailAccountPresent(context); 
    }
    
    /**
     * Works through the static lockableActivity, so it must only run after one has been stored.
     * With no password and a lock required it launches selection; otherwise it launches entry.
     */
    private static void displayAppLockScreen() {
    	if (isAppLockRequiredButNotYetEnabled(lockableActivity)) {
    		Z7Logger.i(TAG, "App locked required so requiring password entry."); //$NON-NLS-1$
    		final Intent selectPasswordIntent = new Intent(lockableActivity, AppLockPasswordSelection.class);
			lockableActivity.startActivityForResult(selectPasswordIntent, REQUEST_CODE_DISPLAY_APP_LOCK_PASSWORD_ENTRY);
		} else {
			final Intent enterPasswordIntent = new Intent(lockableActivity, AppLockPasswordEntry.class);
			lockableActivity.startActivityForResult(enterPasswordIntent, REQUEST_CODE_APP_LOCK_REQUIRED);
		}
    }    
	
	public static boolean isAppPasswordPresent(Context context) {
		return Z7DBSharedPreferenceCache.getUISharedPreferences(context).
									getString(PREFERENCE_APP_LOCK_PASSWORD, null) != null;
	}
	
	/**
	 * Hashes the candidate the same way as saveHashedPassword and compares it with the decoded
	 * stored digest; returns false when no password is stored.
	 */
	public static boolean testMatchExistingPassword(Context context, String password) {
		password = createHashedPassword(password);
		return (getHashedAppLockPassword(context) != null) &&
				getHashedAppLockPassword(context).compareTo(password) == 0;
	}
	
	/**
	 * Stores Base64 of the digest string's bytes; getHashedAppLockPassword undoes only the Base64
	 * step, giving back a digest string that can be compared with createHashedPassword output.
	 */
	private static void saveHashedPassword(Context context, String password) {
		final byte[] encoded = Base64.encode(createHashedPassword(password).getBytes());
		Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit().
						putString(PREFERENCE_APP_LOCK_PASSWORD, new String(encoded)).commit();
	}
	
	private static String getHashedAppLockPassword(Context context) {
		String encoded = Z7DBSharedPreferenceCache.getUISharedPreferences(context).
					getString(PREFERENCE_APP_LOCK_PASSWORD, null);
		if (encoded != null) {
			byte[] decoded = Base64.decode(encoded.getBytes());
			return new String(decoded);
		} else {
			return null;
		}
	}
	
	public static void clearAppLockPassword(Context context) {
		Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit().
									remove(PREFERENCE_APP_LOCK_PASSWORD).commit();
	}
	
	/**
	 * Records now as the last usage and clears the validation flag, which unlocks, so callers
	 * avoid it while a lock is pending. It then makes sure a timeout is scheduled.
	 */
	public static void restartAppLockTimer(Context context) {
		if (isAppPasswordPresent(context)) {
			Z7DBPrefsEditor edit = Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit();
			edit.putLong(SETTING_LAST_APP_USAGE_TIME, System.currentTimeMillis());
			edit.putBoolean(SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED, false).commit();
			final long allowedInactivityTime = getAllowedInactivityTime(context);
			startTimeoutHandler(context, allowedInactivityTime);
		}
	}
	
	/**
	 * If a timeout is already posted this does nothing, and that timeout keeps its original delay.
	 * The runnable recomputes the remaining time from the stored usage time, so later restarts are
	 * still honoured. Example: limit 300000 ms, usage updated 100000 ms after posting; at 300000
	 * the new delay is 100000 + 300000 - 300000 = 100000, and the timeout is posted again.
	 */
	private static void startTimeoutHandler(final Context context, final long delay) {
		if (appLockTimeoutHandler == null) {
			appLockTimeoutHandler = new Handler();
			appLockTimeoutHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Cleared before the check so that the rescheduling call below can post a
					// fresh runnable.
					appLockTimeoutHandler = null;

					// With no activity in front nothing happens here; the elapsed-time check in
					// lockActivityIfRequired catches the timeout on the next resume.
					if (lockableActivity != null && isAppPasswordPresent(lockableActivity)) {
						Z7DBSharedPreferences prefs = Z7DBSharedPreferenceCache.getUISharedPreferences(context);
						long lastAppUsageTime = prefs.getLong(SETTING_LAST_APP_USAGE_TIME, -1);
						long allowedInactivityTime = getAllowedInactivityTime(lockableActivity);

						final long newDelay = ((lastAppUsageTime + allowedInactivityTime) - System.currentTimeMillis());
						if (newDelay <= 0) {
							Z7Logger.i(TAG, "App locked due to timeout."); //$NON-NLS-1$
							prefs.edit().putBoolean(SETTING_APP_LOCK_PASSWORD_VALIDATION_REQUESTED, true).commit();
							displayAppLockScreen();
						} else {
							startTimeoutHandler(context, newDelay);
						}
					}
				}
			}, delay);
		}
	}
	
	/**
	 * Reads the delay in minutes from resources; zero or negative is replaced by a fixed large
	 * minute count, so it never means "lock immediately". Example: 5 minutes gives 5 * 60 * 1000 =
	 * 300000 ms.
	 */
	private static long getAllowedInactivityTime(Context context) {
		long timeoutMinutes = 0;
		timeoutMinutes = context.getResources().getInteger(R.integer.settings_client_lock_delay);
		if (timeoutMinutes <= 0) {
			timeoutMinutes = 525600000L;
		}

		//timeoutMinutes is in minutes so convert it to ms
		return (timeoutMinutes * 60L * 1000L);
	}	
	
	/**
	 * The feature is on only when the resource value is exactly 1.
	 */
	public static boolean isAppLockSupported(Context context) {
		return (context.getResources().getInteger(R.integer.settings_client_app_lock_supported) == 1);
	}
	
	/**
	 * Validates the new password satisfies all requirement for a valid password. Displays error messages as necessary.
	 */
	public static boolean validateAndSavePassword(Context context, String password, String repeatPassword) {
		return validateAndSavePassword(context, password, repeatPassword, true);
	}
	
	/**
	 * When the rules apply, they are checked in order: minimum length, then digit count, then
	 * ASCII letter count, and only the first failure is reported. The repeat match is checked only
	 * when these pass or are skipped. On success the hash is saved and the timer restarted, which
	 * also clears any pending validation. Example with length 6, 1 digit and 1 letter: "abcdef"
	 * fails the digit rule, and "abc123" with repeat "abc124" fails the match.
	 */
	public static boolean validateAndSavePassword(Context context, String password, String repeatPassword, boolean validateAtLeastOneAppLocKedAccountExists) {
		String error = null;
		
		//password rules are only enforced when an app locked account exists, unless that check is skipped
		if (validateAtLeastOneAppLocKedAccountExists && !AppLock.isAppLockedEmailAccountPresent(context)) {
			error = null;
		} else {
			final int minPasswordLength = context.getResources().getInteger(R.integer.settings_client_password_min_length);
			if (password.length() < minPasswordLength) {
				error = context.getResources().getString(R.string.lockplugin_error_invalid_password_min_length);
				// The "{0}" placeholder in the resource string receives the required length.
				error = error.replace("{0}", minPasswordLength + ""); //$NON-NLS-1$
			} else {
				final String justNumbers = password.replaceAll("[^0-9]", ""); //$NON-NLS-1$ //$NON-NLS-2$
				final int numbersFound = justNumbers.length();
				
				final String justLetters = password.replaceAll("[^a-zA-Z]", ""); //$NON-NLS-1$ //$NON-NLS-2$
				final int lettersFound = justLetters.length();

				final int minNumbersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_numerals_required);
				final int minLettersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_letters_required);
				if (numbersFound < minNumbersRequired) {
					String numberSuggestion;
					// Singular wording for exactly one; the plural string gets the count put into
					// its placeholder, and that suggestion is then put into the error message.
					if (minNumbersRequired == 1) {
						numberSuggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_number);
					} else {
						numberSuggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_numbers);
						numberSuggestion = numberSuggestion.replace("{0}", minNumbersRequired + ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					error = context.getResources().getString(R.string.lockplugin_error_minimum_numerals_required);
					error = error.replace("{0}", numberSuggestion); //$NON-NLS-1$
				} else if (minLettersRequired > lettersFound) {
					String letterSuggestion;
					if (minLettersRequired == 1) {
						letterSuggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letter);
					} else {
						letterSuggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letters);
						letterSuggestion = letterSuggestion.replace("{0}", minLettersRequired + ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					error = context.getResources().getString(R.string.lockplugin_error_minimum_letters_required);
					error = error.replace("{0}", letterSuggestion); //$NON-NLS-1$
				}
			}
		}
		// Skipped when a rule already failed, so the user sees one message per attempt.
		if (error == null && 
				password.compareTo(repeatPassword) != 0) {
			error = context.getResources().getString(R.string.lockplugin_error_repeat_password_doesnt_match);
		} 
		if (error != null) {
			showInvalidPasswordDialog(context, error);
		} else {
			saveHashedPassword(context, password);
			restartAppLockTimer(context);
			return true;
		}		
		return false;
	}
	
	private static void showInvalidPasswordDialog(Context context, String error) {
        new CustomAlertDialog.Builder(context)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(error)
        .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create().show();		
	}
	
	/**
	 * Returns the raw SHA-1 bytes turned into a String with the platform default charset. Any
	 * failure, such as the algorithm or encoding being unavailable, is rethrown as
	 * IllegalArgumentException.
	 */
	private static String createHashedPassword(String password) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
			sha1.reset();
			byte[] digest = sha1.digest(password.getBytes("UTF-8")); //$NON-NLS-1$
			return new String(digest);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Unable to encrypt password so quitting app."); //$NON-NLS-1$
		}
	}

	/**
	 * Every way out of the dialog (either button or cancel) calls finalizeAppLockNoLongerRequired,
	 * so the password and flag are cleared whichever one the user picks; the preferences button
	 * also opens general preferences.
	 */
	private static void showAppLockNoLongerRequiredDialog(final Activity activity) {
        new CustomAlertDialog.Builder(activity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.lockplugin_no_longer_required_dialog_title)
        .setMessage(activity.getString(R.string.lockplugin_no_longer_required_dialog_message))
        .setPositiveButton(R.string.button_general_preferences, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finalizeAppLockNoLongerRequired(activity);
				
            	Intent intent = new Intent(activity, GeneralPreferencesActivity.class);
            	activity.startActivity(intent);
            }
        })
        .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finalizeAppLockNoLongerRequired(activity);
            }
        })
   		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
		        finalizeAppLockNoLongerRequired(activity);
			}
		})
        .create().show();
	}
	
	/**
	 * Clearing the flag stops lockActivityIfRequired from showing the dialog again, and removing
	 * the password stops further lock checks.
	 */
	private static void finalizeAppLockNoLongerRequired(Context context) {
		AppLock.clearAppLockPassword(context);
		Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit().putBoolean(AppLock.SETTING_APP_LOCK_NO_LONGER_REQUIRED, false).commit();
	}
}
