/*
 * Collects the phone number during provisioning. The field is prefilled from the SIM's line
 * number, or from the "msisdn" value kept in the global shared preferences when the SIM gives
 * nothing. Both the keyboard's Next action and the Next button go to doNext. doNext hands the text
 * to the provisioning manager and starts ProvConnectorsList for a result, passing on the incoming
 * extras. A resource integer can lock the field once it holds a number.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.EnableButtonListener;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

public class ProvPhone extends ProvActivity {

    public static final String TAG = "ProvPhone";

    /**
     * Read by doNext and saveMsisdn, so it must be assigned before either listener can fire.
     */
    EditText mPhoneNumber;
    TextView mPhoneTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prov_phone);

        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // Returning false leaves the action unconsumed, so the keyboard's default Next handling
        // still runs after doNext.
        mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    doNext();
                }
                return false;
            }
        });
        // Try to get the phone number from the TelephonyManager service
        // the result may be null in the case of SIM being absent or broken
        String phoneNumber =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        // Defaults to "" when nothing was stored, so the log line and the fallback below never see
        // a missing preference as null.
        String prevMsisdn = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(this).getString("msisdn", "");
        Z7Logger.v(TAG, "MSISDN from TelephonyManager:" + phoneNumber + " prevMsisdn:" + prevMsisdn);

        // TextUtils.isEmpty treats null and "" alike. If the SIM returns null and nothing was
        // stored, the field ends up empty and Next starts disabled.
        phoneNumber = TextUtils.isEmpty(phoneNumber) ? prevMsisdn : phoneNumber;

        mPhoneNumber.setText(phoneNumber);

        final Button nextButton = (Button) findViewById(R.id.next_button);
        // Only the starting state is set here; the listener registered next is given the button
        // and the field it watches.
        nextButton.setEnabled(!TextUtils.isEmpty(phoneNumber));

        EnableButtonListener.setListener(nextButton, new TextView[] { mPhoneNumber });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNext();
            }
        });

        // A zero value means the user may not edit a number that was found.
        boolean isAllowToEdit = getResources().getInteger(
                R.integer.enter_number_page_vr_allow_mobile_edit) != 0;

        if (!isAllowToEdit) {

            // The field is locked only when it already holds a number; an empty field stays
            // editable even when editing is disallowed.
            if (mPhoneNumber.getText() != null && mPhoneNumber.getText().toString().length() > 0) {
                nextButton.setEnabled(true);
                mPhoneNumber.setEnabled(false);
                mPhoneNumber.setFocusableInTouchMode(false);
                mPhoneNumber.setFocusable(false);
                // Looked up only in this branch, so mPhoneTitle stays null when the field is
                // editable or empty.
                mPhoneTitle = (TextView) findViewById(R.id.user_name_title);
                mPhoneTitle.setText(R.string.enter_number_page_lb_mobile_number_found_label);

            }
        }

        fillTitle("", null, 2);
    }

    private void saveMsisdn(String msisdn) {
        // Stores the current field text on the provisioning manager.
        mApi.getProvisioningManager().setMsisdn(mPhoneNumber.getText().toString());
    }

    protected void doNext() {
        // Guard so an empty field is never stored and the flow does not advance; both triggers
        // rely on it.
        if (mPhoneNumber.getText() == null || mPhoneNumber.getText().toString().length() == 0)
            return;
        saveMsisdn(mPhoneNumber.getText().toString());
        Intent intent = new Intent(getApplicationContext(), ProvConnectorsList.class);
        // Copies all extras of the intent that opened this screen, then adds the first-run flag
        // and the provisioning state id from mState.
        intent.putExtras(getIntent());
        intent.putExtra("isFirst", true);
        intent.putExtra("prov_id", mState.getId());
        // Request code 102 identifies this launch when its result comes back.
        startActivityForResult(intent, 102);
    }

}
