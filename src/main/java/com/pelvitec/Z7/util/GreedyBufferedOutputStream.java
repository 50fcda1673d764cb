package com.pelvitec.Z7.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered output stream that doesn't buffer writes that themselves are at least as large as its buffer; such
 * writes go straight to the wrapped stream.
 */
public class GreedyBufferedOutputStream extends FilterOutputStream {

    // ==========================================================================================
    // Constants
    // ==========================================================================================

    private static final boolean PRINT_DEBUG_STATUS = false;

    // ==========================================================================================
    // Fields
    // ==========================================================================================

    protected final byte[] m_buffer;

    /**
     * Bytes held at the start of m_buffer. On return from any write this is below m_buffer.length,
     * because a full buffer is flushed at once.
     */
    protected int m_count;

    // ==========================================================================================
    // Constructors
    // ==========================================================================================

    public GreedyBufferedOutputStream(OutputStream wrappedOutputStream, int bufferCapacity) {
        super(wrappedOutputStream);
        if (bufferCapacity <= 0) {
            throw new IllegalArgumentException("Buffer capacity <= 0");
        }
        m_buffer = new byte[bufferCapacity];
    }

    // ==========================================================================================
    // Overridden Methods
    // ==========================================================================================

    /**
     * Write single byte.
     *
     * {@inheritDoc}
     */
    @Override
    public void write(int oneByte) throws IOException {
        // Indexing needs no check because m_count is always below capacity on entry.
        m_buffer[m_count++] = (byte) oneByte;

        if (m_count >= m_buffer.length) {
            flushBuffer();
        }
    }


    /**
     * Write array of bytes to output stream.
     *
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] bytes, int offset, int count) throws IOException {
        final int buffCapacity = m_buffer.length;
        boolean hasExtraBytes;
        int nBytesToBuffer;

        // Example with capacity 8 and an empty buffer: a 20-byte write goes to out in one call.
        if ((m_count == 0) && (count >= buffCapacity)) {
            // empty buffer and at least a full buffer of data: nothing to buffer first
            hasExtraBytes = true;
            nBytesToBuffer = 0;
        } else {
            // bytes needed to fill buffer to capacity
            final int freeBuffBytes = Math.max(buffCapacity - m_count, 0);
            // If count equals the free space, the buffer is flushed too, so it never stays full
            // between calls. Example with capacity 8 and m_count 3: for count 10, 5 bytes are
            // buffered and the 8 are flushed, then 5 more are buffered. For count 20, the last 15
            // go straight to out.
            hasExtraBytes = (count >= freeBuffBytes);

            // buffer what we can, and if the buffer is full flush it
            nBytesToBuffer = hasExtraBytes ? freeBuffBytes : count;
            bufferWrite(bytes, offset, nBytesToBuffer);

            if (hasExtraBytes) {
                flushBuffer();
            }
        }

        // the buffer is empty here; remaining bytes smaller than the buffer are buffered,
        // larger ones are passed directly to the underlying stream
        if (hasExtraBytes) {
            final int remainingByteCount = count - nBytesToBuffer;
            if (remainingByteCount > 0) {
                final int newOffset = offset + nBytesToBuffer;
                // A tail shorter than the buffer is kept for later. A tail of full capacity or
                // more bypasses the buffer.
                if (remainingByteCount < buffCapacity) {
                    bufferWrite(bytes, newOffset, remainingByteCount);
                } else {
                    // no buffering, just write directly
                    out.write(bytes, newOffset, remainingByteCount);
                }
            }
        }
    }


    /**
     * Flush buffer to output stream.
     *
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        flushBuffer();
        // Buffered bytes must reach out before out.flush(). FilterOutputStream.close() calls
        // flush(), so closing writes them as well.
        out.flush();
    }

    // ==========================================================================================
    // Methods
    // ==========================================================================================

    private void bufferWrite(byte[] bytes, int offset, int nBytes) {
        // Callers pass an nBytes that fits the free space: the free count, or a remainder below
        // capacity written into an empty buffer.
        System.arraycopy(bytes, offset, m_buffer, m_count, nBytes);
        m_count += nBytes;
    }


    private void flushBuffer() throws IOException {
        if (m_count > 0) {
            out.write(m_buffer, 0, m_count);
            m_count = 0;
        }
    }

}
