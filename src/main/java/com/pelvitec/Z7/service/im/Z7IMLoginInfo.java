/*
 * Holds IM login settings (auto-login, save-password and invisible sign-in flags, plus the
 * password) as entries of an IntArrayMap keyed by constants from Z7ExtConstants. The adapter's
 * setLoginInfo fills one and hands it to the IM service. The boolean getters fall back to false
 * when a key is absent, so the has methods are the way to tell "not set" from "false". toString
 * masks sensitive values.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.common.Z7ExtConstants;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.util.IntArrayMap;

class Z7IMLoginInfo extends IntArrayMap {
    public Z7IMLoginInfo() {
        super();
    }
    
    /**
     * Builds from another IntArrayMap so that its entries can be read through these typed
     * accessors.
     */
    public Z7IMLoginInfo(IntArrayMap obj) {
        super(obj);
    }
    
    boolean getAutoLoginFlag() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_IM_AUTO_LOGIN, false);
    }
    void setAutoLoginFlag(boolean autoLoginFlag) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_IM_AUTO_LOGIN, autoLoginFlag);
    }
    boolean hasAutoLoginFlag() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_IM_AUTO_LOGIN);
    }
    
    boolean getSavePasswordFlag() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SAVE_PASSWORD, false);
    }
    void setSavePasswordFlag(boolean savePasswordFlag) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SAVE_PASSWORD, savePasswordFlag);
    }
    boolean hasSavePasswordFlag() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SAVE_PASSWORD);
    }

    /**
     * What this returns for a missing key depends on IntArrayMap; hasPassword tells whether a
     * password was stored.
     */
    String getPassword() {
        return getString(Z7ExtConstants.Z7Constants.Z7_KEY_IM_PASSWORD);
    }
    void setPassword(String password) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_IM_PASSWORD, password);
    }
    boolean hasPassword() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_IM_PASSWORD);
    }

    boolean getInvisibleSingin() {
        return getBoolean(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SIGNIN_INVISIBLE, false);
    }
    void setInvisibleSingin(boolean invisibleSingin) {
        put(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SIGNIN_INVISIBLE, invisibleSingin);
    }
    boolean hasInvisibleSigninFlag() {
        return containsKey(Z7ExtConstants.Z7Constants.Z7_KEY_IM_SIGNIN_INVISIBLE);
    }
    
    Z7IMLoginInfo getLoginInfo() {
        Z7IMLoginInfo info = new Z7IMLoginInfo();
        return info;
    }

    void setLoginInfo(Z7IMLoginInfo info) {
    }
    /**
     * Prints keys and values with sensitive data masked.
     */
    @Override
    public String toString() {
        return SensitiveDataPrinter.getMaskedImData(this);
    }
}
