/*
 * Keeps a packet's source, id, request and ack flags and local instance id, plus two timestamps
 * for timing. shouldSendPartialAck measures from the last partial ack, which partialAckSent moves
 * forward; hasTimedOut measures from creation. Both treat a zero limit as disabled and require
 * strictly more time to have passed.
 */
package com.pelvitec.transport;

public class Z7TransportPendingPacketInfo
{
	private Z7TransportAddress m_sourceAddress;
    private short m_packetId;
    private boolean m_isRequest;
    private boolean m_ackRequested;
    private byte m_localInstanceId;
    private long m_lastPartialAckTime;
    private long m_creationTime;

    public Z7TransportPendingPacketInfo(Z7TransportAddress sourceAddress, short packetId, boolean isRequest, boolean ackRequested, byte localInstanceId)
	{
    	m_sourceAddress = sourceAddress;
    	m_packetId = packetId;
    	m_isRequest = isRequest;
    	m_ackRequested = ackRequested;
    	m_localInstanceId = localInstanceId;
    	m_lastPartialAckTime = System.currentTimeMillis();
    	m_creationTime = System.currentTimeMillis();
	}
    
    public Z7TransportAddress getSourceAddress() { return m_sourceAddress; }
    public short getPacketId() { return m_packetId; }
    public boolean isRequest() { return m_isRequest; }
    public boolean ackRequested() { return m_ackRequested; }
    public byte getLocalInstanceId() { return m_localInstanceId; }
    
    /**
     * Example: with an interval of 2000 and the last ack at 10000 ms, the result is false at 12000
     * and true from 12001.
     */
    public boolean shouldSendPartialAck(long partialAckInterval)
    {
    	if (partialAckInterval == 0) { return false; }
    	return (System.currentTimeMillis() - m_lastPartialAckTime) > partialAckInterval;
    }
    public void partialAckSent() { m_lastPartialAckTime = System.currentTimeMillis(); }
    
    public boolean hasTimedOut(long timeout)
    {
    	if (timeout == 0) { return false; }
    	return (System.currentTimeMillis() - m_creationTime) > timeout;
    }
}
