package com.pelvitec.eas.protocol.entity;

import java.util.List;

/**
 * Envelope class for 'fetch' results that contains the new syncKey after the
 * items have been downloaded as well
 */
public class EasFetchResponse {

    private String mSyncKey;
    private List<EmailMessage> mEmailMessages;

    /**
     * Leaves the sync key null, so getSyncKey returns null. Use the two-argument form when a new
     * key is known.
     */
    public EasFetchResponse(List<EmailMessage> emailMessages) {
        mEmailMessages = emailMessages;
    }

    public EasFetchResponse(String newSyncKey, List<EmailMessage> emailMessages) {
        mSyncKey = newSyncKey;
        mEmailMessages = emailMessages;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public List<EmailMessage> getEmailMessages() {
        return mEmailMessages;
    }
}
