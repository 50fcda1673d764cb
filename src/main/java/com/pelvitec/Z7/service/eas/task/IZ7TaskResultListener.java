package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.EasException;

/**
 * Interface used to define a callback for getting informed about the progress
 * of Z7Tasks.
 */
public interface IZ7TaskResultListener {
    
    /**
     * Indicates, that a task was completed successfully.
     */
    void taskCompleted();
    
    /**
     * Indicates that a task was canceled successfully.
     */
    void taskCanceled();
    
    /**
     * Indicates that a task failed.
     */
    void taskFailed(EasException ex);

}
