package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

/**
 * Represents a unit of work in the native client.
 */
public class Z7ClientTask {
    private static final String         Z7_LOG_CATEGORY =  "Z7ClientTask";
    
    /**
     * Cancel flags
     */
    final static public int   Z7_TASK_CANCEL_FLAGS_NONE = 0 ;
    final static public int   Z7_TASK_CANCEL_FLAGS_REQUIRE_CONNECTION = 1;
    
    /**
     * Maximum count of the number of times a task can be delayed when waiting for
     * a new connection.
     */
    final static public int Z7_MAX_TASK_DELAY_COUNT = 8;

    /**
     * Wildcard value for ID Errors.
     */
    final static public int        Z7_TASK_ID_ERROR  = 0 ;

    /**
     * Wildcard value for Invalid task ids
     */
    final static private int Z7_TASK_ID_INVALID = -1 ;
    
    /**
     * Default callback timeout value in milliseconds
     */
    final static public int Z7_DEFAULT_CALLBACK_TIMEOUT_MS = 60000;        

    
    /**
     * Predefined task types supported by the core client.
     */
    public enum Z7CoreTaskType implements Z7ClientTaskType
    {
        Z7_TASK_TYPE_TIMEOUT_MONITOR,
    };

    /**
     * Task states
     */
    public enum Z7ClientTaskState {
        Z7_TASK_STATE_NEW,
        Z7_TASK_STATE_BUSY,
        Z7_TASK_STATE_WAITING,
        Z7_TASK_STATE_CANCELLING,
        Z7_TASK_STATE_OK,
        Z7_TASK_STATE_CANCELLED,
        Z7_TASK_STATE_TIMED_OUT,
        Z7_TASK_STATE_ERROR,
    };
    
    /**
     *  Processing style for tasks.
     */
    public enum Z7ClientTaskProcStyle {
        // The task will be processed on the main application
           // thread and will block the task queue until it is
           // done. It could block the UI too.
        Z7_TASK_PROC_STYLE_BLOCKING,
        
           // The task will be processed asynchronously and won't
           // block the task queue.
        Z7_TASK_PROC_STYLE_ASYNC,

           // The task will be processed on the main application
           // thread and will block the task queue until it is
           // done. The queue will always be unblocked even if
           // the task hasn't been processed when this style is used.
        Z7_TASK_PROC_STYLE_UNBLOCKABLE_BLOCKING,

           // This functions exactly like the ASYNC task except
           // this task style will be processed on the workqueue
           // thread and will not run on the main thread.
        Z7_TASK_PROC_STYLE_UNBLOCKABLE_ASYNC
                   
    };
    
    //////////////////////////////////////////////////////////////////////////
    //  Member Fields
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * The task id 
     */
    int m_nTaskId;

    /**
     * Task type
     */
    Z7ClientTaskType m_nTaskType;
    
    /**
     * Task state.
     */
    Z7ClientTaskState m_nCurState;
    
    /**
     * Task is scheduled to be executed.
     */
    boolean m_bScheduled;    
    
    /**
     * Set if the task requires a connection to process.
     */
    boolean m_bRequiresConnection; 
    
    /**
     * Who is responsible for this task
     */
    Z7ClientTaskProcessor    m_pTaskProcessor;
    
    /**
     * The current error object
     */
    Z7Error  m_curError;

    /**
     * Task specific storage for marshalling outgoing requests.
     */
    Object m_taskRequestData;
    
    /**
     * Count of the number of times this task has been delayed when
     * waiting for a new connection.
     */
    int m_nTaskDelayCount;
    
    ////////////////////////////////////////////////////////////////////////////
    // Member Methods
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Duplicate task constructor.
     * @param pTask The source task to copy fields from.
     */
    public Z7ClientTask(Z7ClientTask pTask)
    {
        // The copy keeps the same task id and shares the request data object, but its delay count
        // starts again at 0.
        m_nTaskId = pTask.m_nTaskId ;
        m_nTaskType = pTask.m_nTaskType ;
        m_nCurState = pTask.m_nCurState ;
        m_bScheduled = pTask.m_bScheduled ;
        m_bRequiresConnection = pTask.m_bRequiresConnection ;
        m_pTaskProcessor = pTask.m_pTaskProcessor ;
        m_curError = pTask.m_curError ;
        m_taskRequestData = pTask.m_taskRequestData;
        // Z7ClientCallback runs a NEW task at once when connected only if this count is above 0.
        m_nTaskDelayCount = 0;
    }

    /**
     * logMsg is a String.format pattern, so a literal percent sign must be written as %%.
     */
    private void Z7_LOG_WARNING(String logCategory, String logMsg, Object... varArgs) {
        Z7Logger.w(logCategory, String.format(logMsg, varArgs));
    }
    
    private void Z7_LOG_DEBUG(String logCategory, String logMsg, Object... varArgs) {
        Z7Logger.d(logCategory, String.format(logMsg, varArgs));
    }
    
    private void Z7_LOG_INFO(String logCategory, String logMsg, Object... varArgs) {
        Z7Logger.i(logCategory, String.format(logMsg, varArgs));
    }


    /**
     * Set whether the task is scheduled.
     */
    public void setScheduled(boolean bScheduled)
    {
        m_bScheduled = bScheduled;
    }
    
    /**
     * Set requires connection flag.
     * @param bRequiresConn true if we require a connection
     */
    public void setRequiresConnection(boolean bRequiresConn)
    {
        m_bRequiresConnection = bRequiresConn;
    }
    
    /**
     * Get the task id.
     * @return Id of this task.
     */
    public int getTaskId( ) {
        return m_nTaskId;
    }

    /**
     * Get the task type.
     * @return The task type.
     */
    public Z7ClientTaskType getTaskType()
    {
        return m_nTaskType;
    }
    
    /**
     * Get the current task state.
     * @return The current state of the current task.
     */
    public Z7ClientTaskState getTaskState() {
        return m_nCurState ;
    }
    
    /**
     * Return the current task processor for this task.
     * @return The current task processor.
     */
    public Z7ClientTaskProcessor getTaskProcessor( ) {
        return m_pTaskProcessor;
    }
    
    /**
     * Get task request specific data.
     * @return A task specific custom object.
     */
    public Object getTaskRequestData() {
        return m_taskRequestData ;
    }
    
    void setTaskRequestData(Object taskData) {
        m_taskRequestData = taskData;
    }
    
    
    /**
     * Returns TRUE if this task is already done, FALSE otherwise.
     * @return true if the task is done.
     */
    public boolean isDone() {
        // OK, CANCELLED, ERROR and TIMED_OUT are terminal. NEW, BUSY, WAITING and CANCELLING are
        // not.
        return (
            (m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_OK) ||
            (m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_CANCELLED) ||
            (m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_ERROR) ||
            (m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_TIMED_OUT)
        );
    }

    /**
     * Returns true if the task is scheduled for processing.
     * @return The scheduled state for this task.
     */
    public boolean isScheduled() {
        return m_bScheduled;
    }

    /**
     * Used to set the task state to error when an error occurs.
     * @param error The error result.
     */
    public void setError(Z7Error error) {
        // Sets ERROR directly and not through updateTaskState, so a monitor started while WAITING
        // is not cancelled here.
        m_nCurState = Z7ClientTaskState.Z7_TASK_STATE_ERROR;
        m_curError = error;
    }

    
    
    /**
     * Base constructor for Z7ClientTask objects.  Sets the task state
     * to NEW and acquires an id from the current object's ClientTaskProcessor
     * object.
     * @param pTaskProcessor The current task processor.
     * @param nTaskType The current task type.
     */
    public Z7ClientTask(Z7ClientTaskProcessor pTaskProcessor, Z7ClientTaskType nTaskType ) 
    {
        // The id is INVALID until the processor hands out the next one. The assert only runs with
        // assertions enabled. Without them, a null processor fails at getNextTaskId.
        m_nTaskId = Z7_TASK_ID_INVALID ;
        m_nTaskType = nTaskType ;
        m_nCurState = Z7ClientTaskState.Z7_TASK_STATE_NEW;
        m_bScheduled = false ;
        m_bRequiresConnection = false;
        m_pTaskProcessor = pTaskProcessor ;
        m_curError = null ;
        m_taskRequestData = null;
        m_nTaskDelayCount = 0;
        
        assert(m_pTaskProcessor != null);
        m_nTaskId = m_pTaskProcessor.getNextTaskId( );         
    }
    
    /**
     * Update the current task state.
     * @param nTaskState The current task state.
     */
    public void updateTaskState(Z7ClientTaskState nTaskState) {
        
        // Leaving WAITING for any other state cancels this task's timeout monitor by id.
        // Re-setting WAITING, or moving between other states, does not.
        if ( ( m_nCurState != nTaskState ) &&
            ( m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_WAITING ) ) {
            
            m_pTaskProcessor.cancelMonitorTask(m_nTaskId);     
        }
        
        m_nCurState = nTaskState ;
    }
    
    /**
     * Default prepare to run implementation for tasks.
     * @return Always Z7_OK.
     */
    public Z7Result prepareToRun() {
        // Both branches give Z7_OK, so callers get Z7_OK in every state.
        Z7Result   nRes ;
        if ( isDone() || ( m_nCurState == Z7ClientTaskState.Z7_TASK_STATE_CANCELLING ) ) {    
            nRes = Z7Result.Z7_OK ;
        } else {
            nRes = Z7Result.Z7_OK ;
        }
        return nRes ;
    }
    
    
    
    /**
     * Helper function to dump task to log.
     * @param nIndentLevel Ignored.
     */
    void logTask( int nIndentLevel )
    {
        Z7_LOG_INFO( Z7_LOG_CATEGORY, toString() );
    }

    
    /**
     * Returns a string representation of the Z7ClientTask object.
     * @return A log message printed for the task.
     */
    public String toString() 
    {
        StringBuffer   strbuff = new StringBuffer( 60 ) ;
        strbuff.append( "<id=" ) ;
        strbuff.append( m_nTaskId ) ;
        strbuff.append( " type=" ) ;
        strbuff.append( m_nTaskType ) ;
        strbuff.append( " state=" ) ;
        strbuff.append( m_nCurState );
        strbuff.append( " err=" ) ;
        // Shows only whether an error is set, as true or false, and not the error itself.
        strbuff.append( m_curError != null ) ;
        strbuff.append( ">" ) ;
        return strbuff.toString() ;
    }

    /**
     * Schedule callback with task processor.
     */
    public void scheduleCallback( ) {
        // The processor decides when to call back. This task only passes itself along.
        m_pTaskProcessor.scheduleCallback(this);
    }
    
}
