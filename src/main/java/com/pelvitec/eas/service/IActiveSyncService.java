/*
 * Contract for the Settings, MoveItems and MeetingResponse commands; each one takes an
 * IAbortableHolder that receives the request before sending.
 */
package com.pelvitec.eas.service;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.ConnectionManager;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.protocol.entity.settings.EasSettings;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;

import java.io.IOException;
import java.util.List;

public interface IActiveSyncService {
    
    /**
     * 
     * Sends a Settings request to the Exchange server.
     * 
     * @param data - settings to send
     * @param abortableHolder - receives the abortable request
     */
    EasSettingsResponse syncSettings(EasSettings data, IAbortableHolder abortableHolder) 
    		throws IOException, EasException;
    
    /**
     * In ExchangeActiveSyncServiceImpl, all listed moves go out in one request and the parsed list
     * of results is returned.
     */
    List<MoveItemResponse> moveItems(
        List<MoveItemDTO> easMoveItems, IAbortableHolder abortableHolder)
            throws IOException, EasException;
    
    EasMeetingResponseResponse sendMeetingResponse(EasMeetingResponse meetingResponse, 
    	IAbortableHolder abortableHolder)
    		throws IOException, EasException;
    
    /**
     * Returns the manager whose connection info and connector the service uses.
     */
    ConnectionManager getConnectionManager();
}
