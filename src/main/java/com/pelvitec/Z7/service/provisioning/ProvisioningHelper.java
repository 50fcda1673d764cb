/*
 * Reports a failed provisioning attempt to the client: it packs an ErrorResult and the account's
 * logo id into a Bundle, then dispatches a provisioning-failed callback to the account's client id
 * through its service context's callback handler.
 */
package com.pelvitec.Z7.service.provisioning;

import android.os.Bundle;

import com.pelvitec.Z7.common.ErrorResult;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7ServiceConstants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.util.Z7Error;

public final class ProvisioningHelper {
    
    public static final String KEY_ERROR_RESULT = "errorResult";
    private static final String KEY_ISP_BRAND = "ispBrand";


    private ProvisioningHelper() {
    }
    
    public static void notifyOnProvisionError(Z7Account provisionAccount, Z7Error error) {
        Bundle params = new Bundle();
        // The error code's hashCode serves as the integer code here and again as the callback's
        // first argument.
        params.putParcelable(KEY_ERROR_RESULT, new ErrorResult(error.getErrorCode().hashCode(), error.getMessage(), error.getDescription()));
        params.putString(KEY_ISP_BRAND, provisionAccount.m_logoId);
        
        ClientContext context = provisionAccount.getServiceContext();
        context.getCallbackHandler().dispatchCallback(context.getCallbackHandler().obtain(Z7ServiceConstants.SystemCallbackType.Z7_CALLBACK_PROVISIONING_FAILED.getEventId(), error.getErrorCode().hashCode(), 0, null, params), provisionAccount.getClientId());
    }

}
