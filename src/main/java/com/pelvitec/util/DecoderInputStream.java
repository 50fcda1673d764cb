package com.pelvitec.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads what EncoderOutputStream writes, one byte at a time where the length is not known, so it never
 * reads past the value.
 */
public class DecoderInputStream extends DataInputStream {

    public DecoderInputStream(InputStream in) {
        super(in);
    }

    public long readAdaptive() throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            v |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return v;
            }
        }
        throw new IOException("Adaptive number too long");
    }

    public Date readDate() throws IOException {
        return new Date(readAdaptive());
    }

    public byte[] readBlob() throws IOException {
        long len = readAdaptive();
        if (len == -1) {
            return null;
        }
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("Invalid length " + len);
        }
        byte[] b = new byte[(int) len];
        readFully(b);
        return b;
    }

    public String readUtf() throws IOException {
        byte[] b = readBlob();
        return b == null ? null : new String(b, "UTF-8");
    }
}
