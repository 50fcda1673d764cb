package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.provisioning.ProvSubscriptionRenewal;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.util.Z7ErrorCode;

/**
 * Subscription state as the server reports it (account status 6: expired; subscription error
 * codes), the on-device renewal offer, its "remind me later" and the usage disclaimer.
 */
public class SubscriptionStatus {

    private static final int ACCOUNT_STATUS_EXPIRED = 6;
    private static final long RENEWAL_REMINDER_DELAY = 24 * 60 * 60 * 1000L;
    private static final String KEY_RENEWAL_REMINDER = "subscription_renewal_reminder";
    private static final String KEY_DISCLAIMER_ACCEPTED = "usage_disclaimer_accepted";

    private SubscriptionStatus() {
    }

    public static boolean isAccountExpired(Context context, int accountId) {
        ClientAccountAdapter adapter = ClientAccountManager.getAccountAdapter(accountId, context);
        return adapter != null && adapter.getStatus() == ACCOUNT_STATUS_EXPIRED;
    }

    /** True if the brand offers renewing the subscription on the device. */
    public static boolean isLocalSubscriptionRenewalAvailable(Context context) {
        return !TextUtils.isEmpty(context.getString(R.string.client_on_device_subscription_renewal_url));
    }

    /** Postpones the renewal prompts ("remind me later"). */
    public static void requestSubscriptionRenewalReminder(Context context) {
        Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit()
                .putLong(KEY_RENEWAL_REMINDER, System.currentTimeMillis() + RENEWAL_REMINDER_DELAY).commit();
    }

    /** True while a requested renewal reminder is not yet due. */
    public static boolean hasPendingSubscriptionRenewalReminder(Context context) {
        return Z7DBSharedPreferenceCache.getUISharedPreferences(context).getLong(KEY_RENEWAL_REMINDER, 0)
                > System.currentTimeMillis();
    }

    public static boolean isApplicationUsageDisclaimerAccepted(Context context) {
        return Z7DBSharedPreferenceCache.getUISharedPreferences(context).getBoolean(KEY_DISCLAIMER_ACCEPTED, false);
    }

    public static void setApplicationUsageDisclaimerAccepted(Context context, boolean accepted) {
        Z7DBSharedPreferenceCache.getUISharedPreferences(context).edit()
                .putBoolean(KEY_DISCLAIMER_ACCEPTED, accepted).commit();
    }

    /**
     * Offers renewing the expired subscription on the device, or a reminder later.
     */
    public static Dialog getSubscriptionExpiredDialog(final Activity activity, boolean hasSubscriptionInfo) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activity.startActivity(new Intent(activity, ProvSubscriptionRenewal.class));
                } else {
                    requestSubscriptionRenewalReminder(activity);
                }
            }
        };
        return new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.subscription_expired_title).setMessage(R.string.subscription_expired_warning_text)
                .setPositiveButton(R.string.button_renew_now, listener)
                .setNegativeButton(R.string.button_remind_later, listener).create();
    }

    /**
     * The subscription error of the code with the advice to consult the carrier, or null if the
     * code is no subscription error.
     */
    public static Dialog getConsultYourCarrierDialog(int errorCode, Activity activity, boolean hasSubscriptionInfo) {
        int title;
        int text;
        if (errorCode == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode()) {
            title = R.string.subscription_expired_title;
            text = R.string.subscription_expired_consult_carrier_text;
        } else if (errorCode == Z7ErrorCode.Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED.hashCode()) {
            title = R.string.subscription_required_title;
            text = R.string.subscription_required_consult_carrier_text;
        } else if (errorCode == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED.hashCode()) {
            title = R.string.subscription_limit_exceeded_title;
            text = R.string.subscription_limit_exceeded_text;
        } else {
            return null;
        }
        return new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setMessage(text).setPositiveButton(R.string.button_ok, null).create();
    }

    /**
     * Shows {@link #getConsultYourCarrierDialog}; false if the code is no subscription error.
     */
    public static boolean showConsultYourCarrierDialog(int errorCode, Activity activity, boolean hasSubscriptionInfo) {
        Dialog dialog = getConsultYourCarrierDialog(errorCode, activity, hasSubscriptionInfo);
        if (dialog == null || activity.isFinishing()) {
            return false;
        }
        dialog.show();
        return true;
    }

    /**
     * The server knows no user or subscription for the account; its message is shown when given.
     */
    public static CustomAlertDialog getUserNotFoundDialog(Activity activity, String extraMessage) {
        return new CustomAlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.general_error_text)
                .setMessage(TextUtils.isEmpty(extraMessage) ? activity.getString(R.string.subscription_user_not_found_text)
                        : extraMessage)
                .setPositiveButton(R.string.button_ok, null).create();
    }
}
