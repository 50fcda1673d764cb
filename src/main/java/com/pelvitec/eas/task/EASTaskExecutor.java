/*
 * Runs EASTask instances on a thread pool with one worker by default, or a fixed number. Each
 * submitted task runs inside a wrapper that records it as current, fires the start notice, runs
 * execute, and reports the result or failure. The Future from submit is then handed back to the
 * task so cancel can interrupt it. shutdown cancels the current task and stops the pool from
 * taking new work.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.impl.android.apache.ILock;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EASTaskExecutor {
    public static final String TAG = "EASTaskExecutor";

    private ExecutorService mCallExecutor;
    /**
     * Last task started on any worker. The finally block clears it only if it still points at that
     * same task, so with several workers it tracks just the most recent one.
     */
    private volatile EASTask mCurrentTask;

    public EASTaskExecutor() {
        super();
        mCallExecutor = Executors.newSingleThreadExecutor();
    }

    public EASTaskExecutor(int workerNumber) {
        super();
        mCallExecutor = Executors.newFixedThreadPool(workerNumber);
    }

    public void execute(final EASTask task, final ILock wakeLock) {
        task.getSyncService().getLogger().d(TAG, "submit task " + task.getClass().getName());
        Future<Object> c = mCallExecutor.submit(new Callable<Object>() {
            @Override
            public Object call() {
                // The wake lock is taken before the task starts and released in finally, so a
                // throwing task does not leave it held.
                if ( wakeLock != null )
                {
                    wakeLock.acquire();
                }
                task.getSyncService().getLogger().d(TAG, "call task " + task.getClass().getName());
                try {
                    synchronized (EASTaskExecutor.this) {
                        mCurrentTask = task;
                    }
                    task.fireTaskStarted();
                    task.getSyncService().getLogger().d(TAG, "execute task " + task.getClass().getName());
                    Object r = task.execute();
                    task.fireTaskFinished(r);
                } catch (EasException e) {
                    // Other exceptions are wrapped with CODE_UNKNOWN_ERROR, so listeners receive
                    // an EasException.
                    task.fireTaskFailed(e);
                } catch (Exception e) {
                    task.fireTaskFailed(new EasException(EasException.CODE_UNKNOWN_ERROR, e));
                } finally {
                    synchronized (EASTaskExecutor.this) {
                        if (mCurrentTask == task) {
                            mCurrentTask = null;
                        }
                    }
                    task.getSyncService().getLogger().d(TAG, "task finished " + task.getClass().getName());
                    if ( wakeLock != null )
                    {
                        wakeLock.release();
                    }
                }
                return null;
            }
        });
        // Set after submit returns, so the task may already be running or done; setCanceller deals
        // with a cancel that came first.
        task.setCanceller(c);
    }

    /**
     * Only the current task is cancelled. ExecutorService.shutdown still lets tasks already queued
     * run.
     */
    public void shutdown() {
        EASTask current = mCurrentTask;
        if (current != null) {
            current.cancel();
        }
        mCallExecutor.shutdown();
    }
}
