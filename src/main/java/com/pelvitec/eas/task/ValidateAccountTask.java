/*
 * Sends an OPTIONS request and requires the protocol-versions and protocol-commands headers in the
 * reply. Both values are stored in the connection info, which SendEmailTask reads to choose its
 * send path. The method then returns the known headers in a map.
 */
package com.pelvitec.eas.task;

import android.text.TextUtils;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.network.EasHeader;
import com.pelvitec.eas.network.EasInputEntity;
import com.pelvitec.eas.network.EasResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide support for validating an account by sending an OPTIONS request to the server.
 *
 */
public class ValidateAccountTask extends EASTask {
    public static final String COMMAND_OPTIONS = "OPTIONS";
    private static final String TAG = "ValidateAccountTask";
    /**
     * Header names are matched case-insensitively, and the map keys always use these spellings.
     */
    private static final String[] KNOWN_OPTIONS = {"MS-ASProtocolVersions",
            "MS-ASProtocolCommands"};
    private Logger mEasLog = EasLogger.getDefaultLogger();
    
    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Map<String, String> execute() throws EasException {
        log().d(TAG, "executing " + TAG);
        EasResponse resp = sendHttpClientOptions(COMMAND_OPTIONS);
        try {
            checkEasHttpResponseCode(resp.getCode());
            EasHeader protocolVersions = resp.getHeaderByName("MS-ASProtocolVersions");
            if (protocolVersions == null){
                throw new EasException(EasException.CODE_EAS_PROTOCOL_VERSIONS_NOT_DEFINED, "MS-ASProtocolVersions" + " cannot be null");
            }
            mEasLog.d(TAG, "Exchange supports following ActiveSync versions: " + protocolVersions.getValue());

            EasHeader commands = resp.getHeaderByName("MS-ASProtocolCommands");
            // The commands header must be present and non-empty, while the versions header is only
            // checked for presence.
            if (commands == null || TextUtils.isEmpty(commands.getValue())){
                throw new EasException(EasException.CODE_EAS_PROTOCOL_COMMANDS_NOT_DEFINED, "MS-ASProtocolCommands" + " cannot be empty");
            }
            mEasLog.d(TAG, "Exchange supports following ActiveSync commands: " + commands.getValue());
            // Both values are stored before the map is built, so a caller sees the connection info
            // already set once execute returns.
            getSyncService().getConnectionInfo().setupProtocolVersion(protocolVersions.getValue());
            getSyncService().getConnectionInfo().setupSupportedCommands(commands.getValue());

            mEasLog.v(TAG, "EAS Options:");

            Map<String, String> result = new HashMap<String, String>();

            for (EasHeader header:resp.getHeaders()){
                for (String knownOption : KNOWN_OPTIONS){
                    // If a header repeats, the later value overwrites the earlier one under the
                    // same key.
                    if (knownOption.equalsIgnoreCase(header.getName())){
                        mEasLog.v(TAG, "EAS HTTP header='"+header.getName()+"', value='"+header.getValue()+"'");
                        result.put(knownOption, header.getValue());
                    }
                }
            }
            return result;
        } finally { 
            // The entity is consumed even when a check above throws.
            EasInputEntity entity = resp.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }
}
