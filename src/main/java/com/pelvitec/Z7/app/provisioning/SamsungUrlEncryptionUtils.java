package com.pelvitec.Z7.app.provisioning;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.common.util.EncryptionHelper;
import com.pelvitec.security.SecurityUtil;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Query string for the on-device subscription renewal pages: the device (IMEI, model) and
 * language, encrypted with the client key so only the renewal site reads them.
 */
public class SamsungUrlEncryptionUtils {

    private SamsungUrlEncryptionUtils() {
    }

    public static String getSubscriptionRenewalParams(Context context) {
        String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return encrypt("imei=" + (imei == null ? "" : imei) + "&");
    }

    public static String getSubscriptionRenewalParamsWithoutImei(Context context) {
        return encrypt("");
    }

    private static String encrypt(String params) {
        params += "model=" + Build.MODEL + "&lang=" + Locale.getDefault();
        return "p=" + URLEncoder.encode(new EncryptionHelper(SecurityUtil.SEVENKEY).encryptAndBase64Encode(params));
    }
}
