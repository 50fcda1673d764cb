package com.pelvitec.Z7.api.account;

import android.os.Bundle;

import com.pelvitec.Z7.api.AsyncCallListener;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.common.provisioning.ConnectorsResponse;
import com.pelvitec.Z7.common.provisioning.MigrationInfoResponse;

/**
 * Provisioning related events handler. 
 */
public interface ProvisioningManager {

    /**
     * Scope numbering here (email 1, IM 2) is not the one ClientAccountAdapter checks (IM 5, email
     * 0 to 3 or 8), so values from one cannot be compared with the other.
     */
    public static final int SCOPE_EMAIL = 1;
    public static final int SCOPE_IM = 2;
	
	/**
	 * Runs the provisioning activities to add a new account.
	 * @param data The account data.
	 * @param errorHandler Listener receiving the {@link ProvisionToken}
	 */
	void addAccount(Bundle data, AsyncCallListener<ProvisionToken> errorHandler); 

    /**
     * In ProvisioningManagerImpl this call and downloadUpgrade go through runConnected, while
     * getAvailableConnectors, addAccount and checkForUpgrade use runIfConnectionAllowed.
     */
    public void setMsisdn(String msisdn);

    public void downloadUpgrade();

    /**
     * ProvisioningManagerImpl always passes true for both of the remote checkForUpgrade flags.
     */
    public void checkForUpgrade();
    
    /**
     * Submits the given URL for validation.
     * @param url The URL to validate.
     */
    public void validateUrl(String url);
    
    /**
     * Verifies if the msisdn validation is blocked.
     *
     * @param msisdnRequiredCallback Receives whether validation is blocked.
     */
    void isValidationBlocked(ServiceCallback<Boolean> msisdnRequiredCallback);
    
    /**
     * Calling this function causes Z7 to perform
     * the MSISDN validation with the server
     */
    public void retryValidation();

    /**
     * Forces the MSISDN validation.
     */
    public void forceValidation();

    /**
     * Asks the server what connectors are available for a given scope IDs.
     * @param scopeIds Scope IDs to check.
     * @param availableConnectorsCallback Callback for onConnectorsReceived()
     * @param errorHandler Handler for onError();
     */
    public void getAvailableConnectors(
    		int [] scopeIds,
    		ServiceCallback<ConnectorsResponse> availableConnectorsCallback,
    		ServiceCallback<ErrorResult> errorHandler);

    /**
     * Ask the server if migration is possible for the given MSISDN and IMSI.
     * @param msisdn MSISDN to migrate from.
     * @param imsi IMSI to migrate from.
     * @param migrationInfoCallback Callback for onMigrationInfoReceived()
     * @param errorHandlerCallback Handler for onError();
     */
	void getMigrationInfo(String msisdn,
						  String imsi,
						  ServiceCallback<MigrationInfoResponse> migrationInfoCallback,
						  ServiceCallback<ErrorResult> errorHandlerCallback);

    /**
     * Cancels the provisioning identified by the given token.
     * @param mToken The token returned when adding the account.
     */
    void cancelAddAccount(ProvisionToken mToken);
}
