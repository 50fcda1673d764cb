/*
 * Callback for a parsed Settings result; a handler may reject the result by throwing EasException.
 */
package com.pelvitec.eas.service.response;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;

public interface IEasSettingsResponseHandler {
	void handleSettingsResponse(EasSettingsResponse settingsResponse) 
		throws EasException;
}
