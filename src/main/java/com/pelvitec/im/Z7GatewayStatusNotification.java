/*
 * Notification map that reports a gateway's status. It holds a gateway ID, a status code and an
 * optional Z7Error under separate constants keys. Both ints are boxed on write and read through
 * getInt with a per-field default: -1 for the ID and 0 for the status.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

/**
 * Implements the data structure for a gateway status notification.
 */
public class Z7GatewayStatusNotification extends IntArrayMap
{
    public Z7GatewayStatusNotification()
    {
        super();
    }
    
    /**
     *  Create a Z7GatewayStatusNotification object from an IntArrayMap object
     */
    public Z7GatewayStatusNotification(IntArrayMap map)
    {
        super(map);
    }
    
    
    public int getGatewayId() {
        // -1 is passed to getInt as the default, unlike 0 for the status. A stored ID of -1 reads
        // the same way, so use hasGatewayId to tell them apart.
        return this.getInt(Z7Constants.Z7_KEY_IM_GATEWAY_ID, -1);
    }

    public void setGatewayId(int gatewayId) {
        this.put(Z7Constants.Z7_KEY_IM_GATEWAY_ID, new Integer(gatewayId));
    }

    public boolean hasGatewayId() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_ID);
    }

    public int getGatewayStatus() {
        // 0 is passed as the default, so hasGatewayStatus is the way to tell an unset status from
        // a stored 0.
        return this.getInt(Z7Constants.Z7_KEY_IM_GATEWAY_STATUS, 0);
    }
    
    public void setGatewayStatus(int gatewayStatus) {
        this.put(Z7Constants.Z7_KEY_IM_GATEWAY_STATUS, new Integer(gatewayStatus));
    }

    public boolean hasGatewayStatus() {
        return this.containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_STATUS);
    }

    public Z7Error getError()
    {
        // Delegates to the inherited keyed getError using the shared IM error key.
        return this.getError(Z7Constants.Z7_KEY_IM_ERROR);
    }

    public void setError(Z7Error error)
    {
        this.put(Z7Constants.Z7_KEY_IM_ERROR, error);
    }

    public boolean hasError()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_ERROR);
    }
}
