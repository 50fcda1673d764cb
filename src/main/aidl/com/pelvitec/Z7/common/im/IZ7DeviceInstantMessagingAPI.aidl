package com.pelvitec.Z7.common.im;

import android.os.Bundle;
import com.pelvitec.Z7.common.im.Z7ImPresence;

interface IZ7DeviceInstantMessagingAPI {
    void setIMOperationMode(int accountId, int mode);
    int sendIMPresenceUpdate(int accountId, int presence, String status, boolean isLogin);
    void sendInstantMessage(int accountId, String toUserId, String message);
    void resetIMUnreadMessageCount(int accountId, String userId);
    int getIMOperationMode(int accountId);
    int getGatewayStatus(int accountId);
    Z7ImPresence getUserPresence(int accountId);
    boolean getSaveThreadFlag(int accountId, String userId);
    void setSaveThreadFlag(int accountId, String userId, boolean saveFlag);
    void modifyRosterEntry(int accountId, String userId, String actionString);
    void endChat(String userId);
    void setLoginInfo(int accountId, boolean isAutoLogin, boolean isSavePassword, String password, boolean usedSavedPassword, boolean isInvisibleSingin);
    void setAvatar(int accountId, String userId, in byte[] ba);
    void setUIStateActive(boolean isActive);
    void setActiveChat(int accountId, String contactAddress, boolean isActive);
    void pingInviteBuddy(int accountId, int inviteMode, String inviteInfo, String invitorName, String contactDisplayName, long nativeContactId, String userId, String phoneList, String emailList, String inviteMessage);
    void setAccountParameters(in Bundle bundle);
}
