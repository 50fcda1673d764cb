package com.pelvitec.Z7.service.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.im.Z7PresenceUpdateRequest;
import com.pelvitec.im.Z7RosterEntry;
import com.pelvitec.util.ArrayMap;
import com.pelvitec.util.IntArrayMap;

/**
 * Roster entry as the client keeps it: the server's entry plus local state (database id, unread
 * count, last message, stored presence row, subscription statuses kept apart from the server's).
 * The local state lives in fields, so it is not merged or sent as roster keys.
 */
public class Z7ClientRosterEntry extends Z7RosterEntry {

    private Integer m_internalId;
    private Integer m_unreadMessageCount;
    private Z7InstantMessage m_lastMessage;
    private Boolean m_saveThreadFlag;
    private boolean m_hasPresence;
    private int m_preFromSubscriptionStatus;
    private int m_localToSubscriptionStatus;
    private int m_batchInsertResultIndex = -1;

    public Z7ClientRosterEntry() {
        super();
    }

    public Z7ClientRosterEntry(IntArrayMap otherMap) {
        super(otherMap);
    }

    public int getInternalId() { return m_internalId != null ? m_internalId : -1; }
    public void setInternalId(int id) { m_internalId = id; }
    public boolean hasInternalId() { return m_internalId != null; }

    public int getUnreadMessageCount() { return m_unreadMessageCount != null ? m_unreadMessageCount : 0; }
    public void setUnreadMessageCount(int count) { m_unreadMessageCount = count; }
    public boolean hasUnreadMessageCount() { return m_unreadMessageCount != null; }

    public Z7InstantMessage getLastMessage() { return m_lastMessage; }
    /** A received message request is kept as the instant message it carries. */
    public void setLastMessage(IntArrayMap message) {
        m_lastMessage = message instanceof Z7InstantMessage ? (Z7InstantMessage) message : new Z7InstantMessage(message);
    }
    public boolean hasLastMessage() { return m_lastMessage != null; }
    public void removeLastMessage() { m_lastMessage = null; }

    public boolean getSaveThreadFlag() { return m_saveThreadFlag != null && m_saveThreadFlag; }
    public void setSaveThreadFlag(boolean save) { m_saveThreadFlag = save; }
    public boolean hasSaveThreadFlag() { return m_saveThreadFlag != null; }

    /** True when a presence row of this contact exists in the database. */
    public boolean isHasPresence() { return m_hasPresence; }
    public void setHasPresence(boolean hasPresence) { m_hasPresence = hasPresence; }

    /** The "from" status saved by a block, restored by an unblock. */
    public int getPreFromSubscriptionStatus() { return m_preFromSubscriptionStatus; }
    public void setPreFromSubscriptionStatus(int status) { m_preFromSubscriptionStatus = status; }

    /** The "to" status as stored locally; 3 while this client's request is pending. */
    public int getLocalToSubscriptionStatus() { return m_localToSubscriptionStatus; }
    public void setLocalToSubscriptionStatus(int status) { m_localToSubscriptionStatus = status; }

    public void setBatchInsertResultIndex(int index) { m_batchInsertResultIndex = index; }

    public void clearFromSubscriptionStatus() { remove(Z7Constants.Z7_KEY_IM_FROM_SUBSCRIPTION); }
    public void clearToSubscriptionStatus() { remove(Z7Constants.Z7_KEY_IM_TO_SUBSCRIPTION); }

    /** Subscription statuses are 0 (none), 1 (subscribed), 2 (blocked) or 3 (pending). */
    public boolean isSubscriptionStatusesCorrect() {
        return getFromSubscriptionStatus() >= 0 && getFromSubscriptionStatus() <= 3
                && getToSubscriptionStatus() >= 0 && getToSubscriptionStatus() <= 3;
    }

    /**
     * Drops presence type, status text and resource map. Returns false when the contact was
     * already plain offline (7).
     */
    public boolean clearPresence() {
        boolean changed = hasResourcePresenceMap() || hasStatusText()
                || (hasPresenceType() && getPresenceType() != 7);
        remove(Z7Constants.Z7_KEY_IM_PRESENCE_TYPE);
        remove(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
        remove(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
        return changed;
    }

    /** Applies a presence update of one resource (or of the contact when it names none). */
    public void updatePresence(Z7PresenceUpdateRequest update) {
        if (update.hasAvatarHash()) {
            setAvatarHash(update.getAvatarHash());
        }
        if (!update.hasResource()) {
            setPresenceType(update.getPresenceType());
            setStatusText(update.getStatusText());
            return;
        }
        ArrayMap map = hasResourcePresenceMap() ? getResourcePresenceMap() : new ArrayMap();
        if (update.getPresenceType() == 7) {
            map.remove(update.getResource());
        } else {
            map.put(update.getResource(), update);
        }
        if (map.isEmpty()) {
            remove(Z7Constants.Z7_KEY_IM_RESOURCE_PRESENCE_MAP);
            setPresenceType(7);
            remove(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
        } else {
            setResourcePresenceMap(map);
            choosePresence();
        }
    }

    /** The contact shows the most present of its resources (lowest presence type, 7 = offline). */
    public void choosePresence() {
        ArrayMap map = getResourcePresenceMap();
        Z7PresenceUpdateRequest best = null;
        if (map != null) {
            for (Object key : map.getKeys()) {
                Z7PresenceUpdateRequest p = new Z7PresenceUpdateRequest((IntArrayMap) map.get(key));
                if (best == null || p.getPresenceType() < best.getPresenceType()) {
                    best = p;
                }
            }
        }
        setPresenceType(best != null ? best.getPresenceType() : 7);
        if (best != null && best.hasStatusText()) {
            setStatusText(best.getStatusText());
        } else {
            remove(Z7Constants.Z7_KEY_IM_STATUS_TEXT);
        }
    }
}
