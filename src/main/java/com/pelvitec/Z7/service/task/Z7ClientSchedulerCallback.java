/*
 * Called with a task when its scheduled callback comes due.
 */
package com.pelvitec.Z7.service.task;

import com.pelvitec.util.Z7Result;

public interface Z7ClientSchedulerCallback 
{
    public Z7Result scheduledTask(Z7ClientTask pTask);
};
