/*
 * Processes a Settings command response for one account. It checks the overall status first and
 * the device-information status second, so a status 3 throws before anything is stored. It then
 * saves alias email addresses and the vacation reply into the account preferences, and turns any
 * per-setting status other than 1 into an EasAuthorizationException. Because each setting is
 * stored before its status is checked, a failing status still leaves the new value saved.
 */
package com.pelvitec.Z7.service.eas;

import android.text.TextUtils;

import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;

import java.util.List;

public class Z7EasSettingsResponseHandler implements IEasSettingsResponseHandler {

    private EASAccount mAccount;

    protected Z7EasSettingsResponseHandler(EASAccount easAccount) {
        mAccount = easAccount;
    }

    @Override
    public void handleSettingsResponse(EasSettingsResponse response) throws EasException {
        // handleStatusCode switches on an Integer, and unboxing a null in a switch throws
        // NullPointerException, so the overall status must be present; the device status is
        // null-checked first.
        handleStatusCode(response.getStatus());
        Integer deviceInformationStatus = response.getDeviceInformationStatus();
        if (deviceInformationStatus != null) {
            handleStatusCode(deviceInformationStatus);
        }
        EasLogger.getDefaultLogger().d("Z7EasSettingsResponseHandler",
                "Save the alias email address to db perfs");
        List<String> emailAddressList = response.getEmailAddresses();
        // A null or empty list leaves the previously stored addresses untouched, and its status is
        // then not checked at all.
        if (emailAddressList != null && !emailAddressList.isEmpty()) {
            mAccount.getEasAccountPreferences().setEmailAddresses(emailAddressList);
            // The addresses are already saved when this runs, so an error status throws after
            // storage, not instead of it.
            handleSettingResponseStatusCode(response.getEmailAddressListResponseStatus());
        }
        VacationReply vacationReply = response.getVacationReply();
        Integer vacationReplyResponseStatus = response.getVacationReplyResponseStatus();
        // When a reply is present, only status 3 clears the allow flag; a null status or any other
        // code sets it to true.
        if (vacationReply != null) {
            // status 3: vacation reply denied by the administrator
            if (vacationReplyResponseStatus != null
                    && vacationReplyResponseStatus == 3) {
                vacationReply.setAllowFlag(false);
            } else {
                vacationReply.setAllowFlag(true);
            }

            mAccount.getEasAccountPreferences().setVacationReply(vacationReply);

        } else {
            // With no reply sent but status 3, the preferences are still marked as disallowed.
            if (vacationReplyResponseStatus != null
                    && vacationReplyResponseStatus == 3) {
                mAccount.getEasAccountPreferences().setVacationReplyDisallowed();
            }
        }
        // Here status 3 maps to id 42 and throws, after the preferences above have already been
        // updated.
        if (vacationReplyResponseStatus != null) {
            handleSettingResponseStatusCode(vacationReplyResponseStatus);
        }

    }

    /**
     * Only status 3 throws; 2, 4, 5 and 6 are logged and ignored, and 1 and any other code pass
     * silently.
     */
    private void handleStatusCode(Integer status) throws EasAuthorizationException {
        switch (status) {
            case 1: {

            }
                break;

            case 2: {
                // protocol implementation error -> should be handled during development
                // but anyway, log this and ignore
                EasLogger.getDefaultLogger().e(
                        "Z7EasSettingsResponseHandler",
                        "Settings command failed with status (code: " + status
                        + ") - protocol implementation error, ignoring");
            }
                break;

            // The exception carries code 3 and ends handleSettingsResponse before any email or
            // vacation data is stored.
            case 3: {
                throw new EasAuthorizationException(status,
                        "Access denied. The user's access to the server is disabled.");
            }

            case 4: {
                EasLogger.getDefaultLogger().e(
                        "Z7EasSettingsResponseHandler",
                        "Settings command failed with status (code: " + status
                        + ") - service/storage unavailable");
            }
                break;

            case 5:
                // fall-through
            case 6: {
                // ignore (other items could be requested)
                EasLogger.getDefaultLogger().e(
                        "Z7EasSettingsResponseHandler",
                        "Settings command failed with status (code: " + status
                        + ") - protocol implementation error, ignoring");
            }
                break;

            default:
                break;
        }
    }

    /**
     * Maps a per-setting status to an error id: 1 gives id 0 and no exception, 2 to 7 give ids 41
     * to 46, and anything else gives id 1. For example, status 5 sets id 44 and "Invalid
     * arguments" and throws. A null status fails on unboxing.
     */
    private void handleSettingResponseStatusCode(Integer status) throws EasAuthorizationException {
        String message = null;
        int id = 0;
        switch (status) {
            case 1: {
                id = 0;
                message = null;
            }
                break;

            case 2: {
                id = 41;
                message = "Protocol error. Unable to write setting.";
            }
                break;

            case 3: {
                id = 42;
                message = "Canot access server. Unable to write setting.";
            }
                break;
            case 4: {
                id = 43;
                message = "Server unavailable. Unable to write setting.";
            }
                break;
            case 5: {
                id = 44;
                message = "Invalid arguments. Unable to write setting.";
            }
                break;
            case 6: {
                id = 45;
                message = "Conflicting arguments. Unable to write setting.";
            }
                break;
            case 7: {
                id = 46;
                message = "Denied by policy. Unable to write setting.";
            }
                break;
            default: {
                id = 1;
                message = "Unknown error. Unable to write setting.";
            }
        }
        // Every case except 1 sets a non-empty message and a non-zero id, so this throws for every
        // status other than 1.
        if (id != 0 && !TextUtils.isEmpty(message)) {
            throw new EasAuthorizationException(id, message);
        }
    }

}
