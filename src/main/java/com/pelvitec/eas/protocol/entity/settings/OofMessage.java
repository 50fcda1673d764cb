/*
 * Plain holder for one out-of-office message: an enabled flag, the reply text and a body type. The
 * parser fills it and the serializer reads it.
 */
package com.pelvitec.eas.protocol.entity.settings;

public class OofMessage{
    /**
     * Defaults to false, so a parsed message with no Enabled tag counts as disabled.
     */
    protected boolean mIsEnabled = false;
    protected String  mReplyMessage;
    protected String  mBodyType;

    public void setEnabled(boolean isEnabled){
        mIsEnabled = isEnabled;
    }

    public void setRelyMessage(String replyMessage){
        mReplyMessage = replyMessage;
    }

    public void setBodyType(String bodyType){
        mBodyType = bodyType;
    }

    public boolean isEnabled(){
        return mIsEnabled;
    }

    public String getRelyMessage(){
        return mReplyMessage;
    }

    public String getBodyType(){
        return mBodyType;
    }
}
