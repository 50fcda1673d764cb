package com.pelvitec.util;

import java.io.ByteArrayOutputStream;

public class AccessibleByteArrayOutputStream extends ByteArrayOutputStream {
  
  public AccessibleByteArrayOutputStream() {
    super();
  }
  
  public AccessibleByteArrayOutputStream(int size) {
    super(size);
  }

  /**
   * Gives you direct access to the internal buffer, which may be longer than size().  Use with care.
   */
  public byte[] getByteArray() {
    // Returns the live internal array; only the first size() bytes hold data.
    return buf;
  }
}
