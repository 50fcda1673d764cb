/*
 * Fixed unit for one send: content id, command, payload and token, read directly by the connection
 * classes.
 */
package com.pelvitec.client.endpoint;

public class Packet {
	final short contentId;
	final short command;
	final Object data;
	final Object token;

	public Packet(short contentId, short commandId, Object data,
			Object token) {
		super();
		this.contentId = contentId;
		this.command = commandId;
		this.data = data;
		this.token = token;
	}
}
