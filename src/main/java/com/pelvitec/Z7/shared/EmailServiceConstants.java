package com.pelvitec.Z7.shared;

public class EmailServiceConstants
{
    /**
     * Email events use ids from 200; the email messages the tree sends by literal id (68, 71)
     * stay in ANSharedConstants.
     */
    public enum EmailCallbackType implements Z7IDLCallbackType
    {
        ;

        static int base = 200;

        @Override
        public int getEventId()
        {
            return ordinal() + base;
        }

        public static EmailCallbackType fromId(int id)
        {
            EmailCallbackType[] values = EmailCallbackType.values();
            id = id - base;
            return (id >= 0 && id < values.length) ? values[id] : null;
        }
    }
}
