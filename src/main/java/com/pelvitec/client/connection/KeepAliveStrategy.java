package com.pelvitec.client.connection;

/**
 * Strategy that decides when to send a keep-alive.
 */
public interface KeepAliveStrategy {

	/**
	 * Gets the keep-alive send interval.
	 * 
	 * @param currentTimestamp Current timestamp
	 * @return Interval for next keep-alive send
	 */
	public long getNextKeepAliveSendInterval(long currentTimestamp, long keepAliveInterval);
	
	/**
	 * Gets the timeout of current send interval.
	 * 
	 * @param timeStamp Current timestamp
	 * @return Timeout value of current send interval
	 */
	public long getNextKeepAliveTimeoutInterval(long timeStamp, long timeout, boolean inbound);
	
	/**
	 * Reports that a keep-alive message has been sent.
	 */
	public void updateKeepAliveSendTime(boolean success);
	
	/**
	 * Reports that a successful communication with the server has been made.
	 */
	public void updateSendSuccessful();

}
