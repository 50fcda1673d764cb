/*
 * Shows the final congratulations screen of provisioning. The message is a resource template
 * filled with the account title from the shared provisioning state. The "is_im" and "msn" extras
 * and a resource flag decide which instruction texts appear. Next returns RESULT_OK with the
 * incoming intent, and Back is ignored.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvitec.Z7.R;

public class ProvPost extends ProvActivity {

    public static final String TAG = "ProvPost";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prov_congratulations);

        String text_template = getText(R.string.congrats_page_lb_text).toString();
        // Fills the "{0}" placeholder with the title; for example "Welcome {0}" with title "Work"
        // becomes "Welcome Work".
        String text = text_template.replace("{0}", mState.mTitleName);
        TextView tView = ((TextView) findViewById(R.id.text));
        tView.setText(text);

        // Instructions are hidden for IM accounts, or whenever the resource flag is zero.
        if (getIntent().getBooleanExtra("is_im", false)
                || getResources().getInteger(R.integer.client_show_post_provision_settings) == 0) {
            TextView instructions = ((TextView) findViewById(R.id.instructions));
            instructions.setVisibility(View.GONE);
        }

        // The MSN password note shows only for non-IM accounts flagged "msn". The view may be
        // missing from the layout, hence the null checks. A null string from the helper keeps the
        // layout's own text.
        if (!getIntent().getBooleanExtra("is_im", false)
                && getIntent().getBooleanExtra("msn", false)) {
            TextView msnInstrText = ((TextView) findViewById(R.id.msn_isp_save_password_on_device_instructions_text));
            if (msnInstrText != null) {
                msnInstrText.setVisibility(View.VISIBLE);
                String instrMsg = mResourceHelper.getForISP("congrats_page_password_info", "msn");
                if (instrMsg != null) {
                    msnInstrText.setText(instrMsg);
                }

            }
        } else {
            TextView msnInstrText = ((TextView) findViewById(R.id.msn_isp_save_password_on_device_instructions_text));
            if (msnInstrText != null) {
                msnInstrText.setVisibility(View.GONE);
            }
        }

        final Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                finishProvisioning();
            }
        });

    }

    /**
     * Left empty so Back does nothing; the screen can only be left through Next.
     */
    @Override
    public void onBackPressed() {
    }

    private void finishProvisioning() {
        // Hands back the original intent as result data, so the caller gets the same extras it
        // passed in.
        setResult(RESULT_OK, getIntent());
        finish();
    }

}
