/*
 * Converts between ResourceId objects and IntArrayMap using fixed keys: 101 unique id, 102 base
 * id, 103 provisioning id, 104 locale, 105 content-type list and 106 last-modified time. create
 * reads a map, or a list of maps, into ResourceIds, and toIntArrayMap does the reverse, leaving
 * out empty fields.
 */
package com.pelvitec.Z7.service.resources;

import android.text.TextUtils;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helper class to provide specific Z7 support for Resources.
 */
public class Z7ResourceId {
    
    public static ResourceId create(IntArrayMap m) {
        String resourceUid = m.getString(101);
        String resourceBaseId = m.getString(102);
        String contentType = getContentTypeFromList(m.getList(105));
        String provisioningId = m.getString(103);
        String locale = m.getString(104);
        // A missing or non-positive timestamp becomes a null Date; for example 0 gives null, while
        // 1000 gives a Date one second after the epoch.
        long lastModified = m.getLong(106, 0);
        return new ResourceId(resourceUid,
                              resourceBaseId,
                              contentType,
                              provisioningId,
                              locale,
                              lastModified > 0 ? new Date(lastModified) : null);
    }
    
    /**
     * Only the first content type is kept, and a null or empty list yields null.
     */
    private static String getContentTypeFromList(List<String> contentTypes) {
        if (contentTypes == null || contentTypes.isEmpty()) {
            return null;
        }
        
        return contentTypes.get(0);
    }
    
    public static List<ResourceId> create(List<IntArrayMap> maps) {
        List<ResourceId> resources = null;
        
        // A null list gives null, not an empty list; otherwise each map becomes one ResourceId in
        // the same order.
        if (maps == null) {
            resources = null;
        } else {
            resources = new ArrayList<ResourceId>();
            for (IntArrayMap map : maps) {
                resources.add(create(map));
            }
        }
        
        return resources;
    }
    
    public static IntArrayMap toIntArrayMap(ResourceId resource) {
        IntArrayMap m = new IntArrayMap();
        
        String uniqueId = resource.getUniqueId();
        String baseId = resource.getBaseId();
        String contentType = resource.getContentType();
        String provisioningId = resource.getProvisioningId();
        String locale = resource.getLocale();
        Date lastModifiedTimestamp = resource.getLastModifiedTimestamp();
        
        if (!TextUtils.isEmpty(uniqueId)) {
            m.put(101, uniqueId);
        }
        if (!TextUtils.isEmpty(baseId)) {
            m.put(102, baseId);
        }
        // The single content type is wrapped in a one-element list under key 105, the shape
        // getContentTypeFromList reads back.
        if (!TextUtils.isEmpty(contentType)) {
            List<String> l = new ArrayList<String>();
            l.add(contentType);
            m.put(105, l);
        }
        if (!TextUtils.isEmpty(provisioningId)) {
            m.put(103, provisioningId);
        }
        if (!TextUtils.isEmpty(locale)) {
            m.put(104, locale);
        }
        if (lastModifiedTimestamp != null) {
            m.put(106, lastModifiedTimestamp);
        }
        
        return m;
    }
}
