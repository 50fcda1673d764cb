/*
 * Shows one account's status screen. onCreate reads the account id, name, scope and ISP id from
 * the launching intent, sets the icon and labels, and wires the hide button to close the screen.
 * Each onResume reloads the account status and asks the PIM service for its service states. The
 * answer goes to updateAccountStatus, which picks the status icon and then shows an
 * expired-subscription note, a relogin note, or one line for each available mail, contacts or
 * calendar service. Each service line is built from its enabled and error flags plus a percentage
 * text that depends on the bits kept in m_syncingServices.
 */
package com.pelvitec.Z7.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.pim.PIMService;
import com.pelvitec.Z7.api.pim.PIMServiceState;
import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;
import com.pelvitec.Z7.shared.ANSharedConstants;
import com.pelvitec.Z7.shared.Z7Logger;

public class AccountDetailsActivity extends Z7AppBaseActivity {

    public static final String     KEY_AUTOHIDE    = "autohide";

    private static final String TAG                 = "AccountDetailsActivity";
    /**
     * Each service has its own bit, so the three can be OR'd together into m_syncingServices and
     * tested one at a time.
     */
    private static final int    SERVICE_MAIL        = 1;
    private static final int    SERVICE_CONTACTS    = 2;
    private static final int    SERVICE_CALENDAR    = 4;

    private String              m_accountName;
    /**
     * Must be nonzero: the account_id extra defaults to 0, and onCreate throws on that value.
     */
    private int                 m_accountId;
    private int                 m_iconId;
    private boolean             m_isAutoHide;
    /**
     * Scope from the intent: 5 selects the IM icon set, and any other value selects the email icon
     * set.
     */
    private int                 m_accountScope    = 0;
    private boolean             m_isSyncCompleted;
    /**
     * flag of sync-ing services:
     * 
     * 0 - no service is sync-ing.
     * 
     * or of these bits:
     * 
     * 1 - to sync/sync mails
     * 
     * 2 - to sync/sync contact list
     * 
     * 4 - to sync/sync calendars.
     * 
     * 7 - all above.
     */
    private int                 m_syncingServices = 0;

    /** 
     * Account status, needed mainly for discovering 
     * if subscription expired 
     */
    private byte                m_accountStatus;
   
    
    @Override
    public void onCreate(Bundle icicle) {
        // Window features must be requested before any content is set (the base class sets some).
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        
        m_accountId = getIntent().getIntExtra("account_id", 0);
        m_accountName = getIntent().getStringExtra("name");
        m_isAutoHide = getIntent().getBooleanExtra(KEY_AUTOHIDE, false);
        m_accountScope = getIntent().getIntExtra("scope", 0);
        // scope 5 is an instant messaging account
        if (m_accountScope == 5) {
            m_iconId = mResourceHelper.getImIspImage(getIntent().getStringExtra("name_id"));
        }
        else {
            m_iconId = mResourceHelper.getEmailIspImage(getIntent().getStringExtra("name_id"));
        }

        // The check runs after the icon lookup but before setContentView, so a missing id fails
        // before any layout is inflated.
        if (m_accountId == 0) {
            throw new IllegalArgumentException("AccountDetailsActivity must be called with an account_id extra");
        }
        setContentView(R.layout.account_status_details);

        ImageView iv = (ImageView) findViewById(R.id.acc_icon);
        iv.setImageResource(m_iconId);

        /* Add account name */
        TextView tv = (TextView) findViewById(R.id.acc_nickname);
        tv.setText(m_accountName);

        /* Services */
        TextView tvEmail = (TextView) findViewById(R.id.text_email);
        TextView tvContacts = (TextView) findViewById(R.id.text_contacts);
        TextView tvCalendar = (TextView) findViewById(R.id.text_calendar);

        tvEmail.setText(R.string.menu_item_email);
        tvContacts.setText(R.string.menu_item_contacts);
        tvCalendar.setText(R.string.menu_item_calendar);

        /* Hide button */
        Button button = (Button)findViewById(R.id.button_hide);
        // Hiding only finishes this activity; no account state is changed.
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });
        
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        // A missing account adapter yields status 0, which takes the per-service branch in
        // updateAccountStatus.
        ClientAccountAdapter account = ClientAccountManager.getAccountAdapter(m_accountId, this);
        m_accountStatus = account == null ? 0 : account.getStatus();
        // The states arrive through a callback built with mHandler's looper. updateAccountStatus
        // changes views, so it has to run on the thread that owns them.
        final PIMService pimService = mApi.getPIMService(m_accountId);
        pimService.getServiceStates(new InHandlerServiceCallback<PIMServiceState>(mHandler.getLooper(),new ServiceCallback<PIMServiceState>() {

            public void onComplete(PIMServiceState state) {
                AccountDetailsActivity.this.updateAccountStatus(state);
            }            
        }));

    }    

    /**
     * Runs each time fresh service states arrive. It first hides every service line and the
     * expired text, then shows only what the current status calls for. The result is always false.
     */
    public boolean updateAccountStatus(PIMServiceState serviceState) {
    
        // status 6: subscription expired
        if (m_accountStatus == 6 &&
        		SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this)) {
            Z7Logger.d(TAG, "Subscription expired");
            final Button reactivateButton = (Button) findViewById(R.id.button_renew_subscription);
            reactivateButton.setVisibility(View.VISIBLE);
            reactivateButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(AccountDetailsActivity.this, ProvSubscriptionRenewal.class);
                    
                    startActivity(intent);
                }
            });
            
        }

        ImageView iv = (ImageView) findViewById(R.id.icon_acc_status);
        Utility.DisconnectedReason disconnReason = Utility.getDisconnectedReason(this, mApi, m_accountId);
        // The status icon follows the disconnected reason computed for this account, not
        // m_accountStatus.
        iv.setImageResource(ResourceHelper.getAccountStatusIcon(disconnReason));

        
        View emailView = findViewById(R.id.line_email);
        View contactsView = findViewById(R.id.line_contacts);
        View calendarView = findViewById(R.id.line_calendar);

        // Hiding everything first means a repeated refresh never leaves a line from an earlier
        // status visible.
        contactsView.setVisibility(View.GONE);
        calendarView.setVisibility(View.GONE);
        emailView.setVisibility(View.GONE);
        findViewById(R.id.account_expired).setVisibility(View.GONE);

        if (m_accountStatus == 6) {
            TextView emailStatus = (TextView)findViewById(R.id.account_expired);
            emailStatus.setText(getString(R.string.settings_status_details_subscription_expired));
            emailStatus.setVisibility(View.VISIBLE);            
        } 
        else if (m_accountStatus == ANSharedConstants.ACCOUNT_STATUS_REQUIRES_RELOGIN) {
            // status 4: relogin required
            TextView emailStatus = (TextView)findViewById(R.id.account_expired);
            // Example: with account name "Work", each "{0}" in the relogin string becomes "Work".
            emailStatus.setText(getString(R.string.relogin_required).replace("{0}", m_accountName));
            emailStatus.setVisibility(View.VISIBLE);            
        } 
        else {
            // Each entry is -1, so every service gets a negative percentage. Its percentage text
            // then comes only from the bits in m_syncingServices.
            byte[] servicesStatus = new byte[] { -1, -1, -1 };

            // Only services the account can sync get a visible line; the rest stay hidden from the
            // reset above.
            if (serviceState.isEmailSyncAvailable()) {
                emailView.setVisibility(View.VISIBLE);
                updateServiceStatus(R.id.account_email_status_type, R.string.menu_item_email, 
                        servicesStatus[0], SERVICE_MAIL, serviceState.isEmailSyncEnabled(),
                        serviceState.isEmailSyncInErrorState());
            }

            if (serviceState.isContactSyncAvailable()) {
                contactsView.setVisibility(View.VISIBLE);
                updateServiceStatus(R.id.account_contacts_status_type, R.string.menu_item_contacts,
                        servicesStatus[1], SERVICE_CONTACTS, serviceState.isContactSyncEnabled(),
                        serviceState.isContactSyncInErrorState());
            }

            if (serviceState.isCalendarSyncAvailable()) {
                calendarView.setVisibility(View.VISIBLE);
                updateServiceStatus(R.id.account_calendar_status_type, R.string.menu_item_calendar,
                        servicesStatus[2], SERVICE_CALENDAR, serviceState.isCalendarSyncEnabled(),
                        serviceState.isCalendarSyncInErrorState());                
            }
        }        

        return false;
    }    
    

    /**
     * Records the service's bit first, so the percentage text built next already sees it, then
     * writes "<status> <percentage>" into the given text view.
     */
    private void updateServiceStatus(int textViewId, int serviceDescId, int percentage, int mask, boolean isSyncEnabled, boolean isErrorState) {
        setSyncingService( mask, percentage);
        String enabled = getServiceStatusString(isSyncEnabled, isErrorState);
        setServiceStatusText(textViewId, serviceDescId, enabled, getServicePercentageStatus(percentage, mask));
    }

    /**
     * Example: 40 with any mask gives "40%". For -1 with mask 2, the result is "100%" if bit 2 is
     * set in m_syncingServices and "" otherwise.
     */
    private String getServicePercentageStatus(int percentages, int mask) {
        return  percentages >= 0 ? percentages 
                + "%" : ((m_syncingServices & mask) != 0 ? "100%" : "");
    }


    /**
     * set the corresponding sync-ing service bit.
     * 
     * @param mask
     *            service's mask.
     * @param percentage
     *            service's percentage.
     */
    private void setSyncingService(int mask, int percentage) {
        // Only non-negative percentages set a bit, and bits are only ever added, so a service that
        // once reported progress later shows "100%" for -1.
        if (percentage >= 0) {
            m_syncingServices |= mask;
        }
    }

    /**
     * Example: "Enabled" and "" produce "Enabled " with a trailing space.
     */
    private void setServiceStatusText(int textViewId, int serviceDescId, String enabled, String percentStatus) {
    	((TextView)findViewById(textViewId)).setText(enabled + " " + percentStatus);
    }


    /**
     * choose the string that represents the service status whether is was enabled or not.
     * 
     * @param isServiceEnabled
     *            whether this service was enabled.
     * @param isErrorState
     *            whether this service is in error state.
     * @return string for the status.
     */
    public String getServiceStatusString(boolean isServiceEnabled, boolean isErrorState) {
        // The error flag wins: a service that is both enabled and in error shows the general error
        // text.
        return isErrorState ? (String) getText(R.string.general_error_text)
                : (isServiceEnabled ? (String) getText(R.string.settings_service_status_enabled)
                        : (String) getText(R.string.settings_service_status_disabled));
    }    



}
