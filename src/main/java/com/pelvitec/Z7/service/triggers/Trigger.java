package com.pelvitec.Z7.service.triggers;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.util.IntArrayMap;

/**
 * Class representing a trigger, to be passed from broadcast receiver into
 * the Z7 service for further processing
 */
public class Trigger implements Parcelable
{
    /**
     * The three ints are read in the same order writeToParcel writes them, and changing either
     * order breaks unparcelling.
     */
    public static final Creator<Trigger> CREATOR = new Creator<Trigger>()
    {
        @Override
        public Trigger createFromParcel(Parcel source)
        {
            int command = source.readInt();
            int clientId = source.readInt();
            int accountId = source.readInt();

            return new Trigger(command, clientId, accountId);
        }

        @Override
        public Trigger[] newArray(int size)
        {
            return new Trigger[size];
        }
    };
    public final int command;
    public final int clientId;
    public final int accountId;

    Trigger(int command, int clientId, int accountId)
    {
        this.command = command;
        this.clientId = clientId;
        this.accountId = accountId;
    }

    public Trigger(IntArrayMap triggerData, int clientId)
    {
        this(readCommand(triggerData), clientId, readAccountId(triggerData));
    }

    /**
     * The command is the low 16 bits of entry 0, and a missing entry gives 0. For example,
     * 0x00030005 gives command 5.
     */
    private static int readCommand(IntArrayMap map)
    {
        int trigger = map.getInt(0, 0);
        return 0xFFFF & trigger;
    }

    /**
     * The account id is the high 16 bits, taken with an arithmetic shift. So 0x00030005 gives
     * account 3, and 0xFFFF0001 gives -1.
     */
    private static int readAccountId(IntArrayMap map)
    {
        int trigger = map.getInt(0, 0);
        return trigger >> 16;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(command);
        dest.writeInt(clientId);
        dest.writeInt(accountId);
    }

    @Override
    public String toString()
    {
        return "Trigger[" + command + "|" + clientId + "|" + accountId + "]";
    }

}
