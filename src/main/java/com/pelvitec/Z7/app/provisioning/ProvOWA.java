/*
 * Asks for an OWA server URL, has the provisioning manager validate it, and on success starts
 * ProvLogin with that URL. A click lowercases the text and rejects anything not starting with
 * "http" through onError. Otherwise it starts the progress indicator and calls validateUrl, whose
 * outcome arrives in handleMessage. mUrl is shared between the click and handleMessage, so it
 * holds the last URL submitted.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7ErrorCode;

/**
 * Determines if OWA Account and asks for URL
 */

public class ProvOWA extends ProvActivity {

    String mUrl;
    public static final String TAG = "ProvOWA"; //$NON-NLS-1$

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prov_owa);

        EditText owaUrl = (EditText) findViewById(R.id.owa_url);
        if (owaUrl.getText() != null) {
            // Places the cursor after any prefilled text.
            owaUrl.setSelection(owaUrl.getText().length()); //move cursor to the end of string
        }

        Button button = (Button) findViewById(R.id.next_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText et = (EditText) findViewById(R.id.owa_url);
                if (et.getText() != null) {
                    mUrl = et.getText().toString().toLowerCase();
                    Z7Logger.v(TAG, "Url: " + mUrl); //$NON-NLS-1$
                    String title = null;
                    String errorMsg = null;
                    // A prefix test only: "http", "https" and anything else beginning with "http"
                    // are accepted.
                    if (!mUrl.startsWith("http")) {
                        Bundle errorBundle = new Bundle();
                        int errCodeValue = Z7ErrorCode.Z7_ERR_URL_INVALID.hashCode();
                        title = mResourceHelper.getErrorTitle(errCodeValue);
                        errorMsg = mResourceHelper.getErrorText(errCodeValue);
                        errorBundle.putString("subject", title); //$NON-NLS-1$
                        errorBundle.putString("message", errorMsg); //$NON-NLS-1$
                        // The error reaches onError as bundle data under the "subject" and
                        // "message" keys.
                        Message msg = new Message();
                        msg.setData(errorBundle);
                        onError(msg);
                    } else {
                        // handleMessage stops the progress indicator.
                        startProvProgress(null);
                        mApi.getProvisioningManager().validateUrl(mUrl);
                    }
                }
            }
        });
    }

    @Override
    protected void handleMessage(Message msg) {
        // ProvLogin starts only when result is 4 and what is 99. A result of 4 with any other what
        // does nothing, leaving the progress indicator running.
        if (msg.getData().getInt("result") == 4) {
            if (msg.what == 99) {

                Intent intent = new Intent(this, ProvLogin.class);
                intent.putExtras(super.getIntent());
                // The provider extra is copied with a default of 0, and "owa" is set so the next
                // step sees the account type.
                intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
                intent.putExtra("url", mUrl);
                intent.putExtra("owa", true);

                startActivityForResult(intent, 102);
                stopProvProgress();
            }
        } else {
            // On failure the status id is logged, progress stops and the user stays on this
            // screen.
            int id = msg.getData().getInt("id");
            Z7Logger.v(TAG, "Failed status id :" + id); //$NON-NLS-1$
            stopProvProgress();
        }
    }
}
