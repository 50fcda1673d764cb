package com.pelvitec.Z7.service.task;

/**
 * TaskManager.handleMessage returns the result of process as its own.
 */
public interface TaskProcessor {

    /**
     * Processes a task.
     *
     * @return true if the task has been handled, false otherwise.
     */
    boolean process(SDTask task);
}
