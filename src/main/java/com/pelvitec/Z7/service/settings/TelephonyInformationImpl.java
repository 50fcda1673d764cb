/*
 * Reports SIM and subscriber details from the Android TelephonyManager, letting a debug
 * Configuration replace the IMEI, IMSI, number, MCC and MNC. Each lookup asks the debug layer
 * first, with the live telephony value as its fallback. MCC and MNC are the exception: when the
 * debug entry is empty, they fall back to splitting the SIM operator string.
 */
package com.pelvitec.Z7.service.settings;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvitec.Z7.common.settings.Configuration;
import com.pelvitec.Z7.common.settings.ConfigurationKey;
import com.pelvitec.Z7.common.settings.StringConfigurationKey;
import com.pelvitec.Z7.shared.Z7Logger;

public class TelephonyInformationImpl implements TelephonyInformation {
    private static final String TAG = "TelephonyAccountSettings";


    public static final ConfigurationKey<String> IMEI = new StringConfigurationKey("imei");
    public static final ConfigurationKey<String> IMSI = new StringConfigurationKey("imsi");
    public static final ConfigurationKey<String> MSISDN = new StringConfigurationKey("msisdn");
    public static final ConfigurationKey<String> MCC = new StringConfigurationKey("mcc");
    public static final ConfigurationKey<String> MNC = new StringConfigurationKey("mnc");

    private TelephonyManager mTelephony;
    private Configuration mDebugConfiguration;


    public TelephonyInformationImpl(TelephonyManager telephony, Configuration debugConfiguration) {
        mTelephony = telephony;
        mDebugConfiguration = debugConfiguration;
    }


    @Override
    public boolean hasSimCard() {
        // Any state other than absent, including unknown or PIN-locked states, counts as a SIM
        // being present.
        return mTelephony.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }


    @Override
    public String getHardwareId() {
        // The telephony fallbacks run on every call, even when the debug layer supplies the value.
        // The number and country are read only for the log line, and only the IMEI is returned.
        String imei = mDebugConfiguration.getValue(IMEI, mTelephony.getDeviceId());
        String msisdn = mDebugConfiguration.getValue(MSISDN, mTelephony.getLine1Number());
        String country = mTelephony.getSimCountryIso();
        Z7Logger.i(TAG, "IMEI:" + imei + " #:" + msisdn + " country:" + country);
        return imei;
    }


    @Override
    public String getSubscriberId() {
        String imsi = mDebugConfiguration.getValue(IMSI, mTelephony.getSubscriberId());
        Z7Logger.i(TAG, "IMSI:" + imsi);
        return imsi;
    }


    @Override
    public String getMnc() {
        String mnc = mDebugConfiguration.getValue(MNC, "");
        if (TextUtils.isEmpty(mnc)) {
            String networkOperator = mTelephony.getSimOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                // The SIM operator string is the MCC followed by the MNC, so "310260" yields MNC
                // "260" here and MCC "310" in getMcc.
                mnc = networkOperator.substring(3);
            }
        }
        return mnc;
    }


    @Override
    public String getMcc() {
        String mcc = mDebugConfiguration.getValue(MCC, "");
        if (TextUtils.isEmpty(mcc)) {
            String networkOperator = mTelephony.getSimOperator();
            if (!TextUtils.isEmpty(networkOperator)) {
                mcc = networkOperator.substring(0, 3);
            }
        }
        return mcc;
    }


    @Override
    public String getMobileNumber() {
        String msisdn = mDebugConfiguration.getValue(MSISDN, mTelephony.getLine1Number());
        // Null from both sources becomes an empty string, so callers never get null from this
        // method.
        if (msisdn == null) {
            msisdn = "";
        }
        return msisdn;
    }
}
