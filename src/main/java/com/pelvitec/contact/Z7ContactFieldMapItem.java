/*
 * Records, per server field id, the client parameter set used for that field when it differs from
 * the default, and writes these mappings to a byte stream and reads them back. mapFieldParameters
 * adds or drops a mapping, getFieldParameters and hasMapping query it, and deserialize replaces
 * all current mappings with the stream's contents.
 */
package com.pelvitec.contact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Z7ContactFieldMapItem {

	public static final int Z7_FIELD_MAP_KEY_EMAIL1 = 1;
	public static final int Z7_FIELD_MAP_KEY_EMAIL2 = 2;
	public static final int Z7_FIELD_MAP_KEY_EMAIL3 = 3;
	public static final int Z7_FIELD_MAP_KEY_WEB_PAGE = 4;
	public static final int Z7_FIELD_MAP_KEY_HOME_FAX = 5;
	public static final int Z7_FIELD_MAP_KEY_WORK_FAX = 6;
	public static final int Z7_FIELD_MAP_KEY_OTHER_FAX = 7;
	public static final int Z7_FIELD_MAP_KEY_RADIO_TEL = 8;
	public static final int Z7_FIELD_MAP_KEY_CAR_TEL = 9;
	public static final int Z7_FIELD_MAP_KEY_PAGER = 10;
	public static final int Z7_FIELD_MAP_KEY_CELL = 11;
	public static final int Z7_FIELD_MAP_KEY_HOME_TEL = 12;
	public static final int Z7_FIELD_MAP_KEY_HOME2_TEL = 13;
	public static final int Z7_FIELD_MAP_KEY_WORK_TEL = 14;
	public static final int Z7_FIELD_MAP_KEY_WORK2_TEL = 15;
	public static final int Z7_FIELD_MAP_KEY_OTHER_TEL = 16;
	public static final int Z7_FIELD_MAP_KEY_ISDN = 17;

	private HashMap m_map;
	
	public Z7ContactFieldMapItem() {
		m_map = new HashMap();
	};
	
	public void clearAllMappings() {
		m_map.clear();
	}
	
	/**
	 * A mapping is kept only when it differs from the default. It is removed when both sets are
	 * null or empty, or when they have the same size and are equivalent; otherwise a new
	 * Z7ContactParameter built from the client parameters is stored.
	 */
	public void mapFieldParameters(int serverField, Z7ContactParameter clientParameters, Z7ContactParameter defaultParameters) {
		// compare the client parameters & default parameters and determine if mapping is necessary;
		// when they match (or are both empty) there is nothing to map
		if ((clientParameters == null && defaultParameters == null) ||
			(clientParameters == null && defaultParameters != null && defaultParameters.getSize() == 0) ||
			(clientParameters != null && clientParameters.getSize() == 0 && defaultParameters == null)) {
			// get rid of any mapping
			unmapFieldParameters(serverField);
		} else if (clientParameters != null && defaultParameters != null &&
					clientParameters.getSize() == defaultParameters.getSize() &&
		            clientParameters.equivalent(defaultParameters)) {
			unmapFieldParameters(serverField);
		} else{
			put(serverField, new Z7ContactParameter(clientParameters));
		}
	}
	
	public void unmapFieldParameters(int serverField) {
		m_map.remove(new Integer(serverField));
	}
	
	public Z7ContactParameter getFieldParameters(int serverField) {
		return get(serverField);
	}
	
	public boolean hasMapping(int field) {
		return m_map.containsKey(new Integer(field));
	}
	
	/**
	 * Writes the mapping count, then each key followed by its parameter's own serialization.
	 * OutputStream.write(int) keeps only the low 8 bits, so the count and the field ids must stay
	 * within 0 to 255; the key constants 1 to 17 fit. Returns false on an IOException.
	 */
	public boolean serialize(OutputStream outStream) {
		boolean success = false;
		
		try {
			outStream.write(m_map.size());
			
			Iterator keys = m_map.keySet().iterator();
			
			Z7ContactParameter value = null;
			
			while (keys.hasNext()) {
				Integer key = (Integer)keys.next();
				if (key != null) {
					value = (Z7ContactParameter)m_map.get(key);
				}
				
				if (key != null && value != null) {
					outStream.write(key.intValue());
					value.serializeAll(outStream);
				}
			}
			success = true;
		} catch (IOException e) {
		}
		return success;
	}
	
	/**
	 * Clears all mappings first, then reads a count byte and that many key and parameter pairs. At
	 * end of stream read returns -1, so the loop does not run and true is still returned; an
	 * IOException returns false and keeps only the pairs read so far.
	 */
	public boolean deserialize(InputStream inStream) {
		clearAllMappings();
		
		boolean success = false;
		
		try {
			int itemCount = inStream.read();
			
			for (int i=0; i<itemCount; i++) {
				int serverField = inStream.read();
				Z7ContactParameter value = Z7ContactParameter.createFromStream(inStream);
				
				if (value != null) {
					put(serverField, new Z7ContactParameter(value));
				}
			}
			success = true;
		} catch (IOException e) {
		}
		return success;
	}
	
	private Z7ContactParameter get(int serverFieldId) {
		return (Z7ContactParameter) m_map.get(new Integer(serverFieldId));
	}
	
	private void put(int serverFieldId, Z7ContactParameter contactParameter) {
		m_map.put(new Integer(serverFieldId), contactParameter);
	}
}
