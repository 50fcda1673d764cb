/*
 * Factory supplying one result handler each for Settings, MoveItems and MeetingResponse.
 */
package com.pelvitec.eas.service.response;

public interface IEasResponseHandlerFactory {
	IEasSettingsResponseHandler createSettingsResponseHandler();
	IEasMoveItemsResponseHandler createMoveItemsResponseHandler();
	IEasMeetingResponseHandler createMeetingResponseHandler();
}
