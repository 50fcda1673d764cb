package com.pelvitec.Z7.app.email;

/**
 * A listener to implement for Conversation views that get notified when child conversations
 * expand or collapse.
 */
public interface ConversationChildStateListener {

    /**
     * childrenExpanded is true after expanding and false after collapsing.
     */
    void onChildStateChanged(boolean childrenExpanded);

}
