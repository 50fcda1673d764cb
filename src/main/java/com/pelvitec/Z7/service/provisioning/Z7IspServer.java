/*
 * Converts IntArrayMap entries into ISPServer objects, with each server's resources built by
 * Z7Resource from key 42.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.Z7.common.provisioning.Resource;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7IspServer {

    private static final int INVALID_INT_VALUE = -1;

    /**
     * Key 34 defaults to -1; the resource list is null when key 42 is absent.
     */
    public static ISPServer create(IntArrayMap map) {
        List<Resource> resource = 
            Z7Resource.create(map.getList(42));
        
        return new ISPServer(
                map.getInt(34, INVALID_INT_VALUE),
                map.getString(49),
                resource,
                map.getString(52)
                );
    }
    
    public static List<ISPServer> create(List<IntArrayMap> maps) {
        // Starts as null, so a null input list gives null instead of an empty list.
        List<ISPServer> isps = null;
        if (maps != null) {
            isps = new ArrayList<ISPServer>();
            for (IntArrayMap map : maps) {
                isps.add(create(map));
            }
        }       
        return isps;
    }
}
