/*
 * Holds out-of-office settings in the inherited collection: a state, an allow flag, start and end
 * times as longs, and up to three OofMessage entries, one per audience. The parser builds one for
 * each Oof Get element. The serializer reads the state to decide whether to send times, and
 * chooses message blocks from the external-unknown and internal entries.
 */
package com.pelvitec.eas.protocol.entity.settings;

import com.pelvitec.eas.protocol.entity.SyncCollection;

public class VacationReply extends SyncCollection {

    public VacationReply(){
        mEnableSyncItemsToString = true;
    }

    /**
     * The serializer sends only the state for 0, and adds the start and end times only for 2.
     */
    public void setState(int state){
        addItem(PROPERTY_OOF_STATE, state);
    }

    public void setAllowFlag(boolean isAllowed){
        addItem(PROPERTY_OOF_ALLOW_FLAG, isAllowed);
    }

    /**
     * Milliseconds; the serializer formats this in GMT when the state is 2.
     */
    public void setStartTime(long startTime){
        addItem(PROPERTY_OOF_START_TIME, startTime);
    }

    public void setEndTime(long endTime){
        addItem(PROPERTY_OOF_END_TIME, endTime);
    }

    public void setMsgAppliesToInternal(OofMessage oofMsg){
        addItem(PROPERTY_OOF_MSG_APPLIES_TO_INTERNAL, oofMsg);
    }

    public void setMsgAppliesToExternalKnown(OofMessage oofMsg){
        addItem(PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN, oofMsg);
    }

    public void setMsgAppliesToExternalUnknown(OofMessage oofMsg){
        addItem(PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN, oofMsg);
    }

    public int getState(){
        return getInt(PROPERTY_OOF_STATE, 0);
    }

    public boolean getAllowFlag(){
        return getBoolean(PROPERTY_OOF_ALLOW_FLAG, true);
    }

    public long getStartTime(){
        return getLong(PROPERTY_OOF_START_TIME);
    }

    public long getEndTime(){
        return getLong(PROPERTY_OOF_END_TIME);
    }

    public OofMessage getMsgAppliesToInternal(){
        return (OofMessage)getItem(PROPERTY_OOF_MSG_APPLIES_TO_INTERNAL);
    }

    public OofMessage getMsgAppliesToExternalKnown(){
        return (OofMessage)getItem(PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN);
    }

    public OofMessage getMsgAppliesToExternalUnknown(){
        return (OofMessage)getItem(PROPERTY_OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN);
    }
}
