/*
 * Callback receiving the parsed MoveItems results together with the list of moves that was sent.
 */
package com.pelvitec.eas.service.response;

import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;

import java.util.List;

public interface IEasMoveItemsResponseHandler {
	void handleEasReponse(
		List<MoveItemResponse> easMoveItemResponses, List<MoveItemDTO> easMoveItems);
}
