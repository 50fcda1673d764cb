/*
 * Pairs a 16-bit content id with a one-byte service state and encodes it in three bytes: the
 * big-endian content id followed by the state.
 */
package com.pelvitec.setting;

import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class Z7ServiceState 
{
	private Logger				m_logger;
	protected short				m_contentId;
	protected byte				m_state;

	public Z7ServiceState() {
		m_logger = Logger.getLogger("com.pelvitec.setting.Z7ServiceState");
		m_contentId = 0;
		m_state = 0;
		return;
	}

	public Z7ServiceState(short contentId,byte state) {
		this();
		m_contentId = contentId;
		m_state = state;
	}
	
	public short getContentId() {
		return m_contentId;
	}
	
	public void setContentId(short contentId) {
		m_contentId = contentId;
		return;
	}

	public byte getState() {
		return m_state;
	}

	public void setState(byte state) {
		m_state = state;
		return;
	}

	/**
	 * If the stream throws, the error is logged and Z7_E_SERIALIZE_FAILURE is returned.
	 */
	public Z7Result serialize(OutputStream outputStream) {
		DataOutputStream	os = new DataOutputStream(outputStream);
		Z7Result			result = Z7Result.Z7_OK;
		
		try {
			os.writeShort(m_contentId);
			os.writeByte(m_state);
		}
		catch (IOException e) {
			m_logger.warn("error serializing Z7ServiceState",e);
			result = Z7Result.Z7_E_SERIALIZE_FAILURE;
		}
		return result;
	}

	/**
	 * Fields are overwritten as they are read, so if the state byte fails the content id has
	 * already changed; a stream ending early also gives Z7_E_DESERIALIZE_FAILURE.
	 */
	public Z7Result deserialize(InputStream inputStream) {
		DataInputStream	is = new DataInputStream(inputStream);
		Z7Result		result = Z7Result.Z7_OK;
		
		try {
			m_contentId = is.readShort();
			m_state = is.readByte();
		}
		catch (IOException e) {
			m_logger.warn("error deserializing Z7ServiceState",e);
			result = Z7Result.Z7_E_DESERIALIZE_FAILURE;
		}
		return result;
	}
}
