/*
 * Carries the result of a settings response. EasSettingsResponseParser fills it with the overall
 * status, the status of each section, the SMTP address list and the parsed vacation reply, each
 * under a PROPERTY_ key of the inherited collection.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

import java.util.List;

public class EasSettingsResponse extends SyncCollection {
    public void setDeviceInformationStatus(Integer devInfoStatus) {
        addItem(PROPERTY_DEVICE_INFORMATION_STATUS, devInfoStatus);
    }

    public Integer getDeviceInformationStatus() {
        return getInt(PROPERTY_DEVICE_INFORMATION_STATUS);
    }

    public Integer getStatus() {
        return getInt(PROPERTY_STATUS);
    }

    public void setStatus(Integer status) {
        addItem(PROPERTY_STATUS, status);
    }

    public void setEmailAddressListResponseStatus(Integer status) {
        addItem(PROPERTY_EMAIL_ADDRESSES_LIST_RESPONSE_STATUS, status);
    }

    public Integer getEmailAddressListResponseStatus() {
        return getInt(PROPERTY_EMAIL_ADDRESSES_LIST_RESPONSE_STATUS);
    }

    /**
     * The parser calls this only after it has read at least one SmtpAddress, so it never stores an
     * empty list here.
     */
    public void putEmailAddresses(List<String> eas) {
        addItem(PROPERTY_EMAIL_ADDRESSES_LIST, eas);
    }

    public List<String> getEmailAddresses() {
        // The cast is unchecked: whatever was stored under this key is assumed to be a
        // List<String>, and a wrong element type fails only when an element is used.
        return (List<String>) getItem(PROPERTY_EMAIL_ADDRESSES_LIST);
    }

    public void setVactionReplyResponseStatus(Integer vacationReplyStatus) {
        addItem(PROPERTY_OOF_RESPONSE_STATUS, vacationReplyStatus);
    }

    public Integer getVacationReplyResponseStatus() {
        return getInt(PROPERTY_OOF_RESPONSE_STATUS);
    }

    public void setVacationReply(VacationReply vacationReply) {
        addItem(PROPERTY_OOF, vacationReply);
    }

    public VacationReply getVacationReply() {
        return (VacationReply) getItem(PROPERTY_OOF);
    }
}
