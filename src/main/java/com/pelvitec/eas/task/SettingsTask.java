/*
 * Sends an EasSettings object through the injected service and hands any parsed reply to a
 * response handler. The handler runs synchronously inside execute, before it returns null.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasSettingsResponseHandler;

import java.io.IOException;

/**
 * Send the settings to the EAS Server.
 * Contains a parent object EasSettings, which contains the settings to send,
 * and passes the server's response to the response handler.
 */
public class SettingsTask extends EASTask{
    private static final String TAG = "SettingsTask";
    private IActiveSyncService mService;
    private EasSettings mSettings;
    private IEasSettingsResponseHandler mResponseHandler;

    public SettingsTask(IActiveSyncService service, IEasSettingsResponseHandler responseHandler, EasSettings settings){
        mService = service;
        mSettings = settings;
        mResponseHandler = responseHandler;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Object execute() throws EasException {
        log().d(TAG, "executing " + TAG);
        try {
            // The task passes itself so the service can send through it. A null response skips the
            // handler without raising an error.
            EasSettingsResponse resp = mService.syncSettings(mSettings, this);
            if (resp != null){
                mResponseHandler.handleSettingsResponse(resp);
            }
        } catch (IOException e) {
            // Any IOException from the service is reported as a response-parsing failure.
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, "Failed to parse Settings response", e);
        }
        return null;
    }
}
