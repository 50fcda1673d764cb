/*
 * Runs a GAL search for a string and returns the parsed result. It serializes a WBXML request that
 * asks for the first page of matches and posts it as the Search command. It then checks the status
 * code and parses the body.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.gal.GalParser;
import com.pelvitec.eas.protocol.parser.Serializer;

import java.io.IOException;

public class GalTask extends EASTask {
    public static final String TAG = "GalTask";

    /**
     * Matches asked for per request. The range sent is 0 through SEARCH_PAGE_SIZE - 1, so 100
     * gives "0-99".
     */
    public static final int SEARCH_PAGE_SIZE = 100;

    private String mSearchString;

    public GalTask(String searchString) {
        mSearchString = searchString;
    }

    @Override
    public Object execute() throws EasException {
        // Three starts are closed by three ends, and done must follow before toByteArray is read.
        Serializer s = new Serializer(true);
        try {
            s.start(965)
            .start(967)
            .data(968, "GAL")
            .data(969, mSearchString)
            .start(970)
            .data(971, "0-" + (SEARCH_PAGE_SIZE-1))
            .end()
            .end()
            .end()
            .done();
        } catch (IOException e) {
            throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }
        log().v(TAG, "sending search request");
        EasResponse r = sendHttpClientPost("Search", s.toByteArray());
        log().v(TAG, "response: " + r);
        // The response body is consumed in finally, even when the status check or parsing throws.
        try { 
            checkEasHttpResponseCode(r.getCode());
            GalParser parser = new GalParser();
            try {
                parser.parse(r.getEntity().getInputStream());
            } catch (IOException e) {
                throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
            }
            return parser.getGalResult();
        } finally {
            EasResponse.consumeContent(r);
        }
    } 

    @Override
    public String getTag() {
        return TAG;
    }
}
