/*
 * String helpers for display: splitting a sender string into name and address, shortening a
 * message to one short line, and stripping formatting from phone numbers.
 */
package com.pelvitec.Z7.common.ping.shared;

public class PingUtility {
    protected static final String TAG = "PingUtility";
    public static final int MAX_LEN = 50;

    public static String[] extractNameEmail(String from) {
        String[] nameEmail = new String[2];
        if (null != from) {

            int startIndex = from.lastIndexOf("<");
            int endIndex = from.lastIndexOf(">");
            // If '>' is missing (-1) or comes before the last '<', the address runs to the end of
            // the string.
            if (endIndex < startIndex) {
                endIndex = from.length();
            }
            if (startIndex > -1) {
                nameEmail[0] = from.substring(0, startIndex);
                nameEmail[1] = from.substring(startIndex + 1, endIndex);
            } else {
                nameEmail[0] = from;
                if (from.contains("@")) {
                    nameEmail[1] = from;
                }
            }
        }

        return nameEmail;
    }

    public static String formatMessage(String msg) {
        if (msg == null || msg.trim().length() == 0) {
            return "";
        }
        // Truncation happens before the line breaks are replaced with spaces, so the result is at
        // most 50 characters.
        if (msg.length() > MAX_LEN) {
            msg = msg.substring(0, MAX_LEN);
        }
        msg = msg.replace('\r', ' ').replace('\n', ' ');
        return msg;
    }

    /**
     * Keeps digits, plus a '+' only when it is the first character; phone must be non-null.
     * Example: "+1 (555) 010-2000" gives "+15550102000".
     */
    public static String removeFormattingCharsFromPhone(String phone) {
        String ret = new String();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if ((c >= '0' && c <= '9') || (c == '+' && i == 0)) {
                ret += c;
            }
        }
        return ret;
    }

}
