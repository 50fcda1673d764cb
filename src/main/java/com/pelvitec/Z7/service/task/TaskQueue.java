/*
 * Runs each submitted task through a chain of messages on one Handler, so every step happens on
 * the given looper's thread. submit posts WHAT_PROCESS_PENDING. processPending then takes one of
 * three routes: it marks the task ready at once, hands it to its account's endpoint state to be
 * posted back when that endpoint is online, or gives it to the ConnectedHandler. A ready task
 * arrives as WHAT_PROCESS_TASK, which sends the task's own pendingMessage.
 */
package com.pelvitec.Z7.service.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.service.WakelockHandlerCallback;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectedHandler;

public class TaskQueue implements Handler.Callback  {
    
    private static final String TAG = "TaskQueue";
    
    final static public int WHAT_PROCESS_PENDING = 2;
    final static public int WHAT_RUN_WHEN_ENDPOINT_CONNECTED = 3;
    final static public int WHAT_PROCESS_TASK = 5;
    final static public int WHAT_TASK_CANCELLED = 6;

    private final ConnectedHandler m_connected;
    private Handler m_handler;

    public TaskQueue(Looper looper, Z7Service.WakelockOwner parent, ConnectedHandler connected) {
        m_connected = connected;
        // Messages are dispatched to a WakelockHandlerCallback built from the parent and this
        // queue, not to this queue directly.
        m_handler = new Handler(looper, new WakelockHandlerCallback(parent, this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        Z7Logger.v(TAG, "handleMessage " + msg.what);
        Task task = (Task)msg.obj;
        // A message without a Task in obj is logged with its arg1 and reported as not handled.
        if (task == null) {
            Z7Logger.w(TAG, "handleMessage: task missing with id " + msg.arg1);
        } else { 
            switch(msg.what) {
            case WHAT_PROCESS_PENDING:
                processPending(task);
                ret = true;
                break;
            case WHAT_RUN_WHEN_ENDPOINT_CONNECTED:
                processEndpointConnected(task);
                ret = true;
                break;
            case WHAT_PROCESS_TASK:
                process(task);
                ret = true;
                break;
            // Any other code, WHAT_TASK_CANCELLED included, leaves ret false.
            default:
                Z7Logger.i(TAG, "handleMessage.done.");
            }
        }
        return ret;
    }
    
    private void processPending(Task task) {
        // If a task needs a connection and has an account, it waits for that account's endpoint;
        // without an account it waits on the shared ConnectedHandler.
        if (!task.connectionRequired) {
            getReadyToProcessMessage(task).sendToTarget();
        } else {
            if (task.account != null) {
                putToAccountConnectionQueue(task);
            } else {
                processEndpointConnected(task);
            }
        }
    }

    private void putToAccountConnectionQueue(Task task) {
        // The posted-back message carries the same task and comes back in as
        // WHAT_RUN_WHEN_ENDPOINT_CONNECTED.
        task.account.getEndpointState().runWhenOnline(
                Message.obtain(m_handler, TaskQueue.WHAT_RUN_WHEN_ENDPOINT_CONNECTED, task),
                task.highPriority);
    }

    private void processEndpointConnected(Task task) {
        m_connected.runConnected(
                getReadyToProcessMessage(task),
                task.highPriority);
    }

    private Message getReadyToProcessMessage(Task task) {
        return Message.obtain(m_handler, WHAT_PROCESS_TASK, task);
    }
    
    private void process(Task task) {
        // The task's message goes to its own target, which does the real work.
        task.pendingMessage.sendToTarget();
    }

    public void submit(Task task, long delay) {
        Message taskMessage = Message.obtain(m_handler, TaskQueue.WHAT_PROCESS_PENDING, task);
        // A delay of zero sends at once; any other delay is given in milliseconds.
        if (delay == 0) {
            taskMessage.sendToTarget();
        } else {
            m_handler.sendMessageDelayed(taskMessage, delay);
        }
    }

    public static class Task {
        public final Z7Account account;
        public final boolean connectionRequired;
        /**
         * Not final, so it is read only when the task is handed to runWhenOnline or runConnected.
         */
        public boolean highPriority;
        private final Message pendingMessage;

        public Task(Z7Account account, boolean connectionRequired, boolean highPriority, Message pendingMessage) {
            this.account = account;
            this.connectionRequired = connectionRequired;
            this.highPriority = highPriority;
            this.pendingMessage = pendingMessage;
        }
    }
}
