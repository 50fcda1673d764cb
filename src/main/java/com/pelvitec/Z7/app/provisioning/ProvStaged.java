/*
 * Shows the staged-account invitation picked by the "provider" extra, which indexes the shared
 * state's connector list, and lets the user accept it or save it for later. onCreate checks the
 * connector list, the index, the invitation and its username, finishing the activity if any is
 * missing, then fills the header and body from string templates. Accepting either adds the account
 * through the provisioning manager, when the invitation already holds a password, or opens a
 * prefilled login screen. Deferring opens the login or ProvWE screen for the connector type.
 * handleMessage moves on to ProvPost when the service reports success, but only in the activity
 * recorded as having started the add.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.AbstractAsyncCallListener;
import com.pelvitec.Z7.api.account.ProvisionToken;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.List;

/**
 * Offers a staged (invited) account, which the user can accept now or save for later.
 */
public class ProvStaged extends ProvActivity{

    /**
     * The activity tag
     */
    public static final String TAG = "ProvStaged";

    /** Called when the activity is first created. Shows the staged account invitation.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.prov_staged);

        // Provisioning state needed
        if (mState.mConnectors == null) {
            // mState comes from the base activity; with no connector list there is nothing to
            // index, so the screen closes here instead of failing later.
            Z7Logger.e(TAG, "connectors list not set. aboring.");
            finish();
            return;
        }
        
        // A missing "provider" extra defaults to index 0. With 3 connectors only indexes 0 to 2
        // pass the size check; index 3 closes the activity.
        int connectorIndex = getIntent().getIntExtra("provider", 0);
        if (mState.mConnectors.size() <= connectorIndex) {
            Z7Logger.e(TAG, "Connector index out of bounds: index=" + connectorIndex + ", total connectors=" + mState.mConnectors.size());
            finish();
            return;
        }
        
        /* Determine which staged information to use */
        Connector connectorInfo = mState.mConnectors.get(connectorIndex);
        // A null invitation means nothing is staged for this connector, so the screen closes.
        Invitation stagedInfo = mState.getInvitationInfoForConnector(connectorInfo);
        if (stagedInfo == null) {
            Z7Logger.e(TAG, "Couldn't retrieve staged account info for connector index " + connectorIndex);
            finish();
            return;
        }
        
        // A string resource id passed as "other_id" replaces the stored title name, and the
        // default of -1 keeps it. The title is later forwarded to ProvPost and used by
        // invitationDeferred to detect the Other POP/IMAP case.
        int otherId = getIntent().getIntExtra("other_id", -1);
        mState.mTitleName = otherId == -1 ? mState.mTitleName : getString(otherId);
        
        String username = stagedInfo.getUsername();
        if (TextUtils.isEmpty(username)) {
            Z7Logger.e(TAG, "Couldn't retrieve username from staged account info");
            finish();
            return;
        }

        // The connector text in the header depends on the invitation kind: the connector id for
        // work, the OWA URL for OWA, or the state's connector id for ISP. Any other kind leaves it
        // null, which selects the non-work header.
        String connector = null;
        if (stagedInfo.isWork()){
            connector = stagedInfo.getConnectorId();
        } else if (stagedInfo.isOWA()) {
            connector = stagedInfo.getOWAURL();
        } else if (stagedInfo.isISP()) {
            connector = mState.mConnectorId;
        }
        String header;
        if (connector != null && connector.length() > 0) {
            /* Set the header copy text */
            header = getString(R.string.invite_desc_work_info);
        } else {
            /* Set the header copy text */
            header = getString(R.string.invite_desc_non_work_info);
        }
        // The templates use {0} for the username and {1} for the connector text. For example,
        // "ann" and "corp" turn "{0} on {1}" into "ann on corp". The non-work template only gets
        // {0} filled.
        if (!TextUtils.isEmpty(connector)) {
            header = header.replace("{0}", username);
            header = header.replace("{1}", connector);
        } else {
            header = header.replace("{0}", username);
        }
        
        boolean passwordSet = stagedInfo.isPasswordSet();
        String body;

        // Both branches fill {0} and {1} with the accept and save-for-later button labels, so the
        // body names the buttons. Only the template differs, by whether the invitation already
        // carries a password.
        if (passwordSet){
            /* Set the body copy text */
            body = getString(R.string.invite_desc_options_fully_staged_credentials);
            body = body.replace("{0}", getString(R.string.button_accept));
            body = body.replace("{1}", getString(R.string.button_save_for_later));
        } else {

            /* Set the body copy text */
            body = getString(R.string.invite_desc_options);
            body = body.replace("{0}", getString(R.string.button_accept));
            body = body.replace("{1}", getString(R.string.button_save_for_later));
        
        }

        /* Set the header/body blurb UI text*/ 
        TextView headerTV = (TextView) this.findViewById(R.id.staged_header);
        headerTV.setText(header);

        TextView bodyTV = (TextView) this.findViewById(R.id.staged_body);
        bodyTV.setText(body);

        /* Setup the click listener for the add suggested account button */
        Button acceptButton = (Button) this.findViewById(R.id.staged_accept);
        acceptButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                invitationAccepted();
            }
        } );

        /* Setup the click listener for the save for later button */
        Button saveButton = (Button) this.findViewById(R.id.staged_defer);
        saveButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                invitationDeferred();
            }
        } );
    }

    /**
     * When the add suggested account button is clicked we initiate the creation of the new staged account 
     */
    private void invitationAccepted() {

        /* Determine which staged information to use */
        int connectorIndex = getIntent().getIntExtra("provider", 0);
        // The index and invitation are looked up again instead of being kept from onCreate, and
        // none of onCreate's null or bounds checks are repeated here.
        Connector connectorInfo = mState.mConnectors.get(connectorIndex);
        Invitation stagedInfo = mState.getInvitationInfoForConnector(connectorInfo);
        String username = stagedInfo.getUsername();
        String emailAddress = stagedInfo.getEmail();
        String connectorName = stagedInfo.getConnectorId();
        String owaUrl = stagedInfo.getOWAURL();
        
        /* Is there a valid password stored in the account database */
        boolean passwordSet = stagedInfo.isPasswordSet();
        // With a stored password the account is added directly; without one the user is sent to
        // the login screen to enter it.
        if (passwordSet == true) {

            Z7Logger.i(TAG, "Adding fully staged account");

            // stagedID is active so attempt to login with it.
            Bundle args = new Bundle();
            args.putString("username", username);
            args.putString("password", ""); // Fake a password
            // Optional fields are added only when present: email when non-empty, connector and url
            // when their length is above zero.
            if (!TextUtils.isEmpty(emailAddress)) {
                args.putString("email", emailAddress);
            }
            if (connectorName.length() > 0) {
                args.putString("connector", connectorName);
            }
            if (owaUrl.length() > 0) {
                args.putString("url", owaUrl);
            }
            // The server choice is included only when a spinner with this id is found in the
            // current layout.
            Spinner spinner = (Spinner) findViewById(R.id.icon);
            if (spinner != null) {
                args.putString("server", (String) spinner.getSelectedItem());
                args.putInt("server_pos", spinner.getSelectedItemPosition());
            }
            args.putString("_connector", connectorInfo.getName());
            int ispType = connectorInfo.getIspType();
            args.putInt("isp_type", ispType);
            args.putBoolean("ignore_cert", true);
            args.putLong("stagedID", stagedInfo.getStagedId());
            args.putInt("account_scope", connectorInfo.getScope());
            // A null token, or one that has not started, shows the already-provisioned toast. A
            // started token records this activity as the caller and shows progress until the
            // service answers through handleMessage.
            mApi.getProvisioningManager().addAccount(args, new AbstractAsyncCallListener<ProvisionToken>() {
                @Override
                public void onComplete(ProvisionToken token) {
                    if (token == null || !token.isStarted()) {
                        // already provisioned or failed
                        Toast.makeText(ProvStaged.this, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
                    } else {
                        // handleMessage compares itself against this field, so only this instance
                        // reacts to the completion message.
                        mState.mActivityThatCalledAddAccount = ProvStaged.this;
                        Z7Logger.v(TAG, "sent additional connector data:");
                        startProvProgress(null);        // disappear after signal from service
                    }
                }
            });

        } else {

            Z7Logger.i(TAG, "Adding staged account");

            // All of this activity's extras are copied first and then overridden, so caller extras
            // such as other_id reach the login screen unless they are replaced below.
            Intent i = new Intent();
            i.putExtras(getIntent());
            String connector = connectorInfo.getName();
            String brand = connectorInfo.getBrand();
            i.setClass(this, ProvLogin.class);
            i.putExtra("staged", true);
            i.putExtra("username", username);
            if (stagedInfo.isWork()) {
                i.putExtra("connector", true);
                i.putExtra("connector_name", connectorName);
            } else if (stagedInfo.isOWA()) {
                i.putExtra("owa", true);
                i.putExtra("url", owaUrl);
            }
            // For this brand the username is also sent as the email address.
            if ("msn".equalsIgnoreCase(brand)) {
                i.putExtra("msn", true);
                i.putExtra("email", username);
            } else {
                i.putExtra("email", emailAddress);
            }
            // A connector name starting with "Other" marks the generic mail choice. The POP label
            // resource is chosen when the name contains "POP", otherwise the IMAP one.
            if (connector.startsWith("Other")) {
                i.putExtra("other", true);
                i.putExtra("other_id", connector.contains("POP") ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            }
            i.putExtra("provider", connectorIndex);
            startActivityForResult(i, 102);
            stopProvProgress();
        }
    }
        
    /**
     * When the save for later button in the add suggested account is clicked we
     * continue to the login screen for the selected account type
     */
    private void invitationDeferred() {

        /* Determine which connector is to be used */
        int connectorIndex = getIntent().getIntExtra("provider", 0);
        Connector connectorInfo = mState.mConnectors.get(connectorIndex);

        Intent i = new Intent();
        i.putExtras(getIntent());

        // A pure OWA connector, or a work connector whose first sub-connector is OWA, goes to
        // ProvWE. Other work connectors go to the login screen flagged as "connector".
        if (connectorInfo.isWorkOrOWA()) {
            boolean onlyOWA = false;
            boolean isOWA = false;
            if (connectorInfo.isOWA()) {
                isOWA = true;
                onlyOWA = true;
            } else {
                // Only the first sub-connector is inspected, and a null list skips the check.
                List<Connector> subList = connectorInfo.getSubConnectors();
                if (subList != null) {
                    Connector connector = subList.get(0);
                    if (connector != null && connector.isOWA()) {
                        isOWA=true;
                    }
                }
            }
            if (isOWA) {
                i.putExtra("owa", true);
                // owa_only is set only when the connector itself is OWA, not when OWA was found
                // through a sub-connector.
                if (onlyOWA) {
                    i.putExtra("owa_only", true);
                }
                if (connectorInfo.isEAS()) {
                    i.putExtra("eas", true);
                }
                i.setClass(this, ProvWE.class);
            } else {
                i.setClass(this, ProvLogin.class);
                i.putExtra("connector", true);
            }
        } else {
            i.setClass(this, ProvLogin.class);
    
            // Non-work connectors are judged by state fields instead of the connector: the state's
            // connector id for the brand check, and the title name for the Other POP/IMAP case.
            if("msn".equalsIgnoreCase(mState.mConnectorId)) {
                i.putExtra("msn", true);
            }
            if(!TextUtils.isEmpty(mState.mTitleName) && mState.mTitleName.startsWith("Other")) {
                i.putExtra("other", true);
                i.putExtra("other_id", mState.mTitleName.contains("POP") ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            }
        }
        i.putExtra("provider", connectorIndex);

        startActivityForResult(i, 102);
        stopProvProgress();
    }

    /**
     * handler call from service
     * @param msg  message object to receive status from service
     */
    @Override
    protected void handleMessage(Message msg) {

        Z7Logger.i(TAG, "ProvStaged.handleMessage " + msg);
        Bundle bundle = msg.getData();
        // Any result other than 4 is logged with its id. Result 4 is acted on only for message
        // type 98; other types are ignored.
        int msgResult = bundle.getInt("result");
        if(msgResult == 4) {
            if(msg.what == 98) {
                // only the activity that started the provisioning handles this callback
                if(mState.mActivityThatCalledAddAccount == this) {
                    // if new account.. start post activity
                    Intent i = new Intent(this, ProvPost.class);
                    i.putExtras(getIntent());
                    // The new account id arrives in arg2 and its nickname in the message data.
                    // Both are forwarded to ProvPost along with the original extras.
                    i.putExtra("account_id", msg.arg2);
                    //Pass the provider index to the next activity.
                    i.putExtra("provider", getIntent().getIntExtra("provider", 0));
                    i.putExtra("nickname", msg.getData().getString("nickname"));
                    i.putExtra("_connector", mState.mTitleName);
                    startActivityForResult(i, 102);
                    stopProvProgress();
                }
            }
            
        } 
        else {
            int id = bundle.getInt("id");
            Z7Logger.v(TAG, "Failed status id :" + id);
            Z7Logger.e(TAG, "error id not yet handled. " + id);
        }
    }
    
}
