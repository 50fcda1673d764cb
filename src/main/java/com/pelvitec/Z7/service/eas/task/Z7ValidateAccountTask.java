/*
 * Validates an EAS account: execute runs a ValidateAccountTask, and when it finishes,
 * handleSDTaskFinished stores the returned account options in the preferences and, on a first
 * validation, sets the account status to 1 and schedules a policy download.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccountPreferences;
import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.task.ValidateAccountTask;
import com.pelvitec.util.Z7Error;

import java.util.Map;

public class Z7ValidateAccountTask extends Z7EasProvisioningTask
{
    public Z7ValidateAccountTask(RelayLoginNotificationInfo relayLoginInfo, EasEventHandler easEventHandler)
    {
        super(Type.EAS_VALIDATE_ACCOUNT, easEventHandler, relayLoginInfo);
    }

    @Override
    public void execute()
    {
        executeEasTask(new ValidateAccountTask());
    }
    
    @Override
    protected void handleSDTaskFinished()
    {
        EASAccountPreferences prefs = getEasAccount().getEasAccountPreferences();

        // The validation result is read from RESULT_DATA as a raw Map; a value of another type
        // would fail this cast.
        @SuppressWarnings({"rawtypes", "unchecked"})
        Map accountOptions = (Map) get(SDTask.RESULT_DATA);
        
        // store the account options returned by the validation
        prefs.setAccountOptions(accountOptions);
        // download the policies for the first validation
        int oldAccountStatus = prefs.getAccountStatus();
        // Status 0 becomes 1 and triggers one policy download; later validations with status 1 or
        // above only store options.
        if(oldAccountStatus < 1)
        {
            // well we set account ok anyways
            prefs.setAccountStatus(1);
            getEasEventHandler().scheduleDownloadPolicies(getRelayLoginNotificationInfo());
        }
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        // Every EasException is reported as not handled here.
        return false;
    }

}
