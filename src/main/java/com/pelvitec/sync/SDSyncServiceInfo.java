/*
 * Drives outgoing sync for one account and content type over a transport. scheduleSend and
 * scheduleResend look the account up in the system data cache and return Z7_OK without sending
 * when its status is 4 or the service is paused; otherwise they reach doSend. doSend submits a
 * sync-pending-changes task to the account's task executor and records its token in an
 * ActiveTaskToken. syncDone and syncCanceled clear that token only when the finishing token
 * matches, so a late callback from a replaced task leaves the newer token in place.
 */
package com.pelvitec.sync;

import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.persistence.Z7ClientSyncDataStore;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.endpoint.EndpointInactivityCallback;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.Z7Result;

/**
 * Provides System data implementation of Z7SyncServiceInfo
 */
public class SDSyncServiceInfo extends Z7SyncServiceInfo {

    private final static String TAG = "SDSyncServiceInfo";
    /**
     * Built in the constructor from the handler type, with this instance passed in as owner.
     */
    private final Z7SyncMap mSyncMap;
    private final Z7Account m_account;
    private final SystemDataCache m_systemDataCache;
    private short m_handlerType;
    /**
     * The last force flag given to scheduleSend, read back through isForceSend.
     */
    private boolean m_force = false;
    /**
     * Loaded from the content's data store on a transport NACK and set back to zero by syncDone.
     */
    private int m_retry = 0;
    /**
     * Token of the submitted sync task, or null when none. doSend and the completion callbacks
     * share it, so every access goes through synchronized methods.
     */
    private ActiveTaskToken mActiveSync = new ActiveTaskToken();

    public SDSyncServiceInfo(SystemDataCache systemDataCache, Z7Transport transport, Z7TransportAddress address,
                             Z7Account account, short contentID,
                             Z7TransportDeliveryObserver deliveryObserver,
                             Z7SyncDataStore syncDataStore,
                             Z7SyncMapDataStore syncMapDataStore,
                             short handlerType) {

        // The account id is cast to byte and becomes the local instance id that later cache
        // lookups use. Only its low 8 bits are kept.
        super(transport, address, (byte) account.m_id, new SDSyncServiceContentInfo(contentID), deliveryObserver, syncDataStore, syncMapDataStore);
        m_systemDataCache = systemDataCache;
        m_account = account;
        m_handlerType = handlerType;
        mSyncMap = new Z7SyncMap(m_handlerType, this, true, true);
    }

    @Override
    public Z7SyncMap getSyncMap() {
        return mSyncMap;
    }

    @Override
    public Z7Result scheduleSend(boolean bForce) {
        // Recorded before the pause check, so isForceSend reflects this call even when nothing is
        // sent.
        m_force = bForce;
        Z7Logger.i(TAG, "Z7ClientMailSyncServiceInfo.scheduleSend(), force = " + bForce);

        // The account is fetched from the cache by local instance id, and its current status and
        // pause state decide whether to send.
        Z7Account account = m_systemDataCache.getAccountById(m_localInstanceId);
        // status 4: relogin pending
        if ((account.m_accountStatus == 4) ||
            (account.isServicePaused(getServiceContentInfo().getContentId()))) {
            Z7Logger.i(TAG, "Not sending data, relogin pending or service is paused");
            return Z7Result.Z7_OK;
        }

        doSend(bForce);

        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result scheduleResend(Z7Result reasonCode) {
        Z7Logger.i(TAG, "Z7ClientMailSyncServiceInfo.scheduleResend(), reasonCode = " + reasonCode.getValue());

        Z7Account account = m_systemDataCache.getAccountById(m_localInstanceId);
        // status 4: relogin pending
        if ((account.m_accountStatus == 4) ||
            (account.isServicePaused(getServiceContentInfo().getContentId()))) {
            Z7Logger.i(TAG, "Not sending data, relogin pending or service is paused");
            return Z7Result.Z7_OK;
        }

        // A reason code counts as a transport NACK only when it contains every bit of the NACK
        // code space. Any other reason resends at once without force.
        if ((reasonCode.getValue() & Z7Result.Z7_E_TRANSPORT_NACK_CODE_SPACE.getValue()) == Z7Result.Z7_E_TRANSPORT_NACK_CODE_SPACE.getValue()) {
            Z7ClientSyncDataStore dStore = m_account.getCache().
                    getDataStore((short) m_serviceContentInfo.getContentId());
            m_retry = dStore.getRetries();
            if(m_retry >= 0) {
                Z7Logger.d(TAG, "DO RESEND!!!!!!! After NACK retry:" + m_retry);
                // The delay grows with the square of the retry count. For example, 0 retries gives
                // 10000 and 2 retries give (1 + 4) * 10000 = 50000.
                long mDelay = (1L + m_retry * m_retry) * 10000L;
                Z7Logger.d(TAG, "Waiting " + mDelay + " seconds to retry");
                Z7Logger.w(TAG, "TODO scheduleResend Z7_TASK_NET_TIMEOUT_CHECK");
            }

        } else {
            doSend(false);
        }

        return Z7Result.Z7_OK;
    }

    // Submits a sync of pending changes, or reports activity if a sync is already running.
    public void doSend(boolean force) {
        // Without force, the send is urgent only when the content handler reports pending
        // high-priority changes. A missing handler counts as having none.
        boolean execute_now;
        if (!force) {
            SDSyncContentHandlerImpl handler = (SDSyncContentHandlerImpl) m_account.getSyncContentHandler(m_serviceContentInfo.getContentId());
            execute_now = handler != null && handler.hasPendingHighPriorityChanges();
        } else {
            execute_now = true;
        }
        Integer activeTaskToken = mActiveSync.get();
        // If a task is active and the call is neither forced nor urgent, no task is submitted and
        // the inactivity callback only hears of activity. Otherwise any active task is cancelled
        // first, so one token at a time is tracked.
        if (activeTaskToken != null && !force && !execute_now) {
            EndpointInactivityCallback callback = EndpointInactivityCallback.getInstance();
            if (callback != null) {
                callback.onActivityObserved();
            }
        } else {
            if (activeTaskToken != null) {
                m_account.getServiceContext().getTaskManager().cancel(activeTaskToken);
            }
            // The submitted task gets true when the call was forced or found urgent changes.
            mActiveSync.set(m_account.getServiceContext().getTaskExecutor().
                submitSyncPendingChanges(m_account, this, force || execute_now));
        }
    }

    /**
     * Tells the account this content finished syncing and clears the active token if it matches.
     * The retry count is reset whichever task finished.
     */
    public void syncDone(int token) {
        m_account.syncDone(m_serviceContentInfo.getContentId());
        Integer activeTaskToken = mActiveSync.get();
        if (activeTaskToken != null) {
            if (activeTaskToken.intValue() == token) {
                mActiveSync.reset();
            }
        }
        m_retry = 0;
    }
    /**
     * Clears the active token only when it matches the cancelled task. Unlike syncDone, it leaves
     * the retry count and the account untouched.
     */
    public void syncCanceled(int token) {
        Integer activeTaskToken = mActiveSync.get();
        if (activeTaskToken != null) {
            if (activeTaskToken.intValue() == token) {
                mActiveSync.reset();
            }
        }
    }

    public boolean isForceSend() {
        return m_force;
    }

    @Override
    public void setDestinationAddress(Z7TransportAddress address) {
        m_address = address;
    }

    private static class ActiveTaskToken {
        private Integer taskToken = null;
        public synchronized void set(Integer token) {
            taskToken = token;
        }
        public synchronized Integer get() {
            return taskToken;
        }
        public synchronized void reset() {
            taskToken = null;
        }
    }
}
