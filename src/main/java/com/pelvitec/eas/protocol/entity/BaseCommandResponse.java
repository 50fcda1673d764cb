/*
 * Stores a command response's class, server id and status as items in the inherited map. Each
 * setter calls addItem and each getter reads back the same PROPERTY_ key with getString or getInt.
 */
package com.pelvitec.eas.protocol.entity;

public class BaseCommandResponse extends SyncCollection {
    public BaseCommandResponse() {
        super();
    }

    public BaseCommandResponse(String serverId) {
        super(serverId);
    }

    public void setClass(String itemClass) {
        addItem(PROPERTY_CLASS, itemClass);
    }

    @Override
    public void setServerId(String serverId) {
        // Keeps the server id as an item so getServerId reads the same key.
        addItem(PROPERTY_SERVER_ID, serverId);
    }

    @Override
    public String getServerId() {
        return getString(PROPERTY_SERVER_ID);
    }

    public void setStatus(Integer status) {
        addItem(PROPERTY_STATUS, status);
    }

    public Integer getStatus() {
        return getInt(PROPERTY_STATUS);
    }
}
