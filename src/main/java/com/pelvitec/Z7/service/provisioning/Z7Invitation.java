/*
 * Turns IntArrayMap entries into Invitation objects, one per map.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Invitation;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7Invitation {

    /**
     * Declared as a short so it fits getShort for key 10 and widens to the long and int defaults.
     */
    private static final short INVALID_INT_VALUE = -1;
    
    public static Invitation create(IntArrayMap map) {
        // Key 70 is read as text and counts as true only for a case-insensitive "true"; when it is
        // absent, the empty-string default gives false.
        return new Invitation(map.getLong(28, INVALID_INT_VALUE), 
                     map.getString(49), 
                     map.getString(11), 
                     map.getString(20), 
                     map.getString(12), 
                     map.getShort(10, INVALID_INT_VALUE), 
                     map.getString(38), 
                     map.getInt(50, 1), 
                     map.getString(26), 
                     map.getInt(16, INVALID_INT_VALUE),
                     map.getInt(17, INVALID_INT_VALUE),
                     map.getInt(34, INVALID_INT_VALUE), 
                     map.getString(60), 
                     map.getString(70, "").equalsIgnoreCase("true"));
    }
    
    public static List<Invitation> create(List<IntArrayMap> maps) {
        List<Invitation> list = new ArrayList<Invitation>();
        // A null list yields an empty list rather than null.
        if (maps != null) {
            for (IntArrayMap map : maps) {
                list.add(create(map));
            }
        }       
        return list;
    }
}
