/*
 * Defines the field keys of a traffic-statistics report entry and the TrafficType enum, whose
 * constants pair a one-byte code with a label.
 */
package com.pelvitec.asimov.reporting.entry.field;

public final class TrafficStatsFieldTypes {

	private TrafficStatsFieldTypes(){
		
	}
	
	public static final int TRAFFIC_FIELD_INTERFACE = 1;
	public static final int TRAFFIC_FIELD_IN = 2;
	public static final int TRAFFIC_FIELD_OUT = 3;
	
	public enum TrafficType{
		TOTAL((byte)0, "total"),
		MOBILE((byte)1, "mobile");
		
		private final byte number;
		
		/**
		 * Holds the label that getType returns.
		 */
		private final String network;
		
		TrafficType(byte num, String inter){
			this.number = num;
			this.network = inter;
		} 
		
		public byte getNumber(){
			return number;
		} 
		
		public String getType(){
			return network;
		}
	}
}
