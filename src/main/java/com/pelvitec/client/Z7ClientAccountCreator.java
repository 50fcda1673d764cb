/*
 * Provisions an account asynchronously. The constructor saves the login extras, starts a
 * background thread that asks the task executor for available connectors, and starts a 60-second
 * timer. taskFinished receives the connector result. On success with a non-empty list it picks a
 * connector through getLoginConnector, then on another thread builds a temporary account and calls
 * doLogin with this object as ResponseListener. Every failure path, the account-created callbacks
 * and the timer expiry set the complete flag, which callers poll through isComplete. Subclasses
 * can hook setAccountId, addLoginParams and getLoginConnector.
 */
package com.pelvitec.client;

import android.os.Bundle;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.shared.ResponseListener;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Utility class for provisioning an account
 */
public class Z7ClientAccountCreator implements CoreTaskListener, ResponseListener {

    /**
     * Static, so each constructor call replaces the tag used by every instance.
     */
    private static String TAG = "Z7ClientAccountCreator";
    protected SystemContext mSysCtx;
    protected ClientContext mClientCtx;

    private static final int GET_CONNECTORS = 4;
    /**
     * 60 seconds in milliseconds; once it elapses, the timer marks creation complete whatever
     * stage it has reached.
     */
    private static final long TIME_OUT = 60 * 1000;

    public static final int DO_LOGIN = 6;

    protected IntArrayMap mLoginParams;

    private List<Integer> mScope;
    /**
     * Volatile because the timer thread and the report methods write it without holding the object
     * lock.
     */
    private volatile boolean complete;
    private Timer mTimer;

    public Z7ClientAccountCreator(SystemContext sysCtx, ClientContext clientCtx, List<Integer> scope,
            String tag, IntArrayMap extras) {
        mSysCtx = sysCtx;
        mClientCtx = clientCtx;
        mScope = scope;
        TAG = tag;

        startCreation(extras);
    }

    public synchronized void startCreation(IntArrayMap extras) {
        mLoginParams = extras;

        startAccountCreation();
        startTimer();
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized void resetTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

    }

    public synchronized void startTimer() {
        // The earlier timer is cancelled so only one timeout is pending at a time.
        if (mTimer != null) {
            resetTimer();
        }

        // The local copy lets the timeout task cancel its own Timer even after mTimer has been
        // replaced or cleared.
        final Timer timer = new Timer();
        mTimer = timer;
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                complete = true;
                timer.cancel();
            }
        }, TIME_OUT);
    }

    private void startAccountCreation() {
        execute(GET_CONNECTORS, null);
    }

    /**
     * Each call runs on a new thread and returns at once. States other than GET_CONNECTORS and
     * DO_LOGIN do nothing. For DO_LOGIN, obj must be an IntArrayMap.
     */
    public void execute(final int state, final Object obj) {

        new Thread() {
            @Override
            public void run() {
                switch (state) {
                case GET_CONNECTORS:
                    getConnectors(mScope);
                    break;
                case DO_LOGIN:
                    doAccountLogin((IntArrayMap)obj);
                    break;
                }
            }
        }.start();
    }

    private void getConnectors(List<Integer> scope)
    {
   	    SDTask task = new SDTask(SDTask.Type.GET_AVAILABLE_CONNECTORS, null);
   	    task.setCoreTaskListener(this);
   	    task.setConnectionMode(3);
        mClientCtx.getTaskExecutor().getAvailableConnectors(task, true, scope);
    }

    private void doAccountLogin(IntArrayMap connector) {
        Bundle params = new Bundle();
        // The connector's value at key 11 becomes the "_connector" login parameter. Username and
        // password from mLoginParams are added to the same Bundle.
        params.putString("_connector", connector.getString(11));
        addLoginParams(params);

        // Set up the Persistence manager for a login. We need an account
        // structure
        Z7Account tmpAccount = mClientCtx.createAccount(-1);
        tmpAccount.m_accountManagerType = null;
        tmpAccount.setLoginParameters(params);

        // The login extras are also merged into the connector map, since doLogin receives that map
        // rather than the Bundle.
        addLoginParams(connector);
        setAccountId(tmpAccount);
        connector.put(89, true);
        // The id is read after setAccountId, so a subclass override decides which account id
        // travels in the connector.
        connector.put(54, tmpAccount.m_id);
        mClientCtx.getProvisioningContentHandler().doLogin(connector, tmpAccount, this);
    }

    protected void setAccountId(Z7Account tmpAccount) {

    }

    protected void addLoginParams(Bundle params) {
        if (mLoginParams != null) {
            params.putString("username", mLoginParams.getString(20));
            params.putString("password", mLoginParams.getString(15));
        }
    }

    protected void addLoginParams(IntArrayMap connector) {
        if (mLoginParams != null) {
            connector.putAll(mLoginParams);
        }

    }

    protected IntArrayMap getLoginConnector(List connList) {
        // By default the first connector is chosen. taskFinished only calls this with a non-empty
        // list, so get(0) is in range, and the element must be an IntArrayMap.
        return new IntArrayMap((IntArrayMap) connList.get(0));
    }

    @Override
    public void taskFinished(SDTask task, Z7Result res) {

        SDTask.Type type = task.getType();
        // Only a Z7Error in the task result is kept as the error to report; anything else becomes
        // null.
        Object resData = task.get(SDTask.RESULT_DATA);

        if (resData != null && resData instanceof Z7Error) {
            resData = (Z7Error) resData;
        } else {
            resData = null;
        }

        // Results of other task types are ignored.
        if (type == SDTask.Type.GET_AVAILABLE_CONNECTORS) {

            if (Z7Result.Z7_SUCCEEDED(res)) {
                Z7Logger.v(TAG, "Get Connectors Done.");

                List connList = task.getIntArrayMap(SDTask.RESULT_DATA).getList(36);
                if (connList != null && connList.size() > 0) {
                    final IntArrayMap connector = getLoginConnector(connList);
                    if (connector != null) {
                        execute(DO_LOGIN, connector);
                        // Returning here skips the error report, because the login continues on
                        // its own thread.
                        return;
                    } else {
                        resData = new Z7Error(Z7ErrorCode.Z7_ERR_NO_AVAILABLE_CONNECTORS);
                    }
                } else {
                    resData = new Z7Error(Z7ErrorCode.Z7_ERR_NO_AVAILABLE_CONNECTORS);
                }
            }
            // Reached when the task failed, with its Z7Error or null, or when the connector list
            // is missing or empty.
            reportGetConnectorsError((Z7Error)resData);
        }

    }

    @Override
    public void proceed(int id, boolean proceed) {
        Z7Logger.d(TAG, "ResponseListener id:" + id + " proceed:" + proceed);
        switch (id) {
        // Ids 4 and 7 end creation as a login failure whatever the proceed flag says; other ids
        // are only logged.
        case 4:
        case 7:
            reportLoginError(null);
            break;
        }
    }

    /**
     * Marks the creation as complete after getting the connectors failed
     * 
     * @param err A Z7Error describing the error. This may be null.
     */
    public void reportGetConnectorsError(Z7Error err) {
        complete = true;
        resetTimer();
    }

    /**
     * Marks the creation as complete after the login failed
     * 
     * @param err A Z7Error describing the error. This may be null.
     */
    public void reportLoginError(Z7Error err) {
        complete = true;
        resetTimer();
    }

    /**
     * Marks the creation as complete once the account was created
     */
    public void accountCreated() {
        complete = true;
        resetTimer();
    }

    /**
     * Marks the creation as complete once the account was created
     */
    public void accountCreated(int id) {
        // Delegates to accountCreated(), so overriding the no-argument version covers both calls.
        accountCreated();
    }

}
