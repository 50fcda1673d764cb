/*
 * Records the progress and result of a remote search (a lifecycle State, a status code, a folder
 * flag, a total and a range string) and carries it across processes as a Parcelable. Fields are
 * public and mutable, starting at IDLE with -1 for the unknown status and total. writeToParcel
 * stores the state as its enum ordinal, and CREATOR maps that number back through a switch, so
 * both must stay in step with the enum's declaration order.
 */
package com.pelvitec.Z7.common.account;

import android.os.Parcel;
import android.os.Parcelable;

public class EASRemoteSearchCache implements Parcelable {
    /**
     * Declaration order sets the ordinals IDLE=0, START=1, END_SUCC=2, END_FAIL=3, CANCEL=4, and
     * createFromParcel relies on them; reordering or inserting constants would mislabel parcelled
     * states.
     */
    public enum State {
        IDLE,
        START,
        END_SUCC,
        END_FAIL,
        CANCEL
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public State                     state         = State.IDLE;
    public int                       status        = -1;
    public boolean                   hasFolder     = false;
    public int                       total         = -1;
    public String                    range         = null;
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order createFromParcel reads them back.
        dest.writeInt(state.ordinal());
        dest.writeInt(status);
        dest.writeInt(hasFolder ? 1 : 0);
        dest.writeInt(total);
        dest.writeString(range);
    }
    public static final Parcelable.Creator<EASRemoteSearchCache> CREATOR = new Parcelable.Creator<EASRemoteSearchCache>() {


        @Override
        public EASRemoteSearchCache[] newArray(int size) {
            return new EASRemoteSearchCache[size];
        }

        @Override
        public EASRemoteSearchCache createFromParcel(Parcel source) {
            EASRemoteSearchCache searchCache = new EASRemoteSearchCache();           
            
            // Number 0 and any value outside 1 to 4 fall to the default and come back as IDLE.
            switch (source.readInt()) {
                case 1:
                    searchCache.state = State.START;
                    break;                    
                case 2:
                    searchCache.state = State.END_SUCC;
                    break;
                case 3:
                    searchCache.state = State.END_FAIL;
                    break;
                case 4:
                    searchCache.state = State.CANCEL;
                    break;
                default:
                    searchCache.state = State.IDLE;
                    break;
                                        
            }
            searchCache.status = source.readInt();
            // Only 1 gives true; writeToParcel writes 1 or 0.
            searchCache.hasFolder = (source.readInt() == 1) ? true : false;
            searchCache.total = source.readInt();
            searchCache.range = source.readString();
            return searchCache;
        }
    };
}
