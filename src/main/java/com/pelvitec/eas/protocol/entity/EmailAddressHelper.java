package com.pelvitec.eas.protocol.entity;

/**
 * Validates and parses a comma-separated email address list
 */
public interface EmailAddressHelper {

    /** is every email in the list valid
     * @param emails - comma-separated string of emails
     * @return true iff all emails in the list are considered valid
     */
    public boolean isAllValid(String emails);

    /** splits the list into single Address objects */
    public Address[] parse(String emails);
}
