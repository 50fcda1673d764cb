/*
 * Defines the field keys of a power-source report entry and the Event enum that codes its source
 * field; each Event code equals its declaration position because PowerSourceEntryHolder decodes it
 * by indexing values().
 */
package com.pelvitec.asimov.reporting.entry.field;

public final class PowerSourceFieldTypes {
	
	private PowerSourceFieldTypes(){
		
	}

	public static final int POWER_FIELD_SOURCE = 1;
	public static final int POWER_FIELD_LEVEL = 2;
	public static final int POWER_FIELD_DELTA = 3;
	public static final int POWER_FIELD_INTERVAL = 4;
	
	public enum Event{
		CHARGER((byte)0, "charger"),
		BATTERY((byte)1,"battery"),
		TO_BATTERY((byte)2,"to_battery"),
		TO_CHARGER((byte)3,"to_charger"),
		UNKNOWN((byte)4,"unknown");
		
		private final byte number;
		
		private final String event;
		
		Event(byte num, String ev){
			this.number = num;
			this.event = ev;
		} 
		
		public byte getNumber(){
			return number;
		}
		
		public String getEvent(){
			return event;
		}
	}
}
