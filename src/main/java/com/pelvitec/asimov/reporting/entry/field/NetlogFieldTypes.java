/*
 * Defines the numeric field keys of a network-log report entry and four enums for its coded
 * fields: application status, operation, protocol and network interface. Each enum constant pairs
 * a one-byte code with a lower-case label. NetlogEntryHolder writes the code in the binary form
 * and the label in marshalled records. It decodes a code by indexing values() with the byte read,
 * so each constant's code must equal its position in the declaration.
 */
package com.pelvitec.asimov.reporting.entry.field;

public final class NetlogFieldTypes {
	/**
	 * Private constructor so that this holder of constants cannot be instantiated.
	 */
	private NetlogFieldTypes(){
		
	}
	
	/**
	 * Keys used with ReportEntry get/put and passed as the index to the holders' special-field
	 * methods; covertToBinary narrows each key to one byte, so keys must stay within 0 to 127 to
	 * read back as the same value.
	 */
	public static final int NETLOG_FIELD_CLIENT_IN = 1;
	public static final int NETLOG_FIELD_CLIENT_OUT = 2;
	public static final int NETLOG_FIELD_SERVER_IN = 3;
	public static final int NETLOG_FIELD_SERVER_OUT = 4;
	public static final int NETLOG_FIELD_CACHE_IN = 5;
	public static final int NETLOG_FIELD_CACHE_OUT = 6;
	public static final int NETLOG_FIELD_HOST = 7;
	public static final int NETLOG_FIELD_APPLICATION = 8;
	/**
	 * NetlogEntryHolder encodes and decodes keys 9 to 12 as special fields, one code byte each,
	 * instead of as Integer, Long or String values.
	 */
	public static final int NETLOG_FIELD_APPLICATION_STATUS = 9;
	public static final int NETLOG_FIELD_OPERATION = 10;
	public static final int NETLOG_FIELD_PROTOCOL = 11;
	public static final int NETLOG_FIELD_NETWORK_INTERFACE = 12;
	public static final int NETLOG_FIELD_URI = 13;
	public static final int NETLOG_FIELD_CONTENT_TYPE = 14;
	public static final int NETLOG_FIELD_PAYLOAD = 15;
	
	/**
	 * Codes for NETLOG_FIELD_APPLICATION_STATUS; getNumber is the byte written in binary form and
	 * getStatus the label appended by writeRecord.
	 */
	public enum ApplicationStatus {

		UNKNOWN((byte)0x00, "unknown"),
		FOREGROUND((byte)0x01, "foreground"),
		BACKGROUND((byte)0x02, "background"),
		BROWSER((byte)0x03, "browser");
		
		private final byte number;
		
		private final String status;
		
		ApplicationStatus(byte num, String apStatus){
			this.number = num;
			this.status = apStatus;
		}
		
		public byte getNumber(){
			return number;
		}
		
		public String getStatus(){
			return status;
		}
	}
	
	/**
	 * Codes for NETLOG_FIELD_OPERATION: 24 constants numbered 0x00 to 0x17 in declaration order,
	 * so a new constant must take the next code and go at the end, or decoding by ordinal returns
	 * a different constant.
	 */
	public enum Operation{
		OP_PROXY_UNKNOWN((byte)0x00,"proxy_unknown"),
		OP_PROXY_CACHEABLE((byte)0x01,"proxy_cacheable"),
		OP_PROXY_UNCACHEABLE((byte)0x02,"proxy_uncacheable"),
		OP_PROXY_BLACKLISTED((byte)0x03,"proxy_blacklisted"),
		OP_PROXY_DNS((byte)0x04,"proxy_dns"),
		OP_Z7_UNKNOWN((byte)0x05,"z7_unknown"),
		OP_Z7_PING((byte)0x06,"z7_ping"),
		OP_Z7_ACK((byte)0x07,"z7_ack"),
		OP_Z7_NACK((byte)0x08,"z7_nack"),
		OP_Z7_DATA((byte)0x09,"z7_data"),
		OP_Z7_PACK((byte)0x0a,"z7_pack"),
		OP_Z7_STATUS((byte)0x0b,"z7_status"),
		OP_Z7_INVALIDATION_DATA((byte)0x0c,"z7_invalidation_data"),
		OP_Z7_START_POLL_CMD((byte)0x0d,"z7_start_poll_cmd"),
		OP_Z7_STOP_POLL_CMD((byte)0x0e,"z7_stop_poll_cmd"),
		OP_Z7_STOPPED_POLL((byte)0x0f,"z7_stopped_poll"),
		OP_Z7_HEARTBEAT_DATA((byte)0x10,"z7_heartbeat_data"),
		OP_Z7_REPORT((byte)0x11,"z7_report"),
		OP_Z7_POLICY_GET((byte)0x12,"z7_policy_get"),
		OP_Z7_POLICY_UPDATE((byte)0x13,"z7_policy_update"),
		OP_Z7_GET_CACHED_DATA((byte)0x14,"z7_get_cached_data"),
		OP_Z7_SET_CLUMPING((byte)0x15,"z7_set_clumping"),
		OP_Z7_FLUSH_CLUMPING((byte)0x16,"z7_flush_clumping"),
		OP_Z7_MIXED_LIST((byte)0x17,"z7_mixed_list");
		
		private final byte number;
		
		private final String operation;
		
		Operation(byte num,String op){
			this.number = num;
			this.operation = op;
		}
		
		public byte getNumber(){
			return number;
		}
		
		public String getOperation(){
			return operation;
		}
	}
	
	/**
	 * Codes for NETLOG_FIELD_PROTOCOL; for example code 0x01 decodes to values()[1], PROT_UDP, and
	 * writeRecord appends its label udp.
	 */
	public enum Protocol{
		PROT_TCP((byte)0x00, "tcp"),
		PROT_UDP((byte)0x01, "udp"),
		PROT_SMS((byte)0x02, "sms");
		
		private final byte number;
		
		private final String protocol;
		
		Protocol(byte num,String prot){
			this.number = num;
			this.protocol = prot;
		}
		
		public byte getNumber(){
			return number;
		}
		
		public String getProtocol(){
			return protocol;
		}
	}
	
	/**
	 * Codes for NETLOG_FIELD_NETWORK_INTERFACE, 0 to 15 in order; the MOBILE_NETWORK_TYPE_NAME
	 * constants share this numbering with the four IF_ constants, so both kinds travel in the same
	 * one-byte field.
	 */
	public enum NetworkInterface{
		IF_UNKNOWN((byte)0, "unknown"),
		IF_MOBILE((byte)1, "mobile"),
		IF_WIFI((byte)2, "wifi"),
		IF_SMS((byte)3, "sms"),
		MOBILE_NETWORK_TYPE_NAME_UNKNOWN((byte)4, "mobile_unknown"),
		MOBILE_NETWORK_TYPE_NAME_GPRS((byte)5, "mobile_gprs"),
		MOBILE_NETWORK_TYPE_NAME_EDGE((byte)6, "mobile_edge"),
		MOBILE_NETWORK_TYPE_NAME_UMTS((byte)7, "mobile_umts"),
		MOBILE_NETWORK_TYPE_NAME_HSDPA((byte)8, "mobile_hsdpa"),
		MOBILE_NETWORK_TYPE_NAME_HSUPA((byte)9, "mobile_hsupa"),
		MOBILE_NETWORK_TYPE_NAME_HSPA((byte)10, "mobile_hspa"),
		MOBILE_NETWORK_TYPE_NAME_CDMA((byte)11, "mobile_cdma"),
		MOBILE_NETWORK_TYPE_NAME_EVDO_0((byte)12, "mobile_evdo_0"),
		MOBILE_NETWORK_TYPE_NAME_EVDO_A((byte)13, "mobile_evdo_a"),
		MOBILE_NETWORK_TYPE_NAME_EVDO_B((byte)14, "mobile_evdo_b"),
		MOBILE_NETWORK_TYPE_NAME_EVDO_1xRTT((byte)15, "mobile_1xrtt");
		
		private final byte number;
		
		private final String network;
		
		NetworkInterface(byte num,String inter){
			this.number = num;
			this.network = inter;
		}
		
		public byte getNumber(){
			return number;
		}
		
		public String getNetwork(){
			return network;
		}
	}
}
