/*
 * Shows a usage disclaimer in a WebView and records its acceptance through SubscriptionStatus,
 * finishing at once if it was already accepted. The page comes from a local file when one exists
 * with content, and otherwise from a URL string resource with query parameters appended. The
 * accept button becomes enabled when the checkbox is checked, when saved state restores it, or
 * when a result with request code 203 arrives. A spinner dialog is shown before loading and is
 * dismissed when the page finishes or in onDestroy.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.File;

public class ProvWebDisclaimer extends ProvActivity { 

    public static final String TAG = "ProvWebDisclaimer";
    /**
     * Bundle key under which the accept button's enabled state survives activity recreation.
     */
    private static final String IS_ACCEPT_BUTTON_AVAILABLE = "IsAcceptButtonAvailable"; 

    private Button acceptButton;
    /**
     * Created in showWebViewProgressDialog and set to null in onDestroy, so it may be null at any
     * other time.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Z7Logger.d(TAG, "onCreate()");
        
        if (SubscriptionStatus.isApplicationUsageDisclaimerAccepted(this)) {
            finish();
            
        } else {
            setContentView(R.layout.prov_disclaimer_web);
            fillTitle(getString(R.string.subscription_renewal_disclaimer_title), null, 2);
            
            initWebView();
            
            acceptButton = (Button) findViewById(R.id.accept_button);
            acceptButton.setOnClickListener(new View.OnClickListener() {
               
                public void onClick(View v) {
                    // Once this stores true, the next onCreate takes the early finish branch.
                    SubscriptionStatus.setApplicationUsageDisclaimerAccepted(ProvWebDisclaimer.this, true);
                    finish();
                }
            });
            
            // A fresh start leaves accept disabled, while after recreation it takes whatever state
            // onSaveInstanceState stored.
            boolean isAcceptButtonAvailable = false;
            
            if (savedInstanceState != null) {
                isAcceptButtonAvailable = savedInstanceState.getBoolean(IS_ACCEPT_BUTTON_AVAILABLE);
            }
            
            acceptButton.setEnabled(isAcceptButtonAvailable);
            
            Button cancelButton = (Button) findViewById(R.id.decline_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    // Declining records nothing, so the disclaimer appears again on the next
                    // launch.
                    finish();
                }
            });
            
            CheckBox acceptCheck = (CheckBox) findViewById(R.id.accept_checkbox);
            acceptCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Accept follows the checkbox both ways, so unchecking disables it again.
                    acceptButton.setEnabled(isChecked);
                }
            });
        }
    }

    private void initWebView() {
        String url = null;
        
        // A missing or zero-length file falls through to the remote URL.
        File disclaimerFile = new File(getString(R.string.client_android_on_device_subscription_renewal_disclaimer_file));
        
        if (disclaimerFile.exists() && disclaimerFile.length() > 0) {
            Uri uri = Uri.fromFile(disclaimerFile);
            url = uri.toString();
            
        } else {
             url = getString(R.string.client_on_device_subscription_renewal_disclaimer_url);
            
            // With no URL available, the disclaimer is stored as accepted and the activity closes.
            // The return skips WebView setup, but onCreate still goes on to wire the buttons.
            if (url == null) {
                SubscriptionStatus.setApplicationUsageDisclaimerAccepted(ProvWebDisclaimer.this, true);
                finish();
                return;
            }
            
            // A base value X becomes "X?" followed by the parameters the helper returns.
            url += "?" + SamsungUrlEncryptionUtils.getSubscriptionRenewalParamsWithoutImei(this);
        }
        
        WebView webView = (WebView) findViewById(R.id.web_view); 
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR); 
        webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
        
        // Replaces the plain client set just above, adding spinner dismissal when a page finishes.
        // Errors are only logged.
        webView.setWebViewClient(new WebViewClient() {
        
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Z7Logger.v(TAG, "Disclaimer onPageFinished(), " + url);
                
                dismissWebViewProgressDialog();
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Z7Logger.v(TAG, "Disclaimer onReceivedError(), "
                        + errorCode + ", " + description + ", " + failingUrl);
            }
        });
        
        try {
            Z7Logger.i(TAG, "loadUrl " + url);
            
            // The spinner is shown before loadUrl so it covers the whole load. An exception from
            // loadUrl is logged and not rethrown.
            showWebViewProgressDialog();
            
            webView.loadUrl(url);
            
        } catch (Exception e) {
            Z7Logger.e(TAG, "webView.loadUrl Exception, " + url, e);
        }
    }
    
    protected void showWebViewProgressDialog() {

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getResources().getString(R.string.prov_one_moment));
        // Back cannot dismiss the dialog. The key listener consumes only the release of the search
        // key and leaves every other key to default handling.
        mProgressDialog.setCancelable(false);
        
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch(keycode) {
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                    }
                }
                
                return false;
            }
        });
        
        mProgressDialog.show();
    }
    
    protected void dismissWebViewProgressDialog() {
        // Skips dismissal while the activity is being destroyed, because onDestroy dismisses the
        // dialog then.
        if ((mProgressDialog != null) && 
            mProgressDialog.isShowing() && 
            !isDestroying()) {
            
            mProgressDialog.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, and the reference is dropped.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The button is looked up again rather than read from the field.
        acceptButton = (Button) findViewById(R.id.accept_button);
        outState.putBoolean(IS_ACCEPT_BUTTON_AVAILABLE, acceptButton.isEnabled());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        Z7Logger.d(TAG, "onActivityResult()");
        
        // Request code 203 enables accept whatever the result code or data. Every other request
        // code is ignored.
        if (requestCode == 203) {
            acceptButton.setEnabled(true);
        }
    }
}
