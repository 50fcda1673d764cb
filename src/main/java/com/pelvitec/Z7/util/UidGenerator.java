package com.pelvitec.Z7.util;

/**
 * This interface defines an API for generating new UIDs on demand.
 *
 */
public interface UidGenerator {

	/**
	 * Generates a new UID for use as a message UID. The UID is coded as an sequence of bytes.
	 * 
	 * @return the UID for new message
	 */

	byte[] generateUid();
}
