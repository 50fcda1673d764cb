/*
 * Carries out the settings step of a relay login. It sends a settings request that holds only the
 * device information, using the account's ActiveSync service and a freshly created settings
 * response handler. On success it completes the login described by the RelayLoginNotificationInfo
 * passed to the provisioning base class.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EasEventHandler;
import com.pelvitec.Z7.service.eas.RelayLoginNotificationInfo;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;
import com.pelvitec.eas.task.SettingsTask;
import com.pelvitec.util.Z7Error;

public class Z7SettingInitSyncTask extends Z7EasProvisioningTask
{
    public Z7SettingInitSyncTask(RelayLoginNotificationInfo info, EasEventHandler easEventHandler)
    {
        super(SDTask.Type.EAS_SETTINGS_INIT_SYNC, easEventHandler, info);
    }

    @Override
    public void execute()
    {
        // Only device information is set on the request; no operation mode or content is chosen
        // here.
        final EasSettings settings = new EasSettings();
        settings.setDeviceInformation(getEasAccount().getDeviceInfo());
        
        final IActiveSyncService service = getEasAccount().getActiveSyncService();
        final IEasSettingsResponseHandler responseHandler = getEasAccount().getResponseHandlerFactory().createSettingsResponseHandler();
        executeEasTask(new SettingsTask(service, responseHandler, settings));
    }
    
    @Override
    protected void handleSDTaskFinished()
    {
        // The login is finished only on success; failures are left to the base class.
        finishRelayLogin();
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        return false;
    }

}
