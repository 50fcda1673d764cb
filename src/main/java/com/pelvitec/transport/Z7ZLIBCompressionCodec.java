/*
 * Wraps streams in ZLIB deflate or inflate and logs per-payload and running byte counts at debug
 * level. Both wrappers also implement Z7CodecEncoder. Their finishCodec ends this layer, then
 * passes the call on to the wrapped stream when that stream is itself a Z7CodecEncoder. A stack of
 * codecs is therefore finished outermost first. The static counters are shared by every wrapper in
 * the process and only grow.
 */
package com.pelvitec.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.log4j.Logger;

/**
 * Compression codec based on ZLIB deflate algorithm.
 */
public class Z7ZLIBCompressionCodec {
  
  private static final Logger m_logger = Logger.getLogger(Z7ZLIBCompressionCodec.class);
  
  /**
   * Running totals, never reset: raw bytes fed to encoders, compressed bytes they wrote,
   * compressed bytes decoders consumed, and raw bytes they produced.
   */
  private static int m_rawIn = 0;
  private static int m_compressedOut = 0;
  private static int m_compressedIn = 0;
  private static int m_rawOut = 0;
  
  public static OutputStream getEncoder(OutputStream outputStream) {
    return new ZLIBEncoderWrapper(outputStream);
  }
  
  public static InputStream getDecoder(InputStream inputStream) {
    return new ZLIBDecoderWrapper(inputStream);
  }
  
  private static class ZLIBDecoderWrapper extends InflaterInputStream implements Z7CodecEncoder {
    
    private boolean m_dumped = false;
    
    ZLIBDecoderWrapper(InputStream in) {
      super(in);
    }

    public void finishCodec() throws IOException {
      super.close();
      if (in instanceof Z7CodecEncoder) {
        ((Z7CodecEncoder)in).finishCodec();
      }
    }

    public int read() throws IOException {
      int retval = super.read();
      // finished() turns true once the end of the deflate data is reached, and m_dumped stops the
      // totals being added again on later reads.
      if ( !m_dumped && inf.finished() ) {
        dumpStats();
      }
      return retval;
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
      int retval = super.read(b, off, len);
      if ( !m_dumped && inf.finished() ) {
        dumpStats();
      }
      return retval;     
    }
    
    private void dumpStats() {
      m_dumped = true;
      int before = inf.getTotalIn();
      int after = inf.getTotalOut();
      m_compressedIn += before;
      m_rawOut += after;
      // Growth as a truncated percentage of the compressed size: 40 bytes in and 100 out gives (60
      // * 100) / 40 = 150, and zero input gives 0 instead of dividing by zero.
      int inflation = before == 0 ? 0 : ((after - before) * 100) / before;
      int totalInflation = m_compressedIn == 0 ? 0 : ((m_rawOut - m_compressedIn) * 100) / m_compressedIn;
      m_logger.debug("decompressed payload (was " + before + ", now " + after + " bytes, an inflation of " + inflation + "%)");
      m_logger.debug("  totals: " + m_compressedIn + " compressed, " + m_rawOut + " raw, an inflation rate of " + totalInflation + "%");
    }
  }
  
  private static class ZLIBEncoderWrapper extends DeflaterOutputStream implements Z7CodecEncoder {
    
    ZLIBEncoderWrapper(OutputStream out) {
      super(out);
    }

    public void finishCodec() throws IOException {
      super.finish();
      // The decoder adds to the totals on every payload, but the encoder does so only while debug
      // logging is on.
      if ( m_logger.isDebugEnabled() ) {
        int before = def.getTotalIn();
        int after = def.getTotalOut();
        m_rawIn += before;
        m_compressedOut += after;      
        // For example, 200 raw bytes compressed to 50 gives (150 * 100) / 200 = 75, and output
        // larger than input gives a negative value.
        int savings = before == 0 ? 0 : ((before - after) * 100) / before;
        int totalSavings = m_rawIn == 0 ? 0 : ((m_rawIn - m_compressedOut) * 100) / m_rawIn;
        m_logger.debug("compressed payload (was " + before + ", now " + after + " bytes, a savings of " + savings + "%");
        m_logger.debug("  totals: " + m_rawIn + " raw, " + m_compressedOut + " compressed, a compression rate of " + totalSavings + "%");
      }
      // Stats are read before this because close also ends the default deflater, after which its
      // counters can no longer be read.
      super.close();
      
      if (out instanceof Z7CodecEncoder) {
        ((Z7CodecEncoder) out).finishCodec();
      }
    }
  }
}
