package com.pelvitec.Z7.shared;

public class ImServiceConstants
{
    /** IM events use ids from 300. */
    public enum ImCallbackType implements Z7IDLCallbackType
    {
        IM_CALLBACK_INCOMING_MESSAGE,
        IM_CALLBACK_SEND_MESSAGE_ERROR,
        IM_CALLBACK_PRESENCE_UPDATE_ERROR,
        IM_CALLBACK_ROSTER_UPDATED,
        IM_CALLBACK_CONTACT_ADDED,
        IM_CALLBACK_CONTACT_CHANGED,
        IM_CALLBACK_CONTACT_REMOVED,
        IM_CALLBACK_CONTACT_PRESENCE_UPDATED,
        IM_CALLBACK_CONTACT_JOINED,
        IM_CALLBACK_CONTACT_LEFT,

        ;

        static int base = 300;

        @Override
        public int getEventId()
        {
            return ordinal() + base;
        }

        public static ImCallbackType fromId(int id)
        {
            ImCallbackType[] values = ImCallbackType.values();
            id = id - base;
            return (id >= 0 && id < values.length) ? values[id] : null;
        }
    }

    /** Sent to the engine by name (valueOf), so the names are the contract. */
    public enum ImRosterModifyAction
    {
        IM_ROSTER_BLOCK,
        IM_ROSTER_UNBLOCK,
        IM_ROSTER_APPROVE_SUBSCRIPTION,
        IM_ROSTER_DECLINE_SUBSCRIPTION,
        IM_ROSTER_REQUEST_SUBSCRIPTION,
        IM_ROSTER_REMOVE_CONTACT,
    }

    /**
     * toString (the name) is the account preference key; the suffix _STRING, _BOOLEAN or
     * _INTEGER gives the value type.
     */
    public enum Z7IMClientSetting
    {
        Z7_IM_CLIENT_SETTING_AUTO_LOGIN_BOOLEAN,
        Z7_IM_CLIENT_SETTING_SAVE_PASSWORD_BOOLEAN,
        Z7_IM_CLIENT_SETTING_INVISIBLE_SIGNIN_BOOLEAN,
        Z7_IM_CLIENT_SETTING_PASSWORD_STRING,
        Z7_IM_CLIENT_SETTING_STATUS_STRING,
        Z7_IM_CLIENT_SETTING_INACTIVE_STATUS_STRING,
        Z7_IM_CLIENT_SETTING_PRESENCE_INTEGER,
        Z7_IM_CLIENT_SETTING_INACTIVE_PRESENCE_INTEGER,
        Z7_IM_CLIENT_SETTING_OPERATION_MODE_INTEGER,
    }
}
