/*
 * The base code is always CODE_UNKNOWN_SYNC_STATUS (12), and the sync status itself is kept
 * separately in mSyncCode.
 */
package com.pelvitec.eas;

public class EasSyncException extends EasException {
  
  private static final String TAG = "EasSyncException";
  private static final long serialVersionUID = 1L;
  private int mSyncCode;

  public EasSyncException(int syncCode, String msg) {
    super(CODE_UNKNOWN_SYNC_STATUS,msg);
    mSyncCode = syncCode;
  }

  public int getSyncCode() {
    return mSyncCode;
  }
  
  public String getTag() {
    return TAG;
  }

}
