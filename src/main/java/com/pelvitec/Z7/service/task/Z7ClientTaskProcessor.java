package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.task.Z7ClientTask.Z7ClientTaskState;
import com.pelvitec.Z7.service.task.Z7ClientTask.Z7CoreTaskType;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.ClientContext;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Keeps pending tasks in a bounded queue and runs each one through the scheduler callback.
 * Subclasses implement processTask and may override the two connection hooks.
 */
public abstract class Z7ClientTaskProcessor 
{
	/***** Consts *****/
	private static final String TAG = "Z7ClientTaskProcessor";

	private static final int Z7_MAX_TASK_DELAY_COUNT = 8;

	/**
	 * This is the capacity of m_asyncTaskList. When the queue is full, ArrayBlockingQueue.add
	 * throws IllegalStateException instead of returning false.
	 */
	private static final int MAX_PENDING_SDTASKS = 1024;

	private Z7ClientScheduler m_pScheduler;

	/**
	 * The scheduler calls this for every task armed through scheduleCallback.
	 */
	private Z7ClientSchedulerCallback callback = new Z7ClientSchedulerCallback()
	{

		@Override
		public Z7Result scheduledTask(Z7ClientTask pTask) 
		{
			Z7Result nResult = Z7Result.Z7_OK;
			if(pTask!=null)
			{
				{
					// The flag is cleared first so that scheduleCallback below can re-arm this
					// same task. While isScheduled is still true it would return at once.
					pTask.setScheduled(false);
					
					Z7ClientTaskProcessor pProcessor = pTask.getTaskProcessor();
					// The connection check below may overwrite this result.
					nResult = pTask.prepareToRun();
					//Check if the task needs a connection to continue
					final boolean bNeedsConnection =
							taskTypeRequiresConnection(pTask.getTaskType());
					if(bNeedsConnection && !isConnectionAvailable())
					{
						// Once the delay count reaches 8 the task gives up with
						// Z7_E_MAX_TASK_DELAY_COUNT, which becomes Z7_ERR_CONNECT_FAILED below.
						if(pTask.m_nTaskDelayCount >= Z7_MAX_TASK_DELAY_COUNT)
						{
							nResult = Z7Result.Z7_E_MAX_TASK_DELAY_COUNT;
						}
						else
						{
							nResult = Z7Result.Z7_E_NEED_TO_WAIT_FOR_CONNECTION;
							pTask.m_nTaskDelayCount = 1;
						}
					}

					final boolean bFail = Z7Result.Z7_FAILED(nResult);
					// While waiting for a connection the callback is re-armed after 2000 ms, and
					// processTask is not called on this pass.
					if (bFail && nResult.equals(Z7Result.Z7_E_NEED_TO_WAIT_FOR_CONNECTION))
					{
						Z7Logger.v(TAG, String.format("Task id: %s, type: %s needs connection, deferring for %s ms",
								pTask.getTaskId(),
								pTask.getTaskType(),
								Z7_CONN_REQUIRED_TASK_RETRY_WAIT_TIME_MS));
						//Schedule callback on processor
						scheduleCallback(pTask, Z7_CONN_REQUIRED_TASK_RETRY_WAIT_TIME_MS);
					}
					else
					{
						// Any other failure puts the task in the error state before processTask
						// sees it. Any other failure means prepareToRun failed or the delay limit
						// was reached.
						if (bFail)
						{
							Z7Logger.v(TAG, String.format("Task id: %s, type: %s couldn't get requirements fulfilled to run aborting",
									pTask.getTaskId(),
									pTask.getTaskType()));
							pTask.setError(new Z7Error(
									Z7Result.Z7_E_MAX_TASK_DELAY_COUNT.equals(nResult)
											? Z7ErrorCode.Z7_ERR_CONNECT_FAILED
													: Z7ErrorCode.Z7_ERR_INTERNAL_ERROR));

							pTask.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_ERROR);
						}

						// This runs on the task's own processor, which need not be this instance.
						pProcessor.processTask(pTask);
					}
				}
			}
			// The scheduler always gets Z7_OK here, because failures travel in the task's own
			// state.
			return Z7Result.Z7_OK;
		}
	};
	protected ArrayBlockingQueue<Z7ClientTask> m_asyncTaskList;
	protected final ClientContext m_context;

	
	private static final int Z7_CONN_REQUIRED_TASK_RETRY_WAIT_TIME_MS = 2000;   //2 seconds
	
	public Z7ClientTaskProcessor(ClientContext context, Z7ClientScheduler pScheduler)
	{
		m_context = context;
		m_pScheduler = pScheduler;
		m_asyncTaskList = new ArrayBlockingQueue<Z7ClientTask>(MAX_PENDING_SDTASKS);
	}

	/**
	 * A delay of 0 ms schedules the task as soon as the scheduler allows.
	 */
	public int addLocalAsyncTask(Z7ClientTaskType nTaskType, Object pTaskData)
	{
		return addLocalAsyncTask(nTaskType, pTaskData, 0);
	}

	/**
	 * Returns the new task id, or 0 when scheduling failed.
	 */
	public int addLocalAsyncTask(Z7ClientTaskType nTaskType, Object pTaskData, int milliSecondsFromNow)
	{
		Z7Logger.v(TAG, "addLocalAsyncTask " + nTaskType + " :" + nTaskType);

		Z7ClientTask pNewTask = new Z7ClientTask(this, nTaskType);
		pNewTask.setTaskRequestData(pTaskData);
		pNewTask.setRequiresConnection(taskTypeRequiresConnection(nTaskType));

		//Insert into the queue before scheduling the callback
		boolean bFail = !m_asyncTaskList.add(pNewTask) ||
				Z7Result.Z7_FAILED(scheduleCallback(pNewTask, milliSecondsFromNow));

		// If the scheduler refuses the task, the insert is undone so no unscheduled task stays in
		// the queue.
		if(bFail)
		{
			m_asyncTaskList.remove(pNewTask);
			pNewTask = null;
		}

		Z7Logger.v(TAG, "addLocalAsyncTask - after adding B:" + pNewTask
				+ "  Data:0");
		return pNewTask!=null ? pNewTask.getTaskId() : 0;
	}

	/**
	 * Matches by task id, not by reference. taskRemoved runs whether or not a match was found, and
	 * Z7_E_NOT_FOUND is returned when none was.
	 */
	public Z7Result removeLocalTask(Z7ClientTask pTaskToRemove) 
	{
		Z7Result nResult = Z7Result.Z7_E_NOT_FOUND;
		int nTaskId = pTaskToRemove.getTaskId();
		
		Z7Logger.v(TAG, "removeLocalTask - start B:" + null + "  Data:" + nTaskId);		

		for(Z7ClientTask pTask: m_asyncTaskList)
		{
			if(nTaskId==pTask.getTaskId())
			{
				// The break right after the removal ensures iteration never continues over the
				// changed queue.
				m_asyncTaskList.remove(pTask);
				nResult = Z7Result.Z7_OK;
				
				Z7Logger.v(TAG, "removeLocalTask - end - found B:" + pTask + "  Data:" + nTaskId);				

				break;
			}
		}
		if(Z7Result.Z7_E_NOT_FOUND.equals(nResult)==true)
		{
			Z7Logger.v(TAG, "removeLocalTask - end - not found B:" + null + "  Data:" + nTaskId);				
		}
		taskRemoved(pTaskToRemove);
		return nResult;
	}

	/**
	 * Scans the queue in order and returns null when no pending task has this id.
	 */
	public Z7ClientTask getTask(int nTaskId)
	{
		for(Z7ClientTask pTask: m_asyncTaskList)
		{
			if(pTask.getTaskId()==nTaskId)
				return pTask;
		}
		return null;
	}

	/**
	 * A matching task is marked CANCELLING and rescheduled so processTask handles the cancel.
	 * Returns null when the id is not pending.
	 */
	public Z7ClientTask cancelTask(int nTaskId) 
	{
		Z7ClientTask pTaskToCancel = null;
		
		Z7Logger.v(TAG, "cancelTask - start B:" + null + "  Data:" + nTaskId);				

		for(Z7ClientTask pTask: m_asyncTaskList)
		{
			if(pTask.getTaskId()==nTaskId)
			{
				pTaskToCancel = pTask;
				if (pTaskToCancel.isDone() && Z7Result.Z7_FAILED(scheduleCallback(pTaskToCancel))) {
					pTaskToCancel = null;
					break;
				}
				
				pTaskToCancel.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_CANCELLING);
				
				Z7Logger.v(TAG, "cancelTask - end - found task B:" + pTaskToCancel + "  Data:" + nTaskId);				

				//Schedule callback on processor
				scheduleCallback(pTaskToCancel);
				break;
			}
		}
		return pTaskToCancel;
	}

	
	/**
	 * Cancels the first pending timeout monitor that watches nTaskId. Returns null when there is
	 * none or when it is already done.
	 */
	public Z7ClientTask cancelMonitorTask(int nTaskId)
	{
		Z7ClientTask pMonitorTask = null;

		for (Z7ClientTask pTask : m_asyncTaskList)
		{
			if (pTask.getTaskType() != Z7CoreTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR)
				continue;

			// A monitor's request data is the boxed id of the watched task, as set in
			// taskInProgress.
			Integer monitoredTaskId = (Integer) pTask.getTaskRequestData();
			// Because nTaskId is an int, the Integer is unboxed here and the ids are compared by
			// value.
			if (monitoredTaskId != null &&
					monitoredTaskId == nTaskId &&			
					!pTask.isDone())
			{
				pMonitorTask = pTask;
				Z7Logger.d(TAG, String.format("Cancelling monitor task of id: %d that was monitoring task: %d", pMonitorTask.getTaskId(), nTaskId));
				cancelTask(pMonitorTask.getTaskId());
				break;
			}
		}

		return pMonitorTask;
	}
	
	public int getNextTaskId()
	{
		return SDTask.getNextToken();
	}

	/**
	 * By default no task type needs a connection, so the delay path in the callback stays unused
	 * unless a subclass overrides this.
	 */
	protected boolean taskTypeRequiresConnection(Z7ClientTaskType nTaskType)
	{
		return false;
	}
	
	protected boolean isConnectionAvailable()
	{
		return true;
	}

	abstract public Z7Result processTask(Z7ClientTask task);
	
	private void taskRemoved(Z7ClientTask pTask) 
	{

		Z7Logger.i(TAG, "taskRemoved." + pTask);
	}
	
	/**
	 * The task is removed from its own processor's queue. If it has no processor, nothing is
	 * removed.
	 */
	public void taskFinished(Z7ClientTask pTask) 
	{
		if(pTask.getTaskState() == Z7ClientTaskState.Z7_TASK_STATE_ERROR)
		{
			Z7Logger.i(TAG, "error:" + pTask);
		}
		else if(pTask.getTaskState() != Z7ClientTaskState.Z7_TASK_STATE_OK)
		{
			Z7Logger.d(TAG, "handleTaskCompletion:" + pTask);
		}
		if(pTask.getTaskProcessor()!=null)
		{
			pTask.getTaskProcessor().removeLocalTask(pTask);
		}
	}

	/**
	 * Any failed result becomes the ERROR state; every other result becomes OK.
	 */
	public void sysTaskFinished(Z7ClientTask pTask, Z7Result nResult) 
	{
		pTask.updateTaskState(Z7Result.Z7_FAILED(nResult) ?	Z7ClientTaskState.Z7_TASK_STATE_ERROR : Z7ClientTaskState.Z7_TASK_STATE_OK);

		taskFinished(pTask);
	}

	/**
	 * A task that is not done moves to WAITING and gets a timeout monitor task. The monitor
	 * carries the task's id and fires after nMillisFromNowToTimeout ms. A done task is instead
	 * scheduled at once, unless it is already scheduled.
	 */
	public void taskInProgress(final Z7ClientTask pTask, final int nMillisFromNowToTimeout)
	{
		if (!pTask.isDone()) 
		{
			pTask.updateTaskState(Z7ClientTaskState.Z7_TASK_STATE_WAITING);

			Z7Logger.i(TAG, String.format("Starting monitoring of task %d with timeout of %d [ms]", pTask.getTaskId(), nMillisFromNowToTimeout));
			addLocalAsyncTask(Z7CoreTaskType.Z7_TASK_TYPE_TIMEOUT_MONITOR, pTask.getTaskId(), nMillisFromNowToTimeout);
		}
		else if (!pTask.isScheduled())
		{
			//Schedule callback on processor
			scheduleCallback(pTask);
		}
	}
	
	public Z7Result scheduleCallback(Z7ClientTask pTask)
	{
		return scheduleCallback(pTask, 0);
	}

	/**
	 * The isScheduled guard keeps a task to at most one pending callback. A repeat call returns
	 * Z7_OK without scheduling anything.
	 */
	private Z7Result scheduleCallback(Z7ClientTask pTask, int milliSecondsFromNow)
	{
		Z7Result nResult = Z7Result.Z7_OK;
		if (pTask.isScheduled())
		{
			return nResult;
		}
		else
		{
			pTask.setScheduled(true);
			nResult = m_pScheduler.scheduleCallback(callback, pTask, milliSecondsFromNow) ? Z7Result.Z7_OK : Z7Result.Z7_E_FAIL;
		}
		
		return nResult;
	}
}
