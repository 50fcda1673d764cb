package com.pelvitec.Z7.service.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.pim.Z7CalendarContent;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Tests whether calendar sync can be used for a given account type.
 */
class CalendarAvailabilityTester {
    private static final String TAG = "CalendarAvailabilityTester";

    private Context m_context;
    private final AccountManager m_accountManager;
    private Handler m_handler;
    // dummy account 1&2
    private final Account testAccount1, testAccount2;

    // status helpers for waiting for account add/remove events
    private CountDownLatch addLatch, removeLatch;

    // result of the last attempt to add account 2
    private boolean secondAccountAdded;

    private Uri testCalendarUri, testEventUri;

    /**
     * Constructor
     * 
     * @param accountType
     *            account type to check for calendar availability
     */
    CalendarAvailabilityTester(String accountType, Context context) {
        this.m_context = context;
        // Both dummy accounts use the tested type, so the round trip exercises that type's
        // cleanup.
        testAccount1 = new Account("__test_acc_1", accountType);
        testAccount2 = new Account("__test_acc_2", accountType);
        m_accountManager = AccountManager.get(m_context);
        // Each latch opens once; a tester instance therefore supports a single run of the account
        // test.
        addLatch = new CountDownLatch(1);
        removeLatch = new CountDownLatch(1);
    }

    /**
     * execute the calendar availability test.
     * 
     * Tests performed: 1. attempt to get cursor pointing to deleted events, to
     * check if CAL provider is installed and API exists 2. If FROYO or above
     * (i.e. SDK version doing the CP cleanup correctly) => consider this a pass
     * 3. If older SDK (i.e. CP cleanup not 100% reliable) => perform account
     * removal/add test to check if test events persist
     * 
     * @return true if calendar available, false otherwise
     */
    public boolean test() {
        // A missing or failing provider ends the test here. The account round trip runs only
        // before FROYO, and only after this check passed.
        boolean calAvailable = hasAccessToDeletedEvents();

        if (!Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE && calAvailable) {
            // at this point we believe there is a calendar available, but
            // cleanup is not reliable (i.e. user settings/events can persist
            // after account removal)
            // thus, we need a proper decision if it is really safe to store any
            // data in calendar
            Z7Logger
                    .v(TAG, "executing calendar sync test...");
            calAvailable = testEventPersistenceThroughAccountChanges();
        } else {
            Z7Logger.v(TAG, "calendar sync test execution not required (FROYO+)");
        }

        return calAvailable;
    }

    /**
     * check if the device includes calendar provider with sync capability
     * 
     * @return true if sync available, false otherwise
     */
    public boolean hasAccessToDeletedEvents() {
        Cursor c = null;

        // FROYO and above query the sync-adapter events URI; older platforms query the
        // deleted-events URI.
        final Uri contentUri = Z7ClientCalendarSyncDataStore
                .addSyncAdapterUriParameter((Z7CalendarContent.IS_SDK_VERSION_FROYO_OR_ABOVE ? Z7CalendarContent.Events.CONTENT_URI
                        : Z7CalendarContent.Events.PRE_FROYO_DELETED_CONTENT_URI));

        try {
            // The empty projection is enough because only whether the query resolves matters. Any
            // exception or a null cursor counts as no calendar sync.
            c = m_context.getContentResolver().query(contentUri,
                    new String[] {}, null, null, null);
            return (c != null);
        } catch (Exception e) {
            Z7Logger.i(TAG, "The device does not support calendar sync", e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * test event persistence through account changes for older platforms, where
     * we don't know if the build-in cleanup actually works
     * 
     * method: (1) create account 1,calendar,event (2) create account 2 (3) test
     * if account 2 was created successfully (4) remove account 2 (5) test if
     * account 2 was deleted successfully (6) test if event of account 1 was
     * kept
     * 
     * @return true if test event persists, false otherwise
     */
    private boolean testEventPersistenceThroughAccountChanges() {
        // setup handler thread
        setupEventPersistenceTest();

        // add account 1
        addFirstTestAccount();

        // On every exit after account 1 was added, including early returns, the outer finally
        // removes account 1 and stops the handler thread.
        try {
            try {
                // add test calendar to account 1
                addTestCalendarForFirstAccount();

                // add test event to account 1
                addTestEventForFirstAccount();
            } catch (Exception e) {
                Z7Logger
                        .w(TAG,
                                "Interrupted while adding calendar/event for first account", e);
                return false;
            }

            // add listener for account add
            addListenerForAccountAdd();

            // add account 2
            addSecondTestAccount();
            if (!secondAccountAdded) {
                Z7Logger.w(TAG, "Could not add second test account");
                removeListenerForAccountAdd();
                return false;
            }

            // wait for test account 2 add (latch is counted down in
            // 'listenerForAccountAdd')
            try {
                // The listener was registered before account 2 was added, so the update cannot be
                // missed. The await has no timeout and returns only when the listener fires or the
                // thread is interrupted.
                blockUntilAccountAdded();
            } catch (InterruptedException e) {
                Z7Logger
                        .w(TAG, "Interrupted while waiting for account add", e);
                // Undo the add so account 2 is not left behind when giving up.
                removeSecondTestAccount();
                return false;
            } finally {
                // Unregister on every path so the add listener does not stay attached during the
                // removal phase.
                removeListenerForAccountAdd();
            }

            // add listener for account remove
            addListenerForAccountRemove();

            // remove account 2
            removeSecondTestAccount();

            // wait for test account 2 remove (latch is counted down in
            // 'listenerForAccountRemove')
            try {
                // Released by the first account update whose list no longer contains account 2.
                blockUntilAccountRemoved();
            } catch (InterruptedException e) {
                Z7Logger.w(TAG,
                        "Interrupted while waiting for account remove", e);
                return false;
            } finally {
                removeListenerForAccountRemove();
            }

            // check if test event still exist (i.e. is not removed as calendar
            // provider claims)
            return checkIfTestEventExists();
        } finally {
            // remove account 1
            removeFirstTestAccount();

            // cleanup
            cleanupEventPersistenceTest();
        }
    }

    /**
     * HandlerThread (with Looper) is required for both add/remove account
     * listeners, otherwise events don't get triggered
     */
    private void setupEventPersistenceTest() {
        // Listener callbacks are delivered on this thread's looper. Delivering them to the thread
        // that waits on the latch could never release it.
        HandlerThread ht = new HandlerThread("CalTst");
        ht.start();
        m_handler = new Handler(ht.getLooper());
    }

    /**
     * cleanup resources required for this test
     */
    private void cleanupEventPersistenceTest() {
        // Quitting the looper lets the HandlerThread finish.
        m_handler.getLooper().quit();
    }

    /**
     * ask content providers if the test event still exists
     * 
     * @return true if it does, false otherwise
     */
    private boolean checkIfTestEventExists() {
        boolean eventExists = false;

        Cursor c = m_context.getContentResolver().query(testEventUri, new String[] {}, null, null, null);

        try {
            if (c != null) {
                // Exactly one matching row counts as the event surviving; a null cursor counts as
                // removed.
                eventExists = c.getCount() == 1 ? true : false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return eventExists;
    }

    /**
     * add first test account
     */
    private void addFirstTestAccount() {
        m_accountManager.addAccountExplicitly(testAccount1, null, null);
    }

    /**
     * remove first test account
     */
    private void removeFirstTestAccount() {
        m_accountManager.removeAccount(testAccount1, null, null);
    }

    private void addSecondTestAccount() {
        secondAccountAdded = m_accountManager.addAccountExplicitly(testAccount2, null, null);
    }

    private void removeSecondTestAccount() {
        m_accountManager.removeAccount(testAccount2, null, null);
    }

    /**
     * listener for account add callbacks
     */
    OnAccountsUpdateListener listenerForAccountAdd = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // Registered with updateImmediately false, so only changes after registration are
            // reported. Any update that lists account 2 releases the waiting thread.
            boolean foundAccountInList = Arrays.asList(accounts).contains(
                    testAccount2);

            if (foundAccountInList) {
                onTestAccountAdded();
            }
        }
    };

    /**
     * listener for account remove callbacks
     */
    OnAccountsUpdateListener listenerForAccountRemove = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            boolean foundAccountInList = Arrays.asList(accounts).contains(
                    testAccount2);

            // Any update that no longer lists account 2 releases the waiting thread.
            if (!foundAccountInList) {
                onTestAccountRemoved();
            }
        }
    };

    /**
     * register listener for account add
     */
    protected void addListenerForAccountAdd() {
        m_accountManager.addOnAccountsUpdatedListener(listenerForAccountAdd,
                m_handler, false);
    }

    /**
     * remove listener for account add
     */
    protected void removeListenerForAccountAdd() {
        m_accountManager.removeOnAccountsUpdatedListener(listenerForAccountAdd);
    }

    /**
     * register listener for account removals
     */
    protected void addListenerForAccountRemove() {
        m_accountManager.addOnAccountsUpdatedListener(listenerForAccountRemove,
                m_handler, false);
    }

    /**
     * remove listener for account remove
     */
    protected void removeListenerForAccountRemove() {
        m_accountManager
                .removeOnAccountsUpdatedListener(listenerForAccountRemove);
    }

    /**
     * create test event in test calendar
     */
    private void addTestEventForFirstAccount() {
        Uri eventUri = Z7ClientCalendarSyncDataStore.addSyncAdapterUriParameter(Z7CalendarContent.Events.CONTENT_URI);
        ContentValues eventValues = new ContentValues();
        eventValues.put(Z7CalendarContent.Events._SYNC_ACCOUNT,
                testAccount1.name);
        eventValues.put(Z7CalendarContent.Events._SYNC_ACCOUNT_TYPE,
                testAccount1.type);
        // Requires addTestCalendarForFirstAccount to have run first; parseId reads the calendar
        // row id from its inserted URI.
        eventValues.put("calendar_id",
                ContentUris.parseId(testCalendarUri));
        // Starts now and lasts one minute, since PT1M is an RFC 2445 duration.
        eventValues.put("dtstart", (new Date()).getTime());
        eventValues.put("duration", "PT1M");
        eventValues.put("hasAlarm", 0);
        eventValues.put("hasExtendedProperties", 0);
        eventValues.put("allDay", 0);
        eventValues.put(Z7CalendarContent.Events._SYNC_DIRTY, 0);
        eventValues.put("_sync_id", "1");
        eventValues.put("title", "testEvent");

        testEventUri = m_context.getContentResolver().insert(eventUri, eventValues);

        Z7Logger.v(TAG, "event created: " + testEventUri);
    }

    /**
     * create test calendar
     */
    private void addTestCalendarForFirstAccount() {
        final Uri calendarUri = Z7ClientCalendarSyncDataStore.addSyncAdapterUriParameter(Z7CalendarContent.Calendars.CONTENT_URI);
        final ContentValues calendarValues = new ContentValues();

        // The hidden column is written only below Honeycomb.
        if (!Z7CalendarContent.IS_SDK_VERSION_HONEYCOMB_OR_ABOVE) {
            calendarValues.put("hidden", 1);
        }
        calendarValues.put(Z7CalendarContent.Calendars.ACCESS_LEVEL, 700);
        calendarValues.put(Z7CalendarContent.Calendars.DISPLAY_NAME, "__test_calendar");
        calendarValues.put("name", "__test_calendar");
        calendarValues.put(Z7CalendarContent.Calendars.SELECTED, 0);
        calendarValues.put(Z7CalendarContent.Calendars._SYNC_ACCOUNT, testAccount1.name);
        calendarValues.put(Z7CalendarContent.Calendars._SYNC_ACCOUNT_TYPE, testAccount1.type);

        testCalendarUri = m_context.getContentResolver().insert(calendarUri, calendarValues);

        Z7Logger.v(TAG, "calendar created: " + testCalendarUri);
    }

    /**
     * block current thread if test account not added already - continue
     * execution otherwise
     * 
     * @throws InterruptedException
     */
    private void blockUntilAccountAdded() throws InterruptedException {
        addLatch.await();
    }

    /**
     * test account has been added, resume other thread
     */
    private void onTestAccountAdded() {
        addLatch.countDown();
    }

    /**
     * block until test account has been removed
     * 
     * @throws InterruptedException
     */
    private void blockUntilAccountRemoved() throws InterruptedException {
        removeLatch.await();
    }

    /**
     * test account has been removed, execution can be continued
     * 
     */
    private void onTestAccountRemoved() {
        removeLatch.countDown();
    }
}
