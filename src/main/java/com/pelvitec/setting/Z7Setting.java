/*
 * Identifies a setting by content id, context and property and works as a hash map key through
 * matching equals and hashCode. serialize and deserialize use a fixed 10-byte big-endian layout: a
 * 2-byte content id followed by two 4-byte ints.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Z7Setting 
{
	/**
	 * getClass() makes subclasses log under their own class name.
	 */
	protected Logger			m_logger = Logger.getLogger(getClass());
	private short				m_contentId;
	private int					m_context;
	private int					m_property;

	public Z7Setting() {
		m_contentId = 0;
		m_context = 0;
		m_property = 0;
		return;
	}
	
	public Z7Setting(short contentId,int context,int property) {
		this();
		m_contentId = contentId;
		m_context = context;
		m_property = property;
	}
	
	public short getContentId() {
		return m_contentId;
	}
	
	public void setContentId(short contentId) {
		m_contentId = contentId;
		return;
	}

	public int getContext() {
		return m_context;
	}
	
	public void setContext(int context) {
		m_context = context;
		return;
	}

	public int getProperty() {
		return m_property;
	}
	
	public void setProperty(int property) {
		m_property = property;
		return;
	}
	
	public Z7Result serialize(OutputStream outputStream) {
		DataOutputStream	os = new DataOutputStream(outputStream);
		Z7Result			result = Z7Result.Z7_OK;
		
		try {
			os.writeShort(m_contentId);
			os.writeInt(m_context);
			os.writeInt(m_property);
		}
		catch (IOException e) {
			m_logger.warn("error serializing Z7Setting",e);
			result = Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		return result;
	}

	/**
	 * Fields are overwritten as they are read, so a failure partway leaves a mix of old and new
	 * values.
	 */
	public Z7Result deserialize(InputStream inputStream) {
		DataInputStream	is = new DataInputStream(inputStream);
		Z7Result		result = Z7Result.Z7_OK;
		
		try {
			m_contentId = is.readShort();
			m_context = is.readInt();
			m_property = is.readInt();
		}
		catch (IOException e) {
			m_logger.warn("error deserializing Z7Setting",e);
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return result;
	}

	
	/**
	 * Weighted sum of the three fields, so any two settings that equals accepts hash alike; for
	 * content 1, context 2 and property 3 it gives 3 + 26 + 69 = 98. The setters change it, so a
	 * setting must not be modified while used as a map key.
	 */
	public int hashCode() {
		return (m_contentId*3 + m_context*13 + m_property*23);
	}
	
	public boolean equals(Object obj) {
		boolean rc = false;
		if( obj instanceof Z7Setting ) {
			Z7Setting	s = (Z7Setting)obj;
			rc = (m_contentId == s.getContentId()) && (m_context == s.getContext()) && (m_property == s.getProperty());
		}
		return rc;
	}
	
	public String toString() {
		return "Z7Setting[content=" + m_contentId + ",context=" + m_context + ",property=" + m_property + "]";
	}
}
