/*
 * Serves the instant-messaging calls of a binder interface. For each call it checks the calling
 * client and account, finds that account's IM service in the client context, and then either asks
 * the service directly or queues a task on its task processor. Most methods reach the service
 * through getService, which asserts the client id and account ownership before the lookup. endChat
 * and setAvatar make those assertions themselves and work through the content resolver, while
 * setUIStateActive reaches each IM account's service through the system data cache. Sending
 * messages and changing presence, mode and roster are queued as tasks, while operation mode,
 * gateway status and presence are read from the service at once.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.im.IZ7DeviceInstantMessagingAPI;
import com.pelvitec.Z7.common.im.Z7ImPresence;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.AccountDataCache;
import com.pelvitec.Z7.service.persistence.SystemDataCache;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.ClientContextManager;
import com.pelvitec.client.SystemContext;
import com.pelvitec.im.Z7IMConstants;
import com.pelvitec.im.Z7IMOperationModeChangeRequest;

import java.util.ArrayList;

public class Z7DeviceInstanceMessagingAdapter extends IZ7DeviceInstantMessagingAPI.Stub {
    public static final String TAG = "Z7DeviceInstanceMessagingAdapter";
    private final SystemContext m_context;
    private final ClientContextManager m_clientContextManager;
    private final Z7Service m_service;
    private final ClientConfigurationManager mClientConfigurationManager;
    
    public Z7DeviceInstanceMessagingAdapter(SystemContext client, ClientContextManager clientContextManager, Z7Service context,
                    ClientConfigurationManager clientConfigurationManager) {
        m_context = client;
        m_clientContextManager = clientContextManager;
        m_service = context;
        mClientConfigurationManager = clientConfigurationManager;
    }
    
    /**
     * Resolves the calling client's context from the client id taken from the binder; the validity
     * assertion runs before the lookup.
     */
    private ClientContext getClientContext() {
        mClientConfigurationManager.assertHasValidClientId();
        
        return m_clientContextManager.getClientContext(mClientConfigurationManager.getClientIdFromBinder());
    }
    
    /**
     * Shared entry for account-scoped calls: it resolves the client context, asserts the caller
     * owns the account, then asks the context for that account's IM content service and casts it.
     * Several callers check the result for null before use.
     */
    private Z7ClientInstantMessagingService getService(int account) throws RemoteException {
        ClientContext clientContext = getClientContext();
        mClientConfigurationManager.assertCallerOwnsAccount(account);
        
        return (Z7ClientInstantMessagingService) clientContext.getService(account, Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
    }

    @Override
    public void setIMOperationMode(final int accountId, int mode) throws RemoteException {
        Utils.logIpc(TAG, "setIMOperationMode accountId=" + accountId + " mode=" + Z7IMConstants.getModeText(mode));
        
        Z7ClientInstantMessagingService service = getService(accountId);
        // A missing service is only logged, so the mode change is dropped rather than kept for
        // later.
        if (service == null) {
            Z7Logger.e(TAG, "service not yet up. " + accountId);
        } else {
            // The mode is wrapped in a request object and handed to the task processor under the
            // change-operation-mode task type instead of being set on the service here.
            Z7IMOperationModeChangeRequest omRequest = new Z7IMOperationModeChangeRequest();
            omRequest.setOperationMode(mode);
            service.getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_SEND_CHANGE_OPERATION_MODE, omRequest);
        }
    }
    
    @Override
    public int sendIMPresenceUpdate(int accountId, int presence, String status, boolean isLogin)
                    throws RemoteException {
        Utils.logIpc(TAG, "sendIMPresenceUpdateAfterLogin for account " + accountId + " status:" + status
                        + " presence:" + presence + " isLogin:" + isLogin);
        
        // The same presence and status values fill both pairs of constructor arguments.
        Z7ImPresence imPresence = new Z7ImPresence(presence, status, presence, status, isLogin);
        // Returns the int that the task processor gives back when the presence task is added.
        return getService(accountId).getTaskProcessor().addLocalAsyncTask(
            Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_UPDATE_PRESENCE, imPresence);
    }

    @Override
    public void sendInstantMessage(final int accountId, String toUserId, String message) throws RemoteException {
        Utils.logIpc(TAG, "sendInstantMessage for account " + accountId);

        // Only the body and recipient are set on the message before it is queued under the
        // send-message task type.
        Z7InstantMessage m = new Z7InstantMessage();
        m.setBody(message);
        m.setToUserId(toUserId);
        getService(accountId).getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_SEND_MESSAGE, m);
    }
    
    @Override
    public void resetIMUnreadMessageCount(int accountId, String userId) throws RemoteException {
        Utils.logIpc(TAG, "resetIMUnreadMessageCount, accountId=" + accountId + ", userId=" + userId);
        
        getService(accountId).resetUnreadMessageCount(userId);
    }

    @Override
    public int getIMOperationMode(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "getIMOperationMode for account " + accountId);
        return getService(accountId).getOperationMode();
    }

    @Override
    public int getGatewayStatus(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "getGatewayStatus for account " + accountId);
        // The gateway status is held as an object on the service; getImContantsValue turns it into
        // the int this interface returns.
        return getService(accountId).getGatewayStatus().getImContantsValue();
    }

    @Override
    public Z7ImPresence getUserPresence(int accountId) throws RemoteException {
        Utils.logIpc(TAG, "getUserPresence for account " + accountId);

        // Stays null unless every step below succeeds: the system data cache exists, the account
        // is in it, and its IM service is present. Any gap is logged and null is returned.
        Z7ImPresence presence = null;

        ClientContext clientContext = getClientContext();
        if (clientContext.getSystemDataCache() == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            Z7Account account = clientContext.getSystemDataCache().getAccountById(accountId);
            if (account == null) {
                Z7Logger.e(TAG, "Account not yet initialized.");
            } else {
                Z7ClientInstantMessagingService service = getService(accountId);
                if (service == null) {
                    Z7Logger.e(TAG, "Service not yet initialized.");
                } else {
                    presence = service.getPresence();
                    if (presence != null)
                        Z7Logger.i(TAG, " return " + presence.getStatus());
                }
            }
        }

        return presence;
    }

    @Override
    public boolean getSaveThreadFlag(int accountId, String userId) throws RemoteException {
        Utils.logIpc(TAG, "getSaveThreadFlag accountId:" + accountId + " userId:" + userId);

        return getService(accountId).getSaveThreadFlag(userId);
    }

    @Override
    public void setSaveThreadFlag(int accountId, String userId, boolean saveFlag) throws RemoteException {
        Utils.logIpc(TAG, "setSaveThreadFlag accountId:" + accountId + " userId:" + userId + " flag:"
                + saveFlag);

        getService(accountId).setSaveThreadFlag(userId, saveFlag);
    }

    @Override
    public void modifyRosterEntry(int accountId, String userId, String actionString) throws RemoteException {
        // valueOf needs the exact enum constant name. An unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, before anything is
        // logged or looked up.
        ImServiceConstants.ImRosterModifyAction action = ImServiceConstants.ImRosterModifyAction.valueOf(actionString);

        Utils.logIpc(TAG, "modifyRosterEntry " + action + ", " + userId);

        Z7ClientInstantMessagingService service = getService(accountId);

        Z7ClientRosterEntry rosterEntry = service.getRosterEntry(userId, false);
        // When the lookup returns null, a new entry holding only the user id is used, so every
        // action below works on a non-null entry.
        if (rosterEntry == null) {
            rosterEntry = new Z7ClientRosterEntry();
            rosterEntry.setUserId(userId);
        }

        switch (action) {
            // Approving sets from-status to 1 and moves to-status to 3 unless it is already 1. For
            // example, an entry with to-status 1 keeps 1, and one with 0 becomes 3.
            case IM_ROSTER_APPROVE_SUBSCRIPTION:
                rosterEntry.setFromSubscriptionStatus(1);
                if (rosterEntry.getToSubscriptionStatus() != 1)
                    rosterEntry.setToSubscriptionStatus(3);
                break;
            case IM_ROSTER_DECLINE_SUBSCRIPTION:
                rosterEntry.setFromSubscriptionStatus(0);
                break;
            case IM_ROSTER_REQUEST_SUBSCRIPTION:
                rosterEntry.clearFromSubscriptionStatus();
                rosterEntry.setToSubscriptionStatus(3);
                break;
            case IM_ROSTER_BLOCK:
                // The from-status held before blocking is saved in the pre-from field so that
                // IM_ROSTER_UNBLOCK can restore it. Blocking twice in a row saves 2, because the
                // second call reads the status the first one set.
                rosterEntry.setPreFromSubscriptionStatus(rosterEntry.getFromSubscriptionStatus());
                rosterEntry.setFromSubscriptionStatus(2);
                rosterEntry.clearToSubscriptionStatus();
                break;
            case IM_ROSTER_UNBLOCK:
                rosterEntry.setFromSubscriptionStatus(rosterEntry.getPreFromSubscriptionStatus());
                break;
            // Removal clears the from-status and flags the entry as a delete request instead of
            // deleting anything here.
            case IM_ROSTER_REMOVE_CONTACT:
                rosterEntry.clearFromSubscriptionStatus();
                rosterEntry.setDeleteRequest(true);
                break;
        }

        // The operation carries both the action and the adjusted entry as the payload of the
        // modify-roster task.
        Z7IMModifyRosterEntryOperation operation = new Z7IMModifyRosterEntryOperation(action, rosterEntry);
        service.getTaskProcessor().addLocalAsyncTask(Z7ClientInstantMessagingService.Z7ClientIMTaskType.Z7_TASK_IM_MODIFY_ROSTER_ENTRY,
                        operation);
    }
    
    @Override
    public void endChat(String userId) throws RemoteException {
        Utils.logIpc(TAG, "endChat userId:" + userId);
        
        // endChat receives no account id, so only the client check can run here. Ownership is
        // asserted once the account is read from the matched contact row.
        mClientConfigurationManager.assertHasValidClientId();
        Cursor c = m_service.getContentResolver().query(Z7ImContent.Contacts.CONTENT_URI_CHAT_CONTACTS, 
                new String[] { "_id", "account" }, 
                "username=?", new String[]{userId}, null); 

        try {
            // Only the first matching contact row is handled. The projection order makes column 0
            // the chat row id and column 1 the account id.
            if (c != null && c.moveToFirst()) {
                int accountId = c.getInt(1);
                mClientConfigurationManager.assertCallerOwnsAccount(accountId);
                
                Z7Logger.d(TAG, "deleting messages of user " + userId + " account " + accountId);
                    
                // Messages for the contact are deleted before the chat row, and their count is
                // only logged.
                int d = m_service.getContentResolver().delete(Z7ImContent.Messages.getContentUriByContact(accountId, userId), null, null);
                Z7Logger.v(TAG, "endChat removed messages:" + d);

                int count = m_service.getContentResolver().delete(ContentUris.withAppendedId(Z7ImContent.Chats.CONTENT_URI, c.getLong(0)), null, null);
                // The chat-removed broadcast goes out only when deleting the chat row removed at
                // least one row. It carries the account id, with the user id under the email
                // extra.
                if (count > 0) {
                    Intent intent = new Intent("com.selnorel.Z7.CHAT_REMOVED"); 
                    intent.putExtra("account_id", accountId);
                    intent.putExtra("email", userId);

                    getClientContext().getEventBroadcaster().broadcastEvent(intent, getClientContext().getClientId());
                }
            }
        } finally {
            // Closes the cursor on every path, including when a step above throws.
            if (c != null) c.close();
        }
    }

    @Override
    public void setLoginInfo(final int accountId, boolean isAutoLogin, boolean isSavePassword,
                    String password, boolean usedSavedPassword, boolean isInvisibleSingin)
                    throws RemoteException {
        Utils.logIpc(TAG, "setLoginInfo accountId:" + accountId + " autoLogin:" + isAutoLogin
                        + " savePwd:" + isSavePassword);

        final Z7ClientInstantMessagingService service = getService(accountId);
        Z7Account account = service.getAccount();
        
        // A connection reset is requested only when the caller supplies a new password and the
        // account's logo id starts with one of two prefixes. A saved-password login never resets.
        boolean isResetConnection = (!usedSavedPassword && 
                        (account.m_logoId.startsWith("msn") || account.m_logoId.startsWith("hotmail")));
        if (isResetConnection) {
            Z7Logger.d(TAG, "set isResetConnection to true to make server disconnect the old connection");
        }
        
        final Z7IMLoginInfo loginInfo = new Z7IMLoginInfo();
        loginInfo.setSavePasswordFlag(isSavePassword);
        loginInfo.setAutoLoginFlag(isAutoLogin);
        loginInfo.setInvisibleSingin(isInvisibleSingin);
        // With usedSavedPassword set, the password argument is ignored and the stored encrypted
        // value is decrypted through the account's service context. If no stored row is found,
        // decryptPassword receives an empty string.
        if (usedSavedPassword) {
            loginInfo.setPassword(account.getServiceContext().decryptPassword(getSavedPassword(accountId)));
        } else {
            loginInfo.setPassword(password);
        }
        
        // Final copy so the anonymous Runnable below can capture it.
        final boolean resetConnection = isResetConnection;
        
        // The login-info update on the service runs inside ClientConfigurationManager.runAsSelf
        // rather than directly in this binder call.
        ClientConfigurationManager.runAsSelf(new Runnable() {
            @Override
            public void run() {
                service.setLoginInfo(loginInfo, resetConnection);
            }
        });
    }
    
    /**
     * Reads the encrypted password column from the account's row with scope 5. It returns an empty
     * string when the query gives no cursor or no row.
     */
    private String getSavedPassword(int accountId) {
        String encryptedPassword = "";
        
        Cursor c = m_service.getContentResolver().query(Z7Content.Accounts.CONTENT_URI, 
                new String[] { "password" }, 
                "account_id=" + accountId + " AND scope=5", 
                null, null);
        
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    encryptedPassword = c.getString(0);
                } else {
                    Z7Logger.w(TAG, "Failed to get the account data");
                }
            } finally {
                c.close();
            }
        }
        
        return encryptedPassword;
    }

    @Override
    public void setAvatar(int accountId, String userId, byte[] ba) throws RemoteException {
        Utils.logIpc(TAG, "setAvatar serviceId=" + accountId + " userId=" + userId);

        // Both checks come before the insert. The avatar bytes go straight into the avatars
        // provider, keyed by account and contact.
        mClientConfigurationManager.assertHasValidClientId();
        mClientConfigurationManager.assertCallerOwnsAccount(accountId);
        
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("contact", userId);
        values.put("data", ba);
        Uri uri = m_service.getContentResolver().insert(Z7ImContent.Avatars.CONTENT_URI, values);
        
        Z7Logger.v(TAG, "Avatar inserted. " + accountId + "," +userId + " " + uri);
        
        ArrayList<String> changedRoster = new ArrayList<String>();
        changedRoster.add(userId);
    }

    @Override
    public void setUIStateActive(boolean isActive) throws RemoteException {
        Utils.logIpc(TAG, "setUIStateActive " + isActive);
        
        // Applies the UI state to every IM-scoped account in the system cache. Each account's
        // service is read from its data cache rather than through getService, and accounts without
        // a cache or service are logged and skipped.
        ClientContext clientContext = getClientContext();
        SystemDataCache systemDataCache = clientContext.getSystemDataCache();
        if (systemDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            for (Z7Account account : systemDataCache.getAccounts()) {
                if (account.isIMScope()) {
                    AccountDataCache accountDataCache = account.getCache();
                    if (accountDataCache != null) {
                        Z7ClientInstantMessagingService service = (Z7ClientInstantMessagingService) accountDataCache.getClientService(Z7Constants.Z7_CONTENT_ID_INSTANT_MESSAGING);
                        if (service != null) {
                            service.setUIStateActive(isActive);
                        } else {
                            Z7Logger.e(TAG, "IM service for account not yet initialized. " + account);
                        }
                    } else {
                        Z7Logger.e(TAG, "Account not yet initialized. " + account);
                    }
                }
            }
        }
    }

    @Override
    public void setActiveChat(int accountId, String contactAddress, boolean isActive) throws RemoteException {
        Utils.logIpc(TAG, "setActiveChat accountId=" + accountId + " contactAddress=" + contactAddress + " active=" + isActive);
        
        ClientContext clientContext = getClientContext();
        // getService runs before the cache checks, so the ownership assertion happens even when
        // the cache or account is missing.
        Z7ClientInstantMessagingService service = getService(accountId);
        SystemDataCache systemDataCache = clientContext.getSystemDataCache();
        if (systemDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            Z7Account account = systemDataCache.getAccountById(accountId);
            if (account == null) {
                Z7Logger.w(TAG, "Account not yet initialized, or is removed.");
            } else if (service == null) {
                Z7Logger.e(TAG, "Service not yet initialized.");
            } else {
                service.setActiveChatUser(contactAddress, isActive);
            }
        }
    }

    @Override
    public void pingInviteBuddy(int accountId, int inviteMode, String inviteInfo, String invitorName,
                    String contactDisplayName, long nativeContactId, String userId, String phoneList,
                    String emailList, String inviteMessage) throws RemoteException {
        Utils.logIpc(TAG,
                "pingInviteBuddy (" + accountId + " ," + inviteMode + "," + inviteInfo + ","
                                + invitorName + " , " + contactDisplayName + ", " + userId + " )");

        ClientContext clientContext = getClientContext();
        SystemDataCache systemDataCache = clientContext.getSystemDataCache();
        if (systemDataCache == null) {
            Z7Logger.w(TAG, "SystemDataCache is not initialized, please wait.");
        } else {
            Z7Account account = systemDataCache.getAccountById(accountId);
            if (account == null) {
                Z7Logger.w(TAG, "Account not yet initialized, or is removed.");
            } else {
                // Only ping chat accounts accept invites; any other account is logged and ignored.
                if (!account.isPingChatAccount()) {
                    Z7Logger.w(TAG, "Operation Unsupported for this account.");
                } else {
                    Z7ClientInstantMessagingService service = getService(accountId);
                    if (service == null) {
                        Z7Logger.e(TAG, "Service not yet initialized.");
                    } else {
                        // Phone and email lists arrive as single strings and are split on ';'. The
                        // account's m_username is passed as the last argument.
                        service.pingInviteBuddy(inviteMode, inviteInfo, invitorName, contactDisplayName, nativeContactId,
                                        userId, Utils.getStringAsList(phoneList, ";"), 
                                        Utils.getStringAsList(emailList, ";"), inviteMessage, account.m_username);
                    }
                }
            }
        }
    }

    @Override
    public void setAccountParameters(Bundle bundle) throws RemoteException {
        Utils.logIpc(TAG, "setAccountParameters:" + bundle);
        
        // Only a "name" key is acted on and other keys are ignored. If account_id is absent,
        // Bundle.getInt returns 0 and that id is used.
        if (bundle.containsKey("name")) {
            int accountId = bundle.getInt("account_id");
            final String newName = bundle.getString("name");
            
            Z7ClientInstantMessagingService service = getService(accountId);
            if (service != null)
                service.setAccountNickName(accountId, newName);
        }
    }
}
