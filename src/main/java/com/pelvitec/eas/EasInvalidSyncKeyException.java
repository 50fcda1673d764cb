/*
 * Reports an invalid sync key with a fixed message, while the caller still picks the numeric code.
 */
package com.pelvitec.eas;

public class EasInvalidSyncKeyException extends EasException {

  private static final String TAG = "EasInvalidSyncKeyException";
  private static final long serialVersionUID = 1L;

  public EasInvalidSyncKeyException(int code) {
    super(code,"Invalid sync key");
  }

  public String getTag() {
    return TAG;
  }
}
