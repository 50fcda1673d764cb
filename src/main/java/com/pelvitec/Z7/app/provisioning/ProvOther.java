/*
 * Runs a step-by-step screen for setting up a POP3 or IMAP4 mail account by hand. Every value
 * lives in the mConnector bundle: onCreate copies the intent extras into it and adds default hosts
 * and ports built from the email domain. initCurrentStage draws the current stage from the bundle,
 * and the shared Next listener saves the widgets back into it before moving on. The stages run
 * protocol, incoming, outgoing, then summary. Next on the summary passes a copy of the bundle to
 * the provisioning manager. handleMessage then either opens ProvPost or returns to the protocol
 * stage, and Back steps one stage back.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.account.ProvisionToken;
import com.pelvitec.Z7.common.Z7ExtConstants.Z7Constants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7ErrorCode;

/**
 * The whole content view is replaced on every stage change, so the widgets never hold state
 * between stages; mConnector is the only store, and anything typed but not saved by Next is lost.
 */
public class ProvOther extends ProvActivity {

    public static String TAG = "ProvOther";

    /**
     * Settings keys are Z7Constants numbers turned into strings with + "", so every read and write
     * must use that same string form or the lookup misses the entry.
     */
    Bundle      mConnector;
    String      mIspName;
    /**
     * Token of an add-account call that started, kept so onActivityResult can cancel it when the
     * next screen is cancelled; it stays null when onComplete reports the account as already
     * provisioned.
     */
    private ProvisionToken mProvisionToken;
    
    public String KEY_STAGE          = "stage";

    /**
     * Stage numbers are consecutive because Next advances with mStage++ and Back steps with
     * mStage--; STAGE_SIGN_IN is not a stage of this screen and is only passed to fillTitle.
     */
    public static final int STAGE_PROTOCOL = 0;
    public static final int STAGE_INCOMING = 1;
    public static final int STAGE_OUTGOING = 2;
    public static final int STAGE_SUMMARY  = 3;
    public static final int STAGE_SIGN_IN  = 4;
    
    /**
     * True for POP3, false for IMAP4; it picks the default host prefix and ports, whether the NTLM
     * box is shown and the protocol word in the description.
     */
    boolean mIsPop = true;
    /**
     * Whether SMTP authentication reuses the login username and password; read from the
     * same-settings box only while authentication is checked, and used to restore that box when
     * the outgoing stage is redrawn.
     */
    boolean mUseSameSettings = true;
    int mStage = STAGE_INCOMING;
    boolean mHasSetTitle = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Value 6 means the protocol is unknown, so the screen starts by asking for it; only 2
        // means POP, so 3, or the default 1 when the extra is missing, gives IMAP and starts at
        // the incoming stage.
        int ispType = getIntent().getIntExtra("isp_type", 1);
        if (ispType == 6) {
            mStage = STAGE_PROTOCOL;
        }
        else {
            mIsPop = (ispType == 2);
            mStage = STAGE_INCOMING;
        }

        // The extras are copied into a new bundle so edits go to mConnector and not to the
        // intent's extras, which ProvPost later receives.
        mConnector = new Bundle();
        mConnector.putAll(getIntent().getExtras());

        mIspName = mConnector.getString("_connector");
        String email = mConnector.getString("email");
        String domain = email.substring(email.indexOf('@') + 1);
        // Defaults are SSL, NTLM and SMTP authentication off, outgoing host smtp.<domain> on port
        // 25, and SMTP credentials equal to the login, so the same-settings case needs no more
        // input.
        mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING + "", false);
        mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH + "", false);
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER + "", "smtp." + domain);
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT + "", "25");
        mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING + "", false);
        mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH + "", false);
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + "",
                mConnector.getString("username"));
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD + "",
                mConnector.getString("password"));

        // E.g. example.com gives pop.example.com:110 for POP or imap.example.com:143 for IMAP.
        // When starting at the protocol stage mIsPop is still its initial true, so these POP
        // values hold until setIncomingServerType runs on the user's choice.
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER + "",
                    (mIsPop ? "pop." : "imap.") + domain);
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + "",
                (mIsPop ? 110 : 143) + "");
        
        // 2 = POP3, 3 = IMAP4
        mConnector.putInt("isp_type", (mIsPop ? 2 : 3));

        // Runs last because the first screen reads the defaults just stored.
        initCurrentStage();
    }

    /**
     * Shared by the Next button and by both protocol buttons. It saves the visible stage into
     * mConnector, then advances one stage and redraws. On the summary it starts provisioning
     * instead. Any exception, for instance a view missing from a layout, is caught and only
     * logged.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            Z7Logger.d(TAG, "onClickNext() " + mStage);
            try {
                EditText field = null;
                if (mStage == STAGE_PROTOCOL) {
                    // The clicked view's id picks the protocol: the pop button gives POP3, any
                    // other view gives IMAP4.
                    mIsPop = (button.getId() == R.id.pop);
                    mConnector.putInt("isp_type", 
                            (mIsPop ? 2 : 3));
                    // Rewrites the incoming host and port for the chosen protocol before the
                    // incoming stage displays them.
                    setIncomingServerType(mIsPop);
                }
                else if (mStage == STAGE_INCOMING) {
                    // field is kept so the soft keyboard can be hidden from this window after the
                    // values are saved.
                    field = (EditText) findViewById(R.id.server);
                    EditText portEditText = (EditText) findViewById(R.id.port);
                    CheckBox sslCheckBox = (CheckBox) findViewById(R.id.check1);
                    mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER + "",
                            field.getText().toString());
                    mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + "",
                            portEditText.getText().toString());
                    mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING + "", sslCheckBox.isChecked());
                    // NTLM is saved only for IMAP; for POP its box is hidden and the bundle keeps
                    // the earlier value, false by default.
                    if (!mIsPop) {
                        CheckBox ntlmCheckBox = (CheckBox) findViewById(R.id.check2);
                        mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH + "", ntlmCheckBox.isChecked());
                    }
                }
                else if (mStage == STAGE_OUTGOING) {
                    field = (EditText) findViewById(R.id.server);
                    EditText portEditText = (EditText) findViewById(R.id.port);
                    CheckBox sslCheckBox = (CheckBox) findViewById(R.id.check1);
                    CheckBox authCheckBox = (CheckBox) findViewById(R.id.check2);
                    mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER + "",
                            field.getText().toString());
                    mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT + "",
                            portEditText.getText().toString());
                    mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING + "", sslCheckBox.isChecked());
                    mConnector.putBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH + "", authCheckBox.isChecked());
                    // The SMTP credential keys change only while authentication is checked;
                    // otherwise they keep their previous values, the login credentials at first.
                    if (authCheckBox.isChecked()) {
                        CheckBox sameCheckBox = (CheckBox) findViewById(R.id.check3);
                        mUseSameSettings = sameCheckBox.isChecked();
                        // When same settings stays checked, the SMTP keys are set to the login
                        // credentials.
                        if (mUseSameSettings) {
                            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + "",
                                    mConnector.getString("username"));
                            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD + "",
                                    mConnector.getString("password"));
                        }
                        else {
                            // Separate credentials come from the fields inside the SMTP
                            // authentication layout, which are enabled when same settings is
                            // unchecked.
                            EditText username = (EditText) findViewById(R.id.username);
                            EditText password = (EditText) findViewById(R.id.password);
                            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + "",
                                    username.getText().toString());
                            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD + "",
                                    password.getText().toString());
                        }
                    }
                }
                else if (mStage == STAGE_SUMMARY) {
                	 /* add account */
                    mApi.getProvisioningManager().addAccount(new Bundle(mConnector), new AbstractAsyncCallListener<ProvisionToken>() {
                        @Override
                        public void onComplete(ProvisionToken token) {
                            // A null token, or one that did not start, is treated as an account
                            // that already exists, so the screen stays on the summary with a short
                            // notice.
                            if (token == null || !token.isStarted()) {
                                // Account already provisioned
                                Toast.makeText(ProvOther.this, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
                            } else {
                                // Recorded so handleMessage acts on the result only in the
                                // activity that made this call.
                                mState.mActivityThatCalledAddAccount = ProvOther.this;
                                // store current provision token for cancel operation
                                mProvisionToken = token;
                                startProvProgress(null);
                            }

                        }
                    });
                }

                // Stages before the summary advance; the summary stays put because its outcome
                // arrives later through onComplete and handleMessage.
                if (mStage < STAGE_SUMMARY) {
                    // field stays null on the protocol stage, which has no text input and so no
                    // keyboard to hide.
                    if (field != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
                    }
                    mStage++;
                    initCurrentStage();
                }
            }
            catch (Exception e) {
                Z7Logger.e(TAG, "onClickNext()", e);
            }
        }
    };

    /**
     * Sets the layout for mStage, fills its widgets from mConnector, then sets the description,
     * wires the buttons to mNextListener and sets the title. It must run after every change of
     * mStage, since nothing else redraws the screen.
     */
    private void initCurrentStage() {
        switch (mStage) {
            case STAGE_PROTOCOL: {
                setContentView(R.layout.prov_other_protocol);
                break;
            }
            case STAGE_INCOMING: {
                setContentView(R.layout.prov_other_incoming);
                
                EditText serverEditText = (EditText) findViewById(R.id.server);
                serverEditText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER + ""));
                
                final EditText portEditText = (EditText) findViewById(R.id.port);
                portEditText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + ""));
                
                CheckBox useSslCheckBox = (CheckBox) findViewById(R.id.check1);
                useSslCheckBox.setChecked(mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING + ""));
                // Attached after setChecked so restoring the saved state does not touch the port.
                // Toggling swaps only the standard ports: POP 110 becomes 995 and IMAP 143 becomes
                // 993 when checked, and back when unchecked; a custom port such as 2110 stays as
                // typed.
                useSslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        if (isChecked) {
                            if (mIsPop && "110".equals(portEditText.getText().toString())) {
                                portEditText.setText("995");
                            }
                            else if (!mIsPop && "143".equals(portEditText.getText().toString())) {
                                portEditText.setText("993");
                            }
                        }
                        else if (mIsPop && "995".equals(portEditText.getText().toString())) {
                            portEditText.setText("110");
                        }
                        else if (!mIsPop && "993".equals(portEditText.getText().toString())) {
                            portEditText.setText("143");
                        }
                    }
                });
                
                // check2 is the NTLM box on this layout; INVISIBLE hides it for POP while keeping
                // its space in the layout.
                CheckBox authCheckBox = (CheckBox) findViewById(R.id.check2);
                if (mIsPop) {
                    authCheckBox.setVisibility(View.INVISIBLE);
                }
                else {
                    authCheckBox.setChecked(mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH + ""));
                }
                break;
            }
            case STAGE_OUTGOING: {
                setContentView(R.layout.prov_other_outgoing);
                EditText serverEditText = (EditText) findViewById(R.id.server);
                serverEditText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER + ""));
                
                final EditText portEditText = (EditText) findViewById(R.id.port);
                portEditText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT + ""));

                CheckBox useSslCheckBox = (CheckBox) findViewById(R.id.check1);
                useSslCheckBox.setChecked(mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING + ""));
                // Same rule as the incoming stage for SMTP: 25 becomes 465 when SSL is checked,
                // 465 becomes 25 when it is unchecked, and any other port is left alone.
                useSslCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        if (isChecked && "25".equals(portEditText.getText().toString())) {
                            portEditText.setText("465");
                        }
                        else if (!isChecked && "465".equals(portEditText.getText().toString())) {
                            portEditText.setText("25");
                        }
                    }
                });
                
                // Holds the SMTP username, password and same-settings controls; it is shown only
                // while authentication is checked.
                final LinearLayout layout = (LinearLayout) findViewById(R.id.smtp_auth_layout);
                CheckBox authCheckBox = (CheckBox) findViewById(R.id.check2);
                authCheckBox.setChecked(mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH + ""));
                // Checking authentication shows the layout and refills both fields from the stored
                // SMTP values, or from the login values when the stored SMTP username is empty.
                authCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        layout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        if (isChecked) {
                            EditText username = (EditText) findViewById(R.id.username);
                            EditText password = (EditText) findViewById(R.id.password);
                            username.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + "").length() == 0 ? 
                                    mConnector.getString("username") :
                                        mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + ""));
                            password.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + "").length() == 0 ? 
                                    mConnector.getString("password") :
                                        mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD + ""));

                        }
                    }
                });
                
                CheckBox sameCheckBox = (CheckBox) findViewById(R.id.check3);
                final EditText username = (EditText) findViewById(R.id.username);
                final EditText password = (EditText) findViewById(R.id.password);
                sameCheckBox.setChecked(mUseSameSettings);
                // Checking copies the login credentials into the fields and locks them; unchecking
                // clears them for new input and makes them editable.
                sameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        if (isChecked) {
                            username.setText(mConnector.getString("username"));
                            password.setText(mConnector.getString("password"));
                        }
                        else {
                            username.setText("");
                            password.setText("");
                        }
                        username.setEnabled(!isChecked);
                        password.setEnabled(!isChecked);
                    }
                });

                // Puts the fields in step with the saved choice without firing the listener; with
                // separate credentials the stored SMTP values are shown and editable.
                if (mUseSameSettings) {
                    username.setText(mConnector.getString("username"));
                    password.setText(mConnector.getString("password"));
                }
                else {
                    username.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + ""));
                    password.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_PASSWORD + ""));
                    username.setEnabled(true);
                    password.setEnabled(true);
                }
                // Visibility is set directly because setChecked on the authentication box ran
                // before its listener was attached.
                layout.setVisibility(authCheckBox.isChecked() ? View.VISIBLE : View.GONE);
                break;
            }
            case STAGE_SUMMARY: {
                // Read-only review of the bundle; the SSL, NTLM and authentication lines are
                // hidden when their flag is false.
                setContentView(R.layout.prov_review);

                TextView emailText = (TextView) findViewById(R.id.email);
                emailText.setText(mConnector.getString("email"));
                TextView usernameText = (TextView) findViewById(R.id.username);
                usernameText.setText(mConnector.getString("username"));
                TextView incomingText = (TextView) findViewById(R.id.incoming_server);
                // Host and port are joined with a colon, e.g. imap.example.com:143.
                incomingText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER + "") +
                        ':' + mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + ""));
                if (!mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING + "")) {
                    TextView incomingSslText = (TextView) findViewById(R.id.use_ssl_in);
                    incomingSslText.setVisibility(View.GONE);
                }
                if (!mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_NTLM_AUTH + "")) {
                    TextView ntlmText = (TextView) findViewById(R.id.use_ntlm);
                    ntlmText.setVisibility(View.GONE);
                }
                TextView outgoingText = (TextView) findViewById(R.id.outgoing_server);
                outgoingText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER + "")  +
                        ':' + mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_OUTGOING_SERVER_PORT + ""));
                if (!mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_OUTGOING + "")) {
                    TextView outgoingSslText = (TextView) findViewById(R.id.use_ssl_out);
                    outgoingSslText.setVisibility(View.GONE);
                }
                
                LinearLayout authLayout = (LinearLayout) findViewById(R.id.auth_layout);
                if (!mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SMTP_AUTH + "")) {
                    TextView requireAuthText = (TextView) findViewById(R.id.require_auth);
                    requireAuthText.setVisibility(View.GONE);
                    authLayout.setVisibility(View.GONE);
                }
                else {
                    authLayout.setVisibility(View.VISIBLE);
                    LinearLayout authUsernamePassword = (LinearLayout) findViewById(R.id.auth_name_password);
                    
                    // With same settings the separate credentials block is hidden; otherwise it
                    // shows the SMTP username and hides the same-settings line. The password is
                    // never shown.
                    if (mUseSameSettings) {
                    	authUsernamePassword.setVisibility(View.GONE);                    	
                    } else {
                    	authUsernamePassword.setVisibility(View.VISIBLE);
                    	TextView sameSettingsText = (TextView) findViewById(R.id.use_same_settings);
                    	sameSettingsText.setVisibility(View.GONE);
                    	TextView outUsernameText = (TextView) findViewById(R.id.out_username);
                    	outUsernameText.setText(mConnector.getString(Z7Constants.Z7_KEY_SETTINGS_ISP_SMTP_USERNAME + ""));
                    }
                }
                break;
            }
        } // end of switch
        
        // Common to every stage: the description, button wiring and title.
        TextView descText = (TextView) findViewById(R.id.desc);
        String title = null;
        // The protocol stage takes its title and text from the resources for Z7_ERR_NO_ISP_MATCH
        // and wires both protocol buttons to mNextListener, which tells them apart by id.
        if (mStage == STAGE_PROTOCOL) {
            if (!mHasSetTitle) {
                mHasSetTitle = true;
            }
            title = mResourceHelper.getErrorTitle(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH.hashCode());
            String text = mResourceHelper.getErrorText(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH.hashCode());
            descText.setText(text);
            
            Button imapButton = (Button) findViewById(R.id.imap);
            imapButton.setOnClickListener(mNextListener);
            Button popButton = (Button) findViewById(R.id.pop);
            popButton.setOnClickListener(mNextListener);
        }
        else {
            // Other stages replace {0} in the description template with the POP or IMAP label.
            String popOrImap = getString(mIsPop ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            descText.setText(getString(R.string.opi_page_lb_text).replace("{0}", popOrImap));
            Button button = (Button) findViewById(R.id.next_button);
            button.requestFocus();
            button.setOnClickListener(mNextListener);
        }
        // title is null on every stage but the protocol stage; the image comes from
        // mState.mConnectorId.
        fillTitle(title, Integer.valueOf(mResourceHelper.getEmailIspImage(mState.mConnectorId)), STAGE_SIGN_IN);
    }

    /**
     * Overwrites any incoming host or port typed earlier, e.g. example.com with IMAP and SSL on
     * gives imap.example.com:993. The false default makes a missing SSL key count as off.
     */
    private void setIncomingServerType(boolean isPopType) {
        String email = mConnector.getString("email");
        String domain = email.substring(email.indexOf('@') + 1);
        mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER + "",
                (isPopType ? "pop." : "imap.") + domain);
        // The port is reset to the standard port for the protocol, using the SSL port when
        // incoming SSL is on.
        if (!mConnector.getBoolean(Z7Constants.Z7_KEY_SETTINGS_ISP_USE_SSL_INCOMING + "", false)) {
            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + "",
                    (isPopType ? 110 : 143) + "");
        }
        else {
            mConnector.putString(Z7Constants.Z7_KEY_SETTINGS_ISP_INCOMING_SERVER_PORT + "",
                    (isPopType ? 995 : 993) + "");
        }
    }
    
    /**
     * Back steps one stage back and redraws from the bundle, so values saved with Next reappear.
     * The check mStage > STAGE_INCOMING means Back from the incoming or protocol stage goes to the
     * superclass handling, so Back never reaches the protocol stage. Every Back press returns
     * true; other keys return false without being handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHanded = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mStage > STAGE_INCOMING) {
                mStage--;
                try {
                    initCurrentStage();
                }
                catch (Exception e) {
                    Z7Logger.e(TAG, "init mStage=" + mStage, e);
                }
            }
            else {
                super.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        }
        else {
            isHanded = false;
        }
        return isHanded;
    }
    
    @Override
    protected void handleMessage(Message msg) {
        
        Z7Logger.i(TAG, "ProvOther.handleMessage " + msg);
        // on success, move on to the ProvPost screen
        if (msg.getData().getInt("result") == 4) {
            // Only what 98 in the activity recorded by onComplete opens ProvPost; a success of any
            // other kind is ignored here.
            if (msg.what == 98 && mState.mActivityThatCalledAddAccount == this) {
                Intent nextStep = new Intent(getApplicationContext(), ProvPost.class);
                // ProvPost gets the launching intent's extras, not the edited bundle, plus the new
                // account id and nickname.
                nextStep.putExtras(getIntent());
                nextStep.putExtra("account_id", msg.arg2);
                nextStep.putExtra("nickname", msg.getData().getString("nickname"));
                nextStep.putExtra("_connector", mState.mTitleName);

                // Request code 102 brings ProvPost's result back to onActivityResult, which
                // cancels provisioning if ProvPost is cancelled.
                startActivityForResult(nextStep, 102);
                stopProvProgress();
            }
        } else {
            // Error ids other than 4 are only logged and leave the progress display as it is.
            int errorId = msg.getData().getInt("id");
            Z7Logger.w(TAG, "Failed status id :" + errorId);
            // go back to the protocol step
            if (errorId == 4) {
                // 0 is STAGE_PROTOCOL. Picking a protocol again resets the incoming server and
                // its port.
                mStage = 0;
                // The protocol stage is drawn with the current bundle; host and port change only
                // when a protocol button is pressed.
                initCurrentStage();
                stopProvProgress();
            }
        }
    }
    
    /**
     * Any request code counts; a cancel with no stored token does nothing extra before the
     * superclass handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // cancel current provision operation
        if (resultCode == RESULT_CANCELED && mProvisionToken != null) {
            mApi.getProvisioningManager().cancelAddAccount(mProvisionToken);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }    
}
