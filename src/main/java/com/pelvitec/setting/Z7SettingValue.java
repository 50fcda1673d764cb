package com.pelvitec.setting;

import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7SettingValue extends Z7Setting
{
	public Z7SettingValue() {
		super();
	}
	public Z7SettingValue(final short contentId, final int userId, final int settingId) {
		super(contentId, userId, settingId);
	}
	public Z7SettingValue(final short contentId, final int userId, final int settingId, final Object value) {
		this(contentId, userId, settingId);
		m_value = value;
	}
	public Z7SettingValue(final short contentId, final int userId, final int settingId, final Object value, final short flags) {
		this(contentId, userId, settingId);
		m_value = value;
		m_flags = flags;
	}
	
	public Object getValue() { return m_value; }
	public void setValue(final Object value) { m_value = value; }

	public short getFlags() {
		return m_flags;
	}

	public void setFlags(final short flags) {
		m_flags = flags;
	}

	@Override
    public Z7Result serialize(final OutputStream out) {
		// Value and flags go to the same stream, so the order of the two writes below defines the
		// layout.
		final DataOutputStream os = new DataOutputStream(out);
		final Marshaller marshaller = new Marshaller(out);
		Z7Result result = Z7Result.Z7_OK;
		
		try {
			// Unlike Z7SettingLimits, the value and flags are written even if the base part fails.
			// The base result is kept unless an IOException occurs.
			result = super.serialize(out);
			marshaller.write(m_value);
			os.writeShort(m_flags);
			
		} catch (IOException e) {
			m_logger.warn("error serializing Z7SettingValue", e);
			result = Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
			
		return result;
	}

	@Override
    public Z7Result deserialize(final InputStream in) {
		final DataInputStream is = new DataInputStream(in);
		final Marshaller marshaller = new Marshaller(in);
		Z7Result result = Z7Result.Z7_OK;
		
		try {
			result = super.deserialize(in);
			m_value = marshaller.read();
			// A stream that ends early throws EOFException, which is an IOException and is
			// reported as Z7_E_DESERIALIZE_FAILURE.
			m_flags = is.readShort();
			
		} catch (IOException e) {
			m_logger.warn("error deserializing Z7SettingValue", e);
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
			
		return result;
	}

	/** Returns setting value as a string so it can be recorded in the log 
	 * @return string that should be used when recording 
	 */
	public String getValueString() {
		
		// flag 0x80 marks the value as confidential
		final String valueAsTextForLog = (m_flags & Z7SettingConstants.Z7_SETTING_FLAG_CONFIDENTIAL) != 0 ? "<confidential>" : getConfidentialSettingString(m_value); 
		return valueAsTextForLog; 
	}

	/** Returns setting value as a string so it can be recorded in the log 
	 * @param value object's string representation will be updated to avoid logging sensitive data.
	 * 		currently only the middle portion of the object string value is replaced by stars   
	 * @return string that should be used when recording 
	 */
	public static String getConfidentialSettingString(Object value) {

		String valueAsTextForLog;
		// A null value is logged as "<null>".
		if(value==null) {
			valueAsTextForLog = "<null>";
		}
		else {
			valueAsTextForLog = value.toString();
			
			final int startChars = Z7_SETITNGS_STRING_START_CHARS;
			final int endChars = Z7_SETITNGS_STRING_END_CHARS;
			// Only strings longer than 11 characters are masked. For example, "abcdefghijklmno"
			// (15 characters) becomes "abcdefgh****mno". Shorter strings are returned whole.
			if(valueAsTextForLog.length()>startChars+endChars) {
				StringBuffer tempString = new StringBuffer();
				tempString.append(valueAsTextForLog.substring(0, startChars));
				for(int i = 0; i<valueAsTextForLog.length()-startChars-endChars; i++) {
					tempString.append("*");
				}
				tempString.append(valueAsTextForLog.substring(valueAsTextForLog.length()-endChars, valueAsTextForLog.length()));
				valueAsTextForLog = tempString.toString();
			}		
		}
		return valueAsTextForLog; 
	}

	/** number of leading characters of a long setting value that are logged unmasked */
	private final static int Z7_SETITNGS_STRING_START_CHARS = 8;

	/** number of trailing characters of a long setting value that are logged unmasked */ 
	private final static int Z7_SETITNGS_STRING_END_CHARS = 3;

	Object m_value = null;
	short m_flags = 0;
}
