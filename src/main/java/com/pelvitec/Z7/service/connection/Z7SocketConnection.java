/*
 * Wraps one TCP client socket whose host and port come from the constructor or from setAddress.
 * open builds a fresh socket, connects with a timeout, wraps it in a DataInputStream and a
 * buffered DataOutputStream, then sets socket options and logs them. Callers read and write
 * through getInputStream and getOutputStream, which return null until open succeeds and again
 * after close. open and close are synchronized and share the socket and stream fields, while the
 * state queries read those fields without locking.
 */
package com.pelvitec.Z7.service.connection;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.Z7.util.GreedyBufferedOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Represents an Z7 server connection
 */

public class Z7SocketConnection {

   private DataInputStream mIn = null;
   private DataOutputStream mOut = null;
   private Socket mSocket = null;
   private String mHostName = null;
   private int mPort = 0;

   public static final String TAG = "Z7SocketConnection";
   private final String m_buildVersion;   
   /**
    * Buffer capacity in bytes passed to the GreedyBufferedOutputStream that sits between the
    * DataOutputStream and the socket's own stream.
    */
   private static final int OUTPUT_BUFFER_CAPACITY = 512;
   private static final boolean SOCKET_SETTING_TCP_NO_DELAY = true;

   // Socket timeout values (in ms)
   public static final int SOCKET_CONNECT_TIMEOUT = 10000;
   public static final int SOCKET_READ_TIMEOUT = 60000;


   /**
    * Constructor
    * 
    * @param hostName the host name
    * @param port     the port number
    * @param buildVersion the build version
    */
   public Z7SocketConnection(String hostName, int port, String buildVersion) {
      mHostName = hostName;
      mPort = port;
      m_buildVersion = buildVersion;
   }

   /**
    * Gets the conection output stream
    * @return The socket's output stream
    */
   public DataOutputStream getOutputStream() throws IOException {
      // Null before a successful open and after close, so callers should check isOpen before using
      // it.
      return mOut;
   }

   /**
    * Gets the connection input stream
    * @return The socket's input stream
    */
   public DataInputStream getInputStream() throws IOException {
      return mIn;
   }

   public boolean isConnected() {
      return (mSocket != null && mSocket.isConnected());
   }

   public boolean isBound() {
      return (mSocket != null && mSocket.isBound());
   }

   public boolean isClosed() {
      return (mSocket == null || mSocket.isClosed());
   }

   public String getLocalAddress() {
      if(mSocket != null && mSocket.isBound()){
         return mSocket.getLocalSocketAddress().toString();
      }

      // Gives an empty string rather than null when there is no socket or it is not yet bound.
      return "";
   }

   public boolean isNeedReopen() {
      return (mSocket == null || mSocket.isClosed() ||
            mSocket.isInputShutdown() || mSocket.isOutputShutdown());
   }

   /**
    * Stricter than isConnected: both streams must also exist and the socket must not be closed, so
    * a socket left behind by a failed open counts as not open.
    */
   public boolean isOpen() {
      return mIn != null && mOut != null && mSocket != null && mSocket.isConnected() && !mSocket.isClosed();
   }

   /**
    * Shuts down input, then output, then closes the socket and both streams. Each step swallows
    * its IOException so the later steps still run, and the fields are nulled so isClosed and
    * isNeedReopen report true and open starts from scratch; a second call does nothing because
    * every step checks for null.
    */
   public synchronized void close() {

      if(mSocket != null){
         try { mSocket.shutdownInput(); } catch (IOException ioe) {}
      }

      if(mSocket != null){
         try { mSocket.shutdownOutput(); } catch (IOException ioe) {}
      }

      if(mSocket != null){
         try { mSocket.close(); } catch (IOException ioe) {}
      }

      if(mIn != null){
         try { mIn.close(); } catch (IOException ioe) {}
      }

      if(mOut != null){
         try { mOut.close(); } catch (IOException ioe) {}
      }

      mIn = null;
      mOut = null;
      mSocket = null;
   }

   /**
    * Takes "host:port", with empty tokens skipped: "h:80" and "h::80" both give host h and port
    * 80, and tokens after the port are ignored. A non-numeric port throws NumberFormatException,
    * and ":80" sets the host to "80" before nextToken throws NoSuchElementException. The new
    * address takes effect on the next open.
    */
   public void setAddress(String address) {
      if(address != null && address.contains(":")){
         StringTokenizer st = new StringTokenizer(address, ":", false);
         mHostName = st.nextToken();
         mPort = Integer.parseInt(st.nextToken());
      }else{
         throw new IllegalArgumentException("address can't be " + address);
      }
   }

   /**
    * Reports failure by returning false instead of throwing; after a failure mSocket may still
    * hold the unconnected socket, which isOpen reports as not open.
    */
   public synchronized boolean open() {
      boolean result = true;

      // A leftover socket and input stream are closed before being replaced, while the old output
      // stream is simply overwritten.
      if (mSocket != null) {
         Z7Logger.w(TAG, "socket is not closed." + mSocket);
         try { mSocket.close(); } catch (Exception e) { Z7Logger.w(TAG, e.getMessage(), e); };
      }

      if(mIn != null) {
         try { mIn.close(); } catch(Exception e) { }
      }
      
      try {
         InetSocketAddress address = new InetSocketAddress(mHostName, mPort);
         Z7Logger.i(TAG, "openConnection:" + address + " unresolved:" +address.isUnresolved() + " Build No. " + m_buildVersion);
         mSocket = new Socket();
         // A linger of 1 second lets close block for at most that long while unsent data drains.
         mSocket.setSoLinger(true,1);
         mSocket.connect(address, SOCKET_CONNECT_TIMEOUT);
           
         // Create the streams
         mIn = new DataInputStream(mSocket.getInputStream());
         mOut = new DataOutputStream(new GreedyBufferedOutputStream(mSocket.getOutputStream(), OUTPUT_BUFFER_CAPACITY));
         
         // These options are set only after connect and after both streams exist, so a failure
         // here also makes open return false.
         mSocket.setKeepAlive(false);
         mSocket.setTcpNoDelay(SOCKET_SETTING_TCP_NO_DELAY);
         mSocket.setReceiveBufferSize(32768);
         mSocket.setSendBufferSize(32768);
         
         dumpPlatformFeatures();
         
      } catch (Exception ex) {
         Z7Logger.e(TAG, "Socket:" + mSocket + "," + ex);
         result = false;
      }

      return result;
   }

   void  dumpPlatformFeatures() {
      if (mSocket != null) {
         try {
            Z7Logger.i(TAG, "KEEPALIVE " + mSocket.getKeepAlive());
            Z7Logger.i(TAG, "LINGER " + mSocket.getSoLinger());
            Z7Logger.i(TAG, "SNDBUF " + mSocket.getSendBufferSize());
            Z7Logger.i(TAG, "RCVBUF " + mSocket.getReceiveBufferSize());
            Z7Logger.i(TAG, "SOTIMEOUT " + mSocket.getSoTimeout());
            Z7Logger.i(TAG, "NODELAY " + mSocket.getTcpNoDelay());
            Z7Logger.i(TAG, "------------------- X ----------------\n");
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }
}
