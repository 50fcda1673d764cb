package com.pelvitec.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * In-memory buffer with the EncoderOutputStream primitives.
 */
public class EncoderByteArrayOutputStream extends AccessibleByteArrayOutputStream {

    private final EncoderOutputStream m_encoder = new EncoderOutputStream(this);

    public EncoderByteArrayOutputStream() {
        super();
    }

    public EncoderByteArrayOutputStream(int size) {
        super(size);
    }

    public void writeByte(int v) throws IOException {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        m_encoder.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        m_encoder.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        m_encoder.writeLong(v);
    }

    public void writeAdaptive(long v) throws IOException {
        m_encoder.writeAdaptive(v);
    }

    public void writeDate(Date d) throws IOException {
        m_encoder.writeDate(d);
    }

    public void writeUTF(String s) throws IOException {
        m_encoder.writeUTF(s);
    }

    public void writeBlob(byte[] b) throws IOException {
        m_encoder.writeBlob(b);
    }

    /** Writes the buffered bytes to os and returns their count; the buffer is kept. */
    public int dumpTo(OutputStream os) throws IOException {
        writeTo(os);
        return size();
    }

    public static int adaptiveSize(long v) {
        return EncoderOutputStream.adaptiveSize(v);
    }

    public static int utfSize(String s) {
        return EncoderOutputStream.utfSize(s);
    }
}
