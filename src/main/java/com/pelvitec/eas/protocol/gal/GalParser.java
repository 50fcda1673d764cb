package com.pelvitec.eas.protocol.gal;

import com.pelvitec.eas.protocol.parser.Parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a Search response of the GAL store into a GalResult; results are numbered from 0.
 */
public class GalParser extends Parser {

    private final GalResult mGalResult = new GalResult();

    public GalResult getGalResult() {
        return mGalResult;
    }

    @Override
    public GalResult parse(InputStream in) throws IOException {
        setInput(in);
        if (nextTag(0) != 965) {
            throw new IOException("Not a Search response");
        }
        while (nextTag(0) != 3) {
            switch (tag) {
                case 973: // Response
                case 967: // Store
                    break;
                case 976: // Total
                    mGalResult.total = getValueInt();
                    break;
                case 974: // Result
                    parseResult();
                    break;
                default:
                    skipTag();
            }
        }
        return mGalResult;
    }

    private void parseResult() throws IOException {
        String[] v = new String[11];
        while (nextTag(974) != 3) {
            if (tag == 975) { // Properties
                while (nextTag(975) != 3) {
                    // GAL page: 1029 DisplayName ... 1039 EmailAddress
                    int i = tag == 1029 ? 0 : tag == 1035 ? 1 : tag == 1036 ? 2 : tag == 1030 ? 3 : tag == 1037 ? 4
                            : tag == 1038 ? 5 : tag == 1039 ? 6 : tag == 1031 ? 7 : tag == 1032 ? 9 : tag == 1033 ? 10 : -1;
                    if (i < 0) {
                        skipTag();
                    } else {
                        v[i] = getValue();
                    }
                }
            } else {
                skipTag();
            }
        }
        mGalResult.addGalData(mGalResult.galData.size(), v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
    }
}
