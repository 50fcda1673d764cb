package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Base validate account manager to schedule validate account task in EAS transport.
 * <p>
 * Schedule part is controlled by specific manager class, to let caller have the flexible to control Alarm action,
 * create a sub-class from here and implement its doRun() method.
 */
public class ValidateAccountManager extends AlarmTaskManager {

    private static final String TAG = "ValidateAccountManager";

    /**
     * Uses the default validate-account alarm action.
     */
    public ValidateAccountManager(EASAccount acct) {
        super(acct, "com.selnorel.Z7.client.ValidateAccount");
    }

    /**
     * Constructor for ValidateAccountManager. With this constructor, sub-class can define their own
     * alarm action.
     *
     * @param action The action to be used.
     */
    public ValidateAccountManager(EASAccount acct, String action) {
        // Subclasses pass their own action so their alarms stay apart from the default one.
        super(acct, action);
    }

    @Override
    protected void doRun() {
        Z7Logger.i(TAG, "scheduleValidateAccount for account " + mAccountId);
            /**
             *  Schedule ValidateAccountTask with an empty RelayLoginNotificationInfo.
             *  RelayLoginNotificationInfo is used to connect a bunch of tasks in EAS
             *  login process. When a light-weight ValidateAccountTask is scheduled
             *  alone to validate account status, there is no need to make this connection
             *  so here we pass no listener, services or parameters.
             */
        RelayLoginNotificationInfo loginNotificationInfo = new RelayLoginNotificationInfo(null, null, null, false);
        // The task is only submitted here. Its result goes to no login listener, because the info
        // holds none.
        mAccount.getEasEventHandler().scheduleValidateAccount(loginNotificationInfo);
    }
}
