/*
 * Encodes text to UTF-8 byte arrays; null input gives null.
 */
package com.pelvitec.eas.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class EasUtil {

	static public final Charset UTF_8 = Charset.forName("UTF-8");
	
	
	static public byte[] toUtf8(String text) {
		byte[] retVal = null;
		
		if (text != null) {
			ByteBuffer bb = UTF_8.encode(CharBuffer.wrap(text));
			// Sized by the buffer limit, the array holds exactly the encoded bytes.
			retVal = new byte[bb.limit()];
			bb.get(retVal);
		}
		
		return retVal;
	}
}
