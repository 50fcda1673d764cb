/*
 * Starts Provisioning in email scope as soon as it is created. When that returns, it finishes with
 * a result code reduced to OK or canceled and an "account_list" extra of account email strings
 * read from the accounts content provider. The account list is polled on the calling thread until
 * no email is empty or 15 seconds pass.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.List;

public class Z7SetupWizard extends Activity {

    public static final String TAG = "Z7SetupWizard";

    /**
     * Only one child request is ever made, so onActivityResult does not check this code.
     */
    private static final int REQUEST_PROVISIONING = 10011;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent provisioningIntent = new Intent(this, Provisioning.class);
        provisioningIntent.putExtra("filter", 1);
        startActivityForResult(provisioningIntent, REQUEST_PROVISIONING);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // We have just been notified that we're coming back after completing
        // provisioning. Report the result code and the provisioned accounts
        // back to the Setup Wizard.
        Z7Logger.i(TAG, "reqCode=" + reqCode + " resCode=" + resCode + " data:" + data);
        
        // The account list is built before finish, which can block here for up to 15 seconds.
        setSetupWizardResult(resCode);
        finish();
    }
    
    private void setSetupWizardResult(int resultReceived) {
        Intent results = new Intent();
        results.putExtra("account_list", getAccountNames());
        setResult(getWizardResultCode(resultReceived), results);
        return;
    }

    /**
     * Passes RESULT_OK (-1) and RESULT_CANCELED (0) through. Any other code, such as
     * RESULT_FIRST_USER (1), is logged and mapped to RESULT_OK.
     */
    private int getWizardResultCode(int resultReceived) {
        switch (resultReceived) {
            case RESULT_OK:
            case RESULT_CANCELED:
                break;
            default:
                Z7Logger.w(TAG, "Unexpected resultCode: " + resultReceived);
                resultReceived = RESULT_OK;
                break;
        }
        return resultReceived;
    }

    /**
     * Re-queries the provider until every email is non-empty or the deadline passes, then copies
     * the list into an array.
     */
    private String[] getAccountNames() {
        List<String> newAccounts = new ArrayList<String>();
        
        long now = System.currentTimeMillis();
        // Allow for a max wait time of 15 seconds
        long timeout = now + 15000;

        // make sure we re-query accounts until all accounts are accounted for.
        // I know its lame but we have to do this for setup wizard so be patient.
        boolean isValidAccounts = false;
        // Each pass re-queries from scratch. On the first empty email it finds, it removes that
        // entry, sleeps 250 ms and retries. If the deadline passes, the last list is returned with
        // only that one entry removed.
        while (!isValidAccounts && timeout > System.currentTimeMillis()) {
            isValidAccounts = true;
            newAccounts = getAllAccounts();
            Z7Logger.d(TAG, "Validating account email addresses: " + newAccounts.size());
            for (int i = 0; i < newAccounts.size(); i++) {
                if (newAccounts.get(i).length() == 0) {
                    Z7Logger.d(TAG, "Account not yet updated on device.  Retrying.");
                    newAccounts.remove(i);
                    isValidAccounts = false;
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        Z7Logger.d(TAG, "Newly setup accounts: " + newAccounts);

        String[] accounts = new String[newAccounts.size()];
        for (int i = 0; i < newAccounts.size(); i++) {
            accounts[i] = newAccounts.get(i);
        }
          
        return accounts;
    }
    
    private List<String> getAllAccounts() {
        List<String> accounts = new ArrayList<String>();
    
        Cursor cursor = null;
        try {
            // Reads only the email column. Each row becomes one string, in the provider's order.
            cursor = getContentResolver().query(Z7Content.Accounts.CONTENT_URI,
                    new String[] { "email" }, null, null, null);
            // A null or empty cursor yields an empty list, which the caller accepts as valid on
            // the first pass.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                Z7Logger.d(TAG, "Account count: " + cursor.getCount());
                do {
                    accounts.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }
}
