/*
 * Defines the two field keys of a radio-state report entry and the RadioState enum that codes its
 * state field. RadioStateEntryHolder writes a state as its one-byte code in binary form and as its
 * label in marshalled records. It decodes the byte by indexing values(), so codes 0 to 14 must
 * stay equal to declaration order.
 */
package com.pelvitec.asimov.reporting.entry.field;

public final class RadioStateFieldTypes {

	private RadioStateFieldTypes(){
		
	}
	
	public static final int RADIO_FIELD_STATE = 1;
	public static final int RADIO_FIELD_PREV_TIME = 2;
	
	/**
	 * Example: a stored byte 8 decodes to values()[8], DATA_CONNECTED, whose label data_connected
	 * is what writeRecord appends.
	 */
	public enum RadioState{
		DATA_ACTIVITY_NONE((byte)0, "data_activity_none"),
		DATA_ACTIVITY_IN((byte)1, "data_activity_in"),
		DATA_ACTIVITY_OUT((byte)2, "data_activity_out"),
		DATA_ACTIVITY_INOUT((byte)3, "data_activity_inout"),
		DATA_ACTIVITY_DORMANT((byte)4, "data_activity_dormant"),
		DATA_ACTIVITY_CONNECTED((byte)5, "data_activity_connected"),
		DATA_DISCONNECTED((byte)6, "data_disconnected"),
		DATA_CONNECTING((byte)7, "data_connecting"),
		DATA_CONNECTED((byte)8, "data_connected"),
		DATA_SUSPENDED((byte)9, "data_suspended"),
		STATE_EMERGENCY_ONLY((byte)10, "state_emergency_only"),
		STATE_IN_SERVICE((byte)11, "state_in_service"),
		STATE_OUT_OF_SERVICE((byte)12, "state_out_of_service"),
		STATE_POWER_OFF((byte)13, "state_power_off"),
		STATE_UNKNOWN((byte)14, "state_unknown");
		
		private final byte number;
		
		private final String state;
		
		RadioState(byte num, String rState){
			this.number = num;
			this.state = rState;
		}
		
		public byte getNumber(){
			return number;
		}
		
		public String getState() {
			return state;
		}
	}
}
