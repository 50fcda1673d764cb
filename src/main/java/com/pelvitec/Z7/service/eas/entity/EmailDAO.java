/*
 * Converts mail between the EAS protocol entities and the Z7 sync model in both directions, and
 * passes the server's adds, changes and deletes to the sync handler. An incoming add runs
 * checkMeetingRequest, then convertToZ7SyncItem and convertToZ7, then processReceivedItem,
 * followed by one new-email report. Changes carry only the read and follow-up state, and deletes
 * carry only the item's identity. Outgoing mail goes through the convertToEas overloads:
 * convertUpdatedToEas first builds a shell holding identity and flags, then convertToEasInternal
 * fills in the content. Server keys are resolved through the inherited sync map and key mapper,
 * and search hits are linked to local mail through content provider queries on the key map table.
 */
package com.pelvitec.Z7.service.eas.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7AppointmentAssembler;
import com.pelvitec.Z7.service.eas.entity.assembler.Z7MeetingParticipantAssembler;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.service.persistence.Z7ClientCalendarSyncDataStore;
import com.pelvitec.Z7.service.reporting.ReportStatus;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.Address;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailBase;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.protocol.entity.calendar.EasAttendee;
import com.pelvitec.eas.protocol.entity.calendar.EasCalendarEvent;
import com.pelvitec.eas.protocol.entity.calendar.EasMeetingRequest;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.eas.util.CalendarUtilities;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7MeetingParticipant;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Each instance is bound to one account and to the Email sync target. Conversions read account
 * state from it, such as the connection info and the user's own address.
 */
public class EmailDAO extends AbstractMapper {

    //
    // Constants
    //
    public static final String EMAIL_TEXT_PLAIN = "text/plain";
    /**
     * These content types are written into Z7Mail. Only an exact match with the html value turns
     * on the EAS html flag when converting back.
     */
    public static final String EMAIL_TEXT_HTML = "text/html";
    
    private static final String SYNC_TABLE_NAME = "sync";
    /**
     * Used as the column prefix in the selection built by checkSearchEmailResult.
     */
    private static final String TABLE_EAS_KEY_MAP = "easkeymap";

    //
    // Private data
    //
    private static final String TAG = "EmailDAO";

    public EmailDAO(EASAccount account) {
        super(account, ExchangeSyncTask.SyncTarget.Email);
    }

    //
    // Class interface
    //
    public static String getMessageTextType(EmailMessage message) {
        // Any message not flagged as html is reported as plain text, so the result is never null.
        return message.isHtml() ? EMAIL_TEXT_HTML : EMAIL_TEXT_PLAIN;
    }

    /**
     * Items are added one at a time in collection order. Each add gets its own success or failure
     * report from addItem.
     */
    public void applyAdds(Collection<EmailMessage> addedItems, boolean future,
            int truncationSize, boolean isLastOperation) {

        for (EmailMessage email : addedItems) {
            addItem(email, future, truncationSize);
        }
    }

    /**
     * Only the read and follow-up state of each message reaches the sync handler, through
     * convertUpdatedToZ7.
     */
    public void applyChanges(Collection<EmailMessage> updatedItems, boolean isLastOperation) {

        for (EmailMessage email : updatedItems) {
            changeItem(email);
        }
    }

    /**
     * Only the identity of each message is used; any content it carries is ignored.
     */
    public void applyDeletes(Collection<EmailMessage> deletedKeys, boolean isLastOperation) {

        for (EmailMessage email : deletedKeys) {
            addDeleted(email);
        }
    }



    // Convert EAS-to-Z7 constants
    private short convertImportanceEAS2Z7(int importanceEAS) {
        // EAS 0 maps to 3 and EAS 2 maps to 7. EAS 1 and any other value fall to the middle level
        // 5.
        int importanceLevel = 5;
        switch (importanceEAS) {
            case 0:
                importanceLevel = 3;
                break;
            case 2:
                importanceLevel = 7;
                break;
        }
        return (short) importanceLevel;
    }

    private int convertImportanceZ72EAS(short importanceZ7) {
        // Inverse of the mapping above: 3 gives 0, 7 gives 2, and every other level gives 1. So
        // 0→3→0 and 2→7→2 round-trip, but an unexpected EAS value such as 4 comes back as 1.
        int importanceLevel = 1;
        switch (importanceZ7) {
            case 3:
                importanceLevel = 0;
                break;
            case 7:
                importanceLevel = 2;
                break;
        }
        return importanceLevel;
    }

    /**
     * Only fields the server marked as changed are set, so unchanged read and follow-up state are
     * left absent rather than reset.
     */
    private Z7Mail convertUpdatedToZ7(EmailBase emailUpdatedFromEas) {

        final Z7Mail email = new Z7Mail();

        if (emailUpdatedFromEas.isReadChanged()) {
            // The EAS read flag is stored inverted, as the unread flag.
            email.setUnread(!emailUpdatedFromEas.isReadFlag());
        }
        if (emailUpdatedFromEas.isFavoriteChanged()) {
            // A favorite becomes follow-up status 2 and a non-favorite becomes 0. The reverse
            // conversion treats only 2 as a favorite.
            email.setFollowUpStatus(emailUpdatedFromEas.isFavorite() ? 2 : 0);
        }

        return email;
    }

    public Z7Mail convertToZ7(EmailMessage emailFromEas, boolean future, int truncationSize) {

        // Starts from the change-only conversion, so read and favorite handling is the same for
        // adds and updates.
        final Z7Mail email = convertUpdatedToZ7(emailFromEas);
        
        // Importance
        email.setImportance(convertImportanceEAS2Z7(emailFromEas.getImportanceFlag()));
		
        // Subject
        email.setSubject(emailFromEas.getSubject());
		
        // Date
        Long timeStamp = emailFromEas.getTimeStamp();
        if (timeStamp != null) {
            email.setDeliveryTime(new Date(timeStamp));
        }
        
        // The requested size is the length of the received body text, or 0 when there is no body.
        int textLen = 0;
        email.setBody(emailFromEas.getText());
        email.setContentType(getMessageTextType(emailFromEas));
        Z7PartialSyncDataInfo bodyInfo = new Z7PartialSyncDataInfo();
        if (email.getBody() == null) {
            textLen = 0;
        } else {
            textLen = email.getBody().length();
        }
        bodyInfo.setRequestedSize(textLen);

        int missingBodySize = 0;
        // For a truncated body, the missing size is the full expected size minus truncationSize,
        // or the estimated size when no full size is given. Example: expected 10000 with
        // truncation 4096 gives 5904, which is stored on the EAS message. If the difference is not
        // positive, the EAS message gets -1 for unknown, while the local value stays 0.
        if (emailFromEas.isTruncated()) {
	        if (emailFromEas.getFullExpectedBodySize() > 0) {
	        	missingBodySize = emailFromEas.getFullExpectedBodySize() - truncationSize; 
            } else if (emailFromEas.getEstimatedBodySize() > 0) {
               	missingBodySize = emailFromEas.getEstimatedBodySize() - truncationSize;
            }
            if (missingBodySize > 0) {
                emailFromEas.setMissingBodySize(missingBodySize);
            }  else {
                // unknown size
                emailFromEas.setMissingBodySize(-1);
            }
        }
	    
        // The full size is the missing part plus twice the received text length. Continuing the
        // example with 4096 characters received: 5904 + 8192 = 14096. An untruncated 300-character
        // body gives 600.
        int fullSize = missingBodySize + 2 * textLen;
        bodyInfo.setFullSize(fullSize);
        
        email.setBodyInfo(bodyInfo);

        // HTML is offered as an alternative only for plain-text messages on a connection that
        // supports html. The last condition reduces to future or truncated.
        if (!emailFromEas.isHtml()
                && mAccount.getConnectionManager().getEasConnectionInfo().supportsHtml()
                && ((!future && emailFromEas.isTruncated()) || future)) {

            email.addAvailableContentType(EMAIL_TEXT_HTML);
        }
        
        if (emailFromEas.getPreview() != null) {
            email.setPreview(emailFromEas.getPreview());
        }

        // Sender and Addresses
        email.setSender(convertToZ7Address(emailFromEas.getFrom()));
        email.setAgentSender(convertToZ7Address(emailFromEas.getSender()));
        
        // Original message action
        email.setOriginalMessageAction(convertOriginatorToZ7(emailFromEas.getActionType()));
        
        // Original local message Id
        SyncItem originalMsg = emailFromEas.getOriginalMessage();
        // The server id of the original message is translated to a local key by the key mapper.
        if (originalMsg != null) {
            email.setOriginalMessageId(mKeyMapper.getLocalKey(originalMsg.getServerId()));
        }
        
        email.setReadReceiptPending(false);
        email.setOmitReadReceipt(false);
        
        // Addresses TO (0), CC (1), BCC (2)
        updateZ7Addresses(email, emailFromEas.getTo(), 0);
        updateZ7Addresses(email, emailFromEas.getCC(), 1);
        updateZ7Addresses(email, emailFromEas.getBCC(), 2);
        
        // ReplyTo
        Address[] replyTo = emailFromEas.getReplyTo();
        if (replyTo != null) {
            for (Address emailAddress : replyTo) {
                email.addReplyToAddress(convertToZ7Address(emailAddress));
            }
        }
        
        // Attachments
        List<Attachment> attachments = emailFromEas.getAttachments();
        if (attachments != null) {
            for (Attachment att : attachments) {
                email.addAttachment(convertAttachmentToZ7(att));
            }
        }
        
        EasMeetingRequest meetingRequestData = emailFromEas.getMeetingRequest();
        if (meetingRequestData != null) {
        	// When the request names a recurrence id, a copy of the appointment carrying that id
        	// is added to it as an exception. This represents the single occurrence alongside the
        	// series.
        	Z7Appointment z7appt = convertMeetingRequestToZ7(meetingRequestData, emailFromEas);
        	Date recurrenceId = emailFromEas.getMeetingRequest().getRecurrencId();
        	if (recurrenceId != null) {
        		Z7Appointment ex = new Z7Appointment(z7appt);
        		ex.setRecurrenceId(recurrenceId);
        		z7appt.addException(ex);
        	}
            // Attach meeting data
            email.put(Z7Constants.Z7_KEY_MAIL_MEETING_DATA, z7appt);
        }
        
        if (emailFromEas.isVoicemail()) {
            // Voicemail gets message type 6; other messages keep the default type.
            email.setMessageType((short) 6);
        }
        
        if (emailFromEas.hasConversationId()) {
            email.setConversationId(emailFromEas.getConversationId());
        } 
        
        if (emailFromEas.hasConversationIndex()) {
            email.setConversationIndex(emailFromEas.getConversationIndex());
        } 
        

        // Mark emails that came from a search sync
        email.setSyncFlag(emailFromEas.isSyncFromSearch() ? 1 : 0);
        return email;
    }

    private Z7Appointment convertMeetingRequestToZ7(EasMeetingRequest easMeetingRequest, EmailMessage emailFromEas) {
    	Z7Appointment z7appt = new Z7Appointment();
    	
    	// Base fields come from the assembler. The time zone is converted only when the request
    	// has one.
    	Z7AppointmentAssembler.buildBaseAppointment(easMeetingRequest, z7appt);
    	TimeZone timeZone = easMeetingRequest.getTimeZone();
    	if (timeZone != null)
    		z7appt.setTimeZone(Z7ClientCalendarSyncDataStore.timeZoneToZ7TimeZone(timeZone));
    	// The request must carry a uid; its bytes in the platform default charset become the
    	// global meeting id.
    	z7appt.setGlobalMeetingId(easMeetingRequest.getUid().getBytes());
    	
        // Response status
        if (emailFromEas.hasFlag(1))
        	z7appt.setMeetingStatus(1);
        else if (emailFromEas.hasFlag(2))
        	z7appt.setMeetingStatus(6);
        else if (emailFromEas.hasFlag(128))
        	z7appt.setMeetingStatus(3);
        else if (emailFromEas.hasFlag(256))
        	z7appt.setMeetingStatus(4);
        else if (emailFromEas.hasFlag(512))
        	z7appt.setMeetingStatus(5);

        // Only the first address parsed from the organizer string becomes the organizer. An empty
        // parse result leaves the appointment without one.
        String organizer = easMeetingRequest.getOrganizer();
        if (organizer != null) {
        	Address[] organizers = Address.parse(organizer);
	        if (organizers.length > 0) {
	        	EasAttendee easOrg = new EasAttendee();
	        	easOrg.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ORGANIZER);
	        	easOrg.setName(organizers[0].getPersonal());
	        	easOrg.setEmail(organizers[0].getAddress());

	            // Convert to Z7 participant
	            Z7MeetingParticipant z7organizer = new Z7MeetingParticipant();
	            Z7MeetingParticipantAssembler.buildParticipant(easOrg, z7organizer);
	            z7appt.setOrganizer(z7organizer);
	        }
        }
    
        // To and CC recipients become attendees; BCC recipients do not.
        Address[] to = emailFromEas.getTo();
        if (to != null) {
        	recipientsToAttendees(z7appt, to);
        }
        Address[] cc = emailFromEas.getCC();
        if (cc != null) {
        	recipientsToAttendees(z7appt, cc);
        }	
        return z7appt;
    }
    
    /**
     * Adds the given recipients to the appointment as attendees.
     *
     * @param z7appt
     * @param addrs
     */
    private void recipientsToAttendees(Z7Appointment z7appt,
			Address[] addrs) {

    	// Recipients are added in order, with no check against existing attendees or the
    	// organizer. An organizer also listed in To therefore appears in both roles.
    	for (Address attendee : addrs) {
        	EasAttendee easAttendee = new EasAttendee();
        	easAttendee.setRelationship(EasAttendee.Relationship.RELATIONSHIP_ATTENDEE);
        	easAttendee.setName(attendee.getPersonal());
        	easAttendee.setEmail(attendee.getAddress());
            // Convert to Z7 participant
            Z7MeetingParticipant z7attendee = new Z7MeetingParticipant();
            Z7MeetingParticipantAssembler.buildParticipant(easAttendee, z7attendee);
            z7appt.addAttendee(z7attendee);
        }
    }

    private EasCalendarEvent convertZ7AppointmentToEas(Z7Appointment easMeetingRequest) {
    	
    	EasCalendarEvent calendarEvent = new EasCalendarEvent();
    	
    	// The account's own address is passed to the assembler along with the appointment.
    	Z7AppointmentAssembler.buildEasEvent(easMeetingRequest, calendarEvent, mAccount.m_email);
        
        return calendarEvent;
    }

    /**
     * Conversion of EAS originator action to Z7 constant
     * 
     * @param value EAS originator action
     * @return Z7 originator action
     */
    private int convertOriginatorToZ7(int value) {
        // Codes 1 to 3 pass through unchanged; every other value, including negatives, becomes 0.
        int originator = 0;
        switch (value) {
            case 1:
                originator = 1;
                break;
            case 2:
                originator = 2;
                break;
            case 3:
                originator = 3;
                break;
            default:
                originator = 0;
        }
        return originator;
    }

    /**
     * Conversion of Z7 originator action to EAS constant
     * 
     * @param value Z7 originator action
     * @return EAS originator action
     */
    private int convertOriginatorToEas(int value) {
        // Same pass-through as convertOriginatorToZ7: codes 1 to 3 are kept and anything else
        // becomes 0.
        int organizer = 0;
        switch (value) {
            case 1:
                organizer = 1;
                break;
            case 2:
                organizer = 2;
                break;
            case 3:
                organizer = 3;
                break;
            default:
                organizer = 0;
        }
        return organizer;
    }
    
    /**
     * Conversion of Email Attachment
     * 
     * @param emailAtt
     * @return
     */
    public static Z7SyncAttachment convertAttachmentToZ7(Attachment emailAtt){
        // A downloaded attachment gets its file size for both sizes; otherwise the second size is
        // -1. The long size is cast to int, so values above Integer.MAX_VALUE wrap.
        Z7SyncAttachment attachment = null;                                        
        if(emailAtt.mIsDownloaded) {
            attachment = new Z7SyncAttachment(emailAtt.mFileName, (int)emailAtt.mSize,
            		(int)emailAtt.mSize, emailAtt.mMimeType);
            attachment.setIsDownloaded(true);
        } else {
        	attachment = new Z7SyncAttachment(emailAtt.mFileName, (int)emailAtt.mSize, -1,
                    emailAtt.mMimeType);
        }
        
        if (emailAtt.mContentId != null) {
            attachment.setContentId(emailAtt.mContentId);
        }
        if (emailAtt.mContentUri != null) {
            // The stored content uri is treated as a file path and rewritten as a file uri string.
            attachment.setContentUri(Uri.fromFile(new File(emailAtt.mContentUri)).toString());
        }
        attachment.setContentLocation(emailAtt.mLocation);
        
        return attachment;
    }

    // Builds the EAS email with the updated fields. If nativeId is null, then it is treated as newly created
    public EmailMessage convertUpdatedToEas(Z7Mail mailUpdatedFromZ7, SDSyncItemIdentifier nativeId) {
        
        EmailMessage emailUpdatedForEas = new EmailMessage();
        
        // If the native id has a sync map entry, the server id and client id come from that entry;
        // otherwise a fresh client id is generated. The parent id is resolved from the native
        // folder in both cases.
        if (nativeId != null) {
            final int id[] = { 0 };
            if (Z7Result.Z7_SUCCEEDED(getSyncMap().getSyncIdFromNativeId(nativeId, id))) {
                emailUpdatedForEas.setServerId(getEasServerKey(id[0]));
                emailUpdatedForEas.setClientId(Integer.toString(id[0]));
            } else {
                emailUpdatedForEas.generateClientId();
            }
            emailUpdatedForEas.setParentId(getEasServerParentKey(nativeId));
        } else {
            emailUpdatedForEas.generateClientId();
        }
        
        // Read state is sent only when the local mail has an unread value, inverted back to a read
        // flag.
        if (mailUpdatedFromZ7.hasUnread()) {
            emailUpdatedForEas.setReadFlag(!mailUpdatedFromZ7.getUnread());
        }
        
        if (mailUpdatedFromZ7.hasFollowUpStatus()) {
            emailUpdatedForEas.setFavoriteFlag(mailUpdatedFromZ7.getFollowUpStatus() ==
                    2 ? true : false);
        }
        
        // Importance is always sent, unlike the read and follow-up state.
        emailUpdatedForEas.setImportanceFlag(convertImportanceZ72EAS(mailUpdatedFromZ7.getImportance()));
        
        return emailUpdatedForEas;        
        
    }
    /**
     * The item and folder server keys come straight from the key mapper, and the local item id
     * doubles as the client id.
     */
    public EmailMessage convertUpdatedToEas(Z7Mail mailUpdatedFromZ7, int itemId, int folderId) {
        
        final EmailMessage emailUpdatedForEas = new EmailMessage();

        emailUpdatedForEas.setServerId(mKeyMapper.getServerKey(Integer.valueOf(itemId)));
        emailUpdatedForEas.setParentId(mKeyMapper.getServerKey(Integer.valueOf(folderId)));

        if (mailUpdatedFromZ7.hasUnread()) {
            emailUpdatedForEas.setReadFlag(!mailUpdatedFromZ7.getUnread());
        }
        
        if (mailUpdatedFromZ7.hasFollowUpStatus()) {
            emailUpdatedForEas.setFavoriteFlag(mailUpdatedFromZ7.getFollowUpStatus() ==
                    2);
        }
        
        emailUpdatedForEas.setImportanceFlag(convertImportanceZ72EAS(mailUpdatedFromZ7.getImportance()));
        emailUpdatedForEas.setClientId(Integer.toString(itemId));
        
        return emailUpdatedForEas;        
        
    }

    public EmailMessage convertToEas(SDSyncItemIdentifier nativeId) {
        // Loads the stored mail and converts it with its native id, so the server and parent keys
        // are filled.
        Z7Mail mailFromZ7 = getZ7mail(nativeId);
        return convertToEas(mailFromZ7, nativeId);
    }

    // Send to server new email
    public EmailMessage convertToEas(Z7Mail mailFromZ7) {
        // A null native id makes convertUpdatedToEas generate a client id and leave the server and
        // parent ids unset.
        return convertToEas(mailFromZ7, null);
    }

    public EmailMessage convertToEas(Z7Mail mailFromZ7, int id, int folderId) {
        EmailMessage emailForEas = convertUpdatedToEas(mailFromZ7, id, folderId);
        return convertToEasInternal(emailForEas, mailFromZ7);        
    }

    public EmailMessage convertToEas(Z7Mail mailFromZ7, SDSyncItemIdentifier nativeId) {
        EmailMessage emailForEas = convertUpdatedToEas(mailFromZ7, nativeId);
        return convertToEasInternal(emailForEas, mailFromZ7);        
    }

    private EmailMessage convertToEasInternal(EmailMessage emailForEas, Z7Mail mailFromZ7) {
        
        emailForEas.setSubject(mailFromZ7.getSubject());
        // The mail must have a delivery time; it is sent as epoch milliseconds.
        emailForEas.setTimeStamp(mailFromZ7.getDeliveryTime().getTime());
        // Only an exact text/html content type sets the html flag; anything else stays plain.
        if (EMAIL_TEXT_HTML.equals(mailFromZ7.getContentType())) {
            emailForEas.setIsHtml(true);
        }
        emailForEas.setText(mailFromZ7.getBody());

        List<Object> attachments = mailFromZ7.getAttachmentList();
        if (attachments != null) {
            for (Object obj : attachments) {
                emailForEas.addAttachment(convertAttachmentToEas((Z7SyncAttachment)obj));
            }
        }

        // Reverses the sizing in convertToZ7. Example: full 14096 minus requested 4096 gives a
        // missing size of 10000, and the existing size is 4096.
        Z7PartialSyncDataInfo sizeInfo = mailFromZ7.getBodyInfo();
        if (sizeInfo != null) {
            emailForEas.setMissingBodySize(sizeInfo.getFullSize() - sizeInfo.getRequestedSize());
            emailForEas.setExistingBodySize(sizeInfo.getRequestedSize());
        }
        // Originator action
        emailForEas.setActionType(convertOriginatorToEas(mailFromZ7.getOriginalMessageAction()));
        // An original message id of 0 means there is no original. Any other value is a local key
        // resolved to the original's server key and parent key.
        int nativeId = mailFromZ7.getOriginalMessageId();
        if (nativeId != 0) {
            SyncItem originalMessage = new SyncItem(getEasServerKey(nativeId));
            emailForEas.setOriginalMessage(originalMessage);
            originalMessage.setParentId(getEasServerParentKey(nativeId));
        }
        
        // Convert from address
        emailForEas.setFrom(convertAddress(mailFromZ7.getSender()));
        // Convert TO (0), CC (1), and BCC (2) addresses
        emailForEas.setTo(convertAddresses(mailFromZ7, 0));
        emailForEas.setCC(convertAddresses(mailFromZ7, 1));
        emailForEas.setBCC(convertAddresses(mailFromZ7, 2));
        
        // Reply To field
        int replyToCount = mailFromZ7.getReplyToAddressCount();
        if (replyToCount > 0) {
            Address[] replyTo = new Address[replyToCount];
            for (int i = 0; i < replyTo.length; i++) {
                replyTo[i] = convertAddress(mailFromZ7.getReplyToAddress(i));
            }
            emailForEas.setReplyTo(replyTo);
        }
        
        // Meeting information
        IntArrayMap meetingInfo = mailFromZ7.getIntArrayMap(Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
        // The Z7 meeting status is mapped by convertZ7MeetingStatus, or defaults to 4 when unset.
        // That same value is added as a message flag and passed to createMessageForEntity, which
        // builds the calendar attachment.
        if (meetingInfo != null) {
            Z7Appointment z7MeetingRequest = new Z7Appointment(meetingInfo);
            int status;
            Integer z7status = z7MeetingRequest.getMeetingStatus();
            if (z7status != null)
            	status = convertZ7MeetingStatus(z7status);
            else
            	status = 4;
            
            emailForEas.addFlag(status);
            EasCalendarEvent calendarEntity = convertZ7AppointmentToEas(z7MeetingRequest);
            Attachment calendarAttachment = CalendarUtilities.createMessageForEntity(calendarEntity, mAccount.m_email, status);
            emailForEas.addAttachment(calendarAttachment);
        }

        return emailForEas;
    }

    /**
     * Scans the whole sync map and compares ids only on SD identifiers. It returns the first
     * match, or null when none matches.
     */
    private Z7SyncMapItem getSyncMapItemByNativeId(int id) {
        Integer nativeId = id;
        for (Iterator iter = getSyncMap().getMapIterator(); iter.hasNext();) {
            Z7SyncMapItem item = (Z7SyncMapItem) iter.next();
            Z7SyncItemIdentifier zbItem = item.getNativeId();
            if (zbItem instanceof SDSyncItemIdentifier) {
                if (nativeId.equals(((SDSyncItemIdentifier) zbItem).getId())) {
                    return item;
                }
            }
        }
        return null;
    }
    
    /**
     * Convert Z7 meeting status constant to EAS
     * @param z7status meeting status constant used in SeVen
     * @return one of the EAS meeting status flags
     */
    private int convertZ7MeetingStatus(int z7status) {
    	// Mapping: 3 gives 16, 4 gives 32, 5 gives 64, 6 gives 8, and every other status,
    	// including 1, gives 4.
    	int easStatus;
    	switch (z7status) {
    	case 3:
    		easStatus = 16;
    		break;
    	case 4:
    		easStatus = 32;
    		break;
    	case 5:
    		easStatus = 64;
    		break;
    	case 6:
    		easStatus = 8;
    		break;
    	default:
    		easStatus = 4;
    	}
    	return easStatus;
    }
    
    /**
     * Conversion of Email Attachment
     * 
     * @param emailAtt
     * @return
     */
    private Attachment convertAttachmentToEas(Z7SyncAttachment emailAtt){
        Attachment attachment = new Attachment();
        attachment.mFileName = emailAtt.getFilename();
        attachment.mLocation = emailAtt.getContentLocation();
        attachment.mMimeType = emailAtt.getContentType();
        // The size is taken from the attachment's data info, which must be present.
        attachment.mSize = emailAtt.getDataInfo().getFullSize();
        attachment.mContentId = emailAtt.getContentId();
        attachment.mIsDownloaded = emailAtt.getIsDownloaded();
        return attachment;
    }
    
    /**
     * The array length equals the recipient count of the given type, so a count of zero yields an
     * empty array.
     */
    private Address[] convertAddresses(Z7Mail mailFromZ7, int recipientType) {
        final int count = mailFromZ7.getRecipientCount(recipientType);
        final Address[] addresses = new Address[count];
        for (int i = 0; i < count; i++) {
            addresses[i] = convertAddress(mailFromZ7.getRecipient(recipientType, i));
        }
        return addresses;
    }

    private Address convertAddress(Z7MailAddress sender) {
        // The sender must be non-null. Its address and display name go into the EAS Address in
        // that order.
        return new Address(sender.getAddress(), sender.getDisplayName());
    }

    private void checkMeetingRequest(EmailMessage emailFromEas) {
        
        EasMeetingRequest meetingRequest = emailFromEas.getMeetingRequest();
        if (meetingRequest != null) {

            // The user counts as organizer when the organizer string contains the account address
            // as a substring.
            boolean isUser = false;
            if (meetingRequest.getOrganizer() != null &&
                    meetingRequest.getOrganizer().contains(mAccount.m_email)) {
                isUser = true;
            }

            // The request is kept when hasFlag(3) holds and the user is not the organizer, or when
            // hasFlag(896) holds. Otherwise it is cleared, so convertToZ7 attaches no meeting
            // data.
            if ((!isUser && emailFromEas.hasFlag(3)) ||
                        emailFromEas.hasFlag(896)) {

                // Only requests from others are recorded in the meeting request mapper, keyed by
                // uid together with the folder and server ids.
                if (!isUser) {
                    String messageId = meetingRequest.getUid();
                    final MeetingRequestMapItem mapItem = 
                        new MeetingRequestMapItem(messageId, emailFromEas.getParentId(),
                                emailFromEas.getServerId());
                    mAccount.getEasAccountPreferences().getMeetingRequestMapper().create(mapItem);
                }
            }
            else  {
                emailFromEas.setMeetingRequest(null);
            }
        }
    }

    private Z7SyncItem convertToZ7SyncItem(EmailMessage emailFromEas, boolean future, int truncationSize) {

        // Identity comes from getZ7SyncItem and the data from the full conversion.
        final Z7SyncItem item = getZ7SyncItem(emailFromEas);

        final Z7Mail email = convertToZ7(emailFromEas, future, truncationSize);
        item.setItemData(email);

        return item;
    }

    private void addItem(EmailMessage emailFromEas, boolean future, int truncationSize) {

        // This must run before the conversion, because it can remove the meeting request that
        // convertToZ7 would otherwise attach.
        checkMeetingRequest(emailFromEas);

        final Z7SyncItem item = convertToZ7SyncItem(emailFromEas, future, truncationSize);

        // added
        item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_ADD);

        addItem(item);
    }

    private void addItem(Z7SyncItem item) {

        // Each add produces exactly one email report, FAIL or OK depending on the handler's
        // result.
        final Z7Result result = getSyncHandler().processReceivedItem(null, item).getResult();

        if (Z7Result.Z7_FAILED(result)) {
            mAccount.getReportFactory().createEmailReport()
                    .reportNewEmail(ReportStatus.FAIL);
        } else {
            mAccount.getReportFactory().createEmailReport()
            .reportNewEmail(ReportStatus.OK);
        }
    }

    private void changeItem(EmailBase emailFromEas) {
        
        final Z7SyncItem item = getZ7SyncItem(emailFromEas);

        final Z7Mail email = convertUpdatedToZ7(emailFromEas);

        item.setItemData(email);
        // modified
        item.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_UPDATE);
        
        // The result of processing a change is neither checked nor reported.
        getSyncHandler().processReceivedItem(null, item);    
    }

    // Conversion
    private static Z7MailAddress convertToZ7Address(Address emailAddr) {

        final Z7MailAddress addr = new Z7MailAddress();

        // A null address becomes a placeholder address. Otherwise the display name is quoted when
        // RFC 822 needs it, and empty fields are left unset.
        if (emailAddr != null) {

            if (!isEmptyString(emailAddr.getPersonal())) {
                addr.setDisplayName(Rfc822Token.quoteNameIfNecessary(emailAddr.getPersonal()));
            }

            if (!isEmptyString(emailAddr.getAddress())) {
                addr.setAddress(emailAddr.getAddress());
            }
        } else {
            addr.setAddress("address missing");
        }

        return addr;
    }

    private static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    private void addDeleted(SyncItem item) {
        
        final Z7SyncItem deleteditem = getZ7SyncItem(item);
        
        // removed
        deleteditem.setUpdateType(Z7SyncCommon.Z7_SYNC_OP_DELETE);
        
        getSyncHandler().processReceivedItem(null, deleteditem);
    }
    
    // Add to the list of recipients validated addresses
    private void updateZ7Addresses(Z7Mail email, Address[] addrs, int type) {
        
        if (addrs != null) {            
            for (Address emailAddr : addrs) {            
                Z7MailAddress addr = convertToZ7Address(emailAddr);
                // Recipients whose converted address is empty are not added.
                if (addr.getAddress().length() != 0) {
                    email.addRecipient(type, addr);
                }            
            }
        }
    }
    
    public String getEasServerKey(int localItemKey) {
        // The chain is local item key, then sync map item, then native id, then server key. A
        // missing map entry gives null.
        return getEasServerKey(getSyncMap().getItem(localItemKey));
    }

    private String getEasServerKey(Z7SyncMapItem syncItem) {
        return syncItem == null ? null : getEasServerKey(syncItem.getNativeId());
    }
    
    public String getEasServerParentKey(Z7SyncMapItem syncItem) {
        return syncItem == null ? null : getEasServerKey(syncItem.getParentFolderId());
    }
    
    public String getEasServerParentKey(int localItemKey) {
        return getEasServerParentKey(getSyncMap().getItem(localItemKey));
    }
    
    public String getEasServerParentKey(SDSyncItemIdentifier nativeId) {
        // The native item's folder id is turned into a folder sync id first, then into that
        // folder's server key.
        return getEasServerKey(getFolderSyncId(nativeId.getParentFolderId()));
    }
    
    private int getFolderSyncId(int folderId) {
        // Special folders have their sync id directly. A result of 0 means the folder map item is
        // looked up instead, and 0 is returned when neither lookup finds one.
        int syncId = getEmailDataStore().getSpecialId(folderId);
        if (syncId == 0) {
            Z7SyncMapItem item = getEmailDataStore().getMapItem(
                    new Z7MailFolderIdentifier(folderId, syncId));
            syncId = (item != null ? item.getItemId() : 0);
        }
        return syncId;
    }

    /**
     * This routine should get Z7 nativeId
     * 
     * @param syncItemId
     * @return
     */
    public int getZ7LocalIdFromSyncId(int syncItemId) {
        final Z7SyncMapItem syncItem = getSyncMap().getItem(syncItemId);
        if (syncItem != null) {
            try {
                // The native id is parsed as an integer; a non-numeric id, like a missing map
                // entry, gives -1.
                return Integer.valueOf(syncItem.getNativeId().toNativeId());
            } catch (NumberFormatException e) {
            }
        }
        return -1;
    }

    /**
     * Returns the original mail for reply
     * 
     * @param mailId
     * @return
     */
    public Z7Mail getZ7OriginalMail(SDSyncItemIdentifier mailId) {
        return getZ7OriginalMail(getZ7mail(mailId));
    }

    /**
     * Returns the original mail in exchange as a Z7Mail object, or null if not found
     * 
     * @param mail
     * @return
     */
    public Z7Mail getZ7OriginalMail(Z7Mail mail) {
        Z7Mail original = null;
        if (mail != null && mail.hasOriginalMessageId()) {
            // The stored original id is a sync map id, so it is translated to a local id before
            // loading. A result of -1 leaves the original null.
            int syncMapId = mail.getOriginalMessageId();
            int z7MessageId = getZ7LocalIdFromSyncId(syncMapId);
            if (z7MessageId >= 0) {
                original = getZ7mail(z7MessageId);
            }
        }
        return original;
    }

    public Z7Mail getZ7mail(SDSyncItemIdentifier itemId) {
        return getZ7mail(itemId.getIntId());
    }

    public Z7Mail getZ7mail(int intId) {
        Z7EmailData mailData = getEmailDataStore().getMail(intId);
        // Returns null when the data store holds no mail with this id.
        return (mailData != null) ? mailData.asZ7Mail() : null;
    }

    public KeyMapper getKeyMapper() {
        return mKeyMapper;
    }

    public void addSearchMailItem(int accountid, EmailMessage emailFromEas, int truncationSize) {
        ContentValues values = new ContentValues();
        // Looks for local mail with this server key first. If there is none, the message is added
        // as a future sync and the lookup is repeated. If it is still missing, the method logs and
        // inserts nothing.
        if(!checkSearchEmailResult(accountid, emailFromEas.getServerId(), values)) {
            addItem(emailFromEas, true, truncationSize);
            if(!checkSearchEmailResult(accountid, emailFromEas.getServerId(), values)) {
                Z7Logger.w(TAG, "get email id failed : serverid=" + emailFromEas.getServerId());
                return;
            }
        }
        addSearchEmailResult(values);
    }

    private boolean checkSearchEmailResult(int accountid, String serverkey, ContentValues values) {
        ContentResolver resolver = mAccount.getServiceContext().getContext().getContentResolver();
        Cursor cursor = null;
        try {
            // Matches on server key and account and takes the local id from the first row. values
            // gets email_id and account only on a hit.
            cursor = resolver.query(Z7Content.SearchEmails.CONTENT_URI_SYNC_EASKEYMAP,
                    new String[] {"local_id"},
                    TABLE_EAS_KEY_MAP + ".server_key=? AND "
                    + TABLE_EAS_KEY_MAP + ".account_id=?",
                    new String[] {serverkey,String.valueOf(accountid)}, null);
            if(cursor != null && cursor.moveToFirst()) {
                values.put("email_id", cursor.getInt(0));
                values.put("account", accountid);
                return true;
            }
        } finally {
            // The cursor is closed on every path, including when the query throws.
            if(cursor != null)
                cursor.close();
        }
        return false;
    }

    private void addSearchEmailResult(ContentValues values) {
        ContentResolver resolver = mAccount.getServiceContext().getContext().getContentResolver();
        // Inserts the email id and account gathered by checkSearchEmailResult as one search result
        // row.
        resolver.insert(Z7Content.SearchEmails.CONTENT_URI, values);
    }
}
