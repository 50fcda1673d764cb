/*
 * Builds Connector objects from IntArrayMap entries, including one level of reseller connectors
 * and the ISP servers each connector lists.
 */
package com.pelvitec.Z7.service.provisioning;

import com.pelvitec.Z7.common.provisioning.Connector;
import com.pelvitec.Z7.common.provisioning.ISPServer;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.List;

public class Z7Connector {
    
    // Sub-connectors are only read one level deep
    private static Connector createInternal(IntArrayMap map, boolean createReseller) {
        List<Connector> resellerList = new ArrayList<Connector>();
        if(createReseller) {
            List<IntArrayMap> connectorsMap = map.getList(63);
            if(null != connectorsMap) {
                for(IntArrayMap connectorItemMap : connectorsMap) {
                    resellerList.add(createInternal(connectorItemMap,false));
                }
            }
            
        }
        
        // Z7IspServer.create returns null when key 46 is absent, so the connector then gets a null
        // server list.
        List<ISPServer> ispServers = Z7IspServer.create(map.getList(46));
        // Missing values fall back to -1 for key 10, 1 for keys 50 and 39, false for the booleans
        // and an empty string for key 69.
        return new Connector(map.getString(11),
                map.getString(49),
                map.getShort(10, (short) -1), 
                map.getInt(50, 1), 
                map.getString(38),
                map.getInt(39, 1),
                resellerList, 
                map.getBoolean(68, false),
                map.getString(69, ""),
                ispServers, map.getBoolean(105, false));
    }
    
    public static Connector create(IntArrayMap map){
        return createInternal(map, true);
    }

    public static List<Connector> create(List<IntArrayMap> maps) {
        List<Connector> list = new ArrayList<Connector>();
        // A null list throws NullPointerException here.
        for (IntArrayMap map : maps) {
            list.add(create(map));
        }       
        return list;
    }
}
