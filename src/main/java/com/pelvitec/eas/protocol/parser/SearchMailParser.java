package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.SearchMailResponse;
import com.pelvitec.eas.protocol.sync.EmailParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Parses a Search response of the Mailbox store; each Result with a server id becomes a message.
 */
public class SearchMailParser extends Parser {

    @Override
    public SearchMailResponse parse(InputStream in) throws IOException, ParseException {
        setInput(in);
        if (nextTag(0) != 965) {
            throw new IOException("Not a Search response");
        }
        SearchMailResponse response = new SearchMailResponse();
        while (nextTag(0) != 3) {
            switch (tag) {
                case 972: // Status
                    response.setSearchStatus(getValueInt());
                    break;
                case 973: // Response
                    break;
                case 967: // Store
                    parseStore(response);
                    break;
                default:
                    skipTag();
            }
        }
        return response;
    }

    private void parseStore(SearchMailResponse response) throws IOException, ParseException {
        EmailParser emailParser = new EmailParser(this);
        while (nextTag(967) != 3) {
            switch (tag) {
                case 972: // Status
                    response.setStoreStatus(getValueInt());
                    break;
                case 974: // Result
                    EmailMessage mail = emailParser.readEmail(974);
                    if (mail.getServerId() != null) {
                        response.addMail(mail);
                    }
                    break;
                case 971: // Range
                    response.setRange(getValue());
                    break;
                case 976: // Total
                    response.setTotal(getValueInt());
                    break;
                default:
                    skipTag();
            }
        }
    }
}
