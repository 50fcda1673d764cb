/*
 * Sends an EmailMessage by writing its MIME form to a temporary file and posting it in one of two
 * ways. On connections above protocol 2003, sendMessageForWbxml wraps the MIME stream in a WBXML
 * body and picks SendMail, SmartReply or SmartForward. On older connections, getCommand puts the
 * same choice into a query string and the raw file is posted. execute treats any response body as
 * a failure, and it frees the response and the temp file on every outcome.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.network.EasResponse;
import com.pelvitec.eas.protocol.entity.Attachment;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.SyncItem;
import com.pelvitec.eas.protocol.parser.DefaultParser;
import com.pelvitec.eas.protocol.parser.Serializer;
import com.pelvitec.eas.protocol.parser.StreamedSerializer;
import com.pelvitec.eas.util.TempFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Provide support for sending email to the server.
 */
public class SendEmailTask extends EASTask {
    private static final String TAG = "SendEmailTask";
    private static final int SEND_MAIL_TIMEOUT = 90000;
    /**
     * getCommand and getCommandUrl append these fragments after the command name, and SAVE_TAG is
     * part of every result.
     */
    private static final String COLLECTION_ID_TAG = "&CollectionId=";
    private static final String ITEM_TAG = "&ItemId=";
    private static final String SAVE_TAG = "&SaveInSent=T";

    private EmailMessage mEmail;
    
    public SendEmailTask(EmailMessage email) {
        mEmail = email;
    }
    
    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public Object execute() throws EasException {
        EasResponse resp = null;
        TempFile tempFile = null;
        try {
            tempFile = new TempFile();
            // The MIME is written before the protocol check because both branches read this file:
            // the WBXML path as a stream, the older path as the file itself.
            mEmail.writeMIME(tempFile.getOutputStream());
            if (getSyncService().getConnectionInfo().isProtocolAbove2003()) {
                InputStream is = tempFile.getInputStream();
                resp = sendMessageForWbxml(is);
            } else {
                // use HttpClient for 2.5 or lesser version.
                String commandUrl = getCommand();
                log().d(TAG, "Sending email " + commandUrl);
                debugAttachmentsSize();
                resp = sendHttpClientPostMsg(commandUrl, tempFile.getTempFile(), SEND_MAIL_TIMEOUT);
                log().d(TAG, "Email sent " + commandUrl);
            }
            // A good status is not enough: a non-empty body below also counts as failure.
            checkEasHttpResponseCode(resp.getCode());
            // check response body
            if (resp.getEntity().getContentLength() > 0) {
                // The body is parsed before the throw. If parsing raises an IOException, the catch
                // reports it with the MIME serialization code instead of the unknown-error code.
                DefaultParser respParser = new DefaultParser();
                respParser.parse(resp.getEntity().getInputStream());
                throw new EasException(EasException.CODE_UNKNOWN_ERROR, "Sending email failed");
            }
        } catch (IOException e) {
            throw new EasException(EasException.CODE_MIME_MESSAGE_SERIALIZATION_FAILED, "Sending email failed", e);
        }  finally {
            // This runs after success and after every exception; tempFile is released only if its
            // constructor returned.
            EasResponse.consumeContent(resp);
            if (tempFile != null) {
                tempFile.release();
            }
        }
        return null;
    }
    
    private EasResponse sendMessageForWbxml(InputStream mailStream) throws EasException {
        // These flags stay false unless the original message has a parent id and no 0x70 flag is
        // set. That is why orgEmail is non-null wherever isReply or isForward is read.
        boolean isFlagSet = false;
        boolean isReply = false;
        boolean isForward = false;
        String command = "SendMail";

        SyncItem orgEmail = mEmail.getOriginalMessage();

        if ((orgEmail != null) && (orgEmail.getParentId() != null)) {
            // Smart commands are only used when none of the 0x70 flags are set
            isFlagSet = ((mEmail.getFlags() & 0x70) != 0);
            if (!isFlagSet) {
                // Action types 1 and 2 give SmartReply and 3 gives SmartForward; any other type
                // keeps SendMail. For example, flags 0x10 with action type 3 never reach this
                // switch, so the message goes as SendMail.
                switch (mEmail.getActionType()) {
                case 1:  // fall through
                case 2:
                    isReply = true;
                    command = "SmartReply";
                    break;
                case 3:
                    isForward = true;
                    command = "SmartForward";
                    break;
                default:
                    break;
                }
            }
        }

        Serializer s = new Serializer();
        try {
            // The root token follows the same flags that chose the command name, so the body and
            // the posted command agree.
            if (isReply) {
                s.start(1351);
            } else if (isForward) {
                s.start(1350);
            } else {
                s.start(1349);
            }
            s.data(1361, mEmail.getClientId());
            s.tag(1352);
            // Only smart commands carry the original's parent and server ids; a plain send leaves
            // this block out.
            if (isReply || isForward) {
                s.start(1355);
                s.data(1356, orgEmail.getParentId());
                s.data(1357, orgEmail.getServerId());
                s.end();
            }
           
            s.writeBLOB(1360, mailStream);
            s.end().done();
        } catch (IOException e) {
            throw new EasException(EasException.CODE_WBXML_SERIALIZER_IO_EXCEPTION, e);
        }

        log().d(TAG, "Email sent " + command);
        // Only the command name goes into the URL here, because the original ids travel inside the
        // body.
        return sendHttpClientPost(command, s.toByteArray(), SEND_MAIL_TIMEOUT);
    }
    
    private void debugAttachmentsSize() {
        List<Attachment> attachments = mEmail.getAttachments();
        if (attachments != null) {
            for (Attachment att : attachments) {
                log().d(TAG, "Email attachment name: " +  att.mFileName + " size: " + att.mSize);
            }
        }
    }
    
    private void writeContent(OutputStream os) throws IOException {
        mEmail.writeMIME(os);
    }
    
    /**
     * This makes the same decision as sendMessageForWbxml but returns a query string. For example,
     * action type 3 with server id "5:12" and parent id "5" gives
     * "SmartForward&SaveInSent=T&ItemId=5:12&CollectionId=5". Any other case gives
     * "SendMail&SaveInSent=T".
     */
    private String getCommand() {
        SyncItem orgMessage = mEmail.getOriginalMessage();
        if (orgMessage != null && orgMessage.getParentId() != null 
                && (mEmail.getFlags() // Smart commands are only used when none of the 0x70 flags are set
                        & 0x70) == 0) {
            String cmd;
            switch (mEmail.getActionType()) {
            case 1: // fall through
            case 2:
                cmd = "SmartReply";
                return getCommandUrl(cmd, orgMessage);
            case 3:
                cmd = "SmartForward";
                return getCommandUrl(cmd, orgMessage);
            default:
            }
        }
        return "SendMail" + SAVE_TAG;
    }
    
    private String getCommandUrl(String cmd, SyncItem orgMessage) {
        return cmd + SAVE_TAG + ITEM_TAG + orgMessage.getServerId() 
                + COLLECTION_ID_TAG + orgMessage.getParentId();
    }
    
    /**
     * Streams a smart-command body to os in the same layout as sendMessageForWbxml. The message
     * must have an original message, because its ids are read without a null check.
     */
    private void writeOperationData(int opcode, OutputStream os, EmailMessage m) 
            throws IOException {
        StreamedSerializer s = new StreamedSerializer(os);
        s.start(opcode);
        s.data(1361, m.getClientId());
        s.tag(1352);
        s.start(1355);
        s.data(1356, m.getOriginalMessage().getParentId());
        s.data(1357, m.getOriginalMessage().getServerId());
        s.end();        
        s.writeBLOB(1360, m.getMIMEMessageInputStream());
        s.end().done(); 
    }

    /**
     * Builds the plain SendMail layout in memory, taking the MIME from the message rather than
     * from a temp file.
     */
    private byte[] getEmailSendRequest(EmailMessage email) throws IOException {
        Serializer s = new Serializer();
        s.start(1349);
        s.data(1361, email.getClientId());
        s.tag(1352);
        s.writeBLOB(1360, email.getMIMEMessageInputStream());
        s.end().done();

        return s.toByteArray();
    }

}
