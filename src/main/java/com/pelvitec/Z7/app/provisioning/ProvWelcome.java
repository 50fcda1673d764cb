/*
 * Runs the first step of provisioning. It may first gate entry behind a terms-and-conditions
 * dialog picked by the SIM's MCC/MNC, then walk up to three informational pages (welcome, license,
 * disclaimer), each switched on by an integer resource, before starting the phone-number or
 * connector-list activity. The page position is held in mWelcomeState, where 0 means no page yet;
 * getNextPage moves it and setPageContent draws it. The T&C choice splits a spec string resource
 * into items, matches each against the SIM codes, and builds a resource-name prefix from which the
 * title, text and button labels are looked up. An accepted T&C is remembered in the "tnc_accepted"
 * preference, and the pages are skipped once an email account exists.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.Utility;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.regex.Pattern;

public class ProvWelcome extends ProvActivity {
    public static final String TAG = "ProvWelcome";

    /**
     * Used by Linkify in setPageContent to make http, https, ftp and ftps URLs in the page body
     * clickable.
     */
    public static final Pattern WEB_PATTERN = Pattern
	    .compile("(ht|f)tp(s?)://[\\S]+");

    private static final int STATE_WELCOME = 1;

    private static final int STATE_LICENSE = 2;

    private static final int STATE_DISCLAIMER = 3;

    /**
     * Upper bound for the page walk in getNextPage; the page states must stay consecutive from 1
     * to this value.
     */
    private static final int LAST_STATE = 3;

    private static final int DIALOG_NO_SIM = 17;

    private static final int DIALOG_TNC = 34;

    private static final String KEY_WELCOME_STATE = "state";

    /**
     * Spec items use a dot form, for example "mcc.234", while the resource names built from them
     * use the underscore prefixes below, for example "mcc_234".
     */
    private static final String SPEC_PREFIX_MCC_MNC = "mcc_mnc.";

    private static final String SPEC_PREFIX_MCC = "mcc.";

    private static final String KEY_PREFIX_MCC = "mcc_";

    private static final String KEY_PREFIX_MCC_MNC = "mcc_mnc_";

    private static final String TNC_LINK_VISITED = "TNC_LINK_VISITED";

    /**
     * Static, so it is shared by all instances and stays set when the activity is recreated in the
     * same process, even without a saved bundle.
     */
    private static boolean mTncLinkVisited = false;

    /**
     * 0 means no page has been chosen yet. 1 to LAST_STATE are the pages.
     */
    private int mWelcomeState = 0;

    /**
     * -1 means unknown. Both SIM codes are reset to -1 and then set by getSimMccAndMnc.
     */
    private int mSimMcc = -1;

    private int mSimMnc = -1;

    /**
     * Set by startTncStuff before DIALOG_TNC is shown. The four label getters build their resource
     * names from it.
     */
    private String mTncKeyPrefix;

    /**
     * The spec item that matched the SIM. It is used only in log messages.
     */
    private String mTncSpecItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	if (savedInstanceState != null) {
	    // Restored before startTncStuff and the page check below, so a recreated activity goes
	    // back to the page it was on.
	    mWelcomeState = savedInstanceState.getInt(KEY_WELCOME_STATE, 0);
	    mTncLinkVisited = savedInstanceState.getBoolean(TNC_LINK_VISITED,
		    false);
	}

	boolean tncIsDisplayed = startTncStuff();

	/*
	 * check if we need to go next
	 */
	if (tncIsDisplayed || mWelcomeState != 0 || getNextPage(false)) {
	    setContentView(R.layout.prov_welcome);

	    fillTitle(getString(R.string.email_client_name),
		    R.drawable.brand, STATE_WELCOME);

	    setPageContent();

	    Button nextButton = (Button) findViewById(R.id.next_button);
	    nextButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View view) {
		    if (getNextPage(false)) {
			setPageContent();
		    } else {
			// run next activity by handler to avoid ANR at
			// ActivityMgr.startActivityForResult
			Runnable r = new Runnable() {

			    public void run() {
				nextActivity();
			    }
			};
			mHandler.post(r);
		    }
		}
	    });
	} else {
	    // No layout is set on this path; the activity only hands off to the next screen.
	    nextActivity();
	}
    }

    /**
     * Checks to see whether the T&C need to be shown, and starts showing
     * them if so.
     * 
     * @return Returns true if it started showing the T&C, otherwise false
     */
    private boolean startTncStuff() {
	/*
	 * Check to see if we need to show the TNC screens, and if so get the
	 * TNC resource string prefix based on SIM MCC/MNC
	 */
	boolean showingTnc = true;
	String tncSpec = getBrandedTncSpec();

	Z7Logger.i(TAG, "TNC spec: " + tncSpec);
	assert (tncSpec != null);
	assert (tncSpec.length() > 0);

	// The spec is empty when the resource is missing or set to "x". An empty spec or an earlier
	// acceptance skips the T&C entirely.
	if ((tncSpec.length() > 0)
		&& !Z7DBSharedPreferenceCache.getUISharedPreferences(this)
			.getBoolean("tnc_accepted", false)) {
	    Z7Logger.i(TAG, "TNC: Never shown ");
	    // A SIM is needed to match spec items. Without one the no-SIM dialog is shown, and the
	    // method still returns true, so no page is chosen behind the dialog.
	    if (!getSimMccAndMnc()) {
		showDialog(DIALOG_NO_SIM);
	    } else {
		mTncKeyPrefix = getTncKeyPrefix(tncSpec);
		assert (mTncKeyPrefix != null);
		assert (mTncKeyPrefix.length() > 0);
		// When no spec item matches the SIM, no dialog is shown and the pages run as usual.
		if ((mTncKeyPrefix != null) && (mTncKeyPrefix.length() > 0)) {
		    showDialog(DIALOG_TNC);
		} else {
		    showingTnc = false;
		}
	    }
	} else {
	    // Not showing T&C screen, either because no resources or T&C already
	    // accepted
	    showingTnc = false;
	}

	return showingTnc;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
	Dialog uiDialog = null;

	switch (id) {
	case DIALOG_NO_SIM:
	    uiDialog = createNoSimDialog();
	    break;

	case DIALOG_TNC:
	    Resources res = getResources();
	    Z7Logger.i(TAG, getTncAndSimString("TNC: Showing TNC for"));
	    uiDialog = Utility.getTncDialog(ProvWelcome.this, getTncTitle(res),
		    getTncText(res), getTncAgreeLabel(res),
		    getTncExitLabel(res), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // Record the fact that the TNC was agreed to,
			    // so next time we can skip it.
			    Z7DBSharedPreferenceCache.getUISharedPreferences(
				    ProvWelcome.this).edit().putBoolean(
				    "tnc_accepted", true).commit();
			    // Removing the dialog, not just dismissing it, makes a later showDialog build a
			    // fresh one.
			    removeDialog(DIALOG_TNC);
			    Z7Logger.i(TAG,
				    getTncAndSimString("TNC: User has agreed to the TNC."));

			    // After acceptance this follows the same branching as the Next button: show the
			    // first enabled page, or leave when there is none.
			    if (!getNextPage(false)) {
				nextActivity();
			    } else {
				setPageContent();
			    }
			}
		    }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    // Declining closes the activity without recording anything, so the T&C appears
			    // again on the next launch.
			    finish();
			}
		    });
	    break;

	default:
	    uiDialog = super.onCreateDialog(id);
	}

	return uiDialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	case DIALOG_TNC:
	    CustomAlertDialog dlg = (CustomAlertDialog) dialog;
	    final Button btnToDisble = dlg
		    .getButton(CustomAlertDialog.BUTTON_POSITIVE);
	    if (btnToDisble != null) {
		// onPrepareDialog runs on every show. When client_tnc_view_required is 1 and no link has
		// been tapped, Agree stays disabled until a link in the T&C text is clicked, and that
		// click also sets the shared flag.
		boolean needDisableAgree = getResources().getInteger(
			R.integer.client_tnc_view_required) == 1;
		if (needDisableAgree && !mTncLinkVisited) {
		    btnToDisble.setEnabled(false);
		}

		TextView txtView = (TextView) dlg
			.findViewById(R.id.tnc_dialog_text);
		if (txtView != null) {
		    Utility.setOnClickListenerTOLinks(new View.OnClickListener() {
			public void onClick(View v) {
			    btnToDisble.setEnabled(true);
			    mTncLinkVisited = true;
			}
		    }, txtView);
		}
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Each of these four getters joins the key prefix with a fixed suffix. For example, prefix
     * "mcc_mnc_23415" gives the title resource "mcc_mnc_23415_tnc_title".
     */
    private String getTncTitle(Resources res) {
	return getTncString(res, mTncKeyPrefix, "_tnc_title", true);
    }

    private String getTncText(Resources res) {
	return getTncString(res, mTncKeyPrefix, "_tnc_text", true);
    }

    private String getTncAgreeLabel(Resources res) {
	return getTncString(res, mTncKeyPrefix, "_tnc_agree_label", true);
    }

    private String getTncExitLabel(Resources res) {
	return getTncString(res, mTncKeyPrefix, "_tnc_exit_label", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// When a child activity was cancelled and there is no displayable page here (state 0, a
	// disabled page, or accounts already exist), the cancellation is passed up and this activity
	// closes. Otherwise the user comes back to the current page.
	if (resultCode == RESULT_CANCELED && !checkCurrentPage()) {
	    setResult(RESULT_CANCELED);
	    finish();
	} else {
	    super.onActivityResult(requestCode, resultCode, data);
	}
    }

    @Override
    public boolean onCreateSupportOptionsMenu(Menu menu) {
	boolean res = false;

	Z7Logger.v(TAG, "onCreateSupportOptionsMenu " + menu);

	menu.add(R.string.menu_item_about).setIcon(
		android.R.drawable.ic_menu_info_details);
	res = super.onCreateSupportOptionsMenu(menu);

	return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Whatever item is selected, the About dialog opens.
	Utility.getAboutDialog(this).show();
	return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putInt(KEY_WELCOME_STATE, mWelcomeState);
	outState.putBoolean(TNC_LINK_VISITED, mTncLinkVisited);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// onCreate has already read this flag; reading it again here keeps it in step with the
	// restored bundle.
	mTncLinkVisited = savedInstanceState.getBoolean(TNC_LINK_VISITED, false);
    }

    @Override
    public void onBackPressed() {
	// Steps back to the previous enabled page. From the first enabled page there is none, so the
	// default back behaviour runs.
	if (getNextPage(true)) {
	    setPageContent();
	} else {
	    super.onBackPressed();
	}
    }

    /**
     * Moves one state at a time in the given direction, skipping disabled states, and stores the
     * first enabled one. For example, from 1 going forward with the license off and the disclaimer
     * on, 2 is rejected and 3 is stored. From 3 going forward, 4 is rejected and the loop exits,
     * so it returns false and the state is unchanged.
     */
    private boolean getNextPage(boolean isBackward) {
	boolean isNextPageFound = false;

	// Once an email account exists, no page is ever found, so every caller moves on.
	if (!preprovisioningScreensAlreadyShown()) {
	    int currentState = mWelcomeState;
	    do {
		// The bounds check comes before the step, so one out-of-range value such as 0 or 4 is
		// tested (and rejected) before the loop ends.
		if (currentState < 0 || currentState > LAST_STATE) {
		    break;
		}
		currentState += (isBackward ? -1 : 1);
		if (isStateEnabled(currentState)) {
		    mWelcomeState = currentState;
		    isNextPageFound = true;
		    break;
		}
	    } while (true);
	}
	return isNextPageFound;
    }

    private boolean checkCurrentPage() {
	if (preprovisioningScreensAlreadyShown()) {
	    return false;
	}
	// State 0 is never enabled, so this is false before any page has been shown.
	return isStateEnabled(mWelcomeState);
    }

    private boolean preprovisioningScreensAlreadyShown() {
	// Check for existence of accounts on this device.
	// If accounts exist then we assume that the license terms and
	// wireless disclaimer have been shown and accepted by the user.
	return (Utility.hasEmailAccount(getApplicationContext()));
    }

    /**
     * Any nonzero resource value turns a page on. Ids outside the three page states are always
     * disabled.
     */
    private boolean isStateEnabled(int id) {
	boolean isEnabled = false;

	switch (id) {
	case STATE_WELCOME:
	    isEnabled = getResources().getInteger(
		    R.integer.client_show_welcome_page) != 0;
	    break;
	case STATE_LICENSE:
	    isEnabled = getResources().getInteger(
		    R.integer.license_page_show_agreement) != 0;
	    break;
	case STATE_DISCLAIMER:
	    isEnabled = getResources().getInteger(
		    R.integer.sms_warning_page_wireless_disclaimer) != 0;
	    break;
	}

	return isEnabled;
    }

    private void setPageContent() {
	int title;
	int body;
	if (mWelcomeState == STATE_WELCOME) {
	    title = R.string.general_welcome_title;
	    body = R.string.general_welcome_body;
	} else if (mWelcomeState == STATE_LICENSE) {
	    title = R.string.license_page_pt_title;
	    body = R.string.license_page_tb_text;
	} else if (mWelcomeState == STATE_DISCLAIMER) {
	    title = R.string.sms_warning_page_pt_title;
	    body = R.string.sms_warning_page_tb_text;
	} else {
	    // Any state outside the three pages leaves the views unchanged.
	    return;
	}

	TextView textview = (TextView) findViewById(R.id.body);
	textview.setText(title);

	TextView textview_sub = (TextView) findViewById(R.id.body_sub);
	textview_sub.setText(body);
	Linkify.addLinks(textview_sub, WEB_PATTERN, "");

	Button nextButton = (Button) findViewById(R.id.next_button);
	// The disclaimer is the last page, so it gets an OK label instead of Next.
	if (mWelcomeState == STATE_DISCLAIMER) {
	    nextButton.setText(R.string.sms_warning_page_bt_textok);
	} else {
	    nextButton.setText(R.string.button_next);
	}
    }

    private void nextActivity() {
	// The phone-number screen is offered only on first setup, meaning no email account exists yet,
	// and only when its resource switch is on.
	if (!preprovisioningScreensAlreadyShown() && isPhoneNumberScreenEnabled()) {
	    proceedToPhoneNumberInput();
	} else
	    proceedToConnectorsList();
    }

    private boolean isPhoneNumberScreenEnabled() {
	return getResources().getInteger(
		R.integer.enter_number_page_show_phonenumber_screen) != 0;
    }

    private void proceedToPhoneNumberInput() {
	Intent intent = new Intent(getApplicationContext(), ProvPhone.class);
	intent.putExtras(getIntent());
	// Both onward activities use request code 102, and their results arrive in onActivityResult.
	startActivityForResult(intent, 102);
    }

    private void proceedToConnectorsList() {
	Class targetClass;
	// When fetch_connectors_list is 0, the predefined list is used; any other value selects the
	// fetched list.
	if (getResources().getInteger(R.integer.fetch_connectors_list) == 0) {
	    targetClass = ProvPredefinedConnectorsList.class;
	} else {
	    targetClass = ProvConnectorsList.class;
	}
	Intent intent = new Intent(getApplicationContext(), targetClass);
	// The incoming intent's extras are passed on, plus a first-run marker and the inherited
	// state's id.
	intent.putExtras(getIntent());
	intent.putExtra("isFirst", true);
	intent.putExtra("prov_id", mState.getId());
	startActivityForResult(intent, 102);
    }

    private String getBrandedTncSpec() {
	String tncSpec;
	try {
	    // Trimmed and lower-cased, so " MCC.234 " becomes "mcc.234" and matches the lower-case
	    // prefixes.
	    tncSpec = getResources().getString(R.string.client_show_tnc_for).trim().toLowerCase();
	    if (tncSpec.equals("x")) {
		tncSpec = "";
	    }
	} catch (Resources.NotFoundException nfe) {
	    tncSpec = "";
	}
	return tncSpec;
    }

    private boolean getSimMccAndMnc() {
	boolean success = false;
	mSimMcc = -1;
	mSimMnc = -1;

	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	if (tm != null) {
	    // getSimOperator returns MCC followed by MNC as digits. The first three are the MCC and
	    // the rest the MNC, so "310260" gives 310 and 260. Parsing drops leading zeros, so "23401"
	    // gives MNC 1. Strings shorter than five characters leave both codes at -1.
	    String simOperator = tm.getSimOperator();
	    if ((simOperator != null) && (simOperator.length() >= 5)) {
		mSimMcc = Integer.parseInt(simOperator.substring(0, 3));
		mSimMnc = Integer.parseInt(simOperator.substring(3));
	    } else {
		Z7Logger.w(TAG, "TNC: Failed to get the MCC and/or MNC");
	    }
	} else {
	    Z7Logger.e(TAG, "TNC: Failed to get the TelephonyManager!");
	}
	Z7Logger.i(TAG, "TNC: SIM MCC/MNC: " + mSimMcc + "/" + mSimMnc);
	success = (mSimMcc != -1) && (mSimMnc != -1);
	return success;
    }

    /** Gets the standard T&C message with the SIM MCC/MNC and spec matched */
    private String getTncAndSimString(String startStr) {
	return startStr + " SIM MCC/MNC: " + mSimMcc + "/" + mSimMnc
		+ ", matching TNC spec item: " + mTncSpecItem;
    }

    private String getKeyPrefixForMccMnc(String tncSpecItem) {
	// mcc_mnc.12345 (MCC+MNC)
	String keyPrefix = null;
	// Example: "mcc_mnc.23415" splits into MCC 234 and MNC 15. With a SIM of 234/15 the result is
	// "mcc_mnc_23415". A non-match, a bad length or non-numeric digits all return null.
	if (tncSpecItem.startsWith(SPEC_PREFIX_MCC_MNC)) {
	    String mcc_mnc = tncSpecItem
		    .substring(SPEC_PREFIX_MCC_MNC.length());
	    int mcc_mnc_len = mcc_mnc.length();
	    // MCC is 3 digits and MNC is 2 or 3 digits, so 5 or 6 in total;
	    // the numeric check follows below
	    if ((mcc_mnc_len >= 5) && (mcc_mnc_len <= 6)) {
		String mccSpec = mcc_mnc.substring(0, 3);
		int mccSpecInt;
		try {
		    mccSpecInt = Integer.parseInt(mccSpec);
		} catch (NumberFormatException nfe) {
		    Z7Logger.e(TAG, "TNC: mcc_mnc spec has non-numeric mcc: "
			    + mccSpec);
		    return keyPrefix;
		}
		String mncSpec = mcc_mnc.substring(3);
		int mncSpecInt;
		try {
		    mncSpecInt = Integer.parseInt(mncSpec);
		} catch (NumberFormatException nfe) {
		    Z7Logger.e(TAG, "TNC: mcc_mnc spec has non-numeric mnc: "
			    + mncSpec);
		    return keyPrefix;
		}

		// Both sides are compared as integers, so a spec MNC of "01" matches a SIM MNC parsed from
		// "01".
		if ((mSimMcc == mccSpecInt) && (mSimMnc == mncSpecInt)) {
		    keyPrefix = KEY_PREFIX_MCC_MNC + mcc_mnc;
		}
	    } else {
		Z7Logger
			.e(TAG,
				"TNC: mcc_mnc spec has invalid length for numeric MCC/MNC part: "
					+ tncSpecItem);
	    }
	}
	return keyPrefix;
    }

    private String getTncString(Resources res, String keyPrefix,
	    String keySuffix, boolean canBeInteger) {
	String fullResName = keyPrefix + keySuffix;
	String pkgName = getPackageName();
	// getIdentifier returns 0 when no resource has that name. If no string exists, an integer
	// resource with the same name is tried next. When neither exists, the result is an empty
	// string.
	int resId = res.getIdentifier(fullResName, "string", pkgName);
	if ((resId == 0) && canBeInteger) {
	    // The res can also be an integer, when it gives us the
	    // resource id for the TNC string (cheating)
	    resId = res.getIdentifier(fullResName, "integer", pkgName);
	}
	return (resId > 0) ? getString(resId).trim() : "";
    }

    private String getKeyPrefixForMcc(String tncSpecItem) {
	// mcc.123
	String keyPrefix = null;
	// A "mcc_mnc." item does not start with "mcc.", so it falls through here and returns null.
	if (tncSpecItem.startsWith(SPEC_PREFIX_MCC)) {
	    String mcc_cc_st = tncSpecItem.substring(SPEC_PREFIX_MCC.length());
	    int mcc_cc_len = mcc_cc_st.length();
	    switch (mcc_cc_len) {
	    // Example: "mcc.gb" looks up the resource "mcc_gb", expecting a list of MCCs separated by
	    // commas or whitespace. If any entry equals the SIM MCC, the prefix is "mcc_gb".
	    // Non-numeric entries are skipped.
	    case 2:
		// ISO country code case
		String mcc_list = getTncString(getResources(), KEY_PREFIX_MCC,
			mcc_cc_st, true);

		if (mcc_list.length() == 0) {
		    // no resource for that country code, this means no T&C
		    // to show
		    Z7Logger.e(TAG,
			    "TNC: country spec has no matching list of MCCs: "
				    + tncSpecItem);
		} else {
		    Pattern pattern = Pattern.compile("[\\s,]+");
		    for (String mcc_cc : pattern.split(mcc_list)) {
			int mcc_cc_int;
			try {
			    mcc_cc_int = Integer.parseInt(mcc_cc);
			} catch (NumberFormatException nfe) {
			    Z7Logger.e(TAG,
				    "TNC: Ignoring non-numeric MCC code " + mcc_cc
					    + " in list for country code "
					    + mcc_cc_st);
			    continue;
			}
			if (mSimMcc == mcc_cc_int) {
			    keyPrefix = KEY_PREFIX_MCC + mcc_cc_st;
			    break;
			}
		    }
		}
		break;
	    case 3:
		// MCC case
		int mcc_spec = -1;
		try {
		    mcc_spec = Integer.parseInt(mcc_cc_st);
		} catch (NumberFormatException nfe) {
		    Z7Logger.e(TAG, "TNC: mcc spec has non-numeric mcc: "
			    + mcc_cc_st);
		    break;
		}
		// Example: "mcc.234" matches only a SIM MCC of 234 and then gives "mcc_234".
		if (mSimMcc == mcc_spec) {
		    keyPrefix = KEY_PREFIX_MCC + mcc_cc_st;
		}
		break;

	    default:
		Z7Logger.e(TAG, "TNC: mcc spec is invalid: " + tncSpecItem);
		break;
	    }
	}

	return keyPrefix;
    }

    private String getTncKeyPrefix(String tncSpec) {
	String keyPrefix = null;
	Pattern pattern = Pattern.compile("[\\s,]+");
	// Items are tried in order and the first match wins. Each item is tried first in the MCC form,
	// then in the MCC+MNC form. When nothing matches, the result is null and mTncSpecItem keeps
	// its earlier value.
	for (String tncSpecItem : pattern.split(tncSpec)) {
	    // mcc.123
	    keyPrefix = getKeyPrefixForMcc(tncSpecItem);
	    if ((keyPrefix != null) && (keyPrefix.length() > 0)) {
		mTncSpecItem = tncSpecItem;
		break;
	    }
	    // mcc_mnc.12345 (MCC+MNC)
	    keyPrefix = getKeyPrefixForMccMnc(tncSpecItem);
	    if ((keyPrefix != null) && (keyPrefix.length() > 0)) {
		mTncSpecItem = tncSpecItem;
		break;
	    }
	}

	Z7Logger.i(TAG, "TNC: TNC spec item/key prefix: " + mTncSpecItem + "/"
		+ keyPrefix);

	return keyPrefix;
    }

    private CustomAlertDialog createNoSimDialog() {
	// A T&C can't be matched without SIM codes, so both OK and cancel close the activity.
	CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this)
		.setMessage(R.string.settings_get_imsi_failed).setPositiveButton(
			getString(R.string.button_ok),
			new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_NO_SIM);
				finish();
			    }
			}).setCancelable(true).setOnCancelListener(
			new DialogInterface.OnCancelListener() {

			    public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_NO_SIM);
				finish();
			    }
			});

	CustomAlertDialog alert = builder.create();
	Z7Logger.i(TAG, getTncAndSimString("TNC: Showing TNC for"));
	return alert;
    }
}
