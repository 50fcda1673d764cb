/*
 * Runs a caller-supplied protocol EASTask as a scheduled task and forwards its completion, failure
 * (with the recorded exception) or cancellation to an optional listener. When no listener is
 * given, the outcomes are silently dropped, apart from the base failure handling.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.task.EASTask;
import com.pelvitec.util.Z7Error;

/**
 * Encapsulates an eas task with minimal task supervision functionality. An IZ7TaskResultListener 
 * may be supplied to receive the task results without having to worry about events. 
 *
 */
public class Z7SimpleEasTask extends Z7EasTask
{
    private final IZ7TaskResultListener mListener;
    private final EASTask mTask;
    
    public Z7SimpleEasTask(EASAccount account, EASTask task)
    {
        this(account, task, null);
    }
    
    public Z7SimpleEasTask(EASAccount account, EASTask task, IZ7TaskResultListener listener)
    {
        // Uses the EAS_SIMPLE_TASK type; the three-argument constructor above also passes a null
        // listener.
        this(SDTask.Type.EAS_SIMPLE_TASK, account, task, listener);
    }

    public Z7SimpleEasTask(SDTask.Type type, EASAccount account, EASTask task, IZ7TaskResultListener listener)
    {
        super(type, account.getEasEventHandler());
        mListener = listener;
        mTask = task;
    }
    
    @Override
    public void execute()
    {
        executeEasTask(mTask);
    }

    @Override
    protected void handleSDTaskFinished()
    {
        if (mListener != null)
            mListener.taskCompleted();
    }

    @Override
    protected void handleSDTaskFailed()
    {
        // The listener is told first, then the base failure handling runs.
        if (mListener != null)
            mListener.taskFailed(mEasException);
        
        super.handleSDTaskFailed();
    }

    @Override
    protected void handleSDTaskCanceled()
    {
        if (mListener != null)
            mListener.taskCanceled();
    }

    @Override
    protected boolean handleTaskSpecificExceptions(EasException ex) throws Z7Error
    {
        // No exception gets special handling, so this returns false for all of them.
        return false;
    }

}
