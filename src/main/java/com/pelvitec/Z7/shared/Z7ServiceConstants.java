package com.pelvitec.Z7.shared;

public class Z7ServiceConstants
{
    /**
     * System events use ids 100-199, clear of the literal ids of ANSharedConstants (42-99, 400s)
     * and of the email (200s), IM (300s), push (450s) and ping (500s) families.
     */
    public enum SystemCallbackType implements Z7IDLCallbackType
    {
        Z7_CALLBACK_SERVICE_STATE_CHANGED,
        Z7_CALLBACK_CONNECT_STATE_CHANGED,
        Z7_NOTIFY_ACCOUNT_STATUS_CHANGED,
        Z7_NOTIFY_ENDPOINT_STATUS_CHANGED,
        Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED,
        Z7_CALLBACK_ACCOUNT_ADDED,
        Z7_CALLBACK_ACCOUNT_REMOVED,
        Z7_CALLBACK_LOGIN_RESULT,
        Z7_CALLBACK_RELOGIN_REQUIRED,
        Z7_CALLBACK_RELOGIN_REQUIRED_CONTACT_SEARCH,
        Z7_CALLBACK_PROVISIONING_SUCCESS,
        Z7_CALLBACK_PROVISIONING_FAILED,
        Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED,
        Z7_CALLBACK_IGNORE_CERT_REQUIRED,
        Z7_CALLBACK_SET_DEVICE_ADMIN,
        Z7_CALLBACK_ENTER_DEVICE_PASSWORD,
        Z7_CALLBACK_CONTENT_SYNC_STATUS_CHANGED,
        Z7_CALLBACK_FOLDER_SYNC_STATUS_CHANGED,
        Z7_CALLBACK_SYNC_ADAPTER_SYNC_DONE,
        Z7_CALLBACK_ATTACHMENT_DOWNLOAD_PROGRESS,
        Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED,
        Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FAILED,
        Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED,
        Z7_CALLBACK_SEARCH_DONE,
        Z7_CALLBACK_MAIL_SEARCH_STARTED,
        Z7_CALLBACK_MAIL_SEARCH_COMPLETED,
        Z7_CALLBACK_MAIL_SEARCH_FAILED,
        Z7_CALLBACK_MAIL_SEARCH_CANCELLED,
        Z7_CALLBACK_UPGRADE_AVAILABLE,
        Z7_CALLBACK_UPGRADE_DOWNLOADED,

        ;

        static int base = 100;

        @Override
        public int getEventId()
        {
            return ordinal() + base;
        }

        public static SystemCallbackType fromId(int id)
        {
            SystemCallbackType[] values = SystemCallbackType.values();
            id = id - base;
            return (id >= 0 && id < values.length) ? values[id] : null;
        }
    }
}
