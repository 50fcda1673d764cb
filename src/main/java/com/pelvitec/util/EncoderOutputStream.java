package com.pelvitec.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Writes the wire primitives read back by DecoderInputStream. Fixed-size numbers are big-endian.
 * Adaptive numbers are 7 bits a byte, lowest group first, 0x80 set on every byte but the last
 * (0..127 is one byte; a negative value takes 10 bytes). A UTF string or blob is its byte length
 * (adaptive, -1 for null) and the bytes; a date is its milliseconds as an adaptive number.
 * Nothing is buffered.
 */
public class EncoderOutputStream extends FilterOutputStream {

    public EncoderOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.write(v ? 1 : 0);
    }

    public void writeShort(int v) throws IOException {
        out.write(v >>> 8);
        out.write(v);
    }

    public void writeInt(int v) throws IOException {
        writeShort(v >>> 16);
        writeShort(v);
    }

    public void writeLong(long v) throws IOException {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    public void writeAdaptive(long v) throws IOException {
        while ((v & ~0x7fL) != 0) {
            out.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out.write((int) v);
    }

    public void writeDate(Date d) throws IOException {
        writeAdaptive(d.getTime());
    }

    public void writeUTF(String s) throws IOException {
        writeBlob(s == null ? null : s.getBytes("UTF-8"));
    }

    public void writeBlob(byte[] b) throws IOException {
        if (b == null) {
            writeAdaptive(-1);
        } else {
            writeAdaptive(b.length);
            out.write(b, 0, b.length);
        }
    }

    public static int adaptiveSize(long v) {
        int n = 1;
        while ((v & ~0x7fL) != 0) {
            v >>>= 7;
            n++;
        }
        return n;
    }

    /** Number of bytes of the string's UTF-8 form (without its length). */
    public static int utfSize(String s) {
        try {
            return s == null ? 0 : s.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
