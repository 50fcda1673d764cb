/*
 * Receives a transfer outcome; resp may be null on transport failures.
 */
package com.pelvitec.asimov.reporting.protocol;

public interface IProtocolListener {

	public void finishSuccess(Object resp);
	
	public void finishNotSuccess(Object resp);
}
