package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PingParser extends Parser {

	// Tag values: 837 Ping, 839 Status, 840 HeartbeatInterval,
	// 841 Folders, 842 Folder, 845 MaxFolders; 3 marks the end of a level

	public void parsePingFolders(ArrayList<String> syncList)
			throws IOException {

		// Reads the children of Folders until the end marker. Only Folder values are kept, in
		// arrival order and with duplicates; any other child is skipped whole.
		while (nextTag(841) != 3) {
			if (tag == 842) {
				String serverId = getValue();
				syncList.add(serverId);
			} else
				skipTag();
		}
	}

	/**
	 * Throws IOException unless the stream opens with Ping. The result always has a non-null sync
	 * list, which stays empty when no Folders element appears.
	 */
	public PingResult parse(InputStream is) throws IOException {
		setInput(is);
		PingResult pingResult = new PingResult();
		pingResult.setSyncList(new ArrayList<String>());
		// First thing we want to see is a PING tag
		if (nextTag(0) != 837)
			throw new IOException();
		while (nextTag(0) != 3) {
			if (tag == 839) {
				int status = getValueInt();
				pingResult.setSyncStatus(status);
			} else if (tag == 840) {
				int interval = getValueInt();
				pingResult.setHeartbeatInterval(interval);
			} else if (tag == 845) {
				int maxFolders = getValueInt();
				pingResult.setMaxFolders(maxFolders);
			} else if (tag == 841) {
				parsePingFolders(pingResult.getSyncList());
			} else {
				skipTag();
			}
		}

		return pingResult;

	}
}
