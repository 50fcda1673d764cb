/*
 * Holds one network log record as numbered fields in the inherited int-keyed map, with a typed
 * getter and a chaining setter for each field. The constructor fills every field ID from 1 to 15
 * with a placeholder, so each getter finds a value right after construction, and the int getters
 * rely on that when they unbox. getEntryType tags every instance with the netlog transaction type.
 */
package com.pelvitec.asimov.reporting.entry;

import com.pelvitec.asimov.reporting.entry.field.NetlogFieldTypes.ApplicationStatus;
import com.pelvitec.asimov.reporting.entry.field.NetlogFieldTypes.NetworkInterface;
import com.pelvitec.asimov.reporting.entry.field.NetlogFieldTypes.Operation;
import com.pelvitec.asimov.reporting.entry.field.NetlogFieldTypes.Protocol;
import com.pelvitec.asimov.reporting.entry.mapping.AsimovReportingEntityMapper;

public class NetlogReportEntry extends ReportEntry {

	// -------------- Constants related to NETLOG fields ----------------

	/** numeric ID of field */
	public static final int CLIENT_BYTES_IN = 1;

	/** numeric ID of field */
	public static final int CLIENT_BYTES_OUT = 2;

	/** numeric ID of field */
	public static final int SERVER_BYTES_IN = 3;

	/** numeric ID of field */
	public static final int SERVER_BYTES_OUT = 4;

	/** numeric ID of field */
	public static final int CACHE_BYTES_IN = 5;

	/** numeric ID of field */
	public static final int CACHE_BYTES_OUT = 6;

	/** numeric ID of field */
	public static final int HOST_ADDRESS = 7;

	/** numeric ID of field */
	public static final int APPLICATION = 8;

	/** numeric ID of field */
	public static final int APPLICATION_STATUS = 9;

	/** numeric ID of field */
	public static final int NETWORK_INTERFACE = 12;

	/** numeric ID of field */
	public static final int OPERATION = 10;

	/** numeric ID of field */
	public static final int AUTH_USER_NAME = 13;

	/** numeric ID of field */
	public static final int PROTOCOL = 11;
	
	/** numeric ID of field */
	public static final int PAYLOAD_CONTENT_TYPE = 14;
	
	/** numeric ID of field */
	public static final int PAYLOAD = 15;
		

	/**
	 * Every setter called here is final, so a subclass cannot override a method the constructor
	 * runs before the subclass is initialised. The defaults are 0 for the six byte counters,
	 * "unknown" for the text fields, PROT_TCP as protocol and an empty payload.
	 */
	public NetlogReportEntry() {
		setApplication("unknown");
		setAppStatus(ApplicationStatus.UNKNOWN);
		setCacheBytesIn(0);
		setCacheBytesOut(0);
		setClientBytesIn(0);
		setClientBytesOut(0);
		setHostname("unknown");
		setNetworkInterface(NetworkInterface.IF_UNKNOWN);
		setOperation(Operation.OP_Z7_UNKNOWN);
		setProtocol(Protocol.PROT_TCP);
		setServerBytesIn(0);
		setServerBytesOut(0);
		setUri("unknown");
		setContentType("unknown");
		setPayload("");
	}

	// --------------- Bytes In/Ins [ 1 - 6 ] -------------
	public int getClientBytesIn() {
		// The cast to Integer and the unboxing rely on an int having been stored under this ID,
		// which the constructor guarantees.
		return (Integer) get(CLIENT_BYTES_IN);
	}

	/**
	 * Returns this so calls can be chained, as in new
	 * NetlogReportEntry().setClientBytesIn(10).setClientBytesOut(20).
	 */
	public final NetlogReportEntry setClientBytesIn(int clientBytesIn) {
		put(CLIENT_BYTES_IN, clientBytesIn);
		return this;
	}

	public int getClientBytesOut() {
		return (Integer) get(CLIENT_BYTES_OUT);
	}

	public final NetlogReportEntry setClientBytesOut(int clientBytesOut) {
		put(CLIENT_BYTES_OUT, clientBytesOut);
		return this;
	}

	public int getServerBytesIn() {
		return (Integer) get(SERVER_BYTES_IN);
	}

	public final NetlogReportEntry setServerBytesIn(int serverBytesIn) {
		put(SERVER_BYTES_IN, serverBytesIn);
		return this;
	}

	public int getServerBytesOut() {
		return (Integer) get(SERVER_BYTES_OUT);
	}

	public final NetlogReportEntry setServerBytesOut(int serverBytesOut) {
		put(SERVER_BYTES_OUT, serverBytesOut);
		return this;
	}

	public int getCacheBytesIn() {
		return (Integer) get(CACHE_BYTES_IN);
	}

	public final NetlogReportEntry setCacheBytesIn(int cacheBytesIn) {
		put(CACHE_BYTES_IN, cacheBytesIn);
		return this;
	}

	public int getCacheBytesOut() {
		return (Integer) get(CACHE_BYTES_OUT);
	}

	public final NetlogReportEntry setCacheBytesOut(int cacheBytesOut) {
		put(CACHE_BYTES_OUT, cacheBytesOut);
		return this;
	}

	// --------------- Host [ 7 ] -------------------------

	public String getHostname() {
		return (String) get(HOST_ADDRESS);
	}

	public final NetlogReportEntry setHostname(String hostname) {
		put(HOST_ADDRESS, hostname);
		return this;
	}

	// ---------------- Application [ 8 ] ----------------

	public String getApplication() {
		return (String) get(APPLICATION);
	}

	public final NetlogReportEntry setApplication(String application) {
		put(APPLICATION, application);
		return this;
	}

	// ---------------- Operation [ 10 ] ------------------

	public Operation getOperation() {
		// OPERATION (10), PROTOCOL (11), NETWORK_INTERFACE (12) and AUTH_USER_NAME (13) are
		// declared out of numeric order, so go by the constant values, not by the order of the
		// declarations.
		return (Operation) get(OPERATION);
	}

	public final NetlogReportEntry setOperation(Operation operation) {
		put(OPERATION, operation);
		return this;
	}

	// ---------------- URI [ 13] -------------------

	public String getUri() {
		// Reads ID 13, AUTH_USER_NAME. Anything stored under that ID through the inherited put
		// replaces the URI.
		return (String) get(AUTH_USER_NAME);
	}

	/**
	 * reserved for URI, stored in AUTH_USER_NAME
	 */
	public final NetlogReportEntry setUri(String uri) {
		put(AUTH_USER_NAME, uri);
		return this;
	}

	// ---------------- Protocol [ 11 ] -------------------

	public Protocol getProtocol() {
		return (Protocol) get(PROTOCOL);
	}

	public final NetlogReportEntry setProtocol(Protocol protocol) {
		put(PROTOCOL, protocol);
		return this;
	}

	/**
	 * The cast throws ClassCastException if something other than an ApplicationStatus was put
	 * under ID 9 through the inherited put.
	 */
	public ApplicationStatus getAppStatus() {
		return (ApplicationStatus) get(APPLICATION_STATUS);
	}

	public final NetlogReportEntry setAppStatus(ApplicationStatus appStatus) {
		put(APPLICATION_STATUS, appStatus);
		return this;
	}

	public final NetlogReportEntry setNetworkInterface(NetworkInterface networkInterface) {
		put(NETWORK_INTERFACE, networkInterface);
		return this;
	}

	public NetworkInterface getNetworkInterface() {
		return (NetworkInterface) get(NETWORK_INTERFACE);
	}

	@Override
	public byte getEntryType() {
		return AsimovReportingEntityMapper.TRANSACTION_NETLOG;
	}

	/**
	 * Defaults to the empty string, unlike the other text fields, which start as "unknown".
	 */
	public String getPayload() {
		return (String) get(PAYLOAD);
	}

	public final NetlogReportEntry setPayload(String payload) {
		put(PAYLOAD, payload);
		return this;
	}

	public String getContentType() {
		return (String) get(PAYLOAD_CONTENT_TYPE);
	}

	/**
	 * Content type is field 14 and payload is field 15, the two highest IDs this entry uses.
	 */
	public final NetlogReportEntry setContentType(String type) {
		put(PAYLOAD_CONTENT_TYPE, type);
		return this;
	}
}
