package com.pelvitec.Z7.shared;

public class PingChatServiceConstants
{
    /** Ping chat events use ids from 500. */
    public enum PingCallbackType implements Z7IDLCallbackType
    {
        PING_CALLBACK_ACCOUNT_CREATED,

        ;

        static int base = 500;

        @Override
        public int getEventId()
        {
            return ordinal() + base;
        }

        public static PingCallbackType fromId(int id)
        {
            PingCallbackType[] values = PingCallbackType.values();
            id = id - base;
            return (id >= 0 && id < values.length) ? values[id] : null;
        }
    }
}
