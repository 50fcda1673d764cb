/*
 * Holds a user id and a phone list as fields of an IntArrayMap, with a getter, a setter and a
 * has-method for each.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

import java.util.ArrayList;

public class Z7SubscribeNetworkChangeRequest extends IntArrayMap
{

    public Z7SubscribeNetworkChangeRequest()
    {
        super();
    }

    public Z7SubscribeNetworkChangeRequest(IntArrayMap otherMap)
    {
        super(otherMap);
    }

    /*
     * Public methods
     */

    public ArrayList getPhoneList()
    {
        // The setter always stores its own ArrayList, so this cast holds for values written
        // through it; any other List put directly under this key would throw ClassCastException
        // here.
        return (ArrayList) get(Z7Constants.Z7_KEY_IM_SUBSCRIBE_NETWORK_CHANGE_PHONE_LIST);
    }


    public void setPhoneList(ArrayList list)
    {
        // Copies the caller's list into a new ArrayList, so later changes to the argument do not
        // reach the stored value; a null list throws NullPointerException in the ArrayList
        // constructor.
        put(Z7Constants.Z7_KEY_IM_SUBSCRIBE_NETWORK_CHANGE_PHONE_LIST, new ArrayList(list));
    }

    public boolean hasPhoneList()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_SUBSCRIBE_NETWORK_CHANGE_PHONE_LIST);
    }

    public String getUserId()
    {
        return getString(Z7Constants.Z7_KEY_IM_USER_ID);
    }

    public void setUserId(String userId)
    {
        put(Z7Constants.Z7_KEY_IM_USER_ID, userId);
    }

    public boolean hasUserId()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_USER_ID);
    }
}
