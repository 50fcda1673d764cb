/*
 * Callback a ConversationLoader fires once its background conversation query completes.
 */
package com.pelvitec.Z7.app.email.conversation;

public interface ConversationLoadListener {
    
    public void onChildItemLoadCompleted();
}
