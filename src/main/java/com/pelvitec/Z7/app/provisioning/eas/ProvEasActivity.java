/*
 * First provisioning step. It reads an email address, rejects an empty or invalid one with a
 * toast, and splits a valid one at '@' into username and hostname, which go into a new ProvAccount
 * stored in mState. It then starts the login activity for a result, forwarding this activity's
 * extras. isOAuthEnabled decides which login activity that is: the Outlook OAuth login, or the
 * class getNextActivity returns for prov_eas_activity_next, with ProvEasLoginActivity as its
 * second argument.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.provisioning.ProvAccount;
import com.pelvitec.Z7.app.provisioning.ProvActivity;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * Entry point for provisioning email account.
 * Responsible for getting email address from a user and redirect him to login screen.
 * Address is validated before redirect.<br>
 * <br>
 * Should go through this Activity whether or not OAuth 2.0 is available 
 * for provisioning the account. 
 */
public class ProvEasActivity extends ProvActivity {
    private EditText mEmailText;
    protected static final String TAG = "ProvEAS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prov_eas);
		
		mEmailText = (EditText)findViewById(R.id.email);

		Button nextBtn = (Button)findViewById(R.id.next_button);
		nextBtn.setOnClickListener(new OnNextClickListener());
	}

	public String getEmailAddress()
	{
		return mEmailText.getText().toString();
	}

    private class OnNextClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            String email = getEmailAddress();
            // An empty field is logged as "Email is empty" but shows the same invalid-email toast
            // as a failed validation.
            if ((email == null) || (email.length() <= 0)) {
                onError("Email is empty");
                return;
            }

            // Only a lower-cased copy is validated. The address is stored with the case the user
            // typed.
            if (Utility.validateEmailAddress(email.toLowerCase())) 
            {
                int signIndex = email.indexOf('@');
                String username = email.substring(0, signIndex);
                String server = email.substring(signIndex + 1, email.length());
                ProvAccount info = new ProvAccount();
                info.setEmailAddress(email);
                info.setHostname(server);
                info.setUsername(username);
                mState.setAccountInfo(info);
                
                Intent intent;
                
                if (isOAuthEnabled())
                    intent = new Intent(ProvEasActivity.this, ProvEasOutlookLoginActivity.class);
                else
                    intent = new Intent(ProvEasActivity.this, getNextActivity(R.string.prov_eas_activity_next, ProvEasLoginActivity.class));
                
                // Extras from the intent that started this activity are passed on to the login
                // step.
                intent.putExtras(getIntent());
                startActivityForResult(intent, 102);
            } else {
                onError("Email is not invalid");
            }            
        }

        private void onError(String message)
        {
            // The specific message is logged only when SEVERE is loggable. The toast always shows
            // the generic invalid-email string.
            if(Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, TAG, message);
            Toast.makeText(ProvEasActivity.this,
                R.string.error_invalid_email, Toast.LENGTH_LONG).show();
        }
    }


}
