/*
 * Reads data followed by a 16-byte HMAC trailer, as HMACSignatureStream writes it, and returns
 * only the data while feeding it to an HMAC. The trailer can only be recognised at the end of
 * input, so the newest 16 bytes read are held back in m_nextInput and the block before them is
 * handed out. When a read comes up short, the held bytes are realigned so the whole trailer sits
 * in one buffer, and it is compared with the computed HMAC, throwing "bad hmac" on mismatch.
 * Blocks before the last are returned before this check happens.
 */
package com.pelvitec.security;

import com.pelvitec.transport.Z7CodecEncoder;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

public class HMACVerificationStream extends InputStream implements Z7CodecEncoder
{

  /**
   * The two buffers swap roles on each fill: m_curInput holds data being handed out, and
   * m_nextInput the newest bytes, which may turn out to be the trailer.
   */
  private byte[] m_curInput = new byte[AES.HMAC_LENGTH];
  private byte[] m_nextInput = new byte[AES.HMAC_LENGTH]; 

  private boolean m_firstTime = true;
  
  private int m_position = 0;
  private int m_availableBytes = 0;
  
  private boolean m_eof = false;
  
  private final DataInputStream m_in;
  private final InputStream m_source;
  private final Mac m_hmac;
  
  public HMACVerificationStream( byte[] key, InputStream in, int hashAlgorithm ) throws Exception
  {
    m_in = (in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream( in ));
    m_source = in;
    m_hmac = HMACSignatureStream.getHMAC( key, hashAlgorithm ); 
  }
  
  public void finishCodec() throws IOException
  {
    if ( m_source instanceof Z7CodecEncoder ) {
      ((Z7CodecEncoder)m_source).finishCodec();
    }
  }
  
  public int available()
  {
    int avail = m_availableBytes - m_position;
    if ( avail == 0 && !m_eof ) avail = 1;
    return avail;
  }

  public int read() throws IOException
  {
    if ( m_position == m_availableBytes ) {
      if ( m_eof ) return -1;      
      fillBuffer();
      if ( m_position == m_availableBytes ) return -1;
    }    
    return m_curInput[m_position++] & 0xff;
  }
  
  public int read( byte[] b, int off, int len ) throws IOException
  {
    if ( m_position == m_availableBytes ) {
      if ( m_eof ) return -1;      
      fillBuffer();
      if ( m_position == m_availableBytes ) return -1;
    }
    int numRead = Math.min( len, m_availableBytes - m_position );
    System.arraycopy( m_curInput, m_position, b, off, numRead );
    m_position += numRead;
    return numRead;    
  }
  
  public void close() throws IOException
  {
    m_in.close();    
  }
  
  private void fillBuffer() throws IOException
  {
    boolean lastBlock = false;

    m_position = 0;
    m_availableBytes = 0;
    
    if ( m_firstTime ) {
      m_firstTime = false;
      try {
        // The first fill primes the lookahead with 16 bytes; input shorter than a trailer is
        // rejected as missing hmac.
        m_in.readFully( m_nextInput );
      } catch ( EOFException ex ) {
        throw new IOException( "missing hmac" );
      }
    }
    
    byte[] tmp = m_curInput;
    m_curInput = m_nextInput;
    m_nextInput = tmp;
     
    int bytesInNextBlock = 0;
       
    // Reads until the lookahead is full or the input ends; read returns -1 at the end rather than
    // throwing.
    do {
      int read;
      try {
        read = m_in.read(m_nextInput,bytesInNextBlock,m_nextInput.length - bytesInNextBlock);        
      } catch ( EOFException ex ) {
        throw new IOException( "missing hmac" );
      }
      if ( read == -1 ) break;
      bytesInNextBlock += read;
    } while ( bytesInNextBlock < m_nextInput.length );

    // the HMAC is signed after the data
    // we do in place swapping to get the hmac properly 1 block before

    if ( bytesInNextBlock > 0 ) {
      // Example: if only 5 bytes arrive, the trailer is the last 11 bytes of m_curInput plus these
      // 5; the 5 move right by 11, m_curInput's tail fills the front, and only m_curInput's first
      // 5 bytes count as data.
      int needToMove = AES.HMAC_LENGTH - bytesInNextBlock;

      if ( needToMove > 0 ) {
        System.arraycopy( m_nextInput, 0, m_nextInput, needToMove, bytesInNextBlock );
        System.arraycopy( m_curInput, bytesInNextBlock, m_nextInput, 0, needToMove );
        m_availableBytes = bytesInNextBlock;
      } else {
        m_availableBytes = AES.HMAC_LENGTH;
      }
      
      // Only bytes handed out as data are fed to the HMAC, never trailer bytes.
      m_hmac.update( m_curInput, 0, m_availableBytes );
    }

    if ( bytesInNextBlock < m_nextInput.length ) lastBlock = true;
        
    if ( !lastBlock ) return;
         
    m_eof = true;
    
    byte[] hmac = AES.truncateHMAC( m_hmac.doFinal() );
    // When nothing arrived, m_curInput itself is the trailer and this fill yields no data, so read
    // returns -1 after a successful check.
    if ( !MessageDigest.isEqual( hmac, bytesInNextBlock > 0 ? m_nextInput : m_curInput ) ) {
      throw new IOException( "bad hmac" );
    }
  }
 
}
