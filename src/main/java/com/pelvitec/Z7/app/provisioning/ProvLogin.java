/*
 * Runs the credential-entry step of account provisioning: it collects a username, password and,
 * when the connector needs them, an email address and a connector name, then asks the provisioning
 * manager to add the account. onCreate picks the connector from the shared mState and the intent
 * flags; getViewResource and initView then build a layout that depends on those flags, set which
 * fields must be validated and when the next button is enabled. The next button, or Enter in the
 * password field, runs validateAndProvision, which checks the fields, packs them with fillParams
 * and calls addAccount. The asynchronous result starts a cancellable progress, and handleMessage
 * later routes the outcome to ProvPost, a certificate prompt, ProvOther or the shared error
 * handling. The mValidate* flags set during setup, mPreferences filled before the add, and
 * mIgnoreCertificate set by the certificate prompt are the state carried between these steps.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ProvisionToken;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.EnableButtonListener;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.app.im.ImLoginSettingsHelper;
import com.pelvitec.Z7.app.widget.MyCustomFontEditText;
import com.pelvitec.Z7.common.account.FeatureVerifier;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7ErrorCode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class allows to enter credentials during provisioning of an isp email account
 * 
 */
public class ProvLogin extends ProvActivity {
    /** Our log tag */
    public static final String TAG = "ProvLogin";

    /** Intent extra when a connector is set */
    public static final String EXTRA_CONNECOTOR_ID = "provider";

    /** Intent extra the name of the connector */
    public static final String EXTRA_CONNECTOR_NAME = "connector_name";

    /** Intent extra the default username for the account */
    public static final String EXTRA_USERNAME = "username";

    /** Intent extra the default email for the account */
    public static final String EXTRA_EMAIL = "email";

    /** Intent extra when a connector is required for the account */
    public static final String EXTRA_IS_CONNECTOR = "connector";

    /** Intent extra the url for owa account */
    public static final String EXTRA_OWA_URL = "url";

    /** Intent extra the provision token */
    public static final String EXTRA_PROVISION_TOKEN = "provision_token";

    /** Is this was returned for result or not */
    private boolean mReturnedForResult = false;

    /** Is msn account */
    private boolean mIsMsn;

    /** Is owa account */
    protected boolean mIsOWA;

    /** Is EAS account **/
    private boolean mIsEas;

    /** url for owa account */
    protected String mUrl;

    /** other isp account */
    public final static String EXTRA_IS_OTHER = "other";

    /** is iisp staged account */
    public static final String EXTRA_IS_STAGED = "staged";

    /** is owa-only account */
    public static final String EXTRA_ONLY_OWA = "owa_only";

    /** resource id for other isps */
    public final static String EXTRA_OTHER_ID = "other_id";

    /** is owa*/
    public final static String EXTRA_IS_OWA = "owa";

    /** is eas*/
    public final static String EXTRA_IS_EAS = "eas";

    /** is msn*/
    public final static String EXTRA_IS_MSN = "msn";

    /** is im account*/
    public final static String EXTRA_IS_IM = "is_im";

    /** Username field */
    protected EditText mUsername;

    /** Password field */
    protected EditText mPassword;

    /** Next button */
    protected Button mNextButton;

    /** tempearly store passwrod sotrage option */
    private Bundle mPreferences = new Bundle();

    /** send iadditional providioning data */
    private ProvisionToken mProvisionToken;

    /** Is username validatable? */
    protected boolean mValidateUsername;

    /** Is email validatable? */
    protected boolean mValidateEmail;

    /** Is connector validatable? */
    protected boolean mValidateConnector;

    /** EM connector */
    protected EditText mConnector;

    /** Email address for u@domain brands */
    protected EditText mEmail;

    /** accept self signed certificate? */
    private boolean mIgnoreCertificate;

    /** Adapter for the spinner */
    private ArrayAdapter<String> adapter;

    /** Services spinner the servers list is shown in */
    private Spinner mServerSpinner;

    /** Selected connector */
    private Connector currentConnector;

    /** Id of brand */
    private String brandId;

    /** Save login settings helper */
    private ImLoginSettingsHelper mImLoginSettings;

    /**
     * Reads every intent flag and the connector before setContentView and initView, because
     * getViewResource and initView both read mIsMsn, mIsOWA, mIsEas and currentConnector.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaves before any setup when no connector list is present, since every later step
        // dereferences currentConnector.
        if (mState.mConnectors == null || mState.mConnectors.isEmpty()) {
            Z7Logger.e(TAG, "connectors list not set. aboring.");
            finish();
            return;
        }

        mIsMsn = getIntent().getBooleanExtra(EXTRA_IS_MSN, false);
        mIsOWA = getIntent().getBooleanExtra(ProvLogin.EXTRA_IS_OWA, false);
        mIsEas = getIntent().getBooleanExtra(ProvLogin.EXTRA_IS_EAS, false);
        mUrl = getIntent().getStringExtra(ProvLogin.EXTRA_OWA_URL);
        // The EXTRA_CONNECOTOR_ID extra selects the entry of mState.mConnectors; with no extra the
        // value is 0.
        int providerId = getIntent().getIntExtra(EXTRA_CONNECOTOR_ID, 0);
        currentConnector = mState.mConnectors.get(providerId);
        Z7Logger.d("Connector:", "" + currentConnector);
        // EXTRA_OTHER_ID carries a string resource id; -1, the default, keeps the current title,
        // while any other value replaces mState.mTitleName with that string, which is later passed
        // on as "_connector" to ProvPost and ProvOther.
        int resId = getIntent().getIntExtra(EXTRA_OTHER_ID, -1);
        mState.mTitleName = resId == -1 ? mState.mTitleName : getString(resId);
        // The layout has to be inflated here, because initView looks up all of its fields with
        // findViewById and the next button must exist before its listener is attached below.
        setContentView(getViewResource());
        initView();
        initKeyListeners();
        // Goes through getNextOnClickListener so that a subclass can supply its own handler for
        // the next button.
        mNextButton.setOnClickListener(getNextOnClickListener());

        // The keyboard opens on the username field in IM scope or when mIsMsn is false; only a
        // non-IM layout with mIsMsn set starts in the email field, for example mIsMsn true and IM
        // scope false gives mEmail.
        Utility.showSoftKeyboard(mState.isImScope() || !mIsMsn ? mUsername : mEmail, this);

    }

    /**
     * Performs the visualization of UI
     */
    protected void initView() {
        // Any of these lookups can return null when the chosen layout lacks the view, so the rest
        // of the setup checks for null before touching the optional fields.
        mUsername = (EditText) findViewById(R.id.user_name);
        mPassword = (EditText) findViewById(R.id.password);
        mEmail = (EditText) findViewById(R.id.email);
        mNextButton = (Button) findViewById(R.id.next_button);

        // Username is validated only when the layout has a username field; the spinner listener
        // below may switch this flag later.
        mValidateUsername = mUsername != null;

        // A non-zero show_password resource makes the password visible from the start, and the
        // checkbox below starts checked to match.
        int showPassword = getResources().getInteger(R.integer.show_password);
        if (showPassword != 0) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // show password check box
        if (getResources().getInteger(R.integer.show_password_checkbox) != 0) {
            CheckBox showPwdCheckBox = (CheckBox)findViewById(R.id.show_pwd);
            showPwdCheckBox.setVisibility(View.VISIBLE);
            showPwdCheckBox.setChecked(showPassword != 0);
            showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The selection is captured before the input type changes and written back
                    // afterwards, so toggling visibility keeps the cursor where it was.
                    int selStart = mPassword.getSelectionStart();
                    int selEnd = mPassword.getSelectionEnd();
                    if (isChecked) {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    mPassword.setSelection(selStart, selEnd);
                    // The custom-font field gets restoreFont called after each input type change.
                    if (mPassword instanceof MyCustomFontEditText) {
                        ((MyCustomFontEditText) mPassword).restoreFont();
                    }
                }

            });
        }

        // When the connector lists no servers and this is an IM login with mIsMsn set, the three
        // fixed domains are used, and the "other" label is appended last, because the spinner
        // listener treats the last position as the free-entry choice.
        List<String> servers = getIspServerList();
        if (servers.size() == 0 && mState.isImScope() && mIsMsn) {
            servers = getServersForMSNIm();
            servers.add(getString(R.string.provisioning_login_other_isp_service));
        }

        TextView desc = (TextView) findViewById(R.id.desc);
        Resources res = getResources();

        // With mIsOWA or mIsEas the description joins two strings with a newline, and the
        // footnote's "{0}" placeholder is replaced by a single backslash character.
        if (mIsOWA || mIsEas) {
            String str = res.getString(R.string.owa_creds_page_step) + "\n"
                    + res.getString(R.string.owa_creds_page_info);
            desc.setText(str);
            ((TextView) findViewById(R.id.user_name_title)).setText(R.string.owa_creds_page_lb_text_username);
            ((TextView) findViewById(R.id.footnote)).setText(res.getString(R.string.owa_creds_page_footnote).replace(
                    "{0}", "\\"));

        } else {
            desc.setText(res.getString(R.string.host_info_page_tb_text));
        }
        // The connector row appears only when the intent asks for it; it is prefilled with the
        // connector id when one is set, and mValidateConnector makes validateAndProvision require
        // a non-empty value.
        if (this.getIntent().getBooleanExtra(EXTRA_IS_CONNECTOR, false)) {

            findViewById(R.id.connector_layout).setVisibility(View.VISIBLE);

            mConnector = (EditText) findViewById(R.id.connector);

            String id = currentConnector.getConnectorId();
            if (id != null && !"".equals(id)) {
                mConnector.setText(id);
            }

            mConnector.setEnabled(true);

            mValidateConnector = true;

        }

            // brandId is kept for autoAppendDefaultDomain and isEmailUserName; the two labels are
            // looked up per brand, falling back to the given string resources.
            brandId = currentConnector.getBrand();
            String username = mResourceHelper.getForISP("credentials_page_lb_user_name", currentConnector.getBrand(), R.string.credentials_page_lb_user_name);
            String password = mResourceHelper.getForISP("credentials_page.lb.password", currentConnector.getBrand(), R.string.credentials_page_lb_password);
            TextView usernameT = (TextView) findViewById(R.id.user_name_title);
            usernameT.setText(username);
            TextView passwordT = (TextView) findViewById(R.id.password_title);
            passwordT.setText(password);
            TextView emailT = (TextView) findViewById(R.id.email_title);
            // The email row is shown when the connector needs it, and always for the
            // EXTRA_IS_OTHER flow, which also swaps in its own description and field labels.
            boolean reqEmail = currentConnector.isIspEmailNeeded();
            if (getIntent().getBooleanExtra(EXTRA_IS_OTHER, false)) {
                desc.setText(res.getString(R.string.opi_creds_page_lb_text));
                usernameT.setText(res.getString(R.string.opi_creds_page_lb_text_username));
                passwordT.setText(res.getString(R.string.opi_creds_page_lb_text_password));
                emailT.setText(res.getString(R.string.opi_creds_page_lb_text_email));
                reqEmail = true;
            }

            if (reqEmail) {
                // The email field is prefilled with the connector's domain, adding "@" when
                // missing: "example.org" becomes "@example.org", "@example.org" stays as it is,
                // and an empty domain gives an empty field; the prefilled text is selected on
                // focus.
                String adfaultDomain = currentConnector.getIspDomain();
                findViewById(R.id.email_layout).setVisibility(View.VISIBLE);
                mEmail.setText(TextUtils.isEmpty(adfaultDomain) ? "" : (adfaultDomain.startsWith("@") ? "" : "@")
                        + adfaultDomain);
                mEmail.setSelectAllOnFocus(true);
                mValidateEmail = true;

            }

        // isStaged also controls the prefilling and locking of fields further below.
        boolean isStaged = getIntent().getBooleanExtra(EXTRA_IS_STAGED, false);
        Spinner s = (Spinner) findViewById(R.id.spinner);

        // Don't show services dropdown when the servers list is empty
        if (servers.isEmpty()) {
            // An empty server list hides the spinner if the layout has one, and mServerSpinner
            // stays null, so fillParams then sends no server fields.
            if (s != null) {
                s.setVisibility(View.INVISIBLE);
            }
        } else {

            // With mIsMsn set and a non-staged login, choosing a domain in the spinner rewrites
            // the address field; staged logins skip this because their email is filled in and
            // locked below.
            if (mIsMsn) {

                if (!isStaged) {
                    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                            EditText targetfield;

                            // For IM show domain in Username
                            // field
                            if (mState.isImScope()) {
                                // In IM scope the domain is written into the username field;
                                // otherwise it goes into the email field, and validation switches
                                // from the username to the email.
                                targetfield = (EditText) mUsername;
                                mValidateUsername = true;
                            } else {
                                targetfield = (EditText) mEmail;
                                mValidateEmail = true;
                                mValidateUsername = false;
                            }

                            // A null field text is treated as empty so the name part below can
                            // still be built.
                            String address = targetfield.getText() == null ? "" : targetfield.getText().toString();

                            // The last entry is the free-entry choice; its text is kept only if it
                            // looks like a domain, with a dot after the first character and not at
                            // the end, so "example.org" is kept while a label such as "Other"
                            // becomes "" and leaves "name@" for the user to complete.
                            String select = parent.getSelectedItem().toString();

                            // last item given by other
                            if ((pos + 1) == parent.getCount()) {
                                // validate if domain was not selected
                                // or entered , do not append domain
                                // name.
                                if (select.indexOf(".") <= 0 || select.endsWith(".")) {
                                    select = "";
                                }

                            }

                            // to cover cases where pressing back
                            // wont reset the
                            // field correctly
                            String namepart = address.contains("@") ? address.substring(0, address.indexOf('@'))
                                    : address;

                            // The old selection is read before the text is replaced and clamped to
                            // the new length, so setSelection never gets a position past the end
                            // of the shorter text.
                            int loc_e = targetfield.getSelectionEnd();
                            int loc_s = targetfield.getSelectionStart();
                            Z7Logger.v(TAG, "Selected item:" + parent.getSelectedItem() + " location:" + loc_s + "-"
                                    + loc_e);
                            targetfield.setText(namepart + "@" + select);
                            if (loc_e > targetfield.length()) {
                                loc_e = targetfield.length();
                            }
                            if (loc_s > targetfield.length()) {
                                loc_s = targetfield.length();
                            }

                            targetfield.setSelection(loc_s, loc_e);
                        }

                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // trigger the onItemSelected handler which will set
                    // the text of the email correctly
                    s.dispatchSetSelected(true);
                }

            } else {
                // add a services spinner to the email services layout
                findViewById(R.id.email_services_layout).setVisibility(View.VISIBLE);
                // Outside the mIsMsn case a new spinner is created and added to the services
                // layout, and from here on s refers to that spinner rather than the one from the
                // layout.
                LinearLayout l = (LinearLayout) findViewById(R.id.email_services_layout);
                s = new Spinner(this);
                l.addView(s);
            }

            // The prompt label comes from a brand-prefixed key; when no value exists a fixed
            // literal is used, and the same text also becomes the spinner's prompt.
            TextView select = (TextView) findViewById(R.id.email_select_service);
            if (select != null) {
                String label = mResourceHelper.getForISP(currentConnector.getBrand()
                        + "_credentials_page_server_selection_text");
                if (label == null) {
                    label = "$Select service"; //safeness
                }
                select.setText(label);
                s.setPrompt(label);
            }

            // build arry adapter for servers list (for isps name
            // list)
            adapter = new ArrayAdapter<String>(this, R.layout.prov_spinner_item, servers);
            adapter.setDropDownViewResource(R.layout.prov_spinner_dropdown_item);

            s.setAdapter(adapter);
            mServerSpinner = s;

        }

        // MSN, OWA and EAS don't need a domain appended to the username
        // field; only GMAIL and YAHOO get a default domain
        if ((!mIsMsn) && (!mIsOWA) && (!mIsEas)) {
            // When brandId is empty, autoAppendDefaultDomain adds no listener.
            autoAppendDefaultDomain(mUsername, brandId);
        }

        // A staged login takes its username and connector name from the intent and disables both
        // fields, so the user only has to type the password.
        if (isStaged) {

            if (mUsername != null) {
                String username1 = getIntent().getStringExtra(EXTRA_USERNAME);
                mUsername.setText(username1 == null ? "" : username1);
                mUsername.setEnabled(false);
            }

            if (mConnector != null && getIntent().getStringExtra(EXTRA_CONNECTOR_NAME) != null) {
                mConnector.setText(getIntent().getStringExtra(EXTRA_CONNECTOR_NAME));
                mConnector.setEnabled(false);

            }

            // focus the password field
            if (mPassword != null) {
                mPassword.requestFocus();
            }

            // For a staged email with mIsMsn set, the lowercased address is matched against the
            // three fixed domains by its ending; the first matching entry is selected, otherwise
            // the last, free-entry one is, and the spinner is then locked.
            String email = this.getIntent().getStringExtra(EXTRA_EMAIL);
            if (email != null && email.length() > 0) {
                if (mIsMsn && s != null) {
                    // correct spinner with msn
                    email = email.toLowerCase();
                    boolean msnFound = false;
                    for (int i = 0; i < servers.size(); ++i) {
                        String item = servers.get(i);

                        if ((item.equalsIgnoreCase("hotmail.com") && email.endsWith("@hotmail.com"))
                                || (item.equalsIgnoreCase("msn.com") && email.endsWith("@msn.com"))
                                || (item.equalsIgnoreCase("live.com") && email.endsWith("@live.com"))) {
                            s.setSelection(i);
                            msnFound = true;
                            break;
                        }
                    }

                    if (!msnFound) {
                        s.setSelection(servers.size() - 1);
                    }

                    // disable spinner
                    s.setEnabled(false);

                }

                // The staged email is shown read-only and is still validated and sent like a typed
                // one.
                if (mEmail != null) {
                    mEmail.setText(email);
                    mEmail.setEnabled(false);
                    mValidateEmail = true;
                }

            }

        }

        // All shown values need to be filled to activate
        // the next button
        if (mIsMsn && !mState.isImScope()) {
            mNextButton.setEnabled(mEmail.getText().length() > 0 && mPassword.getText().length() > 0);
            EnableButtonListener.setListener(mNextButton, new TextView[] { mEmail, mPassword });

        } else if (reqEmail) {

            mNextButton.setEnabled(mEmail.getText().length() > 0 && mUsername.getText().length() > 0
                    && mPassword.getText().length() > 0);
            EnableButtonListener.setListener(mNextButton, new TextView[] { mEmail, mUsername, mPassword });

        } else {

            mNextButton.setEnabled(mUsername.getText().length() > 0 && mPassword.getText().length() > 0);
            EnableButtonListener.setListener(mNextButton, new TextView[] { mUsername, mPassword });
        }

        // mImLoginSettings exists only in IM scope, and validateAndProvision saves its choices
        // only when it is non-null.
        if (mState.isImScope()) {
            initImLoginSettings();
        }

    }

    /**
     * Initializes IM login credentials settings
     */
    protected void initImLoginSettings() {
        // The verifier ignores the feature name and answers every query with the connector's
        // invisible sign-in support.
        mImLoginSettings = new ImLoginSettingsHelper(this, mIsMsn, new FeatureVerifier() {
            /**
             * Returns is supported invisible sign in
             */
            public boolean isFeatureSupported(String feature) {
                return currentConnector.isSupportsInvisibibleSignIn();
            }
        });
    }

    /**
     * Performs the initialization of key listeners
     */
    protected void initKeyListeners() {
        // Enter in the password field submits the form only outside IM scope; IM layouts get no
        // key listener.
        if (!mState.isImScope()) {
            mPassword.setOnKeyListener(mDoneListener);
        }
    }

    /**
     * Get the listener for next button click event
     * 
     * @return listener
     */
    protected View.OnClickListener getNextOnClickListener() {
        // Returns the shared nextOnClickListener; a subclass can override this to swap the handler
        // used by both the button and the Enter key.
        return nextOnClickListener;
    }

    @Override
    protected void onResume() {
        // Coming back to the screen clears mReturnedForResult and re-enables the next button
        // whatever the fields contain.
        super.onResume();
        mReturnedForResult = false;

        if (mNextButton != null) {
            mNextButton.setEnabled(true);
        }

    }

    /**
     * Returns the servers list for Im for MSN.
     * 
     * @return list
     */
    private final static ArrayList<String> getServersForMSNIm() {
        // Builds a new list on each call, so the caller can append the "other" entry without
        // changing a shared list.
        ArrayList<String> res = new ArrayList<String>();
        res.add("hotmail.com");
        res.add("msn.com");
        res.add("live.com");
        return res;
    }

    /**
     * Returns the server list based on isp
     * 
     * @return list of isp based on user chioce
     */
    private final List<String> getIspServerList() {
        // Collects each server's non-null selection value; a null server list gives an empty list,
        // which hides the spinner.
        ArrayList<String> servers = new ArrayList<String>();

        List<ISPServer> ispServers = currentConnector.getIspServers();

        // checks to see any server has other option
        boolean otherOptionFound = false;
        if (ispServers != null) {
            for (ISPServer e : ispServers) {
                String isp = e.getSelectionValue();
                if (isp != null) {
                    servers.add(isp);
                    // otherOptionFound turns true at the first value without a dot after its first
                    // character and then stays true: for "a.com","Other" it ends true and nothing
                    // is added, while for "a.com","b.net" it stays false, and with mIsMsn set the
                    // "other" label is appended as the last entry.
                    if (!otherOptionFound && isp.indexOf(".") > 0) {
                        otherOptionFound = false;
                        continue;
                    }
                    otherOptionFound = true;
                }
            }
            // Add OTHER

            if (!(otherOptionFound) && mIsMsn && !servers.isEmpty()) {
                servers.add(getString(R.string.provisioning_login_other_isp_service));
            }
        }
        return servers;
    }

    /**
     * Retrun the view id depending of required fields
     */
    protected int getViewResource() {
        // IM scope picks one of two IM layouts and other logins one of two plain layouts, each
        // chosen by mIsMsn; initView depends on which field ids the chosen layout contains.
        int viewId;
        if (mState.isImScope()) {
            viewId = mIsMsn ? R.layout.prov_login_im_msn : R.layout.prov_login_im;
        } else {
            if (mIsMsn) {
                viewId = R.layout.prov_login_msn;
            } else {
                viewId = R.layout.prov_login;
            }
        }

        return viewId;
    }

    /**
     * Appends the brand's default domain to the username when it is entered
     * without one.
     * 
     * @param ispBrand
     *            is GMAIL or YAHOO
     */
    private void autoAppendDefaultDomain(EditText username, String ispBrand) {
        // Replaces the username field's focus listener; when focus leaves and the text has no "@",
        // the fixed domain for the two brand ids checked in the code is appended, so "alice" gains
        // that domain, while any other brand appends nothing and the text is set back unchanged.
        if (!TextUtils.isEmpty(ispBrand)) {
            final String localBrandId = ispBrand;

            username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (v instanceof EditText) {
                            EditText e = (EditText) v;
                            String user = e.getText() == null ? "" : e.getText().toString();
                            if (!user.contains("@")) {
                                String ending = "";
                                if (localBrandId.equals("yahoo")) {
                                    ending = "@yahoo.com";
                                } else if (localBrandId.equals("gmail")) {
                                    ending = "@gmail.com";
                                }
                                e.setText(user + ending);
                            }
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void registerEvents() {
        super.registerEvents();
        // Only adds a log line on top of the inherited registration.
        Z7Logger.v(TAG, "NEW_ACCOUNT & PROV registered.");
    }

    @Override
    protected void unregisterEvents() {
        super.unregisterEvents();
    }

    /**
     * Validate the fields entered and if they are valid procees to add the
     * account
     */
    protected void validateAndProvision() {
        // The button is disabled first so that repeated taps cannot start a second add; it is
        // enabled again by onResume, by a cancelled call, by the progress cancel action, or by the
        // "no" button of the certificate prompt.
        mNextButton.setEnabled(false);
        String username;
        String password;
        String email;
        String connectorName;

        try {

            // Each validateField call throws on a shown but empty field, and the catch below turns
            // that into one toast and returns before any account is added; fields that are not
            // validated become empty strings, which fillParams leaves out.
            if (mValidateUsername) {
                username = validateField(mUsername).trim();
            } else {
                username = "";
            }

            // The password is always checked; only a missing password field makes it an empty
            // string without error.
            password = validateField(mPassword);

            if (mValidateEmail) {
                email = validateField(mEmail).trim().toLowerCase();
            } else {
                email = "";
            }

            if (mValidateConnector) {
                connectorName = validateField(mConnector);
            } else {
                connectorName = "";
            }

        } catch (Exception e) {
            Toast.makeText(this, R.string.fill_all_values, Toast.LENGTH_LONG).show();
            stopProvProgress();
            return;

        }

        // The address that gets checked is the lowercased username when isEmailUserName is true,
        // otherwise the email; an empty value skips the check, for example a hidden email field.
        String emailToValidate;
        if (isEmailUserName()) {
            emailToValidate = username.toLowerCase();
        } else {
            emailToValidate = email;
        }

        if (!"".equals(emailToValidate) && !validateEmail(emailToValidate)) {
            Toast.makeText(this, R.string.error_invalid_email, Toast.LENGTH_LONG).show();
            stopProvProgress();
        } else {
            // The IM options are copied into mPreferences before the add starts, because
            // handleMessage reads them once the account exists.
            if (mImLoginSettings != null) {
                saveLoginSettingsToPreferences();
            }

            // No password expiration or refresh token is sent from this screen, so fillParams
            // omits both keys.
            Bundle params = fillParams(username, password, null, null, email, connectorName);
            addAccount(params);
            mNextButton.clearFocus();
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (!mReturnedForResult) {
        }
    }

    /**
     * Used when addAccount returns no token or a token that has not started; it shows a toast and
     * stops the progress.
     */
    protected void handleDuplicateAccounts() {
        Toast.makeText(ProvLogin.this, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
        stopProvProgress();
    }

    /**
     * Add account to local db
     * 
     * @param params
     *            login parameters
     */
    protected void addAccount(Bundle params) {
        // The request runs asynchronously; a started token marks this activity in
        // mState.mActivityThatCalledAddAccount, which handleMessage checks before opening
        // ProvPost, and the token is kept so the progress cancel action can cancel the add.
        mApi.getProvisioningManager().addAccount(params, new AbstractAsyncCallListener<ProvisionToken>() {

            @Override
            public void onCancel() {
                if (mNextButton != null) {
                    mNextButton.setEnabled(true);
                }
            }

            @Override
            public void onComplete(ProvisionToken token) {
                if (token != null && token.isStarted()) {
                    mState.mActivityThatCalledAddAccount = ProvLogin.this;
                    mProvisionToken = token;
                    Z7Logger.v(TAG, "sent additional connector data:");

                    // The progress cancel action cancels the pending add using the stored token
                    // and enables the next button so the user can try again.
                    startProvProgress(new Runnable() {
                        public void run() {
                            Z7Logger.i(TAG, "cancel add account...");
                            if (mProvisionToken != null) {
                                mApi.getProvisioningManager().cancelAddAccount(mProvisionToken);
                            }
                            if (mNextButton != null) {
                                mNextButton.setEnabled(true);
                            }
                        }
                    });
                } else {
                    // handle duplicate account
                    handleDuplicateAccounts();
                }

            }
        });
    }

    /**
     * Saves values from login credentials settings to preferences
     */
    private void saveLoginSettingsToPreferences() {
        // Stores the three IM choices under the keys that handleMessage reads back when it applies
        // them to the new account.
        boolean isSavePassword = mImLoginSettings.isSavePasswordEnabled();
        boolean isAutoSignIn = mImLoginSettings.isAutoSignInEnabled();
        boolean isInvisibleSignIn = mImLoginSettings.isInvisibleSignInEnabled();

        mPreferences.putBoolean("checkbox_save_password", isSavePassword);
        mPreferences.putBoolean("checkbox_auto_sign_in", isAutoSignIn);
        mPreferences.putBoolean("checkbox_invisible_sign_in", isInvisibleSignIn);

    }

    /**
     * Listener for next button click event
     */
    View.OnClickListener nextOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each click runs the full validation and add sequence.
            Z7Logger.v(TAG, "onClick()" + v);
            validateAndProvision();
        }
    };

    /**
     * Triggers the next button when enter is pressed
     */
    protected View.OnKeyListener mDoneListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down of Enter submits, so one press triggers a single submit; it passes
            // a null view and returns false, leaving the event unconsumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                getNextOnClickListener().onClick(null);
            }
            return false;
        }
    };

    /**
     * creates map of login parameters
     * 
     * @param username
     * @param password
     * @param passwordExpiration
     * @param passwordRefreshToken
     * @param email
     * @param connector
     * @return
     */
    protected Bundle fillParams(String username, String password, Date passwordExpiration, String passwordRefreshToken,
            String email, String connector) {

        // Empty username, email and connector values are left out of the bundle, while the
        // password is always included.
        Bundle params = new Bundle();

        if ((username.length() != 0)) {
            params.putString("username", username);
        }
        if ((email.length() != 0)) {
            params.putString(mIsMsn ? "username" : "email", email);
        }

        if ((connector.length() != 0)) {
            params.putString("connector", connector);
        }

        params.putString("password", password);

        if (passwordExpiration != null) {
            params.putLong("password_expiration", passwordExpiration.getTime());
        }

        if (!TextUtils.isEmpty(passwordRefreshToken)) {
            params.putString("password_refresh_token", passwordRefreshToken);
        }

        // The OWA url from the intent is sent only when mIsOWA or mIsEas is set.
        if (mIsOWA || mIsEas) {
            params.putString(ProvLogin.EXTRA_OWA_URL, mUrl);
        }

        // add server information
        Spinner s = mServerSpinner;
        // The server name and its position are read from the spinner at submit time and added only
        // when a spinner was set up.
        if (s != null) {
            params.putString("server", (String) s.getSelectedItem());
            params.putInt("server_pos", s.getSelectedItemPosition());
        }

        // The connector's name, ISP type and scope are always sent; an account type is added only
        // outside IM scope and only when Utility returns a non-empty one.
        params.putString("_connector", currentConnector.getName());
        int ispType = currentConnector.getIspType();
        params.putInt("isp_type", ispType);
        if (!mState.isImScope()) {
            final String amType = Utility.getAccountTypeForIsp(currentConnector);
            if (!TextUtils.isEmpty(amType)) {
                params.putString("am_type", amType);
            }
        }

        // ignore_cert is false until the user accepts the certificate prompt in handleMessage,
        // after which the resubmitted request carries true.
        params.putBoolean("ignore_cert", mIgnoreCertificate);

        params.putInt("account_scope", currentConnector.getScope());

        return params;

    }

    @Override
    protected void handleMessage(Message msg) {

        Z7Logger.v(TAG, "handler:" + msg);

        Bundle b = msg.getData();

        // A bundle without "result" yields 0 and therefore takes the failure branch.
        int success = b.getInt("result");

        // Only result 4 on message 98, for the add this activity started, opens ProvPost. Any
        // other result is read as a failure keyed by "id", or by the "action" error code.
        if (success == 4) {

            // Only messages for the add this activity started are acted on; a success for another
            // activity's add is ignored here.
            if (msg.what == 98
                    && mState.mActivityThatCalledAddAccount == this) {
                // go to next service screen
                int accountId = msg.arg2;
                // The new account id arrives in arg2; ProvPost gets the original intent extras
                // plus the account id, nickname, connector index and title, and EXTRA_IS_IM is
                // true only when the connector scope equals 5.
                Z7Logger.v(TAG, "New account added, accountId=" + accountId);
                String nickname = b.getString("nickname");
                Intent intent = new Intent(getApplicationContext(), ProvPost.class);
                intent.putExtras(this.getIntent());
                intent.putExtra("account_id", msg.arg2);
                intent.putExtra(ProvLogin.EXTRA_IS_MSN, getIntent().getBooleanExtra(ProvLogin.EXTRA_IS_MSN, false));
                intent.putExtra(EXTRA_CONNECOTOR_ID, getIntent().getIntExtra(EXTRA_CONNECOTOR_ID, 0));
                intent.putExtra("nickname", nickname);
                intent.putExtra(ProvLogin.EXTRA_IS_IM, currentConnector.getScope() == 5);
                intent.putExtra("_connector", mState.mTitleName);
                startActivityForResult(intent, 102);
                stopProvProgress();
                // mPreferences holds values only when IM settings were saved before the add, and
                // they are then applied to the newly created account.
                if (mPreferences.size() != 0) {
                    ClientAccount as = mApi.getAccount(accountId);
                    as.setSaveLoginAndPassword(mPreferences.getBoolean("checkbox_auto_sign_in"),
                            mPreferences.getBoolean("checkbox_save_password"),
                            mPreferences.getBoolean("checkbox_invisible_sign_in"));
                }
            }
        } else {

            // A missing "id" reads as 0, which reaches the "action" check or the log line below.
            int errorId = b.getInt("id");
            Z7Logger.v(TAG, "Failed status id :" + errorId);

            // Error id 6 asks whether to accept a self-signed certificate unless the activity is
            // going away; accepting sets mIgnoreCertificate and reruns the next click, so the
            // whole validate and add sequence runs again with ignore_cert set to true.
            if (errorId == 6 && !isDestroying()) {
                stopProvProgress();
                new CustomAlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.sign_in_allow_self_signed_cert)
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mNextButton.setEnabled(true);
                            }
                        })
                        .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mIgnoreCertificate = true;
                                nextOnClickListener.onClick(null);
                            }
                        }).create().show();

                stopProvProgress();

            } else if (errorId == 4) {

                // Error id 4 hands over to ProvOther with the original extras, the ISP type and
                // the values typed so far, with username and email trimmed and the password as
                // entered.
                Intent intent = new Intent(this, ProvOther.class);
                intent.putExtras(getIntent());

                // adding extra information to the intent
                intent.putExtra("isp_type", currentConnector.getIspType());
                intent.putExtra(ProvLogin.EXTRA_USERNAME, mUsername.getText().toString().trim());
                intent.putExtra("password", mPassword.getText().toString());
                intent.putExtra(ProvLogin.EXTRA_EMAIL, mEmail.getText().toString().trim());
                intent.putExtra("_connector", mState.mTitleName);
                startActivityForResult(intent, 102);

                stopProvProgress();
            } else if (b.containsKey("action")) {
                stopProvProgress();
                onError(msg);
            } else {
                // TODO: handle errors
                Z7Logger.e(TAG, "error id not yet handled. " + errorId);
            }
        }
    }

    /**
     * Validate an edit field by making sure an text is set
     * 
     * @param e
     *            field to check
     * @return the string if valid
     * @throws Exception
     *             if field is empty
     */
    private static final String validateField(EditText e) throws Exception {

        // A missing field, or one without text, counts as not shown and returns "" without error,
        // so hidden fields always pass; only a shown field with empty text throws.
        String ret = "";

        if (e == null || e.getText() == null) {
            Z7Logger.v(TAG, "field " + e + " not shown");
            // if the field is not shown we can't verify it (but it may
            // still be empty in the DB already)
            return ret;
        }

        ret = e.getText().toString();

        if (ret.length() == 0) {
            Z7Logger.w(TAG, "Failed validation for " + e);
            throw new Exception("failed validation. This is recoverable");

        }

        return ret;

    }

    /**
     * Is the email address valid?
     * 
     * @param email
     *            email address
     * @return true if yes
     */
    private static final boolean validateEmail(String email) {
        // A null address fails here without calling Utility.validateEmailAddress.
        return (email != null && Utility.validateEmailAddress(email));
    }

    /**
     * Is the email going to be transformed to a username or not
     * 
     * @return true if email is used as username for next stage (with connector)
     */
    private boolean isEmailUserName() {
        // The username is treated as an email only when brandId is non-empty and the brand is one
        // of the two checked ids, mIsMsn is set, or the microsoft_customization resource equals 1;
        // an empty brandId gives false even with mIsMsn set.
        return !TextUtils.isEmpty(brandId)
                && (brandId.equals("yahoo") || brandId.equals("gmail")
                        || mIsMsn || getResources().getInteger(R.integer.microsoft_customization) == 1);
    }

    @Override
    protected boolean handleSubscriptionErrors(Message msg) {
        // The "action" value is compared with the hashCode of three subscription error codes; with
        // local renewal available each of them gets its own renew dialog, otherwise the decision
        // goes to SubscriptionStatus, and the progress is stopped only when the error was handled.
        boolean isErrorHandled = false;
        int reason = msg.getData().getInt("action");
        final boolean localSubscriptionRenewalAvailable = SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this);
        Z7Logger.d(TAG, "Subscription error (" + reason + "):" + localSubscriptionRenewalAvailable);
        if (localSubscriptionRenewalAvailable) {
            if (reason == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED.hashCode()) {
                showLocalRenewDialog(R.string.trials_not_accepted_title, R.string.trials_not_accepted_text,
                        R.string.button_subscribe_now);
                isErrorHandled = true;
            } else if (reason == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED.hashCode()) {
                showLocalRenewDialog(R.string.subscription_limit_exceeded_title,
                        R.string.subscription_limit_exceeded_text, R.string.button_subscribe_now);
                isErrorHandled = true;
            } else if (reason == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode()) {
                showLocalRenewDialog(R.string.subscription_expired_title,
                        R.string.subscription_expired_warning_text, R.string.button_renew_now);
                isErrorHandled = true;
            }
        } else {
            isErrorHandled = SubscriptionStatus.showConsultYourCarrierDialog(reason, this, false);
        }

        if (isErrorHandled) {
            stopProvProgress();
        }
        // The returned flag tells the caller whether this method dealt with the error.
        return isErrorHandled;
    }

    /**
     * Shows RENEW dialog
     * 
     * @param titleId
     *            dialog title
     * @param resId
     *            message text
     * @param btnTextId
     *            button resource id
     */
    private void showLocalRenewDialog(final int titleId, final int resId, final int btnTextId) {

        // No dialog is shown while the activity is being destroyed; the renew button opens the
        // renewal screen with request code 204, whose result finishes this activity in
        // onActivityResult.
        if (!isDestroying()) {
            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(titleId)
                    .setMessage(resId)
                    .setPositiveButton(btnTextId, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ProvLogin.this, ProvSubscriptionRenewal.class);
                            startActivityForResult(intent, 204);
                            stopProvProgress();
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling the dialog fires the cancel listener below, so "cancel"
                            // and dismissing the dialog with the back button both finish this
                            // activity.
                            dialog.cancel();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mReturnedForResult records that a started screen returned, and onResume clears it again;
        // a result for request 204, the renewal screen, closes this activity, and any other
        // request code is passed to the inherited handling.
        Z7Logger.d(TAG, "Received activity result req:" + requestCode + " res:" + resultCode + " data:" + data);
        mReturnedForResult = true;
        switch (requestCode) {
            case 204:
                finish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        };
    }

}
