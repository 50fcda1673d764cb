/*
 * Describes one contact in an instant-messaging roster as a map of typed fields keyed by
 * Z7Constants keys, with storage inherited from IntArrayMap. Every field follows the same pattern:
 * a getter that casts the stored value or supplies a default, a setter that puts the value and
 * boxes primitives, and a has-method that tests only whether the key is present. The int and
 * boolean getters return a default when the key is absent, so a caller that must tell an unset
 * field from one set to that default has to call the has-method. Nested external-invite and
 * profile structures are rewrapped in their own types on each read.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;

import java.util.Date;
import java.util.List;

public class Z7RosterEntry extends IntArrayMap
{
    public Z7RosterEntry()
    {
        super();
    }

    /**
     * Wraps the contents of another IntArrayMap so its keys can be read through the typed
     * accessors below; IntArrayMap decides whether the contents are shared or copied.
     */
    public Z7RosterEntry(IntArrayMap otherMap)
    {
        super(otherMap);
    }

    public int getGatewayId()
    {
        // Passes -1 as the default, so -1 comes back when the key is absent; only hasGatewayId can
        // tell that case from a gateway stored as -1.
        return getInt(Z7Constants.Z7_KEY_IM_GATEWAY_ID, -1);
    }

    public void setGatewayId(int gatewayId)
    {
        // The int is boxed because the map stores objects; getInt reads it back through the same
        // key.
        put(Z7Constants.Z7_KEY_IM_GATEWAY_ID, new Integer(gatewayId));
    }

    public boolean hasGatewayId()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_GATEWAY_ID);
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

    public String getNickname()
    {
        return getString(Z7Constants.Z7_KEY_IM_NICKNAME);
    }

    public void setNickname(String nickname)
    {
        put(Z7Constants.Z7_KEY_IM_NICKNAME, nickname);
    }

    public boolean hasNickname()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_NICKNAME);
    }

    public String getDisplayName()
    {
        return getString(Z7Constants.Z7_KEY_IM_DISPLAYNAME);
    }

    public void setDisplayName(String displayName)
    {
        put(Z7Constants.Z7_KEY_IM_DISPLAYNAME, displayName);
    }

    public boolean hasDisplayName()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_DISPLAYNAME);
    }

    public Date getTimestamp()
    {
        // A plain cast with no default, so anything other than a Date or null stored under this
        // key makes this throw ClassCastException.
        return (Date) get(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }

    public void setTimestamp(Date timestamp)
    {
        put(Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
    }

    public boolean hasTimestamp()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
    }

    public int getPresenceType()
    {
        // An absent key and an explicit 0 both read as 0, and hasPresenceType separates them; the
        // two subscription status getters below behave the same way.
        return getInt(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE, 0);
    }

    public void setPresenceType(int presenceType)
    {
        put(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE, new Integer(presenceType));
    }

    public boolean hasPresenceType()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE);
    }

    public String getStatusText()
    {
        return getString(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
    }

    public void setStatusText(String statusText)
    {
        put(Z7Constants.Z7_KEY_IM_STATUS_TEXT, statusText);
    }

    public boolean hasStatusText()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
    }

    public int getFromSubscriptionStatus()
    {
        return getInt(Z7Constants.Z7_KEY_IM_FROM_SUBSCRIPTION, 0);
    }

    public void setFromSubscriptionStatus(int subscriptionStatus)
    {
        put(Z7Constants.Z7_KEY_IM_FROM_SUBSCRIPTION, new Integer(subscriptionStatus));
    }

    public boolean hasFromSubscriptionStatus()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_FROM_SUBSCRIPTION);
    }

    public int getToSubscriptionStatus()
    {
        return getInt(Z7Constants.Z7_KEY_IM_TO_SUBSCRIPTION, 0);
    }

    public void setToSubscriptionStatus(int subscriptionStatus)
    {
        put(Z7Constants.Z7_KEY_IM_TO_SUBSCRIPTION, new Integer(subscriptionStatus));
    }

    public boolean hasToSubscriptionStatus()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_TO_SUBSCRIPTION);
    }

    public List getGroups()
    {
        // Casts only to the raw List type, so the elements are not checked here and a wrong
        // element shows up only when a caller casts it.
        return (List) get(Z7Constants.Z7_KEY_IM_GROUPS);
    }

    public void setGroups(List groups)
    {
        put(Z7Constants.Z7_KEY_IM_GROUPS, groups);
    }

    public boolean hasGroups()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_GROUPS);
    }

    public boolean isDeleteRequest()
    {
        // Defaults to false, so an entry without the flag reads the same as one explicitly marked
        // as not a delete request unless hasDeleteRequest is checked.
        return getBoolean(Z7Constants.Z7_KEY_IM_IS_DELETE_REQUEST, false);
    }

    public void setDeleteRequest(boolean isDelete)
    {
        put(Z7Constants.Z7_KEY_IM_IS_DELETE_REQUEST, new Boolean(isDelete));
    }

    public boolean hasDeleteRequest()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_IS_DELETE_REQUEST);
    }

    /**
     * Stored as given; the getter reads it back through getArrayMap rather than through a raw
     * cast.
     */
    public void setResourcePresenceMap(ArrayMap presenceMap)
    {
        put(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP, presenceMap);
    }

    public ArrayMap getResourcePresenceMap()
    {
        return getArrayMap(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
    }

    public boolean hasResourcePresenceMap()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
    }

    public String getAvatarHash()
    {
        return getString(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
    }

    public void setAvatarHash(String avatarHash)
    {
        put(Z7Constants.Z7_KEY_IM_AVATAR_HASH, avatarHash);
    }

    public boolean hasAvatarHash()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_AVATAR_HASH);
    }

    /**
     * Copy the entire external invite entry struct
     *
     * @return the external invite entry object
     */
    public Z7ExternalInviteEntry getExternalInviteEntry()
    {
        // Builds a new Z7ExternalInviteEntry around the nested map on every call, so two calls
        // return distinct wrapper objects.
        return new Z7ExternalInviteEntry(getIntArrayMap(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_ENTRY));
    }

    /**
     * Set the external invite entry
     *
     * @param entry - The external invite entry object
     */
    public void setExternalInviteEntry(Z7ExternalInviteEntry entry)
    {
        put(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_ENTRY, entry);
    }

    /**
     * Check whether external invite entry exists or not within roster entry map
     *
     * @return boolean result
     */
    public boolean hasExternalInviteEntry()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_EXTERNAL_INVITE_ENTRY);
    }

    /**
     * Copy the entire ping user profile struct
     *
     * @return the ping user profile object
     */
    public Z7PingUserProfile getProfile()
    {
        // As with the external invite entry, wraps the nested map in a fresh Z7PingUserProfile on
        // each call.
        return new Z7PingUserProfile(getIntArrayMap(Z7Constants.Z7_KEY_IM_PING_PROFILE));
    }

    /**
     * Set the ping user profile
     *
     * @param profile - The ping user profile object
     */
    public void setProfile(Z7PingUserProfile profile)
    {
        put(Z7Constants.Z7_KEY_IM_PING_PROFILE, profile);
    }

    /**
     * Check whether ping user profile exists or not within roster entry map
     *
     * @return boolean result
     */
    public boolean hasProfile()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_PING_PROFILE);
    }
}
