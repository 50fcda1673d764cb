/*
 * Callback for a parsed MeetingResponse result, given together with the request that produced it,
 * an item type and a server cookie object.
 */
package com.pelvitec.eas.service.response;

import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;

public interface IEasMeetingResponseHandler {
	void handleMeetingResponseResponse(final EasMeetingResponseResponse easResponse, 
			final EasMeetingResponse easMeetingResponse, final String itemType, 
			final Object serverCookie);
}
