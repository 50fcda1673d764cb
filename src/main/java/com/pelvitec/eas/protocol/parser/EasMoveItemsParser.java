/*
 * Parses a MoveItems response into one MoveItemResponse per Response element, in document order,
 * and skips other children. The stream must open with tag 325 or parse throws IOException. A
 * document without Response elements yields an empty list.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.MoveItemResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EasMoveItemsParser extends Parser {

	@Override
	public List<MoveItemResponse> parse(InputStream in) throws IOException {
		setInput(in);
		List<MoveItemResponse> responses = new ArrayList<MoveItemResponse>();
		// 325: MoveItems
		if (nextTag(0) != 325) {
			throw new IOException();
		}
		while (nextTag(0) != 3) {
			// 330: Response
			if (tag == 330) {
				MoveItemResponse response = new MoveItemResponse();
				parseResponse(response);
				responses.add(response);
			} else {
				skipTag();
			}
		}
		return responses;
	}

	private void parseResponse(MoveItemResponse response) throws IOException {
		// Reads the children until nextTag(330) returns 3, the same end marker the top-level loop
		// uses. Tags other than Status, SrcMsgId and DstMsgId are skipped.
		while (nextTag(330) != 3) {
			if (tag == 331) { // Status
				response.setStatus(getValueInt());
			} else if (tag == 327) { // SrcMsgId
				response.setSrcMsgId(getValue());
			} else if (tag == 332) { // DstMsgId
				response.setDstMsgId(getValue());
			} else {
				skipTag();
			}
		}
	}

}
