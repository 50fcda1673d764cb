/*
 * Declares an empty message type with no fields beyond those of IntArrayMap.
 */
package com.pelvitec.im;

import com.pelvitec.util.IntArrayMap;

public class Z7StateResetNotification extends IntArrayMap
{

    /*
     * Constructors
     */

    public Z7StateResetNotification()
    {
        super();
    }

}
