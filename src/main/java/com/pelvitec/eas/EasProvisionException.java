/*
 * Signals a provisioning failure; like the authorization exception it only adds its own tag.
 */
package com.pelvitec.eas;

public class EasProvisionException extends EasException {

    private static final String TAG = "EasProvisionException";
    private static final long serialVersionUID = 1L;
      
    public EasProvisionException(int code, String msg) {
      super(code, msg);
    }
    
    public String getTag() {
      return TAG;
    }
}
