package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.EasException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Consumes a response whose content is not needed and always returns null.
 */
public class DefaultParser extends Parser {

    @Override
    public Object parse(InputStream in) throws IOException, EasException {
        setInput(in);
        // Skip every tag until the end of the document
        while (nextTag(0) != 3) {
            skipTag();
        }
        return null;
    }

}
