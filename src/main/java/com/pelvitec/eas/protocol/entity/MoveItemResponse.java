/*
 * Stores one move result's status and source and destination message ids in the inherited property
 * bag under their property keys; each getter reads back whatever its matching setter stored.
 */
package com.pelvitec.eas.protocol.entity;

/**
 * XML structural representation of the element returned in the Move Items
 * server response.
 */
public class MoveItemResponse extends SyncCollection {
    public void setStatus(Integer status) {
        addItem(PROPERTY_STATUS, status);
    }

    public void setSrcMsgId(String sourceMessageId) {
        addItem(PROPERTY_SRC_MSG_ID, sourceMessageId);
    }

    public void setDstMsgId(String destinationMessageId) {
        addItem(PROPERTY_DST_MSG_ID, destinationMessageId);
    }

    public Integer getStatus() {
        return getInt(PROPERTY_STATUS);
    }

    public String getSrcMsgId() {
        return getString(PROPERTY_SRC_MSG_ID);
    }

    public String getDstMsgId() {
        return getString(PROPERTY_DST_MSG_ID);
    }
}
