/*
 * Maps a codec type id to a stream wrapper built around the given stream: zlib compression, AES
 * encryption, or one of two HMAC variants. Encoders and decoders share the same ids, so the two
 * directions of a codec line up. The constructors only pass the streams, settings and optional
 * parser to the base class.
 */
package com.pelvitec.transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/* Transport multiplexer which builds the encoder and decoder streams for the supported codec ids */
public class Z7TransportMultiplexer extends AbstractZ7TransportMultiplexer {

  public Z7TransportMultiplexer(DataOutputStream output, DataInputStream input, Z7TransportSettings settings) {
    super(output, input, settings);
  }
  
  public Z7TransportMultiplexer(DataOutputStream output, DataInputStream input, Z7TransportSettings settings, Z7TransportProtocolParser provider) {
    super(output, input, settings, provider);
  }
  
  @Override
  public OutputStream getEncoderStream(short codec_type, byte[] encryption_key, OutputStream stream) {
    // Stays null for an unknown codec id, and for AES or HMAC when no key is given; zlib needs no
    // key.
    OutputStream encoder = null;
    switch (codec_type)
    {
      case 32: // zlib
        encoder = Z7ZLIBCompressionCodec.getEncoder(stream);
        break;
        
      case 64: // AES
        if (encryption_key != null) {
          encoder = Z7AESEncryptionCodec.getEncoder(encryption_key, stream);
        }
        break;
        
      case 96: // HMAC, type 1
        if (encryption_key != null) {
          // The trailing number selects the HMAC variant, and the decoder passes the same number
          // for the same id.
          encoder = Z7HMACCodec.getEncoder(encryption_key, stream, 1);
        }
        break;
        
      case 97: // HMAC, type 2
        if (encryption_key != null) {
          encoder = Z7HMACCodec.getEncoder(encryption_key, stream, 2);
        }
        break;
        
      default:
        //unknown codec - no encoder
        break;
    }
    
    return encoder;
  }

  @Override
  public InputStream getDecoderStream(short codec_type, byte[] encryption_key, InputStream stream) {
    // Mirrors getEncoderStream id for id, including when it returns null.
    InputStream decoder = null;
    switch (codec_type)
    {
      case 32: // zlib
        decoder = Z7ZLIBCompressionCodec.getDecoder(stream);
        break;
        
      case 64: // AES
        if (encryption_key != null) {
          decoder = Z7AESEncryptionCodec.getDecoder(encryption_key, stream);
        }
        break;
        
      case 96: // HMAC, type 1
        if (encryption_key != null) {
          decoder = Z7HMACCodec.getDecoder(encryption_key, stream, 1);
        }
        break;
        
      case 97: // HMAC, type 2
        if (encryption_key != null) {
          decoder = Z7HMACCodec.getDecoder(encryption_key, stream, 2);
        }
        break;
        
      default:
        //unknown codec - no decoder
        break;
    }
    
    return decoder;
  }

}
