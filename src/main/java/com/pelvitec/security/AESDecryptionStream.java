/*
 * Decrypts, as an InputStream, the block format that AESEncryptionStream writes, using AES/CBC
 * with a zero IV. Ciphertext is read one 16-byte block at a time with one block of lookahead, so
 * the final block can be recognised and passed to doFinal. The first decrypted block is the random
 * leading block and is dropped. The pad bytes of the final block are checked and removed, after
 * which the stream reports end of data. read calls fillBuffer only when the decrypted bytes are
 * used up, and finishCodec passes on to the wrapped stream when it is a Z7CodecEncoder.
 */
package com.pelvitec.security;

import com.pelvitec.transport.Z7CodecEncoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESDecryptionStream extends InputStream implements Z7CodecEncoder
{

  /**
   * m_curInput is the block being decrypted and m_nextInput the lookahead block; m_haveNext says
   * whether the lookahead holds a full block.
   */
  private byte[] m_curInput = new byte[AES.BLOCK_SIZE];
  private byte[] m_nextInput = new byte[AES.BLOCK_SIZE];
  private boolean m_haveNext = false;
  private byte[] m_decryptBuffer = new byte[AES.BLOCK_SIZE * 2];

  private boolean m_firstTime = true;
  
  private int m_position = 0;
  private int m_availableDecryptedBytes = 0;
  
  private boolean m_eof = false;
  private final DataInputStream m_in;
  private final InputStream m_source;
  private final Cipher m_cipher;
  
  public AESDecryptionStream( byte[] key, InputStream in ) throws Exception
  {
    m_in = (in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream( in ));
    m_source = in;
    m_cipher = Cipher.getInstance(
        AES.CBC_CIPHER_ALGORITHM);
    SecretKeySpec rawKey = new SecretKeySpec(key, AES.KEYGENERATOR_ALGORITHM);
    IvParameterSpec params = new IvParameterSpec(AES.m_zero);
    m_cipher.init(Cipher.DECRYPT_MODE, rawKey, params);   
  }
  
  public void finishCodec() throws IOException
  {
    if ( m_source instanceof Z7CodecEncoder ) {
      ((Z7CodecEncoder)m_source).finishCodec();
    }
  }
  
  public int available()
  {
    int avail = m_availableDecryptedBytes - m_position;
    // Reports 1 while the buffer is empty but the final block has not been reached, so callers
    // that poll available() keep reading.
    if ( avail == 0 && !m_eof ) avail = 1;
    return avail;    
  }
  
  public int read() throws IOException
  {
    if ( m_position == m_availableDecryptedBytes ) {
      if ( m_eof ) return -1;      
      fillBuffer();
      if ( m_position == m_availableDecryptedBytes ) return -1;
    }    
    return m_decryptBuffer[m_position++] & 0xff;
  }

  public int read( byte[] b, int off, int len ) throws IOException
  {
    if ( m_position == m_availableDecryptedBytes ) {
      if ( m_eof ) return -1;      
      fillBuffer();
      if ( m_position == m_availableDecryptedBytes ) return -1;
    }
    // At most the rest of the current decrypted block is returned, so one call never spans two
    // blocks.
    int numRead = Math.min( len, m_availableDecryptedBytes - m_position );  
    System.arraycopy( m_decryptBuffer, m_position, b, off, numRead );
    m_position += numRead;
    return numRead;
  }

  public void close() throws IOException
  {
    m_in.close();    
  }
  
  private void fillBuffer() throws IOException
  {
    m_position = 0;
    m_availableDecryptedBytes = 0;
    
    // Starting m_position at 16 marks the first decrypted block as the random leading block to
    // drop.
    if ( m_firstTime ) {
      m_firstTime = false;
      // skip the random IV that is used to jumble the first block
      m_position = AES.BLOCK_SIZE;
    }
    
    boolean lastBlock = false;
    // This loops because the first pass only yields the leading block, which is cleared, so
    // another block must be read before returning.
    while ( m_availableDecryptedBytes == 0 ) {
  
      try {
        if ( m_haveNext ) {
          System.arraycopy( m_nextInput, 0, m_curInput, 0, AES.BLOCK_SIZE );
        } else {
          m_in.readFully( m_curInput );
        }
        // A one-byte peek: -1 means m_curInput is the final block; otherwise a whole block must
        // follow, and a partial one raises EOFException, reported as missing padding.
        int next = m_in.read();
        m_haveNext = ( next != -1 );
        if ( m_haveNext ) {
          m_nextInput[0] = (byte)next;
          m_in.readFully( m_nextInput, 1, AES.BLOCK_SIZE - 1 );
        }
      } catch ( EOFException ex ) {
        throw new IOException( "missing padding" );
      }
      lastBlock = !m_haveNext;
  
      try {
        if ( lastBlock ) {
          m_availableDecryptedBytes += 
            m_cipher.doFinal( m_curInput, 0, AES.BLOCK_SIZE, 
                m_decryptBuffer, m_availableDecryptedBytes );
        } else {
          m_availableDecryptedBytes += 
            m_cipher.update( m_curInput, 0, AES.BLOCK_SIZE,
                m_decryptBuffer, m_availableDecryptedBytes);
        }
      } catch ( Exception ex ) {
        throw new IOException( "failed to decrypt: " + ex.getMessage() ); 
      }
      
      // When the only decrypted bytes are the leading block (position 16 of 16 available), both
      // counters are cleared so the loop reads on.
      if ( m_position > 0 && m_availableDecryptedBytes - m_position == 0 ) 
      {
        // skip the first chaff block
        m_position = 0;     
        m_availableDecryptedBytes = 0;
      }
    }
    
    if ( !lastBlock ) return;
          
    // Example: a final block ending in four bytes of value 4 passes both checks and leaves 12 data
    // bytes; a signed byte above 127 gives a negative padlen and is rejected.
    int padlen = m_decryptBuffer[m_availableDecryptedBytes-1];
    if ( padlen <= 0 || padlen > AES.BLOCK_SIZE || padlen > m_availableDecryptedBytes ) {
      throw new IOException( "bad padlen" );
    }
    
    for ( int i = m_availableDecryptedBytes - padlen; i < m_availableDecryptedBytes; i++ ) {
      if ( m_decryptBuffer[i] != padlen ) {
        throw new IOException( "bad padding" );
      }      
    }
    
    m_availableDecryptedBytes -= padlen;
    
    // Setting m_eof makes later reads return -1 without touching m_in.
    m_eof = true;
  }
  

  
}
