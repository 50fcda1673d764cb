/*
 * An EAS credentials screen that adds a server URL field to ProvLogin. Next rejects a URL not
 * starting with "http" by passing an invalid-URL error to onError. Otherwise it starts progress
 * and asks the provisioning manager to validate the URL. When message 99 arrives with result 4,
 * events are registered and provisionAccount copies the URL into mUrl and calls
 * validateAndProvision. The email field's text is added to the provisioning parameters.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.EnableButtonListener;
import com.pelvitec.Z7.app.provisioning.ProvAccount;
import com.pelvitec.Z7.app.provisioning.ProvLogin;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7ErrorCode;

import java.util.Date;

public class ProvEasLoginActivity extends ProvLogin
{
    protected EditText mServerText;

    private final View.OnClickListener nextButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String server = getServerUrl();
            if(server != null)
            {
                Z7Logger.v("ProvLogin", "Url: " + server );
                if (!server.startsWith("http"))
                {
                    Bundle b = new Bundle();
                    // The error code's hashCode is the key for both the title and text lookups.
                    int ErrCodeValue = Z7ErrorCode.Z7_ERR_URL_INVALID.hashCode();
                    b.putString("subject",mResourceHelper.getErrorTitle(ErrCodeValue));
                    b.putString("message",mResourceHelper.getErrorText(ErrCodeValue));
                    Message m = new Message();
                    m.setData(b);
                    onError(m);
                }
                else
                {
                    startProvProgress(null);
                    mApi.getProvisioningManager().validateUrl(server);
                }
            }
        }
    };

    private String getEmail()
    {
        return mEmail.getText().toString();
    }

    public String getServerUrl()
    {
        return mServerText.getText().toString();
    }

    protected int getViewResource()
    {
        return R.layout.prov_eas_creds;
    }

    protected void initView()
    {
        super.initView();

        mServerText = (EditText)findViewById(R.id.server);

        ProvAccount info = mState.getAccountInfo();
        if(info != null)
        {
            mEmail.setText(info.getEmailAddress());
            mUsername.setText(info.getUsername());
            // The hostname is appended to whatever the server field already holds from the layout,
            // rather than replacing it.
            mServerText.setText(mServerText.getText()+info.getHostname());
        }
        
        // see where focus should be
        if (mEmail.getText().toString().length() != 0) {
            this.mPassword.requestFocus();
        }

        mValidateEmail = true;
        // Next starts enabled only when user name, password and server are all non-empty. The
        // three fields are then registered with EnableButtonListener for this button.
        mNextButton.setEnabled(mUsername.getText().length() > 0
                && mPassword.getText().length() > 0
                && mServerText.getText().length() > 0);

        EnableButtonListener.setListener(mNextButton, new TextView[]{ mUsername, mPassword, mServerText });
    }

    @Override
    protected View.OnClickListener getNextOnClickListener()
    {
        return nextButtonListener;
    }

    protected void initKeyListeners()
    {
        mServerText.setOnKeyListener(mDoneListener);
    }

    /**
     * Overridden to start provisioning once the server URL has been validated.
     */
    protected void handleMessage(Message msg)
    {
        // 99: validate URL message, 4: success result
        if (msg.what == 99 && msg.getData().getInt("result") == 4)
        {
            super.registerEvents();
            provisionAccount();
        }
        // Every message, including the handled success, is also passed to the parent.
        super.handleMessage(msg);
    }

    @Override
    protected Bundle fillParams(String userName, String password,
            Date passwordExpiration, String passwordRefreshToken,
            String email, String connector) {
        Bundle b = super.fillParams(userName, password, passwordExpiration,
                passwordRefreshToken, email, connector);
        // Sets "email" to the email field's text after the parent's parameters are filled.
        b.putString("email", getEmail());
        return b;
    }
    
    protected void provisionAccount(){
    	mUrl = getServerUrl();
    	validateAndProvision();
    }
    
    @Override
    protected void onResume()
    {
        Z7Logger.v("ProvLogin","onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Z7Logger.v("ProvLogin","onPause");
        super.onPause();
    }
}
