/*
 * Carries a roster list and a completeness flag for one gateway id as typed fields on an
 * IntArrayMap. Each field has a getter, a setter and a has-method that checks only whether the key
 * is present.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.List;

public class Z7RosterUpdateRequest extends IntArrayMap {

    /*
     * Constructors
     */

    public Z7RosterUpdateRequest() {
        super();
    }

    public Z7RosterUpdateRequest(IntArrayMap otherMap) {
        super(otherMap);
    }

    /*
     * Public methods
     */

    public int getGatewayId() {
        // Returns -1 when no gateway id is stored.
        return getInt(Z7Constants.Z7_KEY_IM_GATEWAY_ID, -1);
    }

    public void setGatewayId(int gatewayId) {
        put(Z7Constants.Z7_KEY_IM_GATEWAY_ID, new Integer(gatewayId));
    }

    public boolean hasGatewayId() {
        return containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_ID);
    }

    public boolean isComplete() {
        // An absent flag reads as false, the same as an explicit false, and hasComplete tells the
        // two apart.
        return getBoolean(Z7Constants.Z7_KEY_IM_IS_COMPLETE, false);
    }

    public void setComplete(boolean isComplete) {
        put(Z7Constants.Z7_KEY_IM_IS_COMPLETE, new Boolean(isComplete));
    }

    public boolean hasComplete() {
        return containsKey(Z7Constants.Z7_KEY_IM_IS_COMPLETE);
    }

    public List getRoster() {
        // A raw List cast, so the elements are not checked here.
        return (List) get(Z7Constants.Z7_KEY_IM_ROSTER);
    }

    public void setRoster(List roster) {
        put(Z7Constants.Z7_KEY_IM_ROSTER, roster);
    }

    public boolean hasRoster() {
        return containsKey(Z7Constants.Z7_KEY_IM_ROSTER);
    }
}
