package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.common.util.Target;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.CountDownLatch;

public class QueuingTaskProcessor implements TaskProcessor, Target<TaskProcessor> {

    private static final String TAG = "QueuingTaskProcessor";
    private TaskProcessor m_nested;
    /**
     * The count of 1 releases all waiters on the first set(); later set() calls replace the
     * processor without blocking.
     */
    private CountDownLatch hasProcessor = new CountDownLatch(1);

    @Override
    public void set(TaskProcessor nested) {
        m_nested = nested;
        hasProcessor.countDown();
    }

    @Override
    public boolean process(SDTask task) {
        try {
            // The latch also makes the write to m_nested in set() visible here. On interrupt the
            // error is only logged and processing goes on.
            hasProcessor.await();
        } catch (InterruptedException e) {
            Z7Logger.e(TAG, "Error while initializing task processor", e);
        }
        return m_nested.process(task);
    }

}
