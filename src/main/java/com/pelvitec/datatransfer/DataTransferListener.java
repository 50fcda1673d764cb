/*
 * Callbacks a transfer reports through: failure, progress as transferred out of maxSize, finish
 * and cancel.
 */
package com.pelvitec.datatransfer;

public interface DataTransferListener {
  public void transferFailed();
  public void transferProgressUpdate(int transferred, int maxSize);
  public void transferFinished();
  public void transferCanceled();
}
