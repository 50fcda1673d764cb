/*
 * Marks authorization failures, adding nothing to EasException except its own tag.
 */
package com.pelvitec.eas;

public class EasAuthorizationException extends EasException {
  private static final String TAG = "EasAuthorizationException";
  private static final long serialVersionUID = 1L;
  public EasAuthorizationException(int code, String msg) {
    super(code, msg);
  }
  public String getTag() {
    return TAG;
  }
}
