/*
 * Holds a low and a high limit value for one setting, which the base class identifies by content,
 * user and setting ids. Serializing writes the base fields first and then the low and high values
 * through a Marshaller on the same stream. Deserializing reads them back in that same order, so
 * the two methods must change together.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7SettingLimits extends Z7Setting
{
	public Z7SettingLimits() {
		super();
	}
	
	public Z7SettingLimits(final short contentId, final int userId, final int settingId) {
		super(contentId, userId, settingId);
	}
	
	public Z7SettingLimits(final short contentId, final int userId, final int settingId, final Object lowLimit, final Object highLimit) {
		super(contentId, userId, settingId);
		
		m_low = lowLimit;
		m_high = highLimit;
	}
	
	public Object getLowLimit() { return m_low; }
	public void setLowLimit(final Object lowLimit) { m_low = lowLimit; }
	public Object getHighLimit() { return m_high; }
	public void setHighLimit(final Object highLimit) { m_high = highLimit; }
	
	@Override
    public Z7Result serialize(final OutputStream os) {
		final Marshaller marshaller = new Marshaller(os);
		Z7Result result = Z7Result.Z7_OK;
		
		try {
			// The limits are written only when the base serialization succeeds; a failed base
			// result is returned as it is, and nothing more is written.
			result = super.serialize(os);
			
			if (Z7Result.Z7_SUCCEEDED(result)) {
				marshaller.write(m_low);
				marshaller.write(m_high);
			}
			
		} catch (IOException e) {
			// An IOException from the base class or from the marshaller becomes the
			// serialize-failure code.
			m_logger.warn("error serializing Z7SettingLimits", e);
			result = Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		
		return result;
	}

	@Override
    public Z7Result deserialize(final InputStream is) {
		final Marshaller marshaller = new Marshaller(is);
		Z7Result result = Z7Result.Z7_OK;
		
		try {
			result = super.deserialize(is);
			
			if (Z7Result.Z7_SUCCEEDED(result)) {
				// The read order has to mirror serialize: low first, then high.
				m_low = marshaller.read();
				m_high = marshaller.read();
			}
			
		} catch (IOException e) {
			m_logger.warn("error deserializing Z7SettingLimits", e);
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		
		return result;
	}

	/**
	 * Both limits stay null when the object is built with one of the shorter constructors.
	 */
	Object m_low = null;
	Object m_high = null;
}
