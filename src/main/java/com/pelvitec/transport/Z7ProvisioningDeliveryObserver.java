package com.pelvitec.transport;

import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

/**
 * Gets notified about send results and passes the status to the provisioning
 * content handler
 *
 */
public class Z7ProvisioningDeliveryObserver implements Z7TransportDeliveryObserver
{
	private Z7ProvisioningContentHandler m_handler;
	private short m_callbackId;
	
	/**
	 * callbackId is passed back to the handler on every callback, so the handler can tell requests
	 * apart.
	 */
	Z7ProvisioningDeliveryObserver(Z7ProvisioningContentHandler handler, short callbackId)
	{
		m_handler = handler;
		m_callbackId = callbackId;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void sendSucceeded(Z7TransportAddress address, Object token)
	{
		// Only report successful sends for callback id 15
		if (m_callbackId == 15)
		{
			// Success is reported with a null error.
			m_handler.doCallBack(token, address, null, m_callbackId);
		}
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void sendFailed(Z7TransportAddress address, Object token, byte reason)
	{
		// The nack reason appears only in the message text. The error code is always
		// Z7_ERR_SEND_FAILED.
		m_handler.doCallBack(token, address, new Z7Error(Z7ErrorCode.Z7_ERR_SEND_FAILED, Z7Result.Z7_E_FAIL, "nack reason code: " + reason), m_callbackId);
		
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void sendTimedOut(Z7TransportAddress address, Object token)
	{
		// Timeouts are always reported, whatever the callback id.
		m_handler.doCallBack(token, address, new Z7Error(Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, "send timed out"), m_callbackId);
	}

}
