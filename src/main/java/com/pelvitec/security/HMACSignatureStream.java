/*
 * Passes every written byte through to the wrapped stream while feeding it to an HMAC, and on
 * finishCodec appends that HMAC, truncated to 16 bytes, after the data. getHMAC maps code 1 to
 * HmacMD5 and code 2 to HmacSHA1, keyed with the given bytes, and is also used by
 * HMACVerificationStream. finishCodec should be called once, after the last write; close does not
 * append the HMAC.
 */
package com.pelvitec.security;

import com.pelvitec.transport.Z7CodecEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSignatureStream extends OutputStream  implements Z7CodecEncoder
{
  private OutputStream m_out;
  private Mac m_hmac;
 
  public HMACSignatureStream( byte[] key, OutputStream out, int hashAlgorithm ) throws Exception
  {
    m_out = out;
    m_hmac = getHMAC( key, hashAlgorithm );    
  }
  
  public static Mac getHMAC( byte[] key, int hashAlgorithm ) throws Exception
  {
    String hasher;
    switch ( hashAlgorithm ) {
      case 1:
        hasher = "MD5";
        break;
        
      case 2:
        hasher = "SHA1";
        break;
        
      default:
        // Codes other than 1 and 2 fail here, before any Mac is created.
        throw new Exception( "unknown hash algorithm" );  
    }    
    
    Mac hmac;
    try {
      hmac = Mac.getInstance( "Hmac" + hasher );
    } catch ( NoSuchAlgorithmException ex ) {
      // retry once
      hmac = Mac.getInstance( "Hmac" + hasher );
    }
    // If the retry also fails, its NoSuchAlgorithmException propagates to the caller.
    SecretKeySpec rawKey = new SecretKeySpec( key, hasher );
    hmac.init( rawKey );
    return hmac;   
  }
  
  public void write(int b) throws IOException
  {
    m_hmac.update( (byte)(b&0xff) );
    m_out.write(b);
  }
  
 
  public void write(byte[] b, int off, int len) throws IOException
  {
    m_hmac.update(b,off,len);
    m_out.write(b,off,len);
  }
  
  public void close() throws IOException
  {
    m_out.close();
  }
  
  public void finishCodec() throws IOException
  {
    // A 20-byte SHA1 output is cut to 16 bytes and MD5's 16 are kept, so the trailer is 16 bytes
    // either way, the length HMACVerificationStream expects.
    byte[] hmac = AES.truncateHMAC( m_hmac.doFinal() );
    m_out.write( hmac );
    m_out.flush();
    if ( m_out instanceof Z7CodecEncoder ) ((Z7CodecEncoder)m_out).finishCodec();
  }
}
