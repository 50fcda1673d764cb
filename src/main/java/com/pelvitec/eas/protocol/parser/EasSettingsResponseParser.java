/*
 * Turns a settings response into an EasSettingsResponse by walking down the tag tree. parse reads
 * the top-level Settings children and hands DeviceInformation, UserInformation and Oof to their
 * own methods, which pass Get, EmailAddresses and OofMessage further down. All methods write into
 * the one response object as values are found. Each level loops until nextTag, given that level's
 * tag, returns 3, and skips any tag it does not handle.
 */
package com.pelvitec.eas.protocol.parser;

import com.pelvitec.eas.protocol.entity.settings.EasSettingsResponse;
import com.pelvitec.eas.protocol.entity.settings.OofMessage;
import com.pelvitec.eas.protocol.entity.settings.VacationReply;
import com.pelvitec.eas.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EasSettingsResponseParser extends Parser {
    /**
     * Local codes for the audience an OofMessage covers; they map the three AppliesTo tags onto
     * the three VacationReply setters.
     */
    private static final int OOF_MSG_APPLIES_TO_INTERNAL        = 0;
    private static final int OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN  = 1;
    private static final int OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN = 2;

    @Override
    public EasSettingsResponse parse(InputStream in) throws IOException {
        setInput(in);
        // 1157: Settings
        if (nextTag(0) != 1157) {
            throw new IOException();
        }
        EasSettingsResponse response = new EasSettingsResponse();
        while (nextTag(0) != 3) {
            // Tag 1158 is read as a status at every level, and its meaning depends on which method
            // reads it. Here it is the overall status; inside DeviceInformation it is the device
            // status, and inside Oof the vacation-reply status.
            if (tag == 1158) { // Status
                response.setStatus(getValueInt());
            } else if (tag == 1174) { // DeviceInformation
                parseDeviceInformation(response);
            } else if (tag == 1181) { // UserInformation
                parseUserInformation(response);
            } else if (tag == 1161) { // Oof
                parseOOFInformation(response);
            }else {
                skipTag();
            }
        }
        return response;
    }

    private void parseDeviceInformation(EasSettingsResponse response) throws IOException{
        while (nextTag(1174) != 3) {
            if (tag == 1158) {
                response.setDeviceInformationStatus(getValueInt());
            } else {
                skipTag();
            }
        }
    }

    private void parseUserInformation(EasSettingsResponse response) throws IOException {
        while (nextTag(1181) != 3) {
            if (tag == 1159) { // Get
                parseGetForUserInf(response);
            } else if(tag == 1158) {
                response.setEmailAddressListResponseStatus(getValueInt());
            } else{
                skipTag();
            }
        }
    }

    private void parseOOFInformation(EasSettingsResponse response) throws IOException {
        while (nextTag(1161) != 3) {
            if (tag == 1159) {
                parseGetForOof(response);
            } else if(tag == 1158) {
                response.setVactionReplyResponseStatus(getValueInt());
            } else {
                skipTag();
            }
        }
    }

    private void parseGetForUserInf(EasSettingsResponse response) throws IOException {
        while (nextTag(1159) != 3) {
            if (tag == 1182) { // EmailAddresses
                parseEmailAddresses(response);
            } else {
                skipTag();
            }
        }
    }

    private void parseGetForOof(EasSettingsResponse response) throws IOException {
        // A new VacationReply is made for each Get. It is attached to the response even when the
        // Get has no children, so it may hold no values.
        VacationReply vacationReply = new VacationReply();
        while (nextTag(1159) != 3) {
            switch (tag) {
                case 1162: // OofState
                    vacationReply.setState(getValueInt());
                    break;
                case 1163: // StartTime
                    // The time text is stored as the long that Utility.parseEmailDateTimeToMillis
                    // returns.
                    vacationReply.setStartTime(Utility.parseEmailDateTimeToMillis(getValue()));
                    break;
                case 1164: // EndTime
                    vacationReply.setEndTime(Utility.parseEmailDateTimeToMillis(getValue()));
                    break;
                case 1165: // OofMessage
                    parseOofMessage(response, vacationReply);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        response.setVacationReply(vacationReply);

    }

    private void parseEmailAddresses(EasSettingsResponse response) throws IOException {
        // Stays null until the first SmtpAddress arrives, so an EmailAddresses element with no
        // addresses leaves the response without an address list.
        List<String> eas = null;
        while (nextTag(1182) != 3) {
            if (tag == 1183) { // SmtpAddress
                if (eas == null) {
                    eas = new ArrayList<String>();
                }
                eas.add(getValue());
            } else {
                skipTag();
            }
        }
        if (eas != null) {
            response.putEmailAddresses(eas);
        }
    }

    private void parseOofMessage(EasSettingsResponse response, VacationReply vacationReply) throws IOException {
        OofMessage oofMsg = new OofMessage();
        // The audience is internal when no AppliesTo tag appears. If several appear, the last one
        // read decides.
        int oofMsgAppliesTo = OOF_MSG_APPLIES_TO_INTERNAL;
        while (nextTag(1165) != 3){
            switch (tag) {
                case 1166: // AppliesToInternal
                    oofMsgAppliesTo = OOF_MSG_APPLIES_TO_INTERNAL;
                    break;
                case 1167: // AppliesToExternalKnown
                    oofMsgAppliesTo = OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN;
                    break;
                case 1168: // AppliesToExternalUnknown
                    oofMsgAppliesTo = OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN;
                    break;
                case 1169: // Enabled
                    boolean isEnabled;
                    // Only the integer 1 enables the message; 0 or any other value disables it.
                    if(getValueInt() == 1){
                        isEnabled = true;
                    }else{
                        isEnabled = false;
                    }
                    oofMsg.setEnabled(isEnabled);
                    break;
                case 1170: // ReplyMessage
                    String replyMessage = getValue();
                    // A null value leaves the field untouched, which for a new OofMessage means it
                    // stays null.
                    if(replyMessage != null){
                        oofMsg.setRelyMessage(replyMessage);
                    }
                    break;
                case 1171: // BodyType
                    String bodyType = getValue();
                    if(bodyType != null){
                        oofMsg.setBodyType(bodyType);
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        // The message is attached only after its element has ended, so the AppliesTo tag may come
        // before or after the message fields.
        switch(oofMsgAppliesTo){
            case OOF_MSG_APPLIES_TO_INTERNAL:
                vacationReply.setMsgAppliesToInternal(oofMsg);
                break;

            case OOF_MSG_APPLIES_TO_EXTERNAL_KNOWN:
                vacationReply.setMsgAppliesToExternalKnown(oofMsg);
                break;

            case OOF_MSG_APPLIES_TO_EXTERNAL_UNKNOWN:
                vacationReply.setMsgAppliesToExternalUnknown(oofMsg);
                break;
        }
    }
}
