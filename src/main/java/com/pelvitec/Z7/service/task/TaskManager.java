package com.pelvitec.Z7.service.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Processes task requests using the task queue and executes them by delegating to the default
 * {@link TaskProcessor} from the message callback.
 *
 * This class maintains mapping between message token and the original task so it later can be
 * used for identifying the task for cancellation.
 *
 * Invoking "cancel" removes the task from the task list, so its queued message is ignored when it
 * is handled. Please impose timeout if your task waits for the result to return and the task
 * failure is not reported elsewhere already.
 */

public class TaskManager implements Handler.Callback {

    private static final String TAG = "TaskManager";

    private final TaskQueue m_queue;

    private final TaskProcessor m_defaultTaskProcessor;

    /**
     * Keyed by task token, which is also the Message what value. A task leaves the map on doDone,
     * cancel, removeTask or clearAllTasks.
     */
    protected final ConcurrentHashMap<Integer, SDTask> m_allTasks;
    private volatile Handler mHandler;

    public TaskManager(TaskQueue queue, TaskProcessor defaultTaskProcessor, Looper looper,
            Z7Service.WakelockOwner wakeLockOwner) {
        m_queue = queue;
        m_defaultTaskProcessor = defaultTaskProcessor;
        mHandler = new Handler(looper, new WakelockHandlerCallback(wakeLockOwner, this));
        m_allTasks = new ConcurrentHashMap<Integer, SDTask>();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message carries only the token, so a task removed since submission is skipped here.
        SDTask task = m_allTasks.get(msg.what);
        if (task != null) {
            return m_defaultTaskProcessor.process(task);
        }
        else {
            Z7Logger.w(TAG, "handleMessage: task missing with id, probably cancelled " + msg.what);
            return false;
        }
    }

    /** Submit task for the immediate execution */
    public synchronized void submitTask(SDTask task) {
        submitTaskWithResult(task);
    }

    /**
     * The same as {@link #submitTask(SDTask)} but return a result.
     *
     * @param task
     */
    public synchronized boolean submitTaskWithResult(SDTask task) {
        final SDTask execTask = task;

        // Brings a done or canceled task back to NONE so that it can be submitted again.
        execTask.resetStatus();

        Z7Logger.v(TAG, "submitting task: " + execTask + "; listener: " + execTask.getListener());
        // false means the task matched a listed one. No message is queued, and since this task is
        // not in the map, doDone does not call its listener.
        boolean result = addTask(execTask);
        if (result) {
            TaskQueue queue = m_queue;
            final Z7Account account = execTask.getAccount();
            if (account != null) {
                // A task with an account goes to that account's queue for its type; a task without
                // one uses the default queue.
                queue = account.getTaskQueue(execTask.getType());
            }

            Z7Logger.v(TAG, "putting task to message queue");
            // The token becomes the message what, which handleMessage uses to look the task up
            // again.
            final Message callbackMessage = Message.obtain(mHandler, execTask.getToken());
            queue.submit(new TaskQueue.Task(account, execTask.connectionRequired(), execTask
                    .isHighPriority(), callbackMessage), 0L);
        }
        return result;
    }

    /** Adds a Timeout */
    public void addTaskTimeout(SDTask task, long timeout) {
        // TIMEOUT allows many instances, so it is never merged. It shares the reference id of the
        // task it times out.
        final SDTask timeoutTask = new SDTask(SDTask.Type.TIMEOUT, task.getAccount());
        timeoutTask.setReferenceId(task.getReferenceId());
        submitTaskDelayed(timeoutTask, timeout);
    }

    /** Submit new task to be executed after given number of milliseconds. */
    public void submitTaskDelayed(final SDTask task, long delayMillis) {
        if (delayMillis <= 0) {
            Z7Logger.v(TAG, "submitting a timed task immediately " + task);
            // A zero or negative delay submits synchronously on the caller's thread.
            submitTask(task);
        }
        else {
            // The task enters the task list only after the delay, so cancel(token) cannot find it
            // before then.
            task.resetStatus();
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    submitTask(task);
                }
            }, delayMillis);
        }
    }

    /** true for success, false if the task was merged with an existing one */
    private synchronized boolean addTask(SDTask task) {
        boolean isMany = task.getType().isCanHaveMany;
        Z7Logger.v(TAG, "adding " + task + " to task list " + getTokens() + ", many: " + isMany);
        if (isMany) {
            m_allTasks.put(task.getToken(), task);
        }
        else {
            // For single-instance types, each listed task is asked whether the new one duplicates
            // it, for example by the same type and account. The first match drops the new task.
            for (SDTask t : m_allTasks.values()) {
                if (t.merge(task)) {
                    Z7Logger.d(TAG, task + " is merged with a previous task");
                    return false;
                }
            }
            m_allTasks.put(task.getToken(), task);
        }
        return true;
    }

    /** Clear all the tasks from the Task List */
    public void clearAllTasks() {
        // No listener is notified. Messages already queued find no task and are only logged.
        m_allTasks.clear();
    }

    public SDTask getTask(int token) {
        return m_allTasks.get(token);
    }

    /**
     * Indicates that the task has been completed and its result is available. The result code
     * provided here is the error code that may have been returned by task execution.
     *
     * The task is removed from the list of all tasks; the listener is notified only if the task
     * was still in the list.
     */
    public void doDone(SDTask task, Z7Result result) {
        Z7Logger.d(TAG, "doDone: " + task + "; res: " + result);
        boolean isFound = false;
        synchronized (this) {
            // Removal claims the task: only the caller that removes it notifies, so a second
            // doDone for the same token only logs.
            if (m_allTasks.remove(Integer.valueOf(task.getToken())) != null) {
                Z7Logger.v(TAG, "Done with task " + task);
                isFound = true;
            }
        }
        if (isFound) {
            try {
                task.done();
                // This runs outside the lock, so a listener may call back into this manager. Its
                // exceptions are logged and not rethrown.
                task.notifyListener(result);
            }
            catch (Exception ioe) {
                Z7Logger.e(TAG, "unexpected exception", ioe);
            }
        }
        else {
            Z7Logger.w(TAG, "doDone called on a task that is not found. " + task);
        }
    }

    /**
     * Cancel the task found by token or reference id and finish it with Z7_E_CANCELED.
     *
     * @param token
     *            token/taskId
     * @return the canceled task, or null if not found
     */
    public SDTask cancel(int token) {
        Z7Logger.d(TAG, "cancel task #" + token);
        SDTask t;
        synchronized (this) {
            // A token that matches no task is retried as a reference id.
            t = m_allTasks.get(token);
            if (t == null) {
                t = getTaskRef(token);
                if (t != null) {
                    t = m_allTasks.get(t.getToken());
                }
            }
        }

        if (t != null) {
            // doDone later sets the status to DONE, so the RESULT entry is what records the
            // cancel. If another thread finishes the task after the lookup, doDone only logs.
            t.cancel();
            // Record the canceled result on the task
            t.put(SDTask.RESULT, Z7Result.Z7_E_CANCELED);
            // Notify the listener
            doDone(t, Z7Result.Z7_E_CANCELED);
        }
        else {
            Z7Logger.d(TAG, "cancel task failed: task #" + token + " not found.");
        }

        return t;
    }

    /** Completes the task with the given token using the error or the results */
    public void taskCallBack(Object objToken, Z7Error err, Object results) {
        // objToken must be the Integer token. An unknown token does nothing.
        int token = (Integer) objToken;
        final SDTask task = getTask(token);
        if (task != null) {
            boolean isError = err != null;
            Z7Result res;
            if (task.getStatus() == SDTask.Status.CANCELED) {
                // The task was likely cancelled just before TaskQueue processed it
                res = Z7Result.Z7_E_CANCELED;
            }
            else {
                res = isError ? err.getResultCode() : Z7Result.Z7_OK;
            }
            // the error, if any, is stored instead of the results
            Object r_data = isError ? err : results;
            // On error the Z7Error is stored instead of the results. Null results leave
            // RESULT_DATA unset.
            if (r_data != null) {
                task.put(SDTask.RESULT_DATA, r_data);
            }
            doDone(task, res);
        }
    }

    /** get the task that has the reference id. */
    private synchronized SDTask getTaskRef(int token) {
        SDTask task = null;
        for (SDTask t : m_allTasks.values()) {
            // The first match in ConcurrentHashMap iteration order wins, and that order is
            // unspecified.
            if (t.getReferenceId() == token) {
                task = t;
                Z7Logger.d(TAG, "found reference id " + token + " for task " + task);
                break;
            }
        }
        return task;
    }

    /** Look for a duplicate of the task in the task list */
    synchronized SDTask getTaskByType(SDTask task) {
        SDTask result = null;
        for (SDTask t : m_allTasks.values()) {
            // The listed task is the receiver, so its own isDuplicate override decides.
            if (t.isDuplicate(task)) {
                result = t;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true if an EAS folder or content sync task for the account (or any account when
     * null) is running or waiting.
     *
     * @param acct
     */
    public synchronized boolean isEASSyncRunning(Z7Account acct) {
        // With acct null every task is checked; with acct given, tasks without an account are
        // skipped. Tasks still at NONE do not count.
        for (SDTask t : m_allTasks.values()) {
            // Was a specific account passed?
            if (acct != null) {
                Z7Account taskAcct = t.getAccount();

                // If passed account is specified, but the task
                // doesn't have an account then the task doesn't apply
                if (taskAcct == null) {
                    continue;
                }
                // Check if this task applies to the specified account
                else if (acct.getAccountId() != taskAcct.getAccountId()) {
                    continue;
                }
            }
            if ((SDTask.Type.EAS_FOLDER_SYNC == t.getType())
                    || (SDTask.Type.EAS_SYNC_CONTENT == t.getType())) {
                SDTask.Status status = t.getStatus();
                // if sync task is still running
                if ((status == SDTask.Status.RUNNING) || (status == SDTask.Status.WAIT)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Cancel any EAS sync tasks associated with the given acount. */
    public void cancelEASSync(Z7Account acct) {
        // Not synchronized. Iterating ConcurrentHashMap values while cancel removes entries does
        // not throw ConcurrentModificationException.
        for (SDTask t : m_allTasks.values()) {
            // Was a specific account passed?
            if (acct != null) {
                Z7Account taskAcct = t.getAccount();

                // If passed account is specified, but the task
                // doesn't have an account then the task doesn't apply
                if (taskAcct == null) {
                    continue;
                }
                // Check if this task applies to the specified account
                else if (acct.getAccountId() != taskAcct.getAccountId()) {
                    continue;
                }
            }
            if ((SDTask.Type.EAS_FOLDER_SYNC == t.getType())
                    || (SDTask.Type.EAS_SYNC_CONTENT == t.getType())) {
                cancel(t.getToken());
            }
        }
    }

    /** Cancels a EAS Search mail task, return true if found */
    public boolean cancelEASSearchEmail() {
        // Only the first EAS_SEARCH_MAIL task found is canceled.
        for (SDTask t : m_allTasks.values()) {
            if (SDTask.Type.EAS_SEARCH_MAIL == t.getType()) {
                cancel(t.getToken());
                return true;
            }
        }
        return false;
    }

    private String getTokens() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        for (SDTask t : m_allTasks.values()) {
            // This leaves a trailing comma, for example "[500,501,]".
            sb.append(t.getToken()).append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    synchronized void removeTask(SDTask task) {
        Z7Logger.v(TAG, "removing task " + task);
        // Unlike doDone, this neither changes the status nor notifies the listener.
        if (m_allTasks.remove(task.getToken()) == null) {
            Z7Logger.e(TAG, "task not found " + task);
        }
    }

    void timeout(Integer token, Z7Error error) {
        SDTask t = m_allTasks.get(token);
        if (t == null) {
            // if token is not found, try the refId
            SDTask ref = getTaskRef(token);
            if (ref != null) {
                token = Integer.valueOf(ref.getToken());
            }
        }
        // No results are passed, so RESULT_DATA receives the error when one is given.
        taskCallBack(token, error, null);
    }

    /**
     * This creates a dump of all tasks.
     *
     * @return the current list of a task with dump strings
     */
    String dump() {
        String result = "[Failed to dump tasks!]";
        StringBuilder sb = null;

        try {
            Collection<SDTask> allTasks = m_allTasks.values();
            // size is only approximate while other threads change the map.
            int nItems = allTasks.size();
            // Reserves about 80 characters per task plus 40 for the header, so 5 tasks reserve
            // 440.
            sb = new StringBuilder(nItems * 80 + 40);
            sb.append("Scheduler dump:\n");
            sb.append("Approx. # of tasks: ").append(nItems).append('\n');
            for (SDTask task : allTasks) {
                sb.append("  -- ").append(task.toString()).append('\n');
            }

            result = sb.toString();
        }
        catch (Exception e) {
            // Recover to the best of our ability
            result = "[Failed to dump tasks!]";
            try {
                if (sb != null) {
                    sb.append("\nTask dump failed: ").append(e).append('\n');
                    result = sb.toString();
                }
            }
            catch (Exception ignore) {
                // ignored
            }
        }

        return result;
    }
}
