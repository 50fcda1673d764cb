/*
 * After an account is provisioned, offers to turn on automatic contacts and calendar sync for its
 * native Android account. onCreate reads the "account_id" and "msn" extras, shows the waiting
 * layout and looks up the account; with no account it finishes at once with RESULT_OK. The PIM
 * service is asked for its state asynchronously. If neither service can sync the screen finishes
 * OK; otherwise showRealUi builds the checkbox rows. All clicks go to onClick. Next posts the sync
 * changes as a background action and finishes right away, and the rows toggle their checkboxes,
 * with an extra dialog for MSN accounts turning contacts on.
 */
package com.pelvitec.Z7.app.provisioning;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.pim.PIMServiceState;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvSelectServices extends ProvActivity implements View.OnClickListener {

    private static final String TAG = "ProvSelectServices";
    /**
     * Margin in pixels around a row within which a moving finger still counts as inside it. With a
     * measured width of 300, x counts as inside between -25 and 325.
     */
    private static final int    dispersion_width = 25;   //for checkboxes color change via touch/focus
    /**
     * Stays 0 when the "account_id" extra is absent.
     */
    private int                 mAccountId = 0;
    private CheckBox            mSyncContacts;
    private CheckBox            mSyncCalendar;
    private Account             mAccount;
    /**
     * Taken from the "msn" extra; it changes contact toggling and the Next action.
     */
    private boolean             isMSN = false;
    private Button              mNextButton = null;
    private LinearLayout        mContacs_sync_container = null;
    private LinearLayout        mCalendar_sync_container = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountId = getIntent().getIntExtra("account_id", 0);
        isMSN = getIntent().getBooleanExtra("msn", false);
        // Shown while the service state query below is pending; showRealUi replaces it.
        setContentView(R.layout.prov_wait);
        mAccount = Utility.getNativeAccount(this, mApi, mAccountId);
        // No native account means nothing to sync; RESULT_OK lets the caller go on as if this step
        // succeeded.
        if (mAccount == null) {
            Z7Logger.w(TAG, "Native account not found. Skipping selecting services.");
            setResult(RESULT_OK);
            finish();
            return;
        }
        
        checkIfServicesAvailable();
    }

    private void checkIfServicesAvailable() {
        // Wrapped below so onComplete runs on mHandler's looper, where the layout and finish calls
        // are made.
        ServiceCallback<PIMServiceState> cb = new ServiceCallback<PIMServiceState>() {

            @Override
            public void onComplete(PIMServiceState result) {
                boolean contactsAvailable = result.isContactSyncAvailable();
                boolean calendarAvailable = result.isCalendarSyncAvailable();
                // Availability decides which rows are shown; if both are false the screen never
                // leaves the waiting layout.
                if (contactsAvailable || calendarAvailable) {
                    // Service(s) available: show UI
                    showRealUi(contactsAvailable, calendarAvailable);
                } else {
                    // No service is available: finish whole process
                    setResult(RESULT_OK);
                    finish();
                }
            }
            
        };
        // Binding to the handler's looper keeps the callback off the service's own thread.
        InHandlerServiceCallback<PIMServiceState> inHandlerCb = new InHandlerServiceCallback<PIMServiceState>(mHandler.getLooper(), cb);
        PIMService service = mApi.getPIMService(mAccountId);
        // Asynchronous: onCreate returns before the state arrives.
        service.getServiceStates(inHandlerCb);
    }

    /**
     * calendarAvailable is a boxed Boolean that is unboxed in the visibility check below.
     */
    private void showRealUi(final boolean contactsAvailable, final Boolean calendarAvailable) {
        setContentView(R.layout.prov_select_services);
        
        View calendarFrame = findViewById(R.id.calendar_frame);
        calendarFrame.setVisibility(calendarAvailable ? View.VISIBLE : View.GONE);
        View contactFrame = findViewById(R.id.contact_frame);
        contactFrame.setVisibility(contactsAvailable ? View.VISIBLE : View.GONE);
        mSyncContacts = (CheckBox) findViewById(R.id.checkbox_sync_contacts);
        mSyncCalendar = (CheckBox) findViewById(R.id.checkbox_sync_calendar);
        
        // Starting check states come from boolean resources, whether or not each row is visible.
        mSyncContacts.setChecked(getResources().getBoolean(R.bool.check_sync_contacts));
        mSyncCalendar.setChecked(getResources().getBoolean(R.bool.check_sync_calendar));

        mSyncContacts.setOnClickListener(this);
        mSyncCalendar.setOnClickListener(this);
        
        mNextButton = ((Button) findViewById(R.id.next_button));
        mNextButton.setOnClickListener(this);

        mContacs_sync_container = ((LinearLayout) findViewById(R.id.contacs_sync_container));
        // Only a visible contacts row takes the starting focus. With focusable-in-touch-mode off,
        // touching it does not move focus; focus comes from keys.
        if (mContacs_sync_container != null && mContacs_sync_container.getVisibility() == View.VISIBLE) {
            mContacs_sync_container.setFocusable(true);
            mContacs_sync_container.setFocusableInTouchMode(false);
            mContacs_sync_container.requestFocus();
        }
        
        // Focus tints the row label: color2 when focused, color1 otherwise.
        mContacs_sync_container.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView syncContactsText = (TextView) findViewById(R.id.contacts_check_sync);
                syncContactsText.setTextColor(hasFocus?getResources().getColor(R.color.color2):getResources().getColor(R.color.color1));
            }
            
        });
        
        // A row click reaches onClick, which toggles the contacts checkbox.
        mContacs_sync_container.setOnClickListener(this);
        
        // Tints the label while touched: color2 on down, color1 on up, and on move color2 only
        // while the last pointer stays within the margin. Returning false leaves the event
        // unconsumed, so the row's click still happens.
        mContacs_sync_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView syncContactsText = (TextView) findViewById(R.id.contacts_check_sync);
                int resColor = getResources().getColor(R.color.color1);
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resColor = getResources().getColor(R.color.color2);
                        break;
                    case MotionEvent.ACTION_UP:
                        resColor = getResources().getColor(R.color.color1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //take the last finger pointer and verify if it is inside the container (with a margin)
                        int this_point = event.getPointerCount() - 1;
                        float x = event.getX(this_point);
                        float y = event.getY(this_point);
                        // For example, with a measured width of 400, x = 410 is under 425 and
                        // counts as inside, while x = 430 counts as outside.
                        if (x > -dispersion_width && x < v.getMeasuredWidth() + dispersion_width && y > -dispersion_width && y < v.getMeasuredHeight() + dispersion_width) {
                            resColor = getResources().getColor(R.color.color2);
                        } else {
                            resColor = getResources().getColor(R.color.color1);
                        }
                        break;
                }
                syncContactsText.setTextColor(resColor);
                return false;
            }
        });
        
        // Same tinting as the contacts row, but this row gets no starting focus and keeps its
        // layout focus settings.
        mCalendar_sync_container= ((LinearLayout) findViewById(R.id.calendar_sync_container));
        mCalendar_sync_container.setOnClickListener(this);
        
        mCalendar_sync_container.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView syncCalendarText = (TextView) findViewById(R.id.calendar_check_sync);
                syncCalendarText.setTextColor(hasFocus?getResources().getColor(R.color.color2):getResources().getColor(R.color.color1));
            }
            
        });
        
        mCalendar_sync_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView syncCalendarText = (TextView) findViewById(R.id.calendar_check_sync);
                int resColor = getResources().getColor(R.color.color1);
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resColor = getResources().getColor(R.color.color2);
                        break;
                    case MotionEvent.ACTION_UP:
                        resColor = getResources().getColor(R.color.color1);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //take the last finger pointer and verify if it is inside the container (with a margin)
                        int this_point = event.getPointerCount() - 1;
                        float x = event.getX(this_point);
                        float y = event.getY(this_point);
                        if (x > -dispersion_width && x < v.getMeasuredWidth() + dispersion_width && y > -dispersion_width && y < v.getMeasuredHeight() + dispersion_width) {
                            resColor = getResources().getColor(R.color.color2);
                        } else {
                            resColor = getResources().getColor(R.color.color1);
                        }
                        break;
                }
                syncCalendarText.setTextColor(resColor);
                return false;
            }
        });
        
    }

    public void onClick(View v) {
        // Read before branching so the posted runnable uses the states at the moment Next was
        // pressed, even after the activity finishes.
        final boolean activateContactSync = mSyncContacts.isChecked();
        final boolean activateCalendarSync = mSyncCalendar.isChecked();
        
        if (v == mNextButton) {
            // Uses the captured flags together with the mAccount and isMSN fields; it runs after
            // finish() has been called below.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    if (activateContactSync) {
                        if(isMSN) {
                            mApi.getAccount(mAccountId).savePassword(null, null, null); //empty password
                        }
                        Z7Logger.i(TAG, "Enabling automatic contact sync for account " + mAccount);
                        // Marks the account to sync automatically with the contacts provider's
                        // authority.
                        ContentResolver.setSyncAutomatically(mAccount, ContactsContract.AUTHORITY, true);
                    }
                    if (activateCalendarSync) {
                        Z7Logger.i(TAG, "Enabling automatic calendar sync for account " + mAccount);
                        // SDK 8 and later use "com.android.calendar" as the calendar authority;
                        // older versions use "calendar".
                        ContentResolver.setSyncAutomatically(mAccount, Build.VERSION.SDK_INT >= 8 ? "com.android.calendar" : "calendar", true);
                    }
                }
            };
            // Posted with a fixed key, so the sync changes are handed to the UI action handler
            // rather than run inline.
            getUIActionHandler().postUniqueAction(r, "provSelectServices.activeService");
            
            // Finishes without waiting for the posted action.
            setResult(RESULT_OK);
            finish();
        } else
            if (v == mContacs_sync_container) {
                // Before the toggle, unchecked means the row click is turning contacts on; for MSN
                // that shows dialog 29 first.
                if (!mSyncContacts.isChecked() && isMSN) {
                    showDialog(29);
                }
                mSyncContacts.setChecked(!mSyncContacts.isChecked());        
                // The checkbox itself was not clicked, so its click accessibility event is sent by
                // hand.
                mSyncContacts.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);

            } else
                if (v == mSyncContacts) {
                    // A CheckBox changes its state before its click listener runs, so checked here
                    // means it was just turned on, the same case as the row branch above.
                    if (mSyncContacts.isChecked() && isMSN) {
                        showDialog(29);
                    }
                }
                else
                    if (v == mCalendar_sync_container) {
                        // Calendar row toggle; unlike contacts, MSN accounts get no dialog.
                        mSyncCalendar.setChecked(!mSyncCalendar.isChecked());        
                        mSyncCalendar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                    }
    }
}
