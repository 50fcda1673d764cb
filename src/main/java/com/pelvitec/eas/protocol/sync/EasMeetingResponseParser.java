package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the response of the MeetingResponse operation.
 *
 */
public class EasMeetingResponseParser extends Parser {

    /**
     * Parses the response from MeetingResponse API and returns the result of operation.
     * @param is - InputStream with Response body
     * @return Result of meeting response operation
     * @throws IOException if the response cannot be parsed for some reason.
     */
    public EasMeetingResponseResponse parse(InputStream is) throws IOException {
        setInput(is);
        EasMeetingResponseResponse result = null;

        // Root element must be the MeetingResponse tag
        if (nextTag(0) != 519) {
            throw new IOException();
        }

        result = new EasMeetingResponseResponse();
        // Only 522 blocks are read. Other children are skipped, so the result is never null after
        // the root check.
        while (nextTag(0) != 3) {
            switch (tag) {
            case 522:
                parseResult(result);
                break;
            default:
                skipTag();
            }
        }

        return result;
    }

    /**
     * @param content where parsed data stored to
     * Parse items of Results table
     * @throws IOException if the response cannot be parsed for some reason.
     */
    public void parseResult (EasMeetingResponseResponse content) throws IOException {
        // Each 522 block writes into the same result, so later blocks overwrite earlier values.
        while (nextTag(522) != 3) {
            if (tag == 523) {
                content.setStatus(getValueInt());
            } else if (tag == 517) {
                content.setServerId(getValue());
            } else if (tag == 520) {
                content.setRequestId(getValue());
            } else {
                skipTag();
            }
        }
    }
}
