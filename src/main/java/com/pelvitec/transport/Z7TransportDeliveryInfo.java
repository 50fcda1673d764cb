/*
 * Holds the tracking state for one sent packet: where it went, which observer and token to report
 * back with, and whether it is a request or a status packet. A refresh timestamp set at
 * construction drives the timeout checks. Partial acks move it forward, timeOutSooner moves it
 * back, and requestWasReceived switches a request onto the request timeout.
 */
package com.pelvitec.transport;

/**
 * Wraps the information related to a packet for tracking & delivery observing purposes
 *
 */
public class  Z7TransportDeliveryInfo 
{
  private Z7TransportDeliveryObserver m_deliveryObserver;
  private Object m_token;
  private Z7TransportAddress m_destinationAddress;
  private short m_contentId;
  private boolean m_isRequest;
  private byte m_localInstanceId;
  private boolean m_requestWasReceived;
  private long m_lastRefreshTime;
  private boolean m_isStatusPacket;
  
  // the duration, in millis, during which the packed is considered to be only recently sent.
  private final static int RECENTLY_SENT_TIMEOUT = 500; 
  
  public Z7TransportDeliveryInfo(Z7TransportDeliveryObserver deliveryObserver, Object token, 
                                 Z7TransportAddress destinationAddress, short contentId, 
                                 boolean isRequest, byte localInstanceId, boolean isStatusPacket)
  {
    m_deliveryObserver = deliveryObserver;
    m_token = token;
    m_destinationAddress = destinationAddress;
    m_contentId = contentId;
    m_isRequest = isRequest;
    m_localInstanceId = localInstanceId;
    
    m_requestWasReceived = false;
    
    m_lastRefreshTime = System.currentTimeMillis();
    m_isStatusPacket = isStatusPacket;
  }

  public Z7TransportDeliveryObserver  getDeliveryObserver()
  {
    return m_deliveryObserver;
  }
  
  /**
   * Clears the observer while the delivery stays tracked, so getDeliveryObserver returns null from
   * then on.
   */
  public void detachDeliveryObserver() {
    m_deliveryObserver = null;
  }
  
  public Object  getToken()
  {
    return m_token;
  }
  
  public Z7TransportAddress  getDestinationAddress()
  {
    return m_destinationAddress;
  }

  public short  getContentId()
  {
    return m_contentId;
  }
  
  public boolean  isRequest()
  {
    return m_isRequest;
  }
  public boolean isStatusPacket(){
	  return m_isStatusPacket;
  }

  public byte  getLocalInstanceId()
  {
    return m_localInstanceId;
  }
  
  public void  requestWasReceived()
  {
    m_requestWasReceived = true;
  }
  
  public boolean hasTimedOut(long deliveryTimeout, long requestTimeout)
  {
    // A request the peer has confirmed receiving is timed against requestTimeout; everything else,
    // including unconfirmed requests, uses deliveryTimeout.
    long timeout = (m_isRequest && m_requestWasReceived) ? requestTimeout : deliveryTimeout;
    
    // A zero timeout turns the check off, so the delivery never times out here.
    if (timeout == 0)
    {
      return false;
    }
    
    // The comparison is strict: with a 5000 ms timeout, exactly 5000 ms since refresh is not yet a
    // timeout.
    if (((System.currentTimeMillis() - m_lastRefreshTime) > timeout))
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  
  public void timeOutSooner(long deliveryTimeout, long requestTimeout)
  {
    long timeout = (m_isRequest && m_requestWasReceived) ? requestTimeout : deliveryTimeout;
    
    if (timeout == 0)
    {
      return;
    }
    
    long timeSinceRefresh = System.currentTimeMillis() - m_lastRefreshTime;
    if(timeSinceRefresh < timeout)
    {
      // Halves the remaining time. With a 10000 ms timeout and 4000 ms elapsed, delta is 6000, the
      // refresh time moves back 3000, and 3000 ms remain. Expired deliveries are left unchanged.
      long delta = timeout - timeSinceRefresh;
      m_lastRefreshTime -= delta/2;
    }
  }

  public boolean wasSentRecently() {
    // Measured from the same refresh time, so a partial ack makes a packet count as recent again.
    return System.currentTimeMillis() - m_lastRefreshTime < RECENTLY_SENT_TIMEOUT;
  }
  
  public void partialAckReceived()
  {
    // Restarts the full timeout window from now.
    m_lastRefreshTime = System.currentTimeMillis();
  }
}
