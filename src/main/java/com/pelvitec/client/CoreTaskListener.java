/*
 * Callback through which a finished SDTask reports its result to a listener.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.util.Z7Result;

public interface CoreTaskListener {
    public void taskFinished(SDTask task, Z7Result result);
}
