package com.pelvitec.Z7.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class lets the user specify which callbacks they want to receive and which they don't
 *
 */
public class Z7CallbackFilter implements Parcelable
{
    /**
     * The constructors always overwrite this initial value.
     */
    protected int mFilter = -1 ;
    
    /**
     * Checks callback type against filter to see if it is supposed to be sent
     * @param callbackType
     * @return true if the callback should be sent to callbacks listener
     */
    public boolean filter (int callbackType)
    {        
        // Returns true if the callbackType shares a bit with the filter. A filter of -1 passes every
        // nonzero callback type.
        return (mFilter & callbackType) != 0 ;
    }
    
    /**
     * Constructor, filters initialized in individual implementations
     */
    public Z7CallbackFilter(int filter)
    {
        mFilter = filter ;
    }
    
    /**
     * The parcel format is one int, the filter. It must match writeToParcel.
     */
    public Z7CallbackFilter(Parcel source)
    {
        this(source.readInt()) ;
    }

    /**
     * Initializes new filter with the passed in parcel
     */
    public static final Parcelable.Creator<Z7CallbackFilter> CREATOR = new Parcelable.Creator<Z7CallbackFilter>()
    {

        @Override
        public Z7CallbackFilter createFromParcel(Parcel source)
        {
            return new Z7CallbackFilter(source);
        }

        @Override
        public Z7CallbackFilter[] newArray(int size)
        {
            return new Z7CallbackFilter[size];
        }
        
    } ;

    /**
     * Parcel Implementation
     */
    @Override
    public int describeContents()
    {
        return 0 ;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written as the only value. The Parcel constructor reads exactly this int back.
        dest.writeInt(mFilter) ;
    }

}
