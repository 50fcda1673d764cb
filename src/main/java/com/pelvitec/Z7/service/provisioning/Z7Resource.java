/*
 * Creates Resource objects from IntArrayMap entries.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Resource;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Z7Resource {
    
    public static Resource create(IntArrayMap map) {
        // Keys 44 and 41 are cast straight to Date, so a stored value of another type throws
        // ClassCastException.
        return new Resource(
                map.getString(43),
                (Date)map.get(44),
                map.getString(40),
                (Date)map.get(41));
    }
    
    public static List<Resource> create(List<IntArrayMap> maps) {
        // Null input returns null, not an empty list.
        List<Resource> list = null;
        if (maps != null) {
            list = new ArrayList<Resource>();
            for (IntArrayMap map : maps) {
                list.add(create(map));
            }
        }
        return list;
    }
}
