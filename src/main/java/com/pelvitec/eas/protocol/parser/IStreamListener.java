/*
 * Callback interface that is notified as single bytes or runs of bytes are read, then on
 * completion and on close.
 */
package com.pelvitec.eas.protocol.parser;

import java.io.IOException;

public interface IStreamListener {
    void onByteRead(int b);
    void onBytesRead(byte[] b, int count);
    void onReadComplete() throws IOException;
    void onClose() throws IOException;
}
