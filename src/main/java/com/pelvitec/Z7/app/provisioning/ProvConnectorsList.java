/*
 * Shows the mail or IM connectors that the provisioning service offers, and starts the setup
 * screen for the one the user picks. initConnectorsList checks the network and whether validation
 * blocks use, then asks for connectors and queues a 120-second timeout message, 50. The success
 * callback acts only while that message is still queued; it expands sub-connectors, splits the
 * list into a first page plus a "more" entry, stores it in mState and calls showConnectorsList.
 * showConnectorsList first requires the usage disclaimer, then may pick a connector from intent
 * extras through findAccount, or else lets initView show one of the two pages. Clicks are mapped
 * back to indices in mState.mConnectors, and request codes in onActivityResult lead back to
 * reloading, redisplaying or finishing.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.InHandlerServiceCallback;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.api.account.ProvisioningManager;
import com.pelvitec.Z7.api.system.Z7ConnectionListener;
import com.pelvitec.Z7.app.AccountTypeHelper;
import com.pelvitec.Z7.app.CustomAlertDialog;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.shared.Z7ServiceConstants.SystemCallbackType;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.Iterator;
import java.util.List;

public class ProvConnectorsList extends ProvActivity implements
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener {

	private static final String TAG = "ProvConnectorsList";

	/**
	 * Values for mConnectorsListShown. NONE is set while a request is pending; EMAIL or IM records
	 * which scope's list showConnectorsList last handled.
	 */
	private static final int CONNECTORS_LIST_NONE = 0;
	private static final int CONNECTORS_LIST_EMAIL = 1;
	private static final int CONNECTORS_LIST_IM = 2;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
	 * activity keeps its page and list state.
	 */
	private static final String STATE_KEY_LIST_SHOWN = "show_list";
	private static final String STATE_KEY_ENTRIES_ON_FIRST_PAGE = "entries_on_first_page";
	private static final String STATE_KEY_IS_FIRST = "is_first";
	
	/**
	 * Message code that handleMessage answers by requesting the list again.
	 */
	private static final int CALL_SUBMIT_TASK_ANEW = 1002;

	private ListView mProviderList;
	private ProvConnectorsList.MyConnectionListener mConnectionListener;
	/**
	 * Index in mState.mConnectors where the inserted "more" entry sits, which is also the number
	 * of real entries on the first page. When no connector is on page 2, it equals the list size
	 * and no "more" entry exists.
	 */
	private int mEntriesInFirstPage;

	/** flag that says we're currently displaying first half or second one */
	private boolean mIsFirst = true;

	/**
	 * flag that says what list we're currently displaying (on the screen).
	 * Values: CONNECTORS_LIST_NONE, CONNECTORS_LIST_EMAIL, CONNECTORS_LIST_IM
	 */
	private int mConnectorsListShown = CONNECTORS_LIST_NONE;

	/**
	 * Last connection state seen by MyConnectionListener. It starts false and is compared on each
	 * event, so the error shows only on a change to disconnected.
	 */
	private boolean isNetworkAvailable = false;

	/** Offers an optional or forced upgrade announced by the service */
	private void handleUpgradeCallback(final Bundle callback) {
		// An upgrade_type of -1 means no upgrade, 0 is forced and any other value is optional. For
		// a forced upgrade, No or cancel finishes this activity; for an optional one they only
		// close the dialog.
		final int upgradeType = callback.getInt("upgrade_type");
		if (upgradeType != -1) {
			int icon = android.R.drawable.ic_dialog_info;
			int title = R.string.general_product_name;
			int message = R.string.user_messages_optional_upgrade;

			if (upgradeType == 0) {
				message = R.string.user_messages_forced_upgrade;
				icon = android.R.drawable.ic_dialog_alert;
			}

			new CustomAlertDialog.Builder(getWindow().getContext())
					.setIcon(icon).setTitle(title).setMessage(message)
					.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									Intent intent = new Intent(
											getApplicationContext(),
											ProvUpgrade.class);
									intent.putExtra("upg_type", upgradeType);
									// Request code 206: onActivityResult reloads the connector
									// list when the upgrade screen returns, whatever its result.
									startActivityForResult(intent, 206);
								}
							})
					.setNegativeButton(R.string.button_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									if (upgradeType == 0) {
										finish();
									} else {
										arg0.dismiss();
									}
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							if (upgradeType == 0) {
								finish();
							} else {
								arg0.dismiss();
							}
						}
					}).create().show();
		}
	}

	/**
	 * Returns true when a dialog was shown for resultCode, so the caller skips its generic error.
	 * With local renewal available, only the expired and subscription-required codes are handled;
	 * every other code returns false. Codes are compared with the hashCode of the Z7ErrorCode
	 * constants, as elsewhere in this class.
	 */
	private boolean handleSubscriptionErrors(final int resultCode) {
		boolean errorHandled = false;
		boolean localSubscriptionAvailable = SubscriptionStatus.isLocalSubscriptionRenewalAvailable(this);
		Z7Logger.d(TAG, "Subscription error (" + resultCode + "):"+ localSubscriptionAvailable);
		
		if (localSubscriptionAvailable) {
			if (resultCode == Z7ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.hashCode()) {
				showRenewSubscriptionOnDeviceDialog(R.string.subscription_expired_title, 
						R.string.subscription_expired_warning_text, R.string.button_renew_now, true);
				errorHandled = true;
				
			} else if (resultCode == Z7ErrorCode.Z7_ERR_SERVICE_SUBSCRIPTION_REQUIRED.hashCode()) {
				//no subscription on device
				showRenewSubscriptionOnDeviceDialog(R.string.subscription_required_title, 
						R.string.subscription_required_text, R.string.button_subscribe_now, false);
				errorHandled = true;
			}
		} else {
			//show the alert but lets basic dialog to handle it in other situations
			errorHandled = SubscriptionStatus.showConsultYourCarrierDialog(resultCode, this, true);
		}
		
		return errorHandled;
		
	}
	
	/**
	 * Set only on the subscription dialog. However that dialog closes, this activity ends, except
	 * after the renewal button, whose result reloads the list.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
	
	//OnClickListener for subscription error dialog
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Only the renewal dialog passes this activity as its button listener. The negative case
		// applies only when the dialog has a "remind later" button; the cancel variant has no
		// listener.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			((android.app.Dialog) dialog).setOnDismissListener(null);
			final Intent intent = new Intent(getApplicationContext(), ProvSubscriptionRenewal.class);
			startActivityForResult(intent, 204);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// After the reminder is requested, the dialog still dismisses and onDismiss finishes
			// the activity.
			SubscriptionStatus.requestSubscriptionRenewalReminder(this);
			break;
		default:
			break;
		}
		
	}
	
	private void showRenewSubscriptionOnDeviceDialog(int titleResource, int textResource, 
			int positiveButtonResource, boolean showRemindLater) {
		
		// The error callback can arrive after the activity started closing; no dialog is shown
		// then, and the activity is not finished from here.
		if (!isDestroying()) {
			
			CustomAlertDialog.Builder dialogBuilder = new CustomAlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(titleResource)
					.setMessage(textResource)
					.setPositiveButton(positiveButtonResource, this);
			
			if (showRemindLater) {
				dialogBuilder.setNegativeButton(R.string.button_remind_later, this);
			} else {
				// Cancel has no listener and only closes the dialog; the dismiss listener set
				// below still finishes the activity.
				dialogBuilder.setNegativeButton(R.string.button_cancel, null);	
			}
			
			CustomAlertDialog dialog = dialogBuilder.create();
			dialog.setOnDismissListener(this);
			dialog.show();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener posts to mHandler and is registered and unregistered in registerEvents and
		// unregisterEvents.
		mConnectionListener = new MyConnectionListener(mHandler);

		if (savedInstanceState != null) {
			mConnectorsListShown = savedInstanceState.getInt(
					STATE_KEY_LIST_SHOWN, CONNECTORS_LIST_NONE);
			mIsFirst = savedInstanceState.getBoolean(STATE_KEY_IS_FIRST, true);
			mEntriesInFirstPage = savedInstanceState
					.getInt(STATE_KEY_ENTRIES_ON_FIRST_PAGE);
		}

		Z7Logger.i(TAG, "mConnectorsListShown=" + mConnectorsListShown
				+ " mIsIm=" + mState.isImScope() + " mIsFirst=" + mIsFirst);

		// The saved list counts only if it belongs to the current scope. Example: EMAIL was saved
		// but the scope is now IM, so wasShown is false and the list is fetched again.
		boolean wasShown = (mState.isImScope() && mConnectorsListShown == CONNECTORS_LIST_IM)
				|| (!mState.isImScope() && mConnectorsListShown == CONNECTORS_LIST_EMAIL);

		// On a fresh entry (an isFirst flag or an accountType extra), cached connectors are
		// dropped unless this is a restore of the same scope's list.
		if (!wasShown
				&& (getIntent().getBooleanExtra("isFirst", false) || getIntent()
						.hasExtra("accountType"))) {
			mState.clearConnectors();
		}

		// The cached list is reused without a service request only when it was shown before and
		// mState still holds it.
		if (wasShown && mState.mConnectors != null) {
			showConnectorsList();
		} else {
			initConnectorsList();
		}
		if (mState.isImScope())
			fillTitle(getString(R.string.connector_list_get_IM_from), null, 3);
		else
			fillTitle(getString(R.string.connector_list_get_email_from), null, 3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(STATE_KEY_LIST_SHOWN, mConnectorsListShown);
		outState.putBoolean(STATE_KEY_IS_FIRST, mIsFirst);
		outState.putInt(STATE_KEY_ENTRIES_ON_FIRST_PAGE, mEntriesInFirstPage);
	}

	/**
	 * Linear search for the first connector whose name or brand equals the argument ignoring case.
	 * "work" also matches an "owa" brand, or a connector with no brand that is work or OWA; that
	 * check uses exact case. On a match it starts the next screen directly with request 102 and
	 * returns true; it returns false if nothing matches.
	 */
	private boolean findAccount(String accountTypeOrProviderName,
			final List<Connector> connectors) {
		int sel = 0;
		for (final Iterator<Connector> iterator = connectors.iterator(); iterator
				.hasNext();) {
			final Connector info = iterator.next();
			final String name = info.getName();
			final String brand = info.getBrand();
			boolean isWork = info.isWorkOrOWA();

			// provider matching code
			if (accountTypeOrProviderName.equalsIgnoreCase(name)
					|| accountTypeOrProviderName.equalsIgnoreCase(brand)
					// "work" is sometimes represented as "owa" brand
					|| (accountTypeOrProviderName.equals("work") && "owa"
							.equals(brand)) || (brand == null && isWork && accountTypeOrProviderName
						.equals("work"))) {

				final Intent intent = new Intent();
				intent.putExtras(getIntent());
				connectorSelected(intent, info);
				// sel counts every entry of the expanded list, including inserted sub-connectors,
				// so it uses the same indexing as proceedWithConnector.
				intent.putExtra("provider", sel);
				startActivityForResult(intent, 102);

				return true;
			}
			sel++;
		}
		return false;
	}

	@Override
	protected void handleMessage(Message msg) {
		// While the activity is being destroyed, all messages go to the base class instead of
		// being handled here.
		if (!isDestroying()) {
			switch (msg.what) {
			case CALL_SUBMIT_TASK_ANEW:
				initConnectorsList();
				return;
			// 50 is the timeout queued after the connector request. It arrives only if no callback
			// removed it in time.
			case 50:
				// no response from the service in time
				showError(
						0,
						mResourceHelper.getErrorText(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT
								.hashCode()));
				return;
			}
		}
		super.handleMessage(msg);
	}

	
	/**
	 * Set while the validation screen is open, so that the callback and the broadcast receiver
	 * cannot open it twice; cleared when its result comes back.
	 */
	private boolean waitingForValidationResult;
	
	
	/**
	 * Each call shows the wait layout and issues a new request. It is used both for the first load
	 * and for every reload after the upgrade, validation or renewal screens return.
	 */
	protected void initConnectorsList() {
		try {
			// The network is checked before any service call; an exception here is reported as the
			// service not being bound.
			if (!mApi.isNetworkAvailable()) {
				showError(Z7Result.Z7_E_NO_CONNECTION.getValue(),
						getResources().getString(R.string.connection_failure));
				return;
			}
		} catch (Exception e) {
			Z7Logger.e(TAG, "getNetworkStatus", e);
			showError(0, getResources().getString(
					R.string.error_service_not_bound));
			return;
		}

        final ProvisioningManager provisioningManager = mApi.getProvisioningManager();
        // Both callbacks are wrapped to run on mHandler's looper, so the view changes in them
        // happen on that thread.
        provisioningManager.isValidationBlocked(new InHandlerServiceCallback<Boolean>(mHandler.getLooper(), new ServiceCallback<Boolean>() {
            @Override
            public void onComplete(Boolean validationRequired) {
                if (validationRequired) {
                    showMsisdnValidationUi();
                } else {
                    // The wait layout variant is picked by an integer resource; any non-zero value
                    // selects the alternate layout.
                    if (getResources().getInteger(R.integer.show_powered_by_seven) != 0) {
                        setContentView(R.layout.prov_wait_poweredbyseven);
                    } else {
                        setContentView(R.layout.prov_wait);
                    }
                    // Cleared while waiting, so no stale list is recorded as shown during the
                    // request.
                    mConnectorsListShown = CONNECTORS_LIST_NONE;
                    try {
                        Z7Logger.i(TAG, "submitTask: isIm? " + mState.isImScope());
                        // The requested type is 2 in IM scope and 1 otherwise.
                        provisioningManager.getAvailableConnectors(mState.isImScope() ? new int[]{2} : new int[]{1},
                                new InHandlerServiceCallback<ConnectorsResponse>(mHandler.getLooper(), new ServiceCallback<ConnectorsResponse>() {
                                    @Override
                                    public void onComplete(ConnectorsResponse data) {
                                        // A response counts only while the timeout is still
                                        // queued. After the timeout error has shown, or after the
                                        // receiver has removed the message for validation, a late
                                        // response is ignored. A null response removes the timeout
                                        // but leaves the wait layout with no error.
                                        if (mHandler.hasMessages(50)) {
                                            mHandler.removeMessages(50);
                                            if (data != null) {
                                                List<Invitation> staged = data.getInvitations();
                                                List<Connector> connectors = data.getConnectors();
                                                // The stored list is the same one mutated below, so
                                                // mState.mConnectors ends up holding the inserted
                                                // sub-connectors and the "more" entry.
                                                mState.mConnectors = connectors;
                                                mState.mStaged = staged;

                                                // -1 marks that no page-2 connector has been found
                                                // yet.
                                                mEntriesInFirstPage = -1;
                                                for (int i = 0; i < connectors.size(); i++) {
                                                    Connector info = connectors.get(i);
                                                    if (info.hasSubConnectors()) {
                                                        List<Connector> subInfoList = info
                                                                .getSubConnectors();
                                                        // EAS sub-connectors are inserted in front of their
                                                        // parent. Walking the sub-list forwards while
                                                        // inserting at i keeps their original order, and i++
                                                        // keeps i on the parent. Example: parent P at 2 with
                                                        // EAS subs [S1, S2] gives [.., S1, S2, P], and i
                                                        // ends at 4. Non-EAS sub-connectors are not
                                                        // inserted.
                                                        for (int subIndex = 0; subIndex < subInfoList
                                                                .size(); subIndex++) {
                                                            Connector subInfo = subInfoList
                                                                    .get(subIndex);
                                                            if (subInfo.isEAS()) {
                                                                connectors.add(i,
                                                                        subInfo);
                                                                i++;
                                                            }
                                                        }
                                                    }

                                                    // Show only part of the list: 2nd page and on.
                                                    if (info.getPage() >= 2) {
                                                        // i is the parent's index after its EAS
                                                        // sub-connectors were inserted before it, so those
                                                        // sub-connectors count as first-page entries.
                                                        mEntriesInFirstPage = i;
                                                        break;
                                                    }
                                                }

                                                // Example: six connectors with the first page-2
                                                // entry at index 4 give "more" at index 4, which
                                                // pushes the page-2 entries to indices 5 to 7 of an
                                                // eight-entry list.
                                                if (mEntriesInFirstPage == -1) {
                                                    mEntriesInFirstPage = connectors
                                                            .size();
                                                } else {
                                                    final int msgId = mState
                                                            .isImScope() ? R.string.more_im_providers
                                                            : R.string.general_more_choices_text;
                                                    Connector moreConnector = new Connector(
                                                            getString(msgId));

                                                    connectors.add(
                                                            mEntriesInFirstPage,
                                                            moreConnector);
                                                }

                                                showConnectorsList();
                                            }
                                        }
                                    }
                                }), new InHandlerServiceCallback<ErrorResult>(mHandler.getLooper(), new ServiceCallback<ErrorResult>() {
                                    @Override
                                    public void onComplete(ErrorResult result) {
                                        // The timeout is removed before the destroying check, so
                                        // it cannot fire later in any case.
                                        mHandler.removeMessages(50);
                                        if (isDestroying()) {
                                            return;
                                        }
                                        // A service-side timeout shows the same text as the local
                                        // 120-second timeout.
                                        if (result.getErrorCode() == Z7Result.Z7_E_TIMEOUT.getValue()) {
                                            showError(
                                                    0,
                                                    mResourceHelper
                                                            .getErrorText(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT
                                                                    .hashCode()));
                                        } else {
                                            int errorCode = result.getErrorCode();

                                            // Subscription dialogs take priority; only errors they
                                            // do not handle fall through to the cases below.
                                            if (!handleSubscriptionErrors(errorCode)) {

                                                // With no connectors to offer, the only button
                                                // finishes the activity.
                                                if (errorCode == Z7ErrorCode.Z7_ERR_NO_AVAILABLE_CONNECTORS
                                                        .hashCode()) {
                                                    CustomAlertDialog dlg = new CustomAlertDialog.Builder(
                                                            ProvConnectorsList.this)
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .setTitle(R.string.general_error_text)
                                                            .setMessage(
                                                                    mResourceHelper
                                                                            .getErrorText(errorCode))
                                                            .setNeutralButton(
                                                                    R.string.button_ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(
                                                                                DialogInterface dialog,
                                                                                int which) {
                                                                            finish();
                                                                        }
                                                                    }).create();
                                                    dlg.show();
                                                } else {
                                                    // A canceled request shows nothing. Otherwise the
                                                    // message is chosen in order: the SIM-required text
                                                    // for code -100, then the service's message, then
                                                    // the text for the code, and finally the
                                                    // connection-failure text if the result is null or
                                                    // empty.
                                                    if (errorCode != Z7Result.Z7_E_CANCELED
                                                            .getValue()) {
                                                        String errorMessage = null;
                                                        if (errorCode == -100) {
                                                            errorMessage = mResourceHelper.fetchString(R.string.sim_required);
                                                        } else if (result.hasErrorMessage()) {
                                                            errorMessage = result.getErrorMessage();
                                                        } else if (result.hasErrorCode()) {
                                                            errorMessage = mResourceHelper.getErrorText(errorCode);
                                                        }

                                                        if (errorMessage == null || errorMessage.equals("")) {
                                                            errorMessage = getResources().getString(R.string.connection_failure);
                                                        }
                                                        showError(
                                                                Z7Result.Z7_E_NO_CONNECTION
                                                                        .getValue(),
                                                                errorMessage);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }));
                        // Queued after the request is issued; if getAvailableConnectors throws,
                        // the catch below skips it and shows the not-bound error instead.
                        mHandler.sendEmptyMessageDelayed(
                                50, 120000L);
                    } catch (Exception e) {
                        Z7Logger.e(TAG, "getAvailableConnectors", e);
                        showError(0, getResources().getString(
                                R.string.error_service_not_bound));
                    }
                }
            }
        }));

	}

    /**
     * Opens the validation screen at most once until its result arrives; repeated calls only log.
     */
    private void showMsisdnValidationUi() {
        Z7Logger.d(TAG, "showMsisdnValidationUi, already shown: " + waitingForValidationResult);
        if (!waitingForValidationResult) {
            waitingForValidationResult = true;
            Intent i = new Intent();
            i.setClass(this, MsisdnValidationActivity.class);
            // SINGLE_TOP keeps a second launch from stacking another copy if that screen is
            // already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(i, REQUEST_MSISDN_VALIDATION);
        }
    }

	/**
	 * Either opens the disclaimer (request 202, whose result shows the list again or finishes),
	 * auto-selects a connector, or lays out the list.
	 */
	protected void showConnectorsList() {
		
		if (!SubscriptionStatus.isApplicationUsageDisclaimerAccepted(this)) {
			final Intent intent = new Intent(this, ProvWebDisclaimer.class);
			intent.putExtras(getIntent());
			startActivityForResult(intent, 202);
		
		} else {
			final List<Connector> connectors = mState.mConnectors;
	
			// With no cached list nothing is shown, and the current layout stays.
			if (connectors == null) {
				Z7Logger.e(TAG, "error. connectors list null");
				return;
			}
			// Recorded before any auto-selection, so onCreate can later tell which scope's list
			// was handled.
			mConnectorsListShown = mState.isImScope() ? CONNECTORS_LIST_IM
					: CONNECTORS_LIST_EMAIL;
	
			String accountType = getIntent().getStringExtra("accountType");
	
			// With no account type given, a true exclusive_eas_connector resource and any EAS
			// entry in the list, the EAS account type is used as if it had been passed in.
			if (accountType == null
					&& "true".equals(getString(R.string.exclusive_eas_connector))
					&& findEasConnectorPosition(connectors) >= 0) {
				accountType = AccountTypeHelper
						.getAccountTypeForIsp("eas");
			}
	
			Z7Logger.v(TAG, "showConnectors. AccountType:" + accountType);
	
			String accountTypeOrProviderName = null;
	
			// With no account type, the provider_name extra is the only selector; if it is absent
			// too, the full list is shown.
			if (accountType == null) {
				accountTypeOrProviderName = getIntent().getStringExtra(
						"provider_name");
			} else {
	
				accountTypeOrProviderName = AccountTypeHelper
						.getFromAccountType(accountType);
				Z7Logger.w(TAG, "accountType:" + accountType
						+ " manually mapped to "
						+ accountTypeOrProviderName);
			}
	
			// A successful findAccount has already started the next screen, so the list layout is
			// skipped.
			if (accountTypeOrProviderName == null
					|| !findAccount(accountTypeOrProviderName, connectors)) {
				initView(connectors);
	
			} else {
				Z7Logger.w(TAG, "found match to " + accountType + " -> "
						+ accountTypeOrProviderName);
			}
		}
	}

	/**
	 * Shows one page of the expanded list. Example with mEntriesInFirstPage 4 and eight entries:
	 * page one is subList(0, 5), four connectors plus "more"; page two is subList(5, 8). With no
	 * page two, the min keeps maxIndex at the list size.
	 */
	protected void initView(List<Connector> connectors) {
		setContentView(R.layout.prov_list);

		mProviderList = (ListView) findViewById(android.R.id.list);
		mProviderList.setOnItemClickListener(this);

		int maxIndex = connectors.size();
		int minIndex = 0;

		if (!mIsFirst) {
			minIndex = mEntriesInFirstPage + 1;
		}

		if (mIsFirst) {
			maxIndex = Math.min(maxIndex, mEntriesInFirstPage + 1);
		}

		List<Connector> fill = connectors.subList(minIndex, maxIndex);

		mProviderList.setAdapter(new EfficientAdapter(this, fill,
				mIsFirst ? 0 : mEntriesInFirstPage + 1));

		mProviderList.focusableViewAvailable(mProviderList);
		
    	// Only the IM scope replaces the body text; the email scope keeps the layout's text.
    	TextView body = (TextView) findViewById(R.id.body);
    	if ( mState.isImScope()) {
    		body.setText(R.string.connector_list_get_im_from);
    	}
        
	}

	/**
	 * Find exclusive EAS connector position in given list.
	 * 
	 * @param connectors
	 *            connector list
	 * @return index of EAS connector or -1 if not found
	 */
	private int findEasConnectorPosition(List<Connector> connectors) {

		// Counts over the expanded list, including inserted sub-connectors; callers only test
		// whether the result is at least 0.
		int result = 0;

		for (final Iterator<Connector> iterator = connectors
				.iterator(); iterator.hasNext();) {
			if (iterator.next().isEAS())
				return result;
			result++;
		}
		return -1;

	}

	/**
	 * Adapter for loading (connector) rows of information
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Connector> connectorList;
		/**
		 * Full-list index of the first row on this page plus one, or 0 on the first page;
		 * getItemId uses it to rebuild list ids.
		 */
		private int offset;

		public EfficientAdapter(Context context, List<Connector> fill,
				int offset) {
			mInflater = LayoutInflater.from(context);
			this.connectorList = fill;
			this.offset = offset;
		}

		public int getCount() {
			return connectorList.size();
		}

		/**
		 * Returns the boxed position, not the connector; clicks rely on the id instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		/**
		 * On the first page the id equals the position, so the "more" row gets id
		 * mEntriesInFirstPage. On page two the id is one less than the full-list index. Example:
		 * with mEntriesInFirstPage 4, offset is 5 and position 0 gives id 4, which onItemClick
		 * shifts back to index 5.
		 */
		public long getItemId(int position) {
			return offset == 0 ? position : offset + position - 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly,
			// there is no need
			// to reinflate it. We only inflate a new View when the convertView
			// supplied by
			// ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.provisioning_item,
						null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			final Connector info = connectorList.get(position);
			final String name = info.getName();
			final String brand = info.getBrand();
			// The icon key is the brand, else the name, and "work" for any work or OWA connector.
			String cmp = brand == null ? name : brand;
			if (info.isWorkOrOWA()) {
				cmp = "work";
			}

			if (!mState.isImScope()) {
				holder.icon.setImageResource(mResourceHelper
						.getEmailIspImage(cmp));

			} else {
				holder.icon
						.setImageResource(mResourceHelper.getImIspImage(cmp));
			}

			String msg = name;
			// Set a special text for services with staged accounts.
			if (mState.hasStagedAccountInfo(info)) {

				// The string resource's {0} placeholder is replaced with the connector name.
				msg = getString(R.string.available_services_service_has_invitation)
						.replace("{0}", name);
			}

			holder.text.setText(msg);

			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

	/**
	 * Maps a clicked row back to an index in mState.mConnectors using the ids built by
	 * EfficientAdapter.getItemId.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Z7Logger.d(TAG, "onListItemclick " + l + " ," + v + " ," + position
				+ "," + id);

		List<Connector> connectors = mState.mConnectors;
		if (connectors == null) {
			Z7Logger.e(TAG, "onItemClick error. connectors list null");
			return;
		}

		// Only the first page's "more" row has both id and position equal to mEntriesInFirstPage;
		// it switches to page two.
		if (id == mEntriesInFirstPage && position == mEntriesInFirstPage) {
			// "more..." - see initConnectorsList
			mIsFirst = false;
			showConnectorsList();
		} else {
			long selected = id;
			// First-page connectors have ids below mEntriesInFirstPage and map directly. Page-two
			// ids start at mEntriesInFirstPage and need +1 to skip the "more" entry.
			if (id >= mEntriesInFirstPage) {
				// shift for "more..."
				selected = id + 1;
			}
			proceedWithConnector(selected);
		}
	}

	/**
	 * selected indexes the full expanded list, the same indexing findAccount uses; the next screen
	 * gets it as the "provider" extra with request 102.
	 */
	protected void proceedWithConnector(long selected) {
		Intent intent = new Intent();
		intent.putExtras(getIntent());

		connectorSelected(intent,
				mState.mConnectors.get((int) selected));
		intent.putExtra("provider", (int) selected);

		startActivityForResult(intent, 102);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		// Back on page two returns to page one and consumes the key instead of leaving the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mIsFirst) {
			mIsFirst = true;
			showConnectorsList();
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	/**
	 * Sets up the intent for the activity that handles the selected connector
	 * and stores the connector's brand and title in the provisioning state.
	 */
	protected void connectorSelected(Intent intent, Connector connectorInfo) {
		Z7Logger.v(TAG, "selected. " + connectorInfo);
		int type = connectorInfo.getIspType();
		// Brand name and connector id both come from the brand. A brandless work connector gets
		// "work" as the brand name, while its connector id stays the null brand.
		mState.mBrandName = connectorInfo.getBrand();

		if (mState.mBrandName == null && connectorInfo.isWorkOrOWA()) {
			// XXX Sometimes WORK type = "work"
			mState.mBrandName = "work"; // XXX
		}

		// An integer resource equal to 1 makes the title a fixed client name instead of the
		// connector name.
		if (getResources().getInteger(R.integer.microsoft_customization) == 1) {
			mState.mTitleName = getResources().getString(R.string.email_client_name);
		} else {
			mState.mTitleName = connectorInfo.getName();
		}

		mState.mConnectorId = connectorInfo.getBrand();

		// Target screen: staged accounts go to ProvStaged, and work or OWA connectors to
		// getDefaultNextActivity. Any other connector goes to ProvLogin. The extras after this
		// block are added in every case.
		if (mState.hasStagedAccountInfo(connectorInfo)) {
			// service has staged account, go to staged screen
			intent.setClass(this, ProvStaged.class);
		} else if (connectorInfo.isWorkOrOWA()) {

			// OWA counts if the connector itself is OWA (owa_only) or its first sub-connector is,
			// in which case title and id come from that sub-connector.
			boolean hasOWA = connectorInfo.isOWA();
			if (hasOWA) {
				intent.putExtra("owa_only", true);
			} else {
				List<Connector> subList = connectorInfo.getSubConnectors();
				if (subList.size() > 0) {
					Connector subInfo = subList.get(0);
					if (subInfo != null && subInfo.isOWA()) {
						mState.mTitleName = subInfo.getName();
						mState.mConnectorId = subInfo.getBrand();
						hasOWA = true;
					}
				}
			}

			if (hasOWA) {
				if (connectorInfo.isEAS()) {
					// is Exchange?
					intent.putExtra("eas", true);
				}
			} else {
				// connector
				intent.putExtra("connector", true);
			}
			intent.setClass(this, getDefaultNextActivity(hasOWA));
		} else {
			intent.setClass(this, ProvLogin.class);
		}

		if ("msn".equalsIgnoreCase(mState.mBrandName)) {
			intent.putExtra("msn", true);
		}

		// ISP types 2, 3 and 6 are flagged "other". Types 2 and 3 also get a label resource id.
		// Example: type 3 sets other=true and other_id to the IMAP label resource.
		if (type == 2
				|| type == 3
				|| type == 6) {
			intent.putExtra("other", true);
			int otherSubtype = -1;
			if (type == 2
					|| type == 3) {
				otherSubtype = type == 2 ? R.string.opi_page_lb_textpop
						: R.string.opi_page_lb_textimap;
				intent.putExtra("other_id", otherSubtype);
			}
		}

		// Carries the title name, which an OWA sub-connector may have replaced above.
		intent.putExtra("_connector", mState.mTitleName);
	}

	protected Class<? extends Activity> getDefaultNextActivity(boolean hasOWA) {
		// Routes OWA connectors to ProvWE and all other work connectors to ProvLogin.
		return hasOWA ? ProvWE.class : ProvLogin.class;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Z7Logger.i(getClass().getSimpleName(), "onActivityResult req="
				+ requestCode + " res=" + resultCode);

		// 206 upgrade, 202 disclaimer, the validation request and 204 renewal each either reload
		// the list, show it again or finish. A failed 102 selection with no list shown finishes;
		// every other result goes to the base class.
		if (requestCode == 206) {
			initConnectorsList();

		} else if (requestCode == 202) {
			if (SubscriptionStatus.isApplicationUsageDisclaimerAccepted(this)) {
				showConnectorsList();
			} else {
				finish();
			}
		} else if (requestCode == REQUEST_MSISDN_VALIDATION) {
			Z7Logger.i(TAG, "Received validation result: " + resultCode);
			waitingForValidationResult = false;
			if (resultCode == RESULT_OK) {
				initConnectorsList();
			} else {
				finish();
			}
		} else if (requestCode == 204) {
			Z7Logger.d(TAG, "Subscription renewal activity result code: " + resultCode);
			// result code does not matter, go to connector list
			initConnectorsList();
		} else {
			if (requestCode == 102 && resultCode != RESULT_OK
					&& mConnectorsListShown == CONNECTORS_LIST_NONE) {
				// no list was shown. finish!
				finish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void registerEvents() {
		// Registers the connection listener, service callback 49 on mHandler and the validation
		// broadcast receiver under a permission; unregisterEvents undoes the same three in the
		// same order.
		super.registerEvents();
		mApp.registerListener(mConnectionListener);
		mClient.registerCallback(49, mHandler);
		registerReceiver(mReceiver, new IntentFilter("com.selnorel.Z7.MSISDN_VALIDATION_STATE"), "com.selnorel.Z7.permission.ACCESS_EVENTS", null);
	}

	@Override
	protected void unregisterEvents() {
		super.unregisterEvents();
		mApp.unregisterListener(mConnectionListener);
		mClient.unRegisterCallback(49, mHandler);
		unregisterReceiver(mReceiver);
	}

	class MyConnectionListener extends Z7ConnectionListener {
		public MyConnectionListener(Handler tHandler) {
			super(tHandler);
		}

		@Override
		public void onCallback(Bundle data) {
			SystemCallbackType eventType = SystemCallbackType.fromId(data.getInt("event-id"));

			if (eventType != null) {
				Z7Logger.v(TAG, "handling " + eventType);
				switch (eventType) {
				case Z7_CALLBACK_CONNECT_STATE_CHANGED:
					// Uses the event's is_connected flag when present, otherwise asks the app for
					// the current state.
					boolean isConnected = data.containsKey("is_connected") ? data
							.getBoolean("is_connected") : mApp
							.isNetworkAvailable();

					// Reacts only to changes. Since the field starts false, a first "disconnected"
					// event shows nothing and a first "connected" event is only recorded.
					if (isNetworkAvailable != isConnected) {
						isNetworkAvailable = isConnected;
						if (!isNetworkAvailable) {
							showError(
									Z7Result.Z7_E_NO_CONNECTION.getValue(),
									getResources().getString(
											R.string.connection_failure));
						}
					}
					break;
				case Z7_CALLBACK_UPGRADE_AVAILABLE:
					handleUpgradeCallback(data);
					break;
				default:
					// nothing
					break;
				}
			}
		}
	}

	/**
	 * Opens the validation screen when a broadcast reports that validation blocks use.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selnorel.Z7.MSISDN_VALIDATION_STATE".equals(action)) {
                boolean blocked = intent.getBooleanExtra("validation_blocked", false);
                if (blocked) {
                    Z7Logger.v(TAG, "Failed msisdn validation blocks usage");
                    // Removing the timeout also makes a later connector response be ignored, since
                    // the success callback needs that message still queued.
                    mHandler.removeMessages(50);
                    showMsisdnValidationUi();
                }
            }
        }
    };
};
