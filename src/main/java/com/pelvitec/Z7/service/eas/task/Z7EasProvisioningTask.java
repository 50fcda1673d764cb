/*
 * Shared base for the provisioning chain. It holds the relay-login info and centralizes failure
 * handling, and provisioning always restarts at the download step. Before calling
 * handleSDTaskFailed, subclasses put a Z7Error under RESULT_DATA and may set mEasException. This
 * method reads both and routes the failure in one of four ways: to the relay-login listener, to
 * GUI notifications, to account removal, or to the base task handling.
 */
package com.pelvitec.Z7.service.eas.task;

import android.util.Log;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.provisioning.ProvisioningHelper;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;

import java.util.logging.Level;

/**
 * Base class for EAS provisioning tasks.
 */
public abstract class Z7EasProvisioningTask extends Z7EasTask {
	/**
	 * Null when the task is not part of a relay login; failures then go straight to the base
	 * handler.
	 */
	private RelayLoginNotificationInfo mRelayLoginNotificationInfo;
	
	public static final String TAG = "Z7EasProvisioningTask";
	
		
	public Z7EasProvisioningTask(SDTask.Type taskType,
			EasEventHandler easEventHandler,
			RelayLoginNotificationInfo relayLoginNotificationInfo) {
		super(taskType, easEventHandler);
		setRelayLoginNotificationInfo(relayLoginNotificationInfo);
	}
	
	public RelayLoginNotificationInfo getRelayLoginNotificationInfo() {
		return mRelayLoginNotificationInfo;
	}
	
	public void setRelayLoginNotificationInfo(
			RelayLoginNotificationInfo relayLoginNotificationInfo) {
		mRelayLoginNotificationInfo = relayLoginNotificationInfo;
	}
	
	/**
	 * Finalizes the login only with relay info; the GUI is told only when this was a first
	 * registration.
	 */
	protected void finishRelayLogin(){
		if (mRelayLoginNotificationInfo != null){
			getEasAccount().finalizeEasLoginProcess(mRelayLoginNotificationInfo);

			// If we just created a new account, notify GUI
			if (mRelayLoginNotificationInfo.isFirstRegistration()) {
				getEasAccount().notifyLoginProcessFinished(true);
			}
		}
	}
	
	
	@Override
	protected void handleSDTaskFailed() {
		if (Z7Logger.isLoggable(Level.FINEST)){
			Z7Logger.log(Level.FINEST, TAG, "handleSDTaskFailed()");
		}
		EASAccount account = getEasAccount();
		// Provisioning-specific handling applies only to a first registration or an account with
		// status 4. Everything else goes to the base handler.
		if (mRelayLoginNotificationInfo != null && (mRelayLoginNotificationInfo.isFirstRegistration() ||
			account.m_accountStatus  == 4)){
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "The account is not provisioned or requires relogin");
			}
			EasException ex = mEasException;
			// The exception is taken and cleared so that a later failure cannot reuse a stale one.
			mEasException = null;
			boolean needFwdErrorToGUI = true;
			// Key RESULT_DATA must hold a Z7Error or null here; subclasses replace their ProvisionData
			// with an error before failing.
			Z7Error err = (Z7Error)get(SDTask.RESULT_DATA);
			// A listener gets a direct proceed call for codes 28 or 29 and for the mail-other and
			// no-ISP errors. In those cases, nothing is forwarded to the GUI.
			if (mRelayLoginNotificationInfo.getRelayLoginListener() != null) {
				// 28 and 29 are certificate errors
				if (ex != null && (ex.getCode() == 28 ||
						ex.getCode() == 29)){
					needFwdErrorToGUI = false;
					if (Z7Logger.isLoggable(Level.WARNING)){
						Z7Logger.log(Level.WARNING, TAG, "Certificate not trusted");
					}
					mRelayLoginNotificationInfo.getRelayLoginListener().proceed(6, false);
				}
				else if (err != null && (err.getErrorCode().equals(Z7ErrorCode.Z7_ERR_MAIL_OTHER_ERROR) || 
						err.getErrorCode().equals(Z7ErrorCode.Z7_ERR_NO_ISP_MATCH))){
					needFwdErrorToGUI = false;
					if (Z7Logger.isLoggable(Level.WARNING)){
						Z7Logger.log(Level.WARNING, TAG, "most probably URL is incorrect");
					}
					mRelayLoginNotificationInfo.getRelayLoginListener().proceed(4, false);
				}
			}
			if (needFwdErrorToGUI) {
				// Only code 401 becomes a login-failed notification. Example: status 4, not a
				// first registration, code 30. The error is forwarded, but neither branch matches,
				// so nothing more happens and the base handler is not called.
				if (ex != null && ex.getCode() == 401){
					if (Z7Logger.isLoggable(Level.FINE)){
						Z7Logger.log(Level.FINE, TAG, "The password is incorrect. sending a set of callbacks to GUI");
					}
					err = getZ7Error(Z7ErrorCode.Z7_ERR_LOGIN_FAILED, null);
					ProvisioningHelper.notifyOnProvisionError(account, err);
					account.notifyEasLoginProcessFinished(false);
				}
				else if (mRelayLoginNotificationInfo.isFirstRegistration()) {
					if (Z7Logger.isLoggable(Level.FINE)){
						Z7Logger.log(Level.FINE, TAG, "The provisioning failed due to an unknown reason. Removing account");
					}
					account.handleProvisioningFailed(err);
				}
			} else if (mRelayLoginNotificationInfo.isFirstRegistration()) {
				Log.d(TAG, "Account is not provisioned. error notification has already " +
				"been sent to GUI through ResponseListener. Removing account"); 
				account.logout();
			}
		}
		else {
			if (Z7Logger.isLoggable(Level.FINE)){
				Z7Logger.log(Level.FINE, TAG, "account requires relogin. Do not need any provisioning activities");
			}
			super.handleSDTaskFailed();
		}
	}

	@Override
	protected void scheduleProvisioning() {
		getEasEventHandler().scheduleDownloadPolicies(getRelayLoginNotificationInfo());		
	}
	
}
