package com.pelvitec.Z7.service.task;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.CoreTaskListener;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

/**
 * Task object that carries a type, an owning account, a status, a token and a set of int-keyed
 * parameters. When the task is finished its {@link CoreTaskListener} (if any) is notified through
 * {@link CoreTaskListener#taskFinished(SDTask, Z7Result)}.
 */
public class SDTask extends IntArrayMap implements Comparable<SDTask> {

    /**
     * Tag passed to Z7Logger for every log line from this class.
     */
    public static final String TAG = "SDTask";

    // Parameter keys
    public static final int AUX = 20000;

    public static final int CONNECTION_MODE = 10012;

    public static final int CONTENT_ID = 10006;

    public static final int COUNTER = 10015;

    public static final int DESTINATION_FOLDER_ID = 10013;

    public static final int EMAIL_FLAG = 10017;

    public static final int EMAIL_IDS = 10016;

    public static final int FOLDER_ID = 10007;

    public static final int ITEM_ID = 10008;

    /** Key for the task result; set to Z7_E_CANCELED when a task is canceled. */
    public static final int RESULT = 10003;

    /** Key for the result data (or the error) of a finished task */
    public static final int RESULT_DATA = 10009;

    /** Key for the task's CoreTaskListener */
    public static final int TASK_LISTENER = 10010;

    // Connection mode bits
    public static final int NO_CONNECTION = 0;
    /**
     * The connection mode is a bit set, so USE_CONNECTION and HIGH_PRIORITY can be combined: a
     * mode of 3 needs a connection and is also high priority.
     */
    public static final int USE_CONNECTION = 1;
    /** Marks the task as high priority */
    public static final int HIGH_PRIORITY = 2;

    /**
     * Tokens are handed out from 500 upward, one per constructed task, so the first task gets 500
     * and the next 501. getNextToken advances this counter under the class lock.
     */
    public static int g_nextToken = 500;
    /**
     * Type priority used when an enum constant gives none. Lower numbers sort first in compareTo,
     * so 100 is the lowest.
     */
    public static final int DEFAULT_PRIORITY = 100;

    /*
     * Description of Task Type
     *
     * Priority 1 - high priority; 100 - low priority
     *
     * Task type that can have more than 1 instance
     * can be run more than once simultaneously those task type
     *
     * Task type that do not have more than 1 instance
     * only a single instance of a task to be executed, if a new task of the same type is created, the
     * new one merges with the old one.
     */

    /**
     * The actual Type of the task.
     */
    public static enum Type {
        /**
         * A constant without arguments gets priority 100, may have many instances and is not
         * persisted. CONTACT_SEARCH(true) is 100, many and not persisted, while PENDING_MOVE(true,
         * true) is also persisted.
         */
        SUBMIT_PENDING(50),
        CHECK_FOR_UPDATES(40),
        SYNC_SEND_PENDING_CHANGES(90, true, false),
        RESOURCE_INFO_REQUEST(50),
        CALENDER_UPDATE_WINDOW,
        ATTACHMENT,
        CONTACT_SEARCH(true),
        GET_AVAILABLE_CONNECTORS(90),
        GET_MIGRATION_INFORMATION,
        LOGIN,
        CONTACT_SEND_ALL,
        FOLDER_VIEW,
        LOGOUT,
        PENDING_FAILURE,
        TIMEOUT,
        SETTING_SYNC,
        REQUEST_RESOURCE_INFO,
        REQUEST_RESOURCE_DATA,
        /**
         * false makes the type single-instance. TaskManager.addTask then drops a new task of this
         * type when a task with the same type and account is already listed.
         */
        CHECK_FOR_UPGRADE(false),
        REFRESH_DATA,
        SEND_UPDATE_PROFILE(90, false, false),

        REGISTER_ENDPOINT,
        LOOKUP_SERVICE,
        ADD_ISP_SERVER,
        SEND_MARKETING_MAIL(false),
        VALIDATE_URL(false),
        ATTACHMENT_DOWNLOAD,
        ATTACHMENT_DOWNLOAD_CHUNK,
        ATTACHMENT_DOWNLOAD_INFO,
        ATTACHMENT_DOWNLOAD_CANCEL,

        ATTACHMENT_UPLOAD_CHUNK,
        ATTACHMENT_UPLOAD_INFO,
        ATTACHMENT_UPLOAD_CANCEL,
        ATTACHMENT_UPLOAD,

        DOWNLOAD_MAIL_BODY,
        SETTING_DISPLAY,

        PENDING_MOVE(true, true),
        PENDING_CHANGE(true, true),
        PENDING_DELETE(true, true),
        PENDING_ADD(true, true),

        PRUNE_DATA(true),
        DOWNLOAD_NEXT_UPGRADE_PIECE(false),

        SCHEDULED_UPGRADE_CHECK,

        HANDLE_CONTACT_CHANGE(true),
        HANDLE_EVENT_CHANGES(true),
        HANDLE_CALENDAR_CHANGES(true),
        HANDLE_MEETING_REQUEST_ACTION(true),
        ROLL_LOGS,
        ACTIVATE_SERVICE(true),
        EXTERNAL_SCHEDULER,

        START_PROCESS_SYNC_DATA,
        NOTIFY_UPLOAD_OBSERVERS_UPLOADED,
        NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED,
        PROCESS_SYNC_ITEM,
        END_PROCESS_SYNC_DATA,

        REMOVE_ACCOUNT_DATA,
        LOG_SYSTEM_INFORMATION,
        CLEAR_ATTACHMENTS_IN_PROGRESS,

        SUBSCRIBE_FEED,
        UNSUBSCRIBE_FEED,
        PRUNE_FEED_ITEMS,
        SEARCH_FEED,
        PING_REGISTER(false),
        PING_UNREGISTER(false),
        LOGOUT_REMOVED_ACCOUNT,

        RUNNABLE_TASK,
        NACK_DETAILS,
        EAS_VALIDATE_ACCOUNT(false),
        EAS_FOLDER_SYNC(false),
        EAS_SYNC_CONTENT(false),
        EAS_DOWNLOAD_POLICIES(false),
        EAS_ACKNOWLEDGE_POLICIES(false),
        EAS_SETTINGS_INIT_SYNC(false),
        EAS_SEND_EMAIL(true),
        EAS_FETCH_ITEM(true),
        EAS_SIMPLE_TASK,
        EAS_CHAINED_TASK,
        // GAL task is not meant to merge, should always add to task queue
        EAS_GAL_TASK,
        EAS_DELAYED_PING_TASK,
        EAS_CLEAR_FOLDERS,
        REPORT_TRANSFER(false),
        PING_SEND_EMAIL_INVITE,

        IAS_POLLING_START(true),
        IAS_POLLING_STOP(true),
        EAS_SEARCH_MAIL(false),
        EAS_PING(false),
        EAS_SETTING_SYNC(false);

        /** Priority of this type */
        public int priority;
        /** Is the type allowed to have many instances */
        boolean isCanHaveMany;

        /** Whether tasks of this type should be persisted */
        boolean shouldPersist;

        private Type() {
            this(DEFAULT_PRIORITY, true, false);
        }

        private Type(boolean isCanHaveMany) {
            this(DEFAULT_PRIORITY, isCanHaveMany, false);
        }

        private Type(boolean isCanHaveMany, boolean shouldPersist) {
            this(DEFAULT_PRIORITY, isCanHaveMany, shouldPersist);
        }

        private Type(int priority) {
            this(priority, true, false);
        }

        private Type(int priotiry, boolean isCanHaveMany, boolean shouldPersist) {
            this.priority = priotiry;
            this.isCanHaveMany = isCanHaveMany;
            this.shouldPersist = shouldPersist;
        }
    }

    public static enum Status {
        /** Task is in the running stages */
        RUNNING,
        /** Task is waiting */
        WAIT,
        /** task is canceled */
        CANCELED,
        /**
         * task is done. It does not matter if the task finished successfully, or it timedout, it is
         * considered done.
         */
        DONE,
        /** task is in its initial state */
        NONE
    }

    /** Current status */
    private Status status;

    /** Current token id */
    private int token;

    /** The type of the task created */
    private final Type m_type;

    /** The second level of priority, used when task priority is the same. */
    private int mSubPriority;

    /** The owning account for this task */
    private Z7Account account;

    /** Optional reference id; when not set the token is used as the reference id. */
    private Integer referenceId;

    /** cached descriptin and its used for useful debuggin purposes */
    private String cachedDescription;

    /** Returns the next task token */
    public static synchronized int getNextToken() {
        // Post-increment returns the current value and then advances it. Because the method is
        // synchronized on the class, two callers never get the same token here.
        return g_nextToken++;
    }

    /** A task is a duplicate if it is equal, or has the same type and the same account */
    public boolean isDuplicate(SDTask anotherTask) {
        // first check if two objects equal
        return equals(anotherTask) ||
        // otherwise compare type and account
                (anotherTask.getType() == getType() && areAccountsEqual(anotherTask));
    }

    /** Check if accounts are equal */
    private boolean areAccountsEqual(SDTask anotherTask) {
        // Two tasks without an account count as the same account. A null account never matches a
        // set one.
        boolean result = true;
        if (this.account == null) {
            // if that acct is not null, they are obviously not equal
            if (anotherTask.account != null)
                result = false;
        }
        else if (anotherTask.account == null) { // if this is not null
            // they have to both not be null to equal
            result = false;
        }
        else if (this.account.getAccountId() != anotherTask.account.getAccountId()) {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // The description is cached. Every setter that changes the status, token or reference id
        // clears it, so the next call rebuilds it.
        if (cachedDescription != null)
            return cachedDescription;
        StringBuffer sb = new StringBuffer(128);
        sb.append("[TASK (type:").append(m_type.name()).append(") T#").append(getToken())
                .append(" STATUS:").append(getStatus()).append("]");
        if (referenceId != null) {
            sb.append(" Ref[").append(referenceId).append("]");
        }
        cachedDescription = sb.toString();
        return cachedDescription;
    }

    /**
     * Constructor of SDTask. The sub priority starts at the priority of the type.
     *
     * @param t the task type
     * @param account the owning account
     */
    public SDTask(Type t, Z7Account account) {
        m_type = t;
        mSubPriority = m_type.priority;
        this.account = account;
        // The status starts as null, so this always logs. It runs before setToken, so the logged
        // description shows T#0 and is then discarded.
        setStatus(Status.NONE);
        // Every new task, a clone included, takes a fresh token from the shared counter.
        setToken(getNextToken());
    }

    /**
     * This sets the connection mode. default is NO_CONNECTION
     */
    public void setConnectionMode(int connection) {
        putInt(CONNECTION_MODE, connection);
    }

    /**
     * Is the connection required
     */
    public boolean connectionRequired() {
        // An unset mode counts as NO_CONNECTION. Only bit 1 is tested, so a mode of 3 also needs a
        // connection.
        return (getInt(CONNECTION_MODE, NO_CONNECTION) & USE_CONNECTION) != 0;
    }

    /** Checks for the high priority bit */
    public boolean isHighPriority() {
        // Only bit 2 is tested, independent of USE_CONNECTION.
        return (getInt(CONNECTION_MODE, NO_CONNECTION) & HIGH_PRIORITY) != 0;
    }

    /** Gets the Type of the task */
    public Type getType() {
        return m_type;
    }

    /** Gets the current task status */
    public Status getStatus() {
        return status;
    }

    /** Sets the status. */
    private void setStatus(Status s) {
        if (s != status) {
            // The message is built before the field changes, so it shows the previous status.
            Z7Logger.d(TAG, "setStatus " + s + " for task " + this);
            this.status = s;
            cachedDescription = null;
        }
    }

    /**
     * Task that was canceled, can be put back if still being managed by {@code TaskManager}. Use
     * with care.
     */
    public void resetStatus() {
        // Moves any status, DONE and CANCELED included, back to NONE. TaskManager calls this on
        // every submit so that a task can be submitted again.
        setStatus(Status.NONE);
    }

    /** Marks the task as canceled. */
    public void cancel() {
        Z7Logger.d(TAG, "cancelling task " + this);
        setStatus(Status.CANCELED);
    }

    /** Indicates that the execution of the task is now completed. */
    public void done() {
        setStatus(Status.DONE);
    }

    /** Returns true if the status is DONE or CANCELED */
    public boolean isFinished() {
        // A task canceled through TaskManager ends as DONE, because doDone runs after cancel.
        return status == Status.DONE || status == Status.CANCELED;
    }

    /** Sets the status to WAIT */
    public void doWait() {
        setStatus(Status.WAIT);
    }

    /** Returns true if the status has been set to Status#WAIT */
    public boolean isWaiting() {
        return status == Status.WAIT;
    }

    /** Returns true if the status has been set to Status#CANCELED */
    public boolean isCanceled() {
        return status == Status.CANCELED;
    }

    /**
     * Gets the Task token, this is a unique identifier for the task return - token
     */
    public int getToken() {
        return token;
    }

    /**
     * Only set it if it is not the sam
     *
     * @param token
     */
    public void setToken(int token) {
        // Changing the token does not rekey TaskManager's map, so a task already listed stays
        // under its old token.
        if (token != this.token) {
            this.token = token;
            cachedDescription = null;
        }
    }

    /** Retrieve the Z7Account object */
    public Z7Account getAccount() {
        return account;
    }

    /** Get the current sub priority */
    public int getSubPriority() {
        return mSubPriority;
    }

    /** Set the sub priority for the current task. */
    public void setSubPriority(int newPriority) {
        mSubPriority = newPriority;
    }

    /** gets the int parameter by the key */
    public int getInt(int key) {
        // Unboxing throws NullPointerException when get returns null. Use getInt(key, default) for
        // optional keys.
        return (Integer) get(key);
    }

    /** puts a key value pair of int into the paramter. */
    public void putInt(int key, int value) {
        put(key, new Integer(value));
    }

    public void setCoreTaskListener(CoreTaskListener l) {
        put(TASK_LISTENER, l);
    }

    public CoreTaskListener getListener() {
        return (CoreTaskListener) get(TASK_LISTENER);
    }

    /** Notifies the listener, if any, that the task has been completed. */
    public void notifyListener(Z7Result errorCode) {
        CoreTaskListener listener = getListener();
        if (listener != null) {
            listener.taskFinished(this, errorCode);
        }
    }

    @Override
    public int compareTo(SDTask task) {
        int result = 1;

        // First compare primary priority
        if (this.m_type.priority == task.m_type.priority) {

            // If same, compare sub priority
            if (this.mSubPriority == task.mSubPriority) {
                // This will ensure we maintain order if all other
                // priority rules pass
                if (this.token != task.token)
                    result = this.token < task.token ? -1 : 1;
                else
                    result = 0;
            }
            else {
                // Within one type priority, the larger sub priority sorts first. Sub priorities
                // 101, 100 and 99 from SyncTaskPriorityTracker therefore sort in that order.
                result = this.mSubPriority >= task.mSubPriority ? -1 : 1;
            }
        }
        else {
            // Across types the smaller number sorts first, so a type of priority 40 comes before
            // one of 90.
            result = this.m_type.priority >= task.m_type.priority ? 1 : -1;
        }

        // Take the lower prority, we go from 1 to 100
        return result;
    }

    public void setReferenceId(int id) {
        // toString prints the reference id, so the cached text is cleared.
        referenceId = id;
        cachedDescription = null;
    }

    public int getReferenceId() {
        // Without an explicit reference id this falls back to the token, so a lookup by reference
        // id also matches a task by its own token.
        return referenceId != null ? referenceId : token;
    }

    /**
     * Returns the connection mode bits (USE_CONNECTION, HIGH_PRIORITY); default is NO_CONNECTION.
     *
     * @return the integer containing all the bits
     */
    public int getConnectionMode() {
        return getInt(CONNECTION_MODE, NO_CONNECTION);
    }

    @Override
    public SDTask clone() {
        // The clone gets a new token and a sub priority reset to the type priority, and the
        // reference id is not carried over. The status and the entries from super.clone(), the
        // listener entry included, are copied.
        SDTask task = new SDTask(m_type, getAccount());
        task.setStatus(this.getStatus());
        task.putAll(super.clone());
        return task;
    }

    /** Indicates whether the task is an upgrade task. */
    public boolean isUpgradeTask() {
        return m_type == Type.CHECK_FOR_UPGRADE || m_type == Type.DOWNLOAD_NEXT_UPGRADE_PIECE
                || m_type == Type.SCHEDULED_UPGRADE_CHECK;
    }

    /**
     * Returns true if the given task is a duplicate of this one and can be merged with it.
     */
    public boolean merge(SDTask task) {
        // Nothing is combined here. A duplicate is only reported, and TaskManager then drops the
        // new task and keeps the listed one with its own parameters and listener.
        return isDuplicate(task);
    }
}
