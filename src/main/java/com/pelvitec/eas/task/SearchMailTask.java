package com.pelvitec.eas.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.parser.SearchMailParser;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.protocol.sync.EmailBodyContentType;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * SearchMailTask performs mail searching in the server mailbox and
 * returns the result to upper layer.
 */
public class SearchMailTask extends EASTask {
    /**
     * Options are serialized inside the element opened by 967 and closed at 104, after the query.
     * Every start() must be matched by an end() or the nesting shifts.
     */
    public static final String TAG = "SearchMailTask";
    private SearchCondition condition = null;
    private SearchOptions options = null;

    public SearchMailTask(SearchCondition condition, SearchOptions options) {
        this.condition = condition;
        this.options = options;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Object execute() throws EasException {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, TAG, "execute()");
        }
        // The keyword is the only mandatory input. A null condition or keyword throws code 4
        // before anything is serialized or sent.
        if (condition == null || condition.keyword == null) {
            throw new EasException(4,
                    "missing keyword for searching");
        }

        Serializer s = new Serializer(true);
        try {
            // These two elements stay open through the query and the options and are closed
            // together at 104.
            s.start(965).start(967).data(968, "MailBox");
            // construct query.
            s.start(969).start(979)
                    .data(16, "Email")
                    .data(981, condition.keyword);
            // Each folder id becomes its own element. An empty list adds none and does not limit
            // the search.
            if (condition.collectionId != null) {
                for (String id : condition.collectionId) {
                    s.data(18, id);
                }
            }
            // sub-search
            if (condition.coversationId != null) {
                s.data(1304, condition.coversationId);
            }
            // Each date bound is optional on its own. Each one is written as a self-contained
            // group: start, an empty element, the date value, end.
            if (condition.minDateReceived != null) {
                s.start(987)
                        .start(143).end()
                        .data(978,  condition.minDateReceived).end();
            }
            if (condition.maxDateReceived != null) {
                s.start(986)
                        .start(143).end()
                        .data(978,  condition.maxDateReceived).end();
            }

            // Both closes must come before the options block, because the options element is a
            // sibling of the query, not a child of it.
            s.end(); // close AND
            s.end(); // close QUERY

            // options
            if (options != null) {
                s.start(970);
                s.start(1093);
                // Only HTML maps to 2. TEXT, and any other value including null, maps to 1.
                if (options.bodyContentType == EmailBodyContentType.HTML) {
                    s.data(1094, 2);
                } else {
                    s.data(1094, 1);
                }
                // Any size of zero or less, such as the default -1, writes no truncation element.
                // needAllOrNone is then ignored.
                if (options.truncatedSize > 0) {
                    s.data(1095, options.truncatedSize);
                    if (options.needAllOrNone) {
                        s.data(1096, 1);
                    }
                }
                // This closes the body element opened at 79 before the flag elements, which sit
                // beside it.
                s.end();
                if (options.needDeepTraversal) {
                    s.start(983).end();
                }
                if (options.needRebuildResults) {
                    s.start(985).end();
                }
                // The range string is written verbatim, for example "0-99". A null range omits the
                // element.
                if (options.resultRange != null) {
                    s.data(971, options.resultRange);
                }
                s.end(); // close options
            }

            s.end().end().done(); // done with SEARCH
        } catch (IOException e) {
            throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }

        log().v(TAG, "Sending SEARCH request.");
        EasResponse resp = sendHttpClientPost("SEARCH", s.toByteArray());
        log().v(TAG, "Response: "+resp);
        try {
            // The status code is checked before the body is read, so error responses never reach
            // the parser.
            checkEasHttpResponseCode(resp.getCode());

            SearchMailParser parser = new SearchMailParser();
            InputStream is = resp.getEntity().getInputStream();
            if (is == null) {
                throw new EasException(EasException.CODE_RESPONSE_INPUT_STREAM_IS_NULL, "Response InputStream is null");
            }
            return parser.parse(is);
        } catch (IOException e) {
            throw new EasException(EasException.CODE_UNKNOWN_IO_EXCEPTION, e);
        } catch (ParseException e) {
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, e);
        } finally {
            EasResponse.consumeContent(resp);
        }
    }

    /**
     * The fields are public and mutable, and execute() reads them when it runs, not at
     * construction.
     */
    public static final class SearchCondition {
        // mandatory : full text keyword to search.
        public String keyword = null;

        // optional: folders to search in
        public ArrayList<String> collectionId = null;

        // optional: conversation id
        public String coversationId = null;

        // optional: range of the DateReceived field in the message
        public String minDateReceived = null;
        public String maxDateReceived = null;

        public SearchCondition(String keyword, ArrayList<String> folder,
                String conversationid, String minDateReceived, String maxDateReceived) {
            this.keyword = keyword;
            this.collectionId = folder;
            this.coversationId = conversationid;
            this.minDateReceived = minDateReceived;
            this.maxDateReceived = maxDateReceived;
        }
    }

    /**
     * The constructor overwrites every field, so the field defaults apply only to code that
     * assigns them directly.
     */
    public final static class SearchOptions {
        // whether each folder is traversed entirely and whether results are rebuilt
        public boolean needDeepTraversal = true;
        public boolean needRebuildResults = true;
        // request server return prefered body type. default is plaintext
        public EmailBodyContentType bodyContentType = EmailBodyContentType.TEXT;
        // request server to truncate content
        public int truncatedSize = -1;
        public boolean needAllOrNone = true;
        // 0 is the first results; 99 is 100-th result.
        public String resultRange = "0-99";

        /**
         *
         * @param needRebuildResults If results would be rebuilt by server.
         * @param needDeepTraversal If traverse each folder entirely.
         * @param resultRange range of results, e.g. "0-99" for the 1st-100th results
         * @param truncatedSize 'n' bytes to truncate, -1 means to get the whole body
         * @param needHtmlContent If HTML body is requested instead of plain text.
         * @param needAllOrNone If AllOrNone is requested for truncated bodies.
         */
        public SearchOptions(boolean needRebuildResults, boolean needDeepTraversal, String resultRange,
                        int truncatedSize, boolean needHtmlContent, boolean needAllOrNone) {
            this.needRebuildResults = needRebuildResults;
            this.needDeepTraversal = needDeepTraversal;
            this.resultRange = resultRange;
            this.truncatedSize = truncatedSize;
            this.bodyContentType = needHtmlContent ?
                    EmailBodyContentType.HTML : EmailBodyContentType.TEXT;
            this.needAllOrNone = needAllOrNone;
        }
    }
}
