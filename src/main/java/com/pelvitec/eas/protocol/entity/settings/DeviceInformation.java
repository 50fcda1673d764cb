/*
 * Holds descriptive strings about a device, each stored under its own PROPERTY_ key in the
 * inherited SyncCollection, so every setter and its matching getter share one key.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

public class DeviceInformation extends SyncCollection{
    public void setModel(String model){
        addItem(PROPERTY_MODEL, model);
    }

    public void setImei(String imei){
        addItem(PROPERTY_IMEI, imei);
    }

    public void setOs(String os){
        addItem(PROPERTY_OS,os);
    }

    public void setPhoneNumber(String phoneNumber){
        addItem(PROPERTY_PHONE_NUMBER, phoneNumber);
    }

    public void setFriendlyName(String friendlyName){
        addItem(PROPERTY_FRIENDLY_NAME, friendlyName);
    }

    public void setOsLanguage(String osLanguage){
        addItem(PROPERTY_OS_LANGUAGE, osLanguage);
    }

    /**
     * EasSettingsSerializer checks each of these getters and leaves out any field that returns
     * null, so an unset value is never written to the request.
     */
    public String getModel(){
        return getString(PROPERTY_MODEL);
    }

    public String getImei(){
        return getString(PROPERTY_IMEI);
    }

    public String getOs(){
        return getString(PROPERTY_OS);
    }

    public String getOsLanguage(){
        return getString(PROPERTY_OS_LANGUAGE);
    }

    public String getFriendlyName(){
        return getString(PROPERTY_FRIENDLY_NAME);
    }

    public String getPhoneNumber(){
        return getString(PROPERTY_PHONE_NUMBER);
    }
}
