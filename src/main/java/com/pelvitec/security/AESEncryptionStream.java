/*
 * Encrypts everything written to it with AES/CBC under a zero IV, buffering bytes until a full
 * 16-byte block is ready and then writing that block encrypted to the wrapped stream. Before the
 * first block it encrypts and writes one random block, so the first data block's ciphertext
 * differs each time. finishCodec must be called once after the last write: it pads the pending
 * partial block, encrypts it with doFinal, flushes, and passes finishCodec on when the wrapped
 * stream is a Z7CodecEncoder. close only closes the wrapped stream and writes no padding.
 */
package com.pelvitec.security;

import com.pelvitec.transport.Z7CodecEncoder;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryptionStream extends OutputStream implements Z7CodecEncoder
{
  /**
   * Holds bytes not yet encrypted; m_position counts them and is below 16 between calls.
   */
  private final byte[] m_buffer = new byte[AES.BLOCK_SIZE];
  private int m_position = 0;
  private boolean m_init = true;
  private final OutputStream m_out;
  private final Cipher m_cipher;
  
  public AESEncryptionStream( byte[] key, OutputStream out ) throws Exception {
    m_out = out;
    m_cipher = Cipher.getInstance(
        AES.CBC_CIPHER_ALGORITHM);
    SecretKeySpec rawKey = new SecretKeySpec(key, AES.KEYGENERATOR_ALGORITHM);
    IvParameterSpec params = new IvParameterSpec(AES.m_zero);
    m_cipher.init(Cipher.ENCRYPT_MODE, rawKey, params);
  }
  
  public void write(int b) throws IOException
  {
    m_buffer[m_position++] = (byte)(b & 0xff); 
    if ( m_position == AES.BLOCK_SIZE ) flushBuffer( false );
  }
  
  public void write( byte[] b, int origOff, int origLen ) throws IOException
  {
    int off = origOff;
    int len = origLen;
    
    while ( len > 0 ) {
      
      // Example: with 5 bytes buffered, writing 30 fills the block with 11 and flushes it, then
      // flushes 16 more, leaving 3 buffered.
      int toWrite = Math.min( len, AES.BLOCK_SIZE - m_position );
      System.arraycopy( b, off, m_buffer, m_position, toWrite );
      m_position += toWrite;
      off += toWrite;
      len -= toWrite;
      
      if ( m_position == AES.BLOCK_SIZE ) flushBuffer( false );
      
    }
  }
  
  public void close() throws IOException
  {
    m_out.close();
  }
  
  public void finishCodec() throws IOException
  {
    // pad the final block with the pad length
    int padlen = AES.BLOCK_SIZE - m_position;
    while ( m_position < AES.BLOCK_SIZE ) {
      m_buffer[m_position++] = (byte)padlen;
    }
    
    flushBuffer( true );
    m_out.flush();
    if ( m_out instanceof Z7CodecEncoder ) ((Z7CodecEncoder)m_out).finishCodec();
  }
  
  private void flushBuffer( boolean isFinal ) throws IOException
  {
    try {
      if ( m_init ) {
        m_init = false;
        byte[] chaff = new byte[AES.BLOCK_SIZE];
        AES.nextIV( chaff, 0 );
        // The random block is fed through the cipher first so the CBC chain includes it; the
        // reader decrypts it and drops it.
        m_cipher.update( chaff, 0, AES.BLOCK_SIZE, chaff );
        m_out.write( chaff );
      }
      
      if ( isFinal ) {
        m_cipher.doFinal( m_buffer, 0, AES.BLOCK_SIZE, m_buffer );
      } else {
        m_cipher.update( m_buffer, 0, AES.BLOCK_SIZE, m_buffer );
      }
      m_out.write( m_buffer );
      m_position = 0;
    } catch ( Exception ex ) {
      // Any cipher failure is turned into an IOException carrying only the original message.
      throw new IOException( "failed to encrypt: " + ex.getMessage() ); 
    }    
  }
}
