package com.pelvitec.transport;

import com.pelvitec.security.AESDecryptionStream;
import com.pelvitec.security.AESEncryptionStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This class creates an AESEncryptionStream used to encrypt outgoing data or an
 * AESDecryptionStream used to decrypt incoming data; these streams can be
 * registered with Z7TransportCodecs.
 * 
 */
public class Z7AESEncryptionCodec
{
	/**
	 * The logger is looked up by the plain class name string rather than by the Class object.
	 */
	private static final Logger m_logger = Logger
			.getLogger("Z7AESEncryptionCodec");

	/**
	 * Creates an AESEncryptionStream.
	 * 
	 * @param key
	 *            The encryption key to use.
	 * @param os
	 *            The output stream to wrap.
	 * @return An AESEncryptionStream, or null if construction failed.
	 * @see AESEncryptionStream
	 */
	public static OutputStream getEncoder(byte[] key, OutputStream os)
	{
		// Stays null if the constructor throws, so callers must check the result for null instead
		// of catching an exception.
		AESEncryptionStream s = null;

		try
		{
			s = new AESEncryptionStream(key, os);
		}
		catch (Exception e)
		{
			// The failure is only logged and not rethrown, which is why null is returned.
			m_logger.warn("error creating encryption stream", e);
		}
		return s;
	}

	/**
	 * Creates an AESDecryptionStream.
	 * 
	 * @param key
	 *            The decryption key to use.
	 * @param is
	 *            The input stream to wrap.
	 * @return An AESDecryptionStream, or null if construction failed.
	 * @see AESDecryptionStream
	 */
	public static InputStream getDecoder(byte[] key, InputStream is)
	{
		AESDecryptionStream s = null;

		try
		{
			s = new AESDecryptionStream(key, is);
		}
		catch (Exception e)
		{
			m_logger.warn("error creating decryption stream", e);
		}
		return s;
	}
}
