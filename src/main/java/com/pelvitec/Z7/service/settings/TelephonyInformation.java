/*
 * Declares the SIM, device and subscriber details the settings code asks the telephony layer for.
 */
package com.pelvitec.Z7.service.settings;

public interface TelephonyInformation {

    boolean hasSimCard();

    String getHardwareId();

    String getSubscriberId();

    String getMnc();

    String getMcc();

    String getMobileNumber();
}
