package com.pelvitec.Z7.api.im;

import com.pelvitec.Z7.api.ServiceCallback;

/**
 * Handle for one remote user on one IM account. Every callback parameter may be null; the
 * implementation checks before calling it. Roster changes and outgoing messages depend on the
 * account's connection check, while unread count and chat-activity calls do not.
 */
public interface Buddy {

    /**
     * Clear number of unread messages to zero.
     */
    void resetUnreadMessageCount ();

    /**
     * Send an instant message to this buddy.
     * @param message
     */
    void sendMessage (String message);

    /**
     * Record that a chat window is considered to be active for this buddy.
     */
    void chatActivated ();

    /**
     * Remove UI-activity marker for this buddy.
     */
    void chatDeactivated ();

    /**
     * Request that any active chats with this buddy be terminated.
     */
    void endChat ();

    /**
     * Block messages from this buddy.
     * @param callback Optional callback on success
     */
    void block (ServiceCallback<Void> callback);

    /**
     * Unblock messages from this buddy.
     * @param callback
     */
    void unblock (ServiceCallback<Void> callback);

    /**
     * Accept a friend request from this buddy.
     * @param callback Optional callback on success
     */
    void acceptFriendRequest (ServiceCallback<Void> callback);

    /**
     * Decline a friend request from this buddy.
     * @param callback Optional callback on success
     */
    void declineFriendRequest (ServiceCallback<Void> callback);

    /**
     * Add this buddy as a friend.
     * @param callback Optional callback on success
     */
    void invite (ServiceCallback<Void> callback);

    /**
     * Remove this buddy from your friends list.
     * @param callback Optional callback on success
     */
    void removeFromContacts (ServiceCallback<Void> callback);

}
