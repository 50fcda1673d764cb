/*
 * Keeps a long-lived ping request open to the server for the subscribed folders and tunes its
 * heartbeat interval from how each ping ends. The public calls (start/stop,
 * enablePush/disablePush, subscription changes) set mStarted and mPushEnabled and then call run or
 * halt; run builds one PingTask through createPingTask and hands it to the service. The inner
 * listener gets the task's start, finish, failure and cancel callbacks, reads the server status,
 * and then either pings again at once, stops and asks the ping listener for a delayed ping, or
 * stops and asks it to sync folders. The heartbeat grows after expired-interval responses and
 * shrinks after timeouts or dropped connections, using a high water mark, a drop water mark and a
 * short stack of recent drop points.
 */
package com.pelvitec.eas.protocol.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSyncService;
import com.pelvitec.eas.log.Logger;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.EASTaskListener;
import com.pelvitec.eas.task.PingTask;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class PingController extends BasePingController {
    public static final String TAG = "PingController";
    /**
     * Seconds per minute; every heartbeat and delay constant here is in seconds, so
     * PING_MAX_HEARTBEAT is 3540 s.
     */
    private static final int MINUTES = 60;

    /**
     * Converts seconds to milliseconds for delays, and millisecond elapsedRealtime differences
     * back to seconds.
     */
    private static final long MILLISECONDS = 1000L;
    private static final int PING_MAX_HEARTBEAT = 59 * MINUTES;
    /**
     * Lower and upper heartbeat bounds in seconds; the constructor raises the lower one for
     * Hotmail, and status 5 responses move both.
     */
    private int mMinHeartbeat = PING_MIN_HEARTBEAT;
    private int mMaxHeartbeat = PING_MAX_HEARTBEAT;
    /**
     * Heartbeat sent with regular pings; it starts at 900 s (PING_STARTING_HEARTBEAT) and changes
     * only through the increase/decrease logic and status 5 handling.
     */
    private int mPingHeartbeat;
    /**
     * Seconds added on the next successful ping; it stays at 900 until a drop water mark exists.
     */
    private int mHeartbeatIncrement;
    /**
     * Sizes of the drop stack: three entries while starting, then two after the first three
     * heartbeat adjustments.
     */
    private static final int PING_FAIL_SKIP = 2;
    private static final int PING_STARTING_FAIL_SKIP = 3;
    private static final int SINGLE_PING_HEARTBEAT = 2 * MINUTES;
    private static final int PING_HEARTBEAT_INCREMENT = 15 * MINUTES;
    private static final int PING_HEARTBEAT_MIN_INCREMENT = MINUTES/2;
    private static final int PING_REPEAT_DELAY = MINUTES;
    /** Não faz sentido enviar ping antes de 1 minuto */
    private static final int PING_MIN_HEARTBEAT = PING_REPEAT_DELAY;
    /** Long delay before repeating a ping */
    private static final int PING_REPEAT_DELAY_LONG = 15 * MINUTES;
    private static final int INCREASE_TIME_THRESHOLD = 15 * MINUTES;
    /**
     * Heartbeat of the last ping the server answered or that timed out; -1 until then, which
     * status 5 handling treats as having no reference.
     */
    private int mLastValidPingHeartbeat = -1;
    private static final int PING_STARTING_HEARTBEAT = PING_REPEAT_DELAY_LONG;
    // The minimum heartbeat, in seconds, used for Hotmail servers
    private static final int HOTMAIL_PING_MIN_HEARTBEAT = 70;
    /**
     * Largest heartbeat that ended with the interval expiring normally; -1 before any.
     */
    private int mPingHighWaterMark;
    /**
     * Stays at -1 until the drop stack first fills; while it is -1 the increment keeps its full
     * 900 s.
     */
    private int mPingDropWaterMark;
    /**
     * Recent points, in seconds, where pings failed; Integer.MIN_VALUE marks an empty slot.
     */
    private SizedStack mPrevPingDropWaterMarks = new SizedStack(PING_STARTING_FAIL_SKIP);
    /**
     * Status codes read from the ping response and dispatched in taskFinished.
     */
    private static final int PING_STATUS_HEARTBEAT_INTERVAL_EXPIRED = 1;
    private static final int PING_STATUS_FOLDER_CHANGED = 2;
    private static final int PING_STATUS_REQUEST_OMITTED_PARAMS = 3;
    private static final int PING_STATUS_SYNTAX_ERROR = 4;
    private static final int PING_STATUS_HEARTBEAT_OUT_OF_RANGE = 5;
    private static final int PING_STATUS_MAX_FOLDERS = 6;
    private static final int PING_STATUS_FOLDER_SYNC_REQUIRED = 7;
    private static final int PING_STATUS_SERVER_ERROR = 8;

    private PingTask mPingTask;
    private EASTaskListener mTaskListener = new EASTaskListenerImpl();
    private IPingListener mPingListener;
    private int mPreviousPingHeartbeat;
    /**
     * Largest number of folders a ping may carry; lowered by status 6.
     */
    private int mMaxFolders = Integer.MAX_VALUE;
    private static final int MAX_BAD_REQUEST = 3;
    /**
     * Consecutive HTTP Bad Request failures; reset by any response and by any other failure.
     */
    private int mHTTPBadRequestCnt = 0;
    /**
     * Realtime in ms when the current task started, used to measure how long a ping actually
     * lasted.
     */
    private long mElapsedRealtime = -1;
    /**
     * Start of the current watchdog period; moved forward when the watchdog fires too early.
     */
    private long mAlarmRealtime = -1;
    private int mStartingPingCounter;
    private boolean mIsPingStarting;
    /**
     * Successful pings since the last decrease; lets increases continue in 30 s steps after the
     * water marks converge.
     */
    private int mSuccessPingCount = 0;
    private final static int INCREASE_SUCCESS_PINGS_THRESHOLD = 5;

    private Logger mLogger;
    /**
     * Set for a one-off 120 s ping; the adaptive heartbeat is not changed while it is set.
     */
    private boolean mSingleRequest;
    /**
     * When true, the next ping task carries the folder list.
     */
    private boolean mFoldersUpdated;
    private boolean mStarted;
    private boolean mRunning;
    private boolean mPushEnabled;

    public PingController(EasSyncService _service) {
        super(_service);
        // mLogger must be set before resetPingTimeout, which logs through it.
        mLogger = mService.getLogger();
        if (mService.getConnectionInfo().isHotmail()) {
            mMinHeartbeat = HOTMAIL_PING_MIN_HEARTBEAT;
        }
        resetPingTimeout();
    }

    @Override
	public synchronized void resetPingTimeout() {
    	mLogger.d(TAG, "reset ping timeout");
        mPingHeartbeat = PING_STARTING_HEARTBEAT;
        mHeartbeatIncrement = PING_HEARTBEAT_INCREMENT;
        mPreviousPingHeartbeat = -1;
        mPingHighWaterMark = -1;
        mPingDropWaterMark = -1;
        mPrevPingDropWaterMarks.clearAll();
        mStartingPingCounter = 0;
        mIsPingStarting = true;
        mSuccessPingCount = 0;
    }

    @Override
	public void setPingListener(IPingListener _pingListener) {
    	mPingListener = _pingListener;
    }

    @Override
	public IPingListener getPingListener() {
    	return mPingListener;
    }
    
    @Override
	public boolean isStarted() {
    	return mStarted;
    }

    /**
     * PUBLIC EXTERNAL API
     */
    @Override
	public synchronized void start() {
    	if (mStarted) {
    		mLogger.d(TAG, "STARTING PING... Ping already started.");
    		run();
    	} else {
    		mLogger.d(TAG, "STARTING PING...");
    		mStarted = true;
    		run();
    	}
    }

    /**
     * PUBLIC EXTERNAL API
     */
    @Override
	public synchronized void stop() {
    	if (!mStarted) {
    		mLogger.d(TAG, "STOPPING PING... Ping already stopped. Ignored...");
    	} else {
    		mLogger.d(TAG, "STOPPING PING...");
    		mStarted = false;
    		halt();
    	}
    }

    @Override
	public synchronized void enablePush() {
    	if (mPushEnabled) {
    		mLogger.d(TAG, "ENABLE PUSH... already enabled. Ignored...");
    	} else {
    		mPushEnabled = true;
    		if (!mStarted) {
    			mLogger.d(TAG, "ENABLE PUSH... ping not started. Ignored...");
    		} else {
    			mLogger.d(TAG, "ENABLE PUSH...");
    			run();
    		}
    	}
    }

    /**
     * PUBLIC EXTERNAL API
     */
    @Override
	public synchronized void disablePush() {
    	if (!mPushEnabled) {
    		mLogger.d(TAG, "DISABLE PUSH... already disabled. Ignored...");
    	} else {
    		mLogger.d(TAG, "DISABLE PUSH...");
    		mPushEnabled = false;
    		halt();
    	}
    }
    
    @Override
	public synchronized void subscribe(Folder[] folders) {
    	super.subscribe(folders);
    	mFoldersUpdated = true;
    	run();
    }

    @Override
	public synchronized void unsubscribe(Folder[] folders) {
    	halt();
    	super.unsubscribe(folders);
    	mFoldersUpdated = true;
    	run();
    }
    
    @Override
	public synchronized void unsubscribeAll() {
    	// No run follows, so the loop stays stopped until something subscribes again.
    	halt();
    	super.unsubscribeAll();
    }
    
    @Override
	public synchronized boolean refreshSubscribeFolders(Folder[] folders) {
    	mLogger.v(TAG, "refreshSubscribe()");
    	mFoldersUpdated = super.refreshSubscribeFolders(folders);
    	if (getSubscribedFoldersMap().size() == 0) {
    		halt();
    	}
    	return mFoldersUpdated;
    }

    /**
     * PRIVATE
     */
    private void run() {
    	// Runs only when not running, push is enabled, the controller is started and at least one
    	// folder is subscribed.
    	mLogger.v(TAG, "run");
    	if (mRunning) { 
    		mLogger.v(TAG, "run: already running");
    		return;
    	}
    	if (!mPushEnabled) {
    		mLogger.v(TAG, "run: push disabled");
    		return;

    	}
    	if (mStarted && getSubscribedFoldersMap().size() > 0) {
    		mRunning = true;
    		// Forces the heartbeat and folder list to be sent on the first ping of a run.
    		mPreviousPingHeartbeat = -1;
    		mFoldersUpdated = true;
    		// A single ping still in flight carries the run on when it completes.
    		if (mPingTask == null) {
    			ping();
    		}
    	}
    }

    /**
     * PRIVATE
     */
    private void halt() {
    	// The ping listener is notified even when no task was in flight, so it must be set before
    	// any run.
    	mLogger.v(TAG, "halt");
    	if (!mRunning) {
    		mLogger.v(TAG, "halt: not running");
    		return;
    	}
    	mRunning = false;
    	if (mPingTask != null) {
    		mLogger.v(TAG, "halt: canceling pingTask " + mPingTask);
    		mPingTask.cancel();
    		mPingTask = null;
    	} else {
    		mLogger.d(TAG, "mPingTask is NULL. nothing to halt");
    	}
    	mLogger.v(TAG, "halt finished");
    	mPingListener.pingFinishedOrHalted();
    }

    @Override
	public synchronized void restart() {
    	if (!mRunning) {
    		mLogger.v(TAG, "restart: not running");
    		return;
    	}
    	mLogger.d(TAG, "restarting ping");
    	halt();
    	run();
    }

    @Override
	public synchronized void restartFailedPing(long estimatedDelay) {
    	if (!mRunning) {
    		mLogger.v(TAG, "restartFailedPing: not running");
    		return;
    	}
    	if (mPingTask == null) {
    		mLogger.v(TAG, "restartFailedPing: ping finished");
    		return;
    	}
    	long factualElapsedTime = mService.elapsedRealtime() - mAlarmRealtime;
    	// Example: estimatedDelay 960000 but only 900000 ms passed, so the watchdog is re-armed
    	// for 60000 ms and the ping is left alone.
    	if (factualElapsedTime < estimatedDelay) {
    		long restTime = estimatedDelay - factualElapsedTime;
    		mLogger.v(TAG, "restartFailedPing: alarmed too early, resetting alarm; estimatedDelay = " + estimatedDelay + " factualElapsedTime = " + factualElapsedTime + " restTime = " + restTime);
    		mPingListener.pingStarted(restTime);
    		mAlarmRealtime = mService.elapsedRealtime();
    		return;
    	}
    	// Treated as a lost response: the heartbeat is shrunk toward the high water mark before a
    	// new ping starts.
    	halt();
    	mLogger.d(TAG, "restarting failed ping");
    	decreaseHeartbeatInterval(true);
    	run();
    }

    private synchronized PingTask createPingTask() {
    	PingTask _pingTask;
    	mLogger.d(TAG, "PING HEARTBEAT");
    	boolean sendFolders = mFoldersUpdated;
    	// A single request always asks for 120 s; sendHB is true only when this heartbeat differs
    	// from the last one sent.
    	int heartbeat = mSingleRequest ? SINGLE_PING_HEARTBEAT : mPingHeartbeat;
    	boolean sendHB = mPreviousPingHeartbeat != heartbeat;
    	// Parsed as under2007 || (Hotmail && (folders || heartbeat)): older protocol versions
    	// always send both, and Hotmail sends both when either is needed.
    	if (mService.getConnectionInfo().isProtocolVersionUnder2007()
    			|| mService.getConnectionInfo().isHotmail() && (sendFolders || sendHB)) {
    		sendFolders = true;
    		sendHB = true;
    	}
    	if (sendFolders) {
    		Folder[] folders = getSubscribedFolders();
    		// Keeps the first mMaxFolders folders in the order getSubscribedFolders returns them.
    		if (folders.length > mMaxFolders) {
    			Folder[] cutFolders = new Folder[mMaxFolders];
    			System.arraycopy(folders, 0, cutFolders, 0, mMaxFolders);
    			folders = cutFolders;
    		}
    		mLogger.v(TAG, "createPingTask: folders=" + folders + "; heartbeat=" + heartbeat + "; sendHB=" + sendHB );
    		_pingTask = new PingTask(folders, heartbeat, sendHB);
    	} else {
    		mLogger.v(TAG, "createPingTask: heartbeat=" + heartbeat + "; sendHB=" + sendHB );
    		_pingTask = new PingTask(heartbeat, sendHB);
    	}
    	// Remembered so the next ping can omit an unchanged heartbeat.
    	mPreviousPingHeartbeat = heartbeat;
    	_pingTask.setTaskListener(mTaskListener);
    	return _pingTask;
    }

    private void ping(long delay) {
    	// With zero delay the task runs now; mFoldersUpdated is cleared only after the task has
    	// captured the folders.
    	if (delay == 0) {
    		mPingTask = createPingTask();
    		mFoldersUpdated = false;
    		mLogger.v(TAG, "ping: executing pingTask " + mPingTask);
    		mService.executeTask(mPingTask);
    	} else {
    		// A delayed ping first stops the controller (mStarted and mRunning false) and leaves
    		// the later ping to the ping listener.
    		stop();
    		mPingListener.scheduleDelayedPing(delay);
    	}
    }

    private void ping() {
    	ping(0);
    }
    
    private synchronized void repeatPingIfNotSingle(long delay) {
        // Does nothing once halted, so a response arriving after halt does not restart the loop.
        if (mRunning) {
            if (mSingleRequest) {
                // A single request runs once. Its completion clears the flag, and the regular
                // ping loop then carries on.
                mSingleRequest = false;
                ping(delay);
            } else {
            	ping(delay);
            }
        }
    }

    private synchronized void repeatPingIfNotSingle() {
    	repeatPingIfNotSingle(0);
    }

    private synchronized Folder[] findFolders(ArrayList<String> syncList) {
        // The result has the same length and order as syncList.
        Folder[] syncArray = new Folder[syncList.size()];
        for (int i = 0; i < syncArray.length; i++) {
            syncArray[i] = getSubscribedFoldersMap().get(syncList.get(i));
        }
        return syncArray;
    }

    private synchronized void decreaseHeartbeatInterval() {
    	decreaseHeartbeatInterval(false);
    }
    
    private synchronized void decreaseHeartbeatInterval(boolean responseMissed) {
    	logHeartbeat("decreaseHeartbeat(old): ");
		mSuccessPingCount = 0;
    	// At or below the minimum, only the success count and starting counter change.
    	if (mPingHeartbeat > mMinHeartbeat) {
    		int curDropWaterMark = mPingHeartbeat/2;
    		if (responseMissed) {
    			if (mPingHighWaterMark > 0 && mPingHeartbeat > mPingHighWaterMark) {
    				// Example: high water 900, heartbeat 1200, so the candidate drop point is 1050
    				// instead of 600.
    				curDropWaterMark = mPingHighWaterMark + (mPingHeartbeat - mPingHighWaterMark)/2;
    			}
    		} else {
    			// Uses the measured seconds since the task started, capped at the heartbeat that
    			// was requested.
    			curDropWaterMark = (int) ((mService.elapsedRealtime() - mElapsedRealtime)/MILLISECONDS);
    			if (curDropWaterMark > mPingHeartbeat) {
    				curDropWaterMark = mPingHeartbeat;
    			}
    		}
    		mPrevPingDropWaterMarks.push(curDropWaterMark);
    		mLogger.d(TAG, "mPrevPingDropWaterMarks=" + mPrevPingDropWaterMarks.toString());
    		// Needs a full stack of consecutive failures (three while starting, then two);
    		// taskFinished clears the stack on any response.
    		if (mPrevPingDropWaterMarks.isFilled()) {
    			mPingDropWaterMark = mPrevPingDropWaterMarks.max();
    			// Example: drops at 600 and 620 s give a drop mark of 620 and a new heartbeat of
    			// 590, floored at mMinHeartbeat.
    			mPingHeartbeat = mPingDropWaterMark - PING_HEARTBEAT_MIN_INCREMENT;
    			if (mPingHeartbeat < mMinHeartbeat) {
    				mPingHeartbeat = mMinHeartbeat;
    			}
    		}
    	}
    	onHeartbeatOkOrFail();
    	logHeartbeat("decreaseHeartbeat(new): ");
    }

    private synchronized void increaseHeartbeatInterval() {
    	logHeartbeat("increaseHeartbeat(old): ");
    	// Counted before the checks below, so the threshold is exceeded on the sixth success in a
    	// row.
    	mSuccessPingCount++;
    	if (mPingHeartbeat < mMaxHeartbeat) {
    		if (mPingHeartbeat > mPingHighWaterMark) {
    			mPingHighWaterMark = mPingHeartbeat;
    		}
    		// Before any drop mark the full increment applies: 900 goes to 1800, then 2700, then
    		// 3600, which is capped at 3540.
    		if (mPingDropWaterMark != -1) {
    			// Example: high water 1800, heartbeat 1170, so delta is 630, the increment is 315
    			// and the next heartbeat is 1485.
    			int delta = mPingHighWaterMark - mPingHeartbeat;
    			if (delta >= PING_HEARTBEAT_MIN_INCREMENT*2) {
    				mHeartbeatIncrement = delta/2;
    			} else if (delta >= PING_HEARTBEAT_MIN_INCREMENT) {
    				mHeartbeatIncrement = PING_HEARTBEAT_MIN_INCREMENT;
    			/* 
    			 * Após várias 'ping' sessions bem-sucedidas, tenta-se incrementar o heartbeat interval
    			 * em PING_HEARTBEAT_MIN_INCREMENT segundos.
    			 */	
        		} else if (mSuccessPingCount > INCREASE_SUCCESS_PINGS_THRESHOLD && mSuccessPingCount*mPingHeartbeat > INCREASE_TIME_THRESHOLD) {
        			mLogger.d(TAG, "The attempt to increase ping timout. mSuccessPingCount = " + mSuccessPingCount + " Overall success ping approximated time = " + mSuccessPingCount*mPingHeartbeat);
        			mHeartbeatIncrement = PING_HEARTBEAT_MIN_INCREMENT;
    			} else {
    				// delta is never negative here, because the high water mark was just raised to
    				// at least the heartbeat.
    				mHeartbeatIncrement = 0; 
    			}
    		}
    		mPingHeartbeat += mHeartbeatIncrement;
    		if (mPingHeartbeat > mMaxHeartbeat) {
    			mPingHeartbeat = mMaxHeartbeat;
    		}
    	}
    	onHeartbeatOkOrFail();
    	logHeartbeat("increaseHeartbeat(new): ");
    }
    
    private void logHeartbeat(String method) {
    	mLogger.i(TAG, method + "mPingDropWaterMark=" + mPingDropWaterMark + " mPingHighWaterMark=" + mPingHighWaterMark + " mHeartbeatIncrement=" + mHeartbeatIncrement + " mPingHeartbeat=" + mPingHeartbeat);
    }

    /**
     * Counts the first pings; once PING_STARTING_FAIL_SKIP of them have passed,
     * the history of drop water marks is shrunk to PING_FAIL_SKIP entries.
     */
    private synchronized void onHeartbeatOkOrFail() {
		if (mIsPingStarting) {
			mStartingPingCounter++;
			if (mStartingPingCounter == PING_STARTING_FAIL_SKIP) {
				mIsPingStarting = false;
				// Shrinking keeps the two newest entries, because push stores the newest at index
				// 0.
				mPrevPingDropWaterMarks.resize(PING_FAIL_SKIP);
			}
		}
    }

    @Override
	public void scheduleSinglePingRequest() {
    	mLogger.v(TAG, "scheduleSinglePingRequest");
    	if (mPingTask != null) {
    		mPingTask.cancel();
    		mPingTask = null;
    	}
        mSingleRequest = true;
        ping();
    }

    class EASTaskListenerImpl implements EASTaskListener {
        @Override
        public void taskStarted() {
        	mLogger.d(TAG, "start ping");
        	// Watchdog is the heartbeat plus one minute, in ms; a 900 s heartbeat gives 960000 ms.
        	// It is computed from mPingHeartbeat.
        	long watchdogTimeout = mPingHeartbeat * MILLISECONDS + MINUTES * MILLISECONDS;
        	mPingListener.pingStarted(watchdogTimeout);
        	mElapsedRealtime = mService.elapsedRealtime();
        	mLogger.d(TAG, "ping started");
        	mAlarmRealtime = mElapsedRealtime;
        }

        @Override
        public void taskFinished(Object result) {
        	// Cleared first so repeatPingIfNotSingle and run can create the next task.
        	mPingTask = null;
        	mPingListener.pingFinishedOrHalted();
        	mPingListener.pingFinished(result);
        	mLogger.d(TAG, "PING RESPONSE RECEIVED");
        	// Any response ends a run of failures, so drop points only gather from consecutive
        	// failures.
        	mPrevPingDropWaterMarks.clearAll();
        	mHTTPBadRequestCnt = 0;
            PingResult pingResult = (PingResult) result;
            mLogger.i(TAG, "PING RESULT STATUS: " + (pingResult == null ? "NULL" : pingResult.toString()));
            switch(pingResult.getSyncStatus()) {
            
                case PING_STATUS_HEARTBEAT_INTERVAL_EXPIRED:
                	mLastValidPingHeartbeat = mPingHeartbeat;
                    int realInterval = (int) ((mService.elapsedRealtime() - mElapsedRealtime)/MILLISECONDS);
                    // An expiry shorter than the minimum means the server answered early; wait 60
                    // s instead of growing the interval.
                    if (realInterval < mMinHeartbeat) {
                        repeatPingIfNotSingle(PING_REPEAT_DELAY*MILLISECONDS);
                        break;
                    }
                    // A single request used 120 s, not mPingHeartbeat, so its expiry says nothing
                    // about the adaptive interval.
                    if (!mSingleRequest) {
                    	increaseHeartbeatInterval();
                    }
                    repeatPingIfNotSingle();
                    break;

                case PING_STATUS_FOLDER_CHANGED: // 2
                	mLastValidPingHeartbeat = mPingHeartbeat;
                    // With an empty sync list nothing is repeated here, so this task is the last
                    // until another call runs a ping.
                    if (pingResult.getSyncList().size() > 0) {
                        stop();
                        if (mPingListener != null) {
                            mPingListener.sync(findFolders(pingResult.getSyncList()));
                        }
                    }
                    break;
                    
                case PING_STATUS_REQUEST_OMITTED_PARAMS:
                	// The server wanted full parameters, so the next ping resends heartbeat and
                	// folders after 60 s.
                	mPreviousPingHeartbeat = -1; // send the heartbeat interval
                	mFoldersUpdated = true; // send folders
                	repeatPingIfNotSingle(PING_REPEAT_DELAY*MILLISECONDS);
                	break;
                	
                case PING_STATUS_FOLDER_SYNC_REQUIRED: // 7
                	mLastValidPingHeartbeat = mPingHeartbeat;
                	// falls through
                case PING_STATUS_SYNTAX_ERROR: // 4
                    stop();
                    if (mPingListener != null) {
                        mPingListener.syncWithFolderHierarchy(findFolders(pingResult.getSyncList()));
                    }
                    break;

                case PING_STATUS_HEARTBEAT_OUT_OF_RANGE: // 5
                	// With a server limit the heartbeat adopts it as the new min or max; example:
                	// heartbeat 3540 and limit 1800 make 1800 the max.
                	Integer intervalLimit = pingResult.getHeartbeatInterval();
                	if (intervalLimit != null) {
                		if (mPingHeartbeat < intervalLimit) {
                			mMinHeartbeat = intervalLimit;
                		} else if (mPingHeartbeat > intervalLimit) {
                			mMaxHeartbeat = intervalLimit;
                		} else {
                    		// weird
                            repeatPingIfNotSingle(PING_REPEAT_DELAY_LONG*MILLISECONDS);
                            break;
                		}
                    	mPingHeartbeat = intervalLimit;
                	} else {
                		// Without a limit, a heartbeat below the last valid one raises the min by
                		// one second; otherwise the max drops by a minute and the last valid
                		// heartbeat is reused.
                		if (mLastValidPingHeartbeat == -1) {
                			// weird. we better wait
                            repeatPingIfNotSingle(PING_REPEAT_DELAY_LONG*MILLISECONDS);
                            break;
        				} else if (mPingHeartbeat < mLastValidPingHeartbeat) {
        					mMinHeartbeat++;
                			mPingHeartbeat = mMinHeartbeat;
        				} else {
        					mMaxHeartbeat -= MINUTES;
        					if (mMaxHeartbeat < mMinHeartbeat) {
        						mMaxHeartbeat = mMinHeartbeat;
        					}
                			mPingHeartbeat = mLastValidPingHeartbeat;
        				}
                	}
                    repeatPingIfNotSingle();
                    break;
                    
                case PING_STATUS_MAX_FOLDERS: // 6
                	int maxFolders = pingResult.getMaxFolders();
                	// Same limit as before, so resending would fail again; wait 15 minutes
                	// instead.
                	if (mMaxFolders == maxFolders) {
                        repeatPingIfNotSingle(PING_REPEAT_DELAY_LONG*MILLISECONDS);
                        break;
                	}
                	mMaxFolders = maxFolders;
                	mFoldersUpdated = true;
                    repeatPingIfNotSingle();
                	break;

                case PING_STATUS_SERVER_ERROR:
                default:
                    repeatPingIfNotSingle(PING_REPEAT_DELAY_LONG*MILLISECONDS);
                    break;
            }
        }

        @Override
        public void taskFailed(EasException ex) {
        	mPingTask = null;
        	mPingListener.pingFinishedOrHalted();
        	mLogger.w(TAG, "ping failed with exception: " + ex);
        	// Up to three Bad Requests in a row resend heartbeat and folders; the fourth falls
        	// through and resets the counter.
        	if (ex.getCode() == EasException.CODE_HTTP_BAD_REQUEST) { // HTTP Bad Request
        		mHTTPBadRequestCnt++;
        		if (mHTTPBadRequestCnt <= MAX_BAD_REQUEST) {
            		// let's reset boundaries
            		mPreviousPingHeartbeat = -1; // send the heartbeat interval
                	mFoldersUpdated = true; // send folders
            		repeatPingIfNotSingle();
            		return;
            	}
        	}
        	mHTTPBadRequestCnt = 0;
            Throwable cause = ex.getCause();
    		if (cause != null) {
    			// A socket timeout marks the heartbeat as too long: shrink it (except for single
    			// requests) and ping again at once.
    			if (cause instanceof SocketTimeoutException) {
    	            mLastValidPingHeartbeat = mPingHeartbeat;
    				if (!mSingleRequest) {
    					decreaseHeartbeatInterval();
    				}
    	            repeatPingIfNotSingle();
		            return;
    			} else {
			        String message = cause.getMessage();
			        // A dropped connection is found by substrings of the cause message; it shrinks
			        // the heartbeat like a timeout but waits 10 s before the next ping.
			        if (message != null && (message.contains("reset by peer") || message.contains("roken pipe"))) {
        	            mLastValidPingHeartbeat = mPingHeartbeat;
    					if (!mSingleRequest) {
    						decreaseHeartbeatInterval();
    					}
            			repeatPingIfNotSingle(10*MILLISECONDS);
    					return;
    				}
    			}
    		}
        	// Any other failure ends the loop and is passed to the ping listener.
        	stop();
            if (mPingListener != null) {
            	mPingListener.pingFailed(ex);
            }
        }

        @Override
        public void taskCanceled() {
        	mLogger.d(TAG, "cancel ping");
        	// Only clears the task and notifies; no new ping is started from here.
        	mPingTask = null;
            mPingListener.pingFinishedOrHalted();
        	mPingListener.pingCanceled();
        	mLogger.d(TAG, "ping canceled");
        }
    }

    /**
     * Fixed-size int history with the newest value at index 0 and Integer.MIN_VALUE in empty
     * slots.
     */
    class SizedStack {
        private int[] mValues;

        public SizedStack(int size) {
        	// Sizes below 1 are raised to 1 so push always has a slot.
        	mValues = new int[size < 1 ? 1 : size];
        	clearAll();
        }
        
        /**
         * Shrinking keeps the newest entries; growing marks the new slots as empty.
         */
        public void resize(int newSize) {
        	int[] newValues = new int[newSize];
        	System.arraycopy(mValues, 0, newValues, 0, Math.min(newSize, mValues.length));
        	int oldSize = mValues.length;
        	mValues = newValues;
        	if (oldSize < mValues.length) {
            	clear(oldSize);
        	}
        }

        public void push(int n) {
            // Shifts every value one place toward the end, dropping the oldest, before storing n
            // at index 0.
            for (int i = mValues.length - 2; i >= 0; i--) {
                mValues[i + 1] = mValues[i];
            }
            mValues[0] = n;
        }

		public boolean isFilled() {
			// True only when no slot still holds the empty marker.
			for (int item : mValues) {
				if (item == Integer.MIN_VALUE) {
					return false;
				}
			}
			return true;
		}

		public int max() {
			// Returns Integer.MIN_VALUE for an empty array; callers check isFilled first, so empty
			// markers are not mixed into the result.
			int max = Integer.MIN_VALUE;
			if (mValues != null && mValues.length != 0) {
				max = mValues[0];
				for (int i = 1; i < mValues.length; i++) {
					max = Math.max(max, mValues[i]);
				}
			}
			return max;
		}

		public void clearAll() {
			clear(0);
		}

		public void clear(int pos) {
            for (int i = pos; i < mValues.length; i++) {
                mValues[i] = Integer.MIN_VALUE;
            }
		}

		@Override
		public String toString() {
            StringBuilder str = new StringBuilder("[");
            for (int i = 0; i < mValues.length; i++) {
                str.append(mValues[i]);
                if (i != mValues.length - 1) {
                    str.append(", ");
                }
            }
            str.append("]");
            return str.toString();
		}
    }
}
