/*
 * Opens a renewal web page through ACTION_VIEW, with the URL taken from a string resource plus a
 * query string built by a helper for this context, and closes itself as soon as that page returns
 * a result.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

public class ProvSubscriptionRenewal extends Z7AppBaseActivity {

    public static final String TAG = "ProvSubscriptionRenewal";
    
    /** The request id for the activity that opens the website */
    protected static final int REQUEST_SUBSCRIPTION_RENEWAL_WEBSITE = 205;
     
    public static final int RESULT_UNKNOWN = 25;
    
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        
        String url = getString(R.string.client_on_device_subscription_renewal_url);
        
        String encoded = SamsungUrlEncryptionUtils.getSubscriptionRenewalParams(this);
        Uri uri = Uri.parse(url + "?" + encoded);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The request code lets onActivityResult recognise the page's return, which finishes this
        // activity. Any other code goes to the base class.
        startActivityForResult(intent, REQUEST_SUBSCRIPTION_RENEWAL_WEBSITE);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_SUBSCRIPTION_RENEWAL_WEBSITE) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
