/*
 * Bundles what a settings request should carry. Device information and a vacation reply are kept
 * in the inherited collection, while the operation mode and an integer bitmask are plain fields.
 * EasSettingsSerializer switches on the mode and tests bits of the content to decide which
 * elements to write.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

public class EasSettings extends SyncCollection{
     public enum SettingOperationMode{
         SETTING_INIT_GET,
         SETTING_GET,
         SETTING_SET
     }

     /**
      * Starts as SETTING_INIT_GET, so a new object serializes as the initial device-information
      * request. Setting null here makes the serializer's switch throw NullPointerException.
      */
     private SettingOperationMode mSettingOperationMode = SettingOperationMode.SETTING_INIT_GET;
     /**
      * Bit 1 selects the vacation reply and bit 2 the user information; for example, 3 asks for
      * both in SETTING_GET mode.
      */
     private int mSettingOperateContent = 0;

     public void setDeviceInformation(DeviceInformation devInfo){
         addItem(PROPERTY_DEVICE_INFORMATION, devInfo);
     }

     public DeviceInformation getDeviceInformation(){
         return (DeviceInformation)getItem(PROPERTY_DEVICE_INFORMATION);
     }

     public void setVacationReply(VacationReply  oofInf){
         addItem(PROPERTY_OOF, oofInf);
     }

     public VacationReply getVacationReply(){
         return (VacationReply)getItem(PROPERTY_OOF);
     }

     public void setOperationMode(SettingOperationMode mode){
         mSettingOperationMode = mode;
     }

     public SettingOperationMode getOperationMode(){
         return mSettingOperationMode;
     }

     public void setOperationContent(int content){
         mSettingOperateContent = content;
     }

     public int getOperationContent(){
         return mSettingOperateContent;
     }
}
