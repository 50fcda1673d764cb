/*
 * Shows a provisioning step where the user sets the account nickname and the email sync settings
 * (how many past days to fetch, truncation size and autosync mode), saves them on the account and
 * then starts ProvSelectServices. When the client_show_post_provision_settings integer is 0 the
 * screen is skipped: only the nickname from the intent is saved and control goes straight to
 * service selection. Each spinner's positions map index-for-index onto a value array read from
 * resources, and find turns a configured default number into a starting position. Saving is posted
 * to the UI action handler, not run inline.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ClientAccountManager;
import com.pelvitec.Z7.api.account.ClientAccount;
import com.pelvitec.Z7.api.account.ClientAccountAdapter;
import com.pelvitec.Z7.app.AccountNameHolder;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.AutosyncMode;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * User interface for selecting the nickname of the account.
 */
public class ProvNickname extends ProvActivity {
    public static final String TAG = "ProvNickname";
    
    // Account id
    int mAccountId = 0;

    // Name holding field.
    private AccountNameHolder mAccountName;
    
    // Spinner for past data to synchronize
    Spinner spinnerPast;

    // Spinner for truncation size
    Spinner spinnerTruncate;
    
    // Spinner for synchronization mode to server
    Spinner spinnerSynchronize;

    /**
     * Values and entries arrays for spinners, configurable via R.*arrays.
     */

    String[] truncateValues;
    
    /**
     * Parallel arrays: the label at index i is shown in the past-days spinner and the number at
     * index i is saved, so they must keep the same length and order.
     */
    String[] pastEntries;
    String[] pastValues;

    /**
     * Truncate-spinner position to cap at when the unlimited past-days entry is picked; 2 is kept
     * only for accounts that are not isScopeEAS, otherwise find overwrites it.
     */
    private int defaultTruncSizePosForUnlimitedDays = 2;    


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // In skip mode no layout is set, and the nickname is saved with every other parameter
        // null.
        if (skipExtraSettings()) {
            saveAccountParameters(getIntent().getStringExtra("nickname"), null, null, null, null);
            proceedToServiceSelection();

        } else {

            setContentView(R.layout.prov_nickname);

            Resources res = getResources();

            mAccountId = getIntent().getIntExtra("account_id", 0);

            mAccountName = new AccountNameHolder(this, (TextView) findViewById(R.id.nickname), mAccountId);

            String accountName = getIntent().getStringExtra("nickname");
            boolean isMsn = getIntent().getBooleanExtra("msn", false);
            mAccountName.setText(accountName, isMsn);

            truncateValues = res.getStringArray(R.array.entryvalues_truncate_values);
            int unlimitedPos = -1;

            // The adapter may be null, in which case the generic past-days arrays are used.
            final ClientAccountAdapter accountAdapter = ClientAccountManager.getAccountAdapter(mAccountId, this);
            if (accountAdapter != null && accountAdapter.isScopeEAS()) {

                pastEntries = res.getStringArray(R.array.eas_entryvalues_truncate_days_entries);
                pastValues = res.getStringArray(R.array.eas_entryvalues_truncate_days_values);
                List<String> valuesList = new ArrayList<String>(Arrays.asList(pastValues));
                // The unlimited entry is the value "0"; indexOf yields -1 when it is absent, and
                // since spinner positions are never negative the listener below never matches.
                unlimitedPos = valuesList.indexOf("0");

                // Reverse mapping to positions for 'unlimited' truncate days
                defaultTruncSizePosForUnlimitedDays = find(truncateValues,
                        res.getInteger(R.integer.settings_email_default_trunc_kb_for_all_time));

                // Unless the unlimited_truncate_days string is exactly "true", the "0" entry is
                // removed from both arrays at the same index. For values ["3","7","0"],
                // unlimitedPos is 2 and the values become ["3","7"]. unlimitedPos is then reset to
                // -1 so the cap is never applied.
                if (!"true".equals(getString(R.string.unlimited_truncate_days)) && -1 != unlimitedPos) {
                    valuesList.remove(unlimitedPos);
                    pastValues = valuesList.toArray(new String[]{});
                    List<String> entryList = new ArrayList<String>(Arrays.asList(pastEntries));
                    entryList.remove(unlimitedPos);
                    pastEntries = entryList.toArray(new String[]{});
                    unlimitedPos = -1;
                }
            } else {
                pastEntries = res.getStringArray(R.array.entryvalues_truncate_days_text);
                pastValues = res.getStringArray(R.array.entryvalues_truncate_days_values);
            }

            spinnerPast = (Spinner) findViewById(R.id.spinner_past);

            // Built from pastEntries after any trimming, so spinner positions still index
            // pastValues correctly.
            ArrayAdapter<CharSequence> pastAdapter = new ArrayAdapter<CharSequence>(this, R.layout.prov_spinner_item, pastEntries);
            pastAdapter.setDropDownViewResource(R.layout.prov_spinner_dropdown_item);
            spinnerPast.setAdapter(pastAdapter);

            int pos = find(pastValues, res.getInteger(R.integer.settings_emails_from_past_days));
            Z7Logger.v(TAG, "Setting past days to entry pos " + pos);
            spinnerPast.setSelection(pos);

            spinnerTruncate = (Spinner) findViewById(R.id.spinner_truncate);

            // Labels come from entryvalues_truncate_text while saved numbers come from
            // truncateValues, so the two resource arrays must line up by index.
            ArrayAdapter<CharSequence> truncateAdapter =
                ArrayAdapter.createFromResource(this, R.array.entryvalues_truncate_text, R.layout.prov_spinner_item);
            truncateAdapter.setDropDownViewResource(R.layout.prov_spinner_dropdown_item);
            spinnerTruncate.setAdapter(truncateAdapter);

            pos = find(truncateValues, res.getInteger(R.integer.settings_email_truncation_kb));
            Z7Logger.v(TAG, "Setting size to entry pos " + pos);
            spinnerTruncate.setSelection(pos);
            
            // Final copy so the anonymous listener can capture the position.
            final int fUnlimitedPos = unlimitedPos; 

            spinnerPast.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Lowers the truncation size but never raises it. With a cap of 2, a current
                    // position of 4 becomes 2, while a current position of 1 stays.
                    if (position == fUnlimitedPos) {
                        int currTruncSizePos = spinnerTruncate.getSelectedItemPosition();
                        if (currTruncSizePos > defaultTruncSizePosForUnlimitedDays) {
                            spinnerTruncate.setSelection(defaultTruncSizePosForUnlimitedDays);
                            Z7Logger.v(TAG, "Setting trunc size to entry pos for all time" + defaultTruncSizePosForUnlimitedDays);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            spinnerSynchronize = (Spinner) findViewById(R.id.spinner_synchronize);

            // When autosync modes are disabled, the label and spinner are hidden and the click
            // handler saves PUSH with an empty interval.
            if (getResources().getBoolean(R.bool.autosync_modes_enabled)) {
                ArrayAdapter<CharSequence> synchronizeAdapter = new ArrayAdapter<CharSequence>(
                        this, R.layout.prov_spinner_item, Utility.getSynchronizeValues(this));
                synchronizeAdapter.setDropDownViewResource(R.layout.prov_spinner_dropdown_item);
                spinnerSynchronize.setAdapter(synchronizeAdapter);

                //Default is PUSH = first item
                spinnerSynchronize.setSelection(0);
            } else {
                ((View) findViewById(R.id.settings_synchronize_text)).setVisibility(View.GONE);
                spinnerSynchronize.setVisibility(View.GONE);
            }


            Button button = (Button) findViewById(R.id.next_button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Z7Logger.v(TAG, "onClick()" + v);

                    // If the name fails verification, nothing is saved and the screen stays.
                    if (mAccountName.verifyAccountName()) {
                        AutosyncMode autosyncMode = AutosyncMode.PUSH;
                        String autosyncInterval = "";
                        if (getResources().getBoolean(R.bool.autosync_modes_enabled)) {
                            int pos = spinnerSynchronize.getSelectedItemPosition();
                            // Positions map as follows: 0 is PUSH, the last is MANUAL, and any
                            // middle one is PULL with interval list entry pos - 1. With 5 items,
                            // position 2 gives PULL with list.get(1), and position 4 gives MANUAL.
                            if (pos == 0) {     // PUSH is default
                                autosyncMode = AutosyncMode.PUSH;

                            } else if (pos == spinnerSynchronize.getCount() - 1) {
                                autosyncMode = AutosyncMode.MANUAL;

                            } else {
                                autosyncMode = AutosyncMode.PULL;
                                List<String> list = Utility.getAutosyncIntervals(mApp.getBaseContext());
                                autosyncInterval = list.get(pos - 1);
                            }
                        }

                        // The selected value strings are converted to integers, and the account
                        // name is taken in its complete form rather than as typed.
                        saveAccountParameters(
                            mAccountName.getCompleteAccountName(),
                            Integer.valueOf(pastValues[spinnerPast.getSelectedItemPosition()]),
                            Integer.valueOf(truncateValues[spinnerTruncate.getSelectedItemPosition()]),
                            autosyncMode.name(),
                            autosyncInterval);

                        proceedToServiceSelection();
                    }
                }
            });
        }
    }

    /**
     * Linear search that parses each string as an int and returns the first matching index. If
     * nothing matches it returns 3 whatever the array length, and a non-numeric entry throws
     * NumberFormatException.
     */
    private int find(String[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (value == Integer.parseInt(values[i])) {
                return i;
            }
        }

        return 3;
    }

    private boolean skipExtraSettings() {
        return getResources().getInteger(R.integer.client_show_post_provision_settings) == 0;
    }

    /**
     * The task re-reads account_id from the intent rather than using mAccountId, which the skip
     * path never sets. The account returned by getAccount is used without a null check.
     */
    protected void saveAccountParameters(final String nickname,
        final Integer emailDays, final Integer truncateSize, final String autosyncMode, final String autosyncInterval) {

        Runnable saveTask = new Runnable() {
            @Override
            public void run() {

                int accountId =
                    ProvNickname.this.getIntent().getIntExtra("account_id", 0);
                ClientAccount account = mApi.getAccount(accountId);

                account.setParameters(nickname, emailDays, truncateSize, autosyncMode, autosyncInterval);
            }
        };

        // Queued on the handler, so the parameters are stored after this method returns and
        // possibly after navigation has started.
        getUIActionHandler().post(saveTask);
    }

    protected void proceedToServiceSelection() {
        Intent intent = new Intent(getApplicationContext(), ProvSelectServices.class);
        intent.putExtras(getIntent());
        // All of this activity's extras are forwarded, and the result comes back under request
        // code 103.
        startActivityForResult(intent, 103);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass through all return codes except user cancellation
        if ((resultCode == RESULT_CANCELED) && skipExtraSettings()) {

            // In skip mode this activity shows nothing, so a cancel from the next step cancels
            // this one too. All other results are left to ProvActivity.
            setResult(RESULT_CANCELED);

            finish();

        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
