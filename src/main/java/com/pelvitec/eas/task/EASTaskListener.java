/*
 * Callbacks through which an EASTask reports its start, then finish, failure or cancellation.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;

public interface EASTaskListener {
    void taskFinished(Object result);
    void taskFailed(EasException ex);
    void taskStarted();
    void taskCanceled();
}
