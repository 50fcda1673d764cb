package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class monitors the priority of a variable size set of sync tasks.
 */
public class SyncTaskPriorityTracker {

    private static final String TAG = "SyncPriority";
    // SYNC task will have prioirity between 1 - 100, 100 is the lowest priority defined in SDTask as DEFAULT_PRIORITY
    private static final int DEFAULT_PRIORITY = 101;

    /** This counter tracks the number of spawned sync tasks */
    private int mSyncTaskCtr = 0;

    /** The next priority to assign */
    private int mNextPriority = DEFAULT_PRIORITY;

    /** Queue of sync tasks */
    private ArrayBlockingQueue<SDTask> mQueue = new ArrayBlockingQueue<SDTask>(500);

    /** Retrieve the next priority value to assign to a sync task. */
    public synchronized int getNextPriority() {
        // Starts at 101 and drops by one per incrementTaskCount, so after three increments it
        // returns 98.
        return mNextPriority;
    }

    /** Used to track the number of sync tasks in process. */
    public synchronized void incrementTaskCount() {
        mSyncTaskCtr++;
        mNextPriority--;
    }

    public synchronized void addTask(SDTask task) {
        // add throws IllegalStateException once 500 tasks are queued.
        mQueue.add(task);
    }

    /** Takes the next queued task, or returns null if the queue is empty. */
    public synchronized SDTask takeTask(){
    	SDTask task = null;
    	try{
    		// Both calls run under this object's lock, which every access to the queue also holds.
    		// A non-null peek therefore means take returns at once instead of blocking.
    		if (mQueue.peek() != null)
    			task = mQueue.take();
    	}catch(InterruptedException e){
    		Z7Logger.e(TAG, "Error Retrieving task.");
    	}
    	
    	return task;
    }

    /** Used to track the number of sync tasks in process. */
    public synchronized void decrementTaskCount(){
        // Reaching zero or going below it resets both the counter and the priority to 101.
        mSyncTaskCtr--;

        // if last one then reset priority count
        if(mSyncTaskCtr <= 0)
            reset();
    }

    private synchronized void reset(){
    	mSyncTaskCtr = 0;
    	mNextPriority = DEFAULT_PRIORITY;
    }
}
