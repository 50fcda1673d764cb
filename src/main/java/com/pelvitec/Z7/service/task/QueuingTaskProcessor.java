package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.common.util.Target;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.CountDownLatch;

public class QueuingTaskProcessor implements TaskProcessor, Target<TaskProcessor> {

    private static final String TAG = "QueuingTaskProcessor";
    private volatile TaskProcessor m_nested;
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
            // error is logged, the interrupt status is kept, and processing goes on only if a
            // processor has been set.
            hasProcessor.await();
        } catch (InterruptedException e) {
            Z7Logger.e(TAG, "Error while initializing task processor", e);
            Thread.currentThread().interrupt();
            if (m_nested == null) {
                return false;
            }
        }
        return m_nested.process(task);
    }

}
