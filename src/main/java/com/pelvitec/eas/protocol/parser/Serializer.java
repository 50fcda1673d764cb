package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * WBXML 1.3 writer. Tags are (codepage << 6) | token; code pages are switched as needed, start()
 * opens an element with content and tag() writes an empty one. toString() gives a readable trace.
 */
public class Serializer {

    private final OutputStream mOut;
    private boolean mHeaderPending;
    private int mPage;
    private int[] mStack = new int[32];
    private int mDepth;
    private final StringBuilder mTrace = new StringBuilder();

    public Serializer() {
        this(true);
    }

    /**
     * @param startDocument whether the WBXML header is written
     */
    public Serializer(boolean startDocument) {
        this(new ByteArrayOutputStream(), startDocument);
    }

    protected Serializer(OutputStream out, boolean startDocument) {
        mOut = out;
        mHeaderPending = startDocument;
    }

    public Serializer start(int tag) throws IOException {
        writeTag(tag, true);
        if (mDepth == mStack.length) {
            int[] stack = new int[mDepth * 2];
            System.arraycopy(mStack, 0, stack, 0, mDepth);
            mStack = stack;
        }
        mStack[mDepth++] = tag;
        mTrace.append('<').append(tag).append('>');
        return this;
    }

    public Serializer end() throws IOException {
        if (mDepth == 0) {
            throw new IOException("No open tag to end");
        }
        mOut.write(0x01);
        mTrace.append("</").append(mStack[--mDepth]).append('>');
        return this;
    }

    /**
     * Writes an element without content.
     */
    public Serializer tag(int tag) throws IOException {
        writeTag(tag, false);
        mTrace.append('<').append(tag).append("/>");
        return this;
    }

    /**
     * Writes an element holding the value; a null value gives an empty element.
     */
    public Serializer data(int tag, String value) throws IOException {
        return value == null ? tag(tag) : start(tag).text(value).end();
    }

    public Serializer data(int tag, int value) throws IOException {
        return data(tag, Integer.toString(value));
    }

    public Serializer text(String text) throws IOException {
        if (text != null) {
            writeHeader();
            mOut.write(0x03);
            mOut.write(text.getBytes("UTF-8"));
            mOut.write(0);
            mTrace.append(text);
        }
        return this;
    }

    /**
     * Writes an element holding the stream's bytes as opaque data; a null stream gives an empty
     * element.
     */
    public Serializer writeBLOB(int tag, InputStream in) throws IOException {
        if (in == null) {
            return tag(tag);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        IOUtils.copy(in, data);
        start(tag);
        mOut.write(0xC3);
        writeInt(data.size());
        data.writeTo(mOut);
        mTrace.append("[opaque ").append(data.size()).append(" bytes]");
        return end();
    }

    public Serializer done() throws IOException {
        writeHeader();
        mOut.flush();
        return this;
    }

    /**
     * The bytes written so far, or null when writing to a caller's stream.
     */
    public byte[] toByteArray() {
        return mOut instanceof ByteArrayOutputStream ? ((ByteArrayOutputStream) mOut).toByteArray() : null;
    }

    @Override
    public String toString() {
        return mTrace.toString();
    }

    private void writeHeader() throws IOException {
        if (mHeaderPending) {
            mHeaderPending = false;
            mOut.write(new byte[] { 0x03, 0x01, 0x6A, 0x00 });
        }
    }

    private void writeTag(int tag, boolean content) throws IOException {
        writeHeader();
        int page = tag >> 6;
        if (page != mPage) {
            mOut.write(0x00);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((tag & 0x3F) | (content ? 0x40 : 0));
    }

    private void writeInt(int value) throws IOException {
        byte[] buf = new byte[5];
        int i = buf.length;
        do {
            buf[--i] = (byte) ((value & 0x7F) | (i < buf.length - 1 ? 0x80 : 0));
            value >>>= 7;
        } while (value != 0);
        mOut.write(buf, i, buf.length - i);
    }
}
