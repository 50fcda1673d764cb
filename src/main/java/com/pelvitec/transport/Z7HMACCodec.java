package com.pelvitec.transport;

import com.pelvitec.security.HMACSignatureStream;
import com.pelvitec.security.HMACVerificationStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This class creates an HMACSignatureStream used to sign outgoing data or an
 * HMACVerificationStream used to verify incoming data; these streams can be
 * registered with Z7TransportCodecs.
 * 
 */
public class Z7HMACCodec
{
	/**
	 * The logger is keyed by the Class object, unlike the AES codec, which uses a string name.
	 */
	private static final Logger m_logger = Logger
			.getLogger(Z7HMACCodec.class);

	/**
	 * The hash algorithm constant for MD5
	 * 
	 * @see #getEncoder(byte[], OutputStream, int)
	 * @see #getDecoder(byte[], InputStream, int)
	 */
	public static final int HASH_ALGORITHM_MD5 = 1;

	/**
	 * The hash algorithm constant for SHA1
	 * 
	 * @see #getEncoder(byte[], OutputStream, int)
	 * @see #getDecoder(byte[], InputStream, int)
	 */
	public static final int HASH_ALGORITHM_SHA1 = 2;	

	/**
	 * Creates an HMACSignatureStream.
	 * 
	 * @param key
	 *            The signing key to use.
	 * @param os
	 *            The output stream to wrap.
	 * @param hashAlgorithm
	 *            A constant for the hash algorithm to use for signing. Valid
	 *            values are HASH_ALGORITHM_MD5 or HASH_ALGORITHM_SHA1
	 * @return An HMACSignatureStream or null if construction failed.
	 * @see #HASH_ALGORITHM_MD5
	 * @see #HASH_ALGORITHM_SHA1
	 */
	public static OutputStream getEncoder(byte[] key, OutputStream os, int hashAlgorithm) 
	{
		// Stays null if the constructor throws, so callers must check the result for null.
		HMACSignatureStream s = null;

		try
		{
			// hashAlgorithm is passed on unchecked. Only HASH_ALGORITHM_MD5 and
			// HASH_ALGORITHM_SHA1 are documented, and any constructor failure shows up as a null
			// return.
			s = new HMACSignatureStream(key, os, hashAlgorithm);
		}
		catch (Exception e)
		{
			m_logger.warn("error creating encryption stream", e);
		}
		// Returns null after a logged failure, not an exception.
		return s;
	}

	/**
	 * Creates an HMACVerificationStream.
	 * 
	 * @param key
	 *            The verification key to use.
	 * @param is
	 *            The input stream to wrap.
	 * @param hashAlgorithm
	 *            A constant for the hash algorithm to use for signing. Valid
	 *            values are HASH_ALGORITHM_MD5 or HASH_ALGORITHM_SHA1
	 * @return An HMACVerificationStream or null if construction failed.
	 * @see #HASH_ALGORITHM_MD5
	 * @see #HASH_ALGORITHM_SHA1
	 */
	public static InputStream getDecoder(byte[] key, InputStream is, int hashAlgorithm)
	{
		// Stays null if the constructor throws, so callers must check the result for null.
		HMACVerificationStream s = null;

		try
		{
			s = new HMACVerificationStream(key, is, hashAlgorithm);
		}
		catch (Exception e)
		{
			m_logger.warn("error creating decryption stream", e);
		}
		// Returns null after a logged failure, not an exception.
		return s;
	}

}
