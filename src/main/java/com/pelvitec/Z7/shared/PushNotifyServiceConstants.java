/*
 * Defines the push registration callback types and maps each to an event id by adding base to its
 * ordinal. PN_CALLBACK_PUSH_REGISTER is 450 and PN_CALLBACK_PUSH_UNREGISTER is 451, and fromId
 * maps ids back.
 */
package com.pelvitec.Z7.shared;

public class PushNotifyServiceConstants
{
    public enum PushNotifyCallbackType implements Z7IDLCallbackType
    {

        PN_CALLBACK_PUSH_REGISTER,
        PN_CALLBACK_PUSH_UNREGISTER,

        ;

        static int base = 450;

        @Override
        public int getEventId()
        {
            return ordinal() + base;
        }

        public static PushNotifyCallbackType fromId(int id)
        {
            PushNotifyCallbackType[] values = PushNotifyCallbackType.values();
            id = id - base;
            // Ids outside the enum range, such as 449 or 452, give null.
            return (id >= 0 && id < values.length) ? values[id] : null;
        }
    }
}
