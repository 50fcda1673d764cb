package com.pelvitec.Z7.api.im;

import com.pelvitec.Z7.api.ServiceCallback;

import java.util.List;

/**
 * A chat session with one buddy or a group. Callbacks may be null. isGroupChat is derived from
 * getBuddies, so the two must stay consistent.
 */
public interface Chat {

    /**
     * Invite a buddy to the chat.
     * @param buddy
     * @param callback
     */
    void invite (Buddy buddy, ServiceCallback<Void> callback);

    /**
     * Invite a list of buddies to the chat.
     * @param buddies
     * @param callback
     */
    void invite (List<String> buddies, ServiceCallback<Void> callback);

    /**
     * Leave the chat session.
     */
    void leave ();

    /**
     * Join the chat session.
     * @param callback
     */
    void join (ServiceCallback<Void> callback);

    /**
     * Decline the invitation to the chat session.
     * @param callback
     */
    void decline (ServiceCallback<Void> callback);

    /**
     * Return a list of buddies in this session.
     * @return
     */
    List<Buddy> getBuddies ();

    /**
     * Send a message to the chat session.
     */
    void sendMessage (String message);

    /**
     * Record that a chat window is considered to be active for this chat.
     */
    void chatActivated ();

    /**
     * Remove UI-activity marker for this chat.
     */
    void chatDeactivated ();

    /**
     * Determine if this chat session is a group one.
     * @return
     */
    boolean isGroupChat ();

    /**
     * Clear number of unread messages to zero.
     */
    void resetUnreadMessageCount ();
}
