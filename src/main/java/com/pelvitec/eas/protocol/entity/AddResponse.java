package com.pelvitec.eas.protocol.entity;

public class AddResponse extends BaseCommandResponse {
    /**
     * @param cliendId
     *            the clientId to set
     */
    @Override
    public void setClientId(String cliendId) {
        addItem(PROPERTY_CLIENT_ID, cliendId);
    }

    /**
     * @return the clientId, used as the local id
     */
    public String getLocalId() {
        // Reads back the PROPERTY_CLIENT_ID entry that setClientId writes, so the client id serves
        // as the local id.
        return getString(PROPERTY_CLIENT_ID);
    }
}
