/*
 * Receives progress as a completed portion out of a total.
 */
package com.pelvitec.eas.task;

public interface IProgressListener {
    public void progressUpdate(int portion, int of);
}
