/*
 * Callback interface that reports a batch result as a single int count.
 */
package com.pelvitec.Z7.service.im;

public interface Z7ImBatchResultCallback  {
    public void onResult(int count);
}
