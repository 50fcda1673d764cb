package com.pelvitec.Z7.common;

import android.os.Bundle;
import com.pelvitec.Z7.common.IZ7ServiceCallback;
import com.pelvitec.Z7.common.Z7CallbackFilter;
import com.pelvitec.Z7.common.provisioning.AvailableConnectorsCallback;
import com.pelvitec.Z7.common.provisioning.MigrationInfoCallback;
import com.pelvitec.Z7.common.resources.ResourceId;

interface IZ7Common {
    void registerCallback(IZ7ServiceCallback cb, in Z7CallbackFilter filter);
    void unregisterCallback(IZ7ServiceCallback cb);
    int addAccount(in Bundle params);
    int submitValidateUrlTask(String url);
    void cancelTask(int taskId);
    void downloadResourceData(in List<ResourceId> resources);
    int getAvailableConnectors(in int[] scopes, AvailableConnectorsCallback cb);
    void getMigrationInfo(String msisdn, String imsi, MigrationInfoCallback cb);
    int checkForUpgrade(boolean isSilent, boolean isForceConnect);
    int upgradeDownload();
    void setLogLevel(int logLevel);
    boolean isNetworkAvailable();
    boolean isMsisdnValidationBlocked();
    boolean retryMsisdnValidation();
    boolean forceMsisdnValidation();
    void setMSISDN(String msisdn);
    String zipLogs(String path);
    boolean isRelayConnected();
    void updateSettings(int accountId, in Map changedSettings);
    void pairWithAccountManager(int accountId, String name, String type);
    void retrieveSettings(int accountId, int context);
    void updateOof(int accountId, boolean enabled, boolean onlyRepliesToContacts, String text);
}
