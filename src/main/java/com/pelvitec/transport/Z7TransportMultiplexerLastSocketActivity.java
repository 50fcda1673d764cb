/*
 * Extends the multiplexer to record when the socket and the transport were last active. The socket
 * time is refreshed by keepalive responses and by every transport event. The transport time is
 * refreshed only at construction, on new data streams, on magic bytes and on received packets.
 * Each received packet is handled under an optional wakelock, and a socket send failure is passed
 * to the TransportListener. Sends are bracketed by an optional OutputStreamMonitor, and a failed
 * status send is also reported to its observer.
 */
package com.pelvitec.transport;

import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.TransportListener;
import com.pelvitec.util.Z7Result;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class Z7TransportMultiplexerLastSocketActivity extends Z7TransportMultiplexer {

  private static final String TAG = "Z7TransportMultiplexerLastSocketActivity";
  private TransportListener m_listener;
  private Z7Service.WakelockOwner m_wakelockOwner;
  /**
   * Every transport update also sets this, so it is at least as recent as
   * m_lastTransportActivityTime.
   */
  private long m_lastSocketActivityMillis;
  private long m_lastTransportActivityTime;
  /**
   * Set when a keepalive response arrives while no sent keepalive tick is recorded; it stays set
   * until resetMissedKeepaliveResponse is called.
   */
  private boolean m_isMissedKeepaliveResponse;
  private KeepAliveListener m_keepAliveListener;

  public Z7TransportMultiplexerLastSocketActivity(DataOutputStream output,
      DataInputStream input, Z7TransportSettings settings) {
    super(output, input, settings);
    // Starts both activity times at construction, so age checks do not start from zero.
    resetTransportActivityTime();
  }

  public void setTransportConnectionListener(TransportListener listener) {
    m_listener = listener;
  }
  
  public void setWakelockOwner(Z7Service.WakelockOwner o) {
    m_wakelockOwner = o;
  }
  
  @Override
  public void setDataStreams(DataOutputStream output, DataInputStream input) {
    // Refuses null streams before the base class sees them; new streams count as fresh transport
    // activity.
    if (output == null || input == null) {
      throw new IllegalArgumentException("Socket stream must not be null");
    }
    super.setDataStreams(output, input);
    resetTransportActivityTime();
  }

  @Override
  public final void onKeepAlive() {
    Z7Logger.i(TAG, "<--- Received Keepalive response");
    if (getLastSentKeepaliveTick() == 0) {
      m_isMissedKeepaliveResponse = true;
    }
    
    super.onKeepAlive();
    // A keepalive response refreshes only the socket time and leaves the transport time unchanged.
    resetlastActivityTime();
    
    if (m_keepAliveListener != null) {
      m_keepAliveListener.onKeepAliveResponseReceived();
    }
  }
  
  @Override
  public final void onMagicBytes() {
    Z7Logger.v(TAG, "onMagicBytes");
    super.onMagicBytes();
    resetTransportActivityTime();
  }
  
  @Override
  public void resetInput() {
      super.resetInput();
  }
  
  @Override 
  public final void onPacket(Z7TransportPacketHeader header, DataInputStream packet_stream) {
    boolean acquiredLock = false;
    Z7Result result = Z7Result.Z7_OK;
    try {
      // acquiredLock records whether the wakelock was actually taken, so the finally block
      // releases only a lock this call acquired.
      if (m_wakelockOwner != null) {
        acquiredLock = m_wakelockOwner.acquireWakelock();
      }
      Z7Logger.v(TAG, "onPacket");
      resetTransportActivityTime();
      // Errors come back as a Z7Result and are acted on only after the wakelock has been released.
      result = processPacket(new Z7Result[]{Z7Result.Z7_OK}, header, packet_stream);
      resetInput();
      
    } finally {
      if (acquiredLock && m_wakelockOwner != null) {
        m_wakelockOwner.releaseWakelock();
      }
    }
    
    if (Z7Result.Z7_FAILED(result)) {
      Z7Logger.w(TAG, "There was error on processing packet...");
      
      // Only a socket send failure reaches the listener; other failures are just logged.
      if (Z7Result.Z7_E_SOCKET_SEND_FAILED.equals(result)) {
        
        Z7Logger.w(TAG, "Attempting to reset socket...");
        if (m_listener != null) {
          m_listener.onSendFailed();
        }
      }
    }
  }

  private OutputStreamMonitor m_outputStreamMonitor = null;
  
  public void setOutputStreamMonitor(OutputStreamMonitor monitor) {
    m_outputStreamMonitor = monitor;
  }
  
  @Override
  protected Z7Result doSend(byte local_instance_id, Z7TransportAddress to_instance_id, short destination_port_id, short packet_type, short packet_id, Object data, Z7TransportDeliveryObserver delivery_observer, Object token, boolean disable_encryption, byte priority, short flags, Z7EndpointInfo endpointInfo, int maxPayloadSize, List codecChain)
  {
    Z7Result res;
    
    // startWrite and endWrite wrap the base send, so a monitor can tell when a write is in
    // progress.
    if (m_outputStreamMonitor != null) {
      m_outputStreamMonitor.startWrite();
    }
    
    res = super.doSend(local_instance_id, to_instance_id, destination_port_id, packet_type, packet_id, data, delivery_observer, token, disable_encryption, priority, flags, endpointInfo, maxPayloadSize, codecChain);
    
    if (m_outputStreamMonitor != null) {
      m_outputStreamMonitor.endWrite();
    }
    
    return res;
  }
  
  public void resetlastActivityTime() {
    m_lastSocketActivityMillis = System.currentTimeMillis();
  }

  private void resetTransportActivityTime() {
    resetlastActivityTime();
    // Copies the value just stored, so both times are equal after a transport event.
    m_lastTransportActivityTime = m_lastSocketActivityMillis;
  }
  
  public long getLastSocketActivityTime() {
    return m_lastSocketActivityMillis; 
  }
  
  public void setKeepAliveListener(KeepAliveListener listener) {
    m_keepAliveListener = listener;
  }
  public long getLastTransportActivityTime() {
    return m_lastTransportActivityTime;
  }
  
  public boolean isMissedKeepaliveResponse() {
    return m_isMissedKeepaliveResponse;
  }
  
  public void resetMissedKeepaliveResponse() {
    m_isMissedKeepaliveResponse = false;
  }
  
  @Override
  public Z7Result sendStatus(byte localInstanceId, Z7TransportAddress toInstanceId,
      Z7TransportDeliveryObserver deliveryObserver, Object token,
      boolean packetsWereIgnored, boolean packetIsUrgent, boolean requestResponse) {
    Z7Result result = super.sendStatus(localInstanceId, toInstanceId, deliveryObserver, 
        token, packetsWereIgnored, packetIsUrgent, requestResponse);
    
    // A failed status send also calls sendFailed on the observer with code 19, in addition to
    // returning the failure.
    if (!Z7Result.Z7_SUCCEEDED(result)) {
      if (deliveryObserver != null) {
        // 19: send failure code reported to the observer
        deliveryObserver.sendFailed(toInstanceId, token, (byte) 19);
      }
    }
    
    return result;
  }
  

  public static interface KeepAliveListener {
    public void onKeepAliveResponseReceived();
  }
  
  public static interface OutputStreamMonitor {
    public void startWrite();
    public void endWrite();
  }
  
}
