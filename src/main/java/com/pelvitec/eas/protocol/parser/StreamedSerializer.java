package com.pelvitec.eas.protocol.parser;

import java.io.OutputStream;

/**
 * Serializer writing straight through to the given stream.
 */
public class StreamedSerializer extends Serializer {

    public StreamedSerializer(OutputStream out) {
        super(out, true);
    }
}
