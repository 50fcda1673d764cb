package com.pelvitec.util;

import java.io.OutputStream;

/** Discards what is written and counts the bytes. */
public class Z7CountingOutputStream extends OutputStream {

    private int m_size;

    @Override
    public void write(int b) {
        m_size++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        m_size += len;
    }

    public int getSize() {
        return m_size;
    }
}
