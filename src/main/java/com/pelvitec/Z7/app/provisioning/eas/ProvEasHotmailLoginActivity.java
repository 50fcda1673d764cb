/*
 * A variant of the EAS login screen. It uses the full email address as the user name, fills the
 * server field from a resource, shows sign-up and EULA links, and finishes with RESULT_OK once an
 * account is provisioned. While provisioning runs, startProvProgress stores a cancel runnable in
 * mProgressInteruptListener and setProvStatus disables the inputs. A back press then asks for
 * confirmation before calling onProgressInterrupted. stopProvProgress clears the runnable, closes
 * any confirmation dialog and re-enables the inputs. Next copies the user name into the email
 * field and provisions directly, skipping the parent's URL check.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.provisioning.ProvAccount;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvEasHotmailLoginActivity extends ProvEasLoginActivity
{
    /**
     * The cancel confirmation dialog. It is built lazily and is null whenever none is open or
     * pending.
     */
    private CustomAlertDialog mCancelDlg = null;

    /**
     * With show true, builds the dialog once and shows it. With show false, dismisses it if it is
     * showing and drops it so the next request builds a new one.
     */
    private synchronized void showCancelDialog(boolean show) {
        if(show) {
            if(mCancelDlg == null) {
                mCancelDlg = new CustomAlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getIntent().getStringExtra(
                                "progress_cancel_text"))
                        .setMessage(getText(R.string.email_confirm_discard))
                        .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Z7Logger.v("ProvLogin",
                                            "cancel approved.");
                                    // Cleared before interrupting, so a later back press builds a
                                    // fresh dialog.
                                    mCancelDlg = null;
                                    onProgressInterrupted();
                                }
                            }).setNegativeButton(R.string.button_no, null)
                        .create();
            }
            if(mCancelDlg != null)
            	mCancelDlg.show();
        } else {
            if(mCancelDlg != null) {
                if(mCancelDlg.isShowing())
                    mCancelDlg.dismiss();
                mCancelDlg = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the in-progress or idle look after a resume, depending on whether a cancel
        // runnable is still stored.
        setProvStatus(mProgressInteruptListener != null);
    }

    @Override
    protected void initView()
    {
        super.initView();
        ProvAccount info = mState.getAccountInfo();
        // The user name field gets the whole address, not the local part ProvEasActivity split
        // off.
        if(info != null)
            mUsername.setText(info.getEmailAddress());
        
        // Set server address from the resources, if it is present
        String strUrl = getResources().getString(R.string.eas_server_url);
        // The server field is only overwritten when the resource is non-empty. Otherwise the
        // parent's hostname-based value stays.
        if(strUrl != null && strUrl.length() > 0) {
            mServerText.setText(strUrl);
        }
        
        StringBuilder sb = new StringBuilder();
        String create_account_text = getResources().getString(R.string.prov_create_account_note);
        String create_account_link_title = getResources().getString(R.string.prov_create_account_link_title);
        String create_account_link = getResources().getString(R.string.prov_create_account_link);
        
        if(!TextUtils.isEmpty(create_account_text))
            sb.append(create_account_text);
        
        // The link is added only when both link and title are non-empty. A note alone gives plain
        // text, and a note plus link gives note followed by a space and an anchor.
        if(!TextUtils.isEmpty(create_account_link) && !TextUtils.isEmpty(create_account_link_title)) {
           sb.append(String.format(" <a href=\"%s\">%s</a>", create_account_link, create_account_link_title));
        }
        
        TextView signup = (TextView) findViewById(R.id.signup);
        signup.setText(Html.fromHtml(sb.toString()));
        signup.setMovementMethod(LinkMovementMethod.getInstance());
        

        sb = new StringBuilder();
        String eula_title = getResources().getString(R.string.prov_eula_title);
        String eula_link = getResources().getString(R.string.prov_eula_link);
        String eula_copyright = getResources().getString(R.string.prov_eula_copyright);
        
        // With no link, the title appears as plain text. With no title, the footnote stays empty.
        if( !TextUtils.isEmpty(eula_link) && !TextUtils.isEmpty(eula_title) ) {
            sb.append(String.format("<a href=\"%s\">%s</a>", eula_link, eula_title));
        } else if (!TextUtils.isEmpty(eula_title) ) {
            sb.append(eula_title);
        }
        
        if(sb.length() > 0 && !TextUtils.isEmpty(eula_copyright)) {
            sb.append("<br/>" + eula_copyright);
        }

        TextView footnote = (TextView) findViewById(R.id.footnote);
        footnote.setText(Html.fromHtml(sb.toString()));
        footnote.setMovementMethod(LinkMovementMethod.getInstance());
        
        // rename Next to "Sign in"
        mNextButton.setText(getResources().getString(R.string.button_sign_in));

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is consumed only while a cancel runnable is stored. Otherwise the parent
            // handles the key.
            if(mProgressInteruptListener != null )
            {
                showCancelDialog(true);
                result = true;
            } 
        } 
        if(!result)
            result = super.onKeyDown(keyCode, msg);
        return result;
    }


    protected View.OnClickListener getNextOnClickListener()
    {
    	return new View.OnClickListener() {
			public void onClick(View v) {
				// Filling mEmail from the user name makes the parent's fillParams send the typed
				// address as "email".
				mEmail.setText(mUsername.getText());
				provisionAccount();
			}
		};
    }

	
	/**
	 * Overridden to finish immediately after the account has been provisioned. 
	 */
    @Override
    protected void handleMessage(Message msg)
    {
		// 98: provision account message, 4: success result
		if (msg.what == 98 && msg.getData().getInt("result") == 4)
		{
	        	// For this message, arg2 carries the new account id.
	        	int accountId = msg.arg2;
	        	Z7Logger.v("ProvLogin", "New account added, accountId=" + accountId);
	        	
	        	String nickname = msg.getData().getString("nickname");
	    		
	        	// The result extras are written onto the activity's own intent, which
	        	// finishProvisioning returns with RESULT_OK.
	        	Intent data = getIntent();
	    		data.putExtra("account_id", accountId);
	    		data.putExtra("provider", getIntent().getIntExtra("provider", 0));
	    		data.putExtra("nickname", nickname);
	    		
	    		stopProvProgress();
	    		finishProvisioning();
		}
		else
		{
			super.handleMessage(msg);
		}
    }
    
    protected void startProvProgress(Runnable cancelProcListener)
    {
    	Z7Logger.v(getTag(), "startProvProgress");
    	// A null runnable, as the parent's Next handler passes, still shows progress, but back
    	// then falls through to the parent instead of asking to cancel.
    	mProgressInteruptListener = cancelProcListener;
        // The view changes are posted with runOnUiThread so this can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
        	setProvStatus(true);
    	    }
    	});
    }

    protected void stopProvProgress()
    {
    	Z7Logger.v(getTag(), "stopProvProgress");
        mProgressInteruptListener = null;
        runOnUiThread(new Runnable() {
                public void run() {
                setProvStatus(false);
                }
        });
    }
    private void setProvStatus(boolean inProgress) {
    	
        // The dialog is only closed when leaving progress. Entering progress leaves an open dialog
        // alone.
        if(!inProgress)
            showCancelDialog(inProgress);

        View v = findViewById(R.id.progressbar);
        if( v != null)
            v.setVisibility( inProgress ? View.VISIBLE : View.INVISIBLE );

        v = findViewById(R.id.user_name);
        if( v != null)
            v.setEnabled(!inProgress);
        
        v = findViewById(R.id.password);
        if( v != null)
            v.setEnabled(!inProgress);
        
        v = findViewById(R.id.show_pwd);
        if( v != null)
            v.setEnabled(!inProgress);
        
        // Next stays disabled during progress and while the user name or password is empty.
        v = findViewById(R.id.next_button);
        if( v != null)
            v.setEnabled(!inProgress
                    && !TextUtils.isEmpty(mUsername.getText())
                    && !TextUtils.isEmpty(mPassword.getText()));

        v = findViewById(R.id.signup);
        if( v != null)
            v.setEnabled(!inProgress);
        
        v = findViewById(R.id.footnote);
        if( v != null)
            v.setEnabled(!inProgress);
        
    }

	private void finishProvisioning() {
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
