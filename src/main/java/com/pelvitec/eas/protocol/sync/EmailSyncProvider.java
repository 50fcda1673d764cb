/*
 * Syncs email items over a tag-based stream. commandsParser reads the server's command block by
 * handing each item element to an EmailParser that reads from this provider. Each parsed message
 * is filed in the sync content as new, updated or deleted, and some elements are read only to
 * consume them. sendLocalChanges writes a command block holding deletions and then read or
 * favorite changes. The 2003 flag turns off favorite handling on the sending side. formatDateTime
 * renders a calendar as a timestamp string.
 */
package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.EasSyncResponse;
import com.pelvitec.eas.protocol.entity.EmailMessage;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.parser.Serializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

/**
 * The Class EmailSyncProvider.
 */
public class EmailSyncProvider extends AbstractSyncProvider<EmailMessage> {

    /** The Constant TAG. */
    public static final String TAG = "EmailSyncProvider";

    /**
     * Passed to every EmailParser built in commandsParser, which hands it on to MIME content
     * handling.
     */
    private final IMimeAttachmentPathCalculator mAttachmentPathCalculator;
    
    /** The m version 2003. */
    private final boolean mVersion2003;

    /**
     * Instantiates a new email sync provider.
     *
     * @param version2003 the version2003
     * @param attachmentPathCalculator the attachment path calculator
     */
    public EmailSyncProvider(boolean version2003,
            IMimeAttachmentPathCalculator attachmentPathCalculator) {
        mAttachmentPathCalculator = attachmentPathCalculator;
        // When true, a favorite change neither causes a change element to be sent nor is written
        // into one.
        mVersion2003 = version2003;
    }

    /**
     * Parses the commands received from the server
     */
    @Override
    public void commandsParser(ExchangeSyncContent newSyncContent)
            throws EasException, IOException, ParseException {
        String parentId = newSyncContent.getCollectionId();
        // Passing this as the parser makes EmailParser read the same stream as this loop; each
        // readEmail call consumes its whole element before the loop asks for the next tag.
        EmailParser emailParser = new EmailParser(this,
                mAttachmentPathCalculator);
        // Loops until nextTag returns 3, which ends the element opened by tag 22.
        while (nextTag(22) != 3) {
            switch (tag) {
                case 7:
                    newSyncContent.addNewItem(emailParser.readEmail(tag,
                            parentId));
                    break;

                // These elements are parsed only to consume them, and the returned message is
                // discarded.
                case 10:
                case 1286:
                    emailParser.readEmail(tag, parentId);
                    break;

                case 8:
                    newSyncContent
                            .addUpdate(emailParser.readEmail(tag, parentId));
                    break;

                case 9:
                case 33:
                    newSyncContent
                            .addDeleted(emailParser.readEmail(tag, parentId));
                    break;

                // Unknown commands are skipped whole so the stream stays aligned on the next
                // sibling.
                default:
                    EasLogger.getDefaultLogger().v(TAG, "skipped command " + tag);
                    skipTag();
            }
        }
    }

    /**
     * Appends a number as at least two digits.
     *
     * @param sb the string builder
     * @param number the number to append
     * @return the string builder
     */
    private StringBuilder appendTwo(StringBuilder sb, int number) {
        // Pads single digits only: 7 becomes "07" and 12 stays "12".
        if (number < 10) {
            sb.append('0');
        }
        sb.append(number);
        return sb;
    }

    /**
     * Format date time.
     *
     * @param cal the calendar object
     * @return the string
     */
    public String formatDateTime(Calendar cal) {
        StringBuilder s = new StringBuilder(24);
        // The year is appended unpadded, and the month gets one added because Calendar months
        // start at zero, so January (0) becomes "01".
        s.append(cal.get(Calendar.YEAR));
        s.append('-');
        appendTwo(s, cal.get(Calendar.MONTH) + 1);
        s.append('-');
        appendTwo(s, cal.get(Calendar.DAY_OF_MONTH));
        s.append('T');
        appendTwo(s, cal.get(Calendar.HOUR_OF_DAY));
        s.append(':');
        appendTwo(s, cal.get(Calendar.MINUTE));
        s.append(':');
        appendTwo(s, cal.get(Calendar.SECOND));
        // Fields come from the calendar's own time zone, while the suffix is always the literal
        // ".000Z", so milliseconds are always written as zero.
        s.append(".000Z");
        return s.toString();

    }

    /**
     * Serializes the deletions, and then the updates.
     * 
     * @param s the serializer
     * @param syncContent the local changes to send
     */
    @Override
    public void sendLocalChanges(Serializer s, ExchangeSyncContent<EmailMessage> syncContent) throws IOException {

        // Deletions are written before changes, all inside this one block, which is closed at the
        // end of the method.
        s.start(22);
        // Send change information back to the server...
        // First, deletions...
        for (EmailMessage emailToDelete : syncContent.getDeleted()) {
            String serverId = emailToDelete.getServerId();
            // An item without a server id cannot be addressed, so it is logged and left out.
            if (serverId != null) {
                s.start(9).data(13, serverId)
                        .end();
            } else {
                EasLogger.getDefaultLogger().e(TAG, "DELETE: ServerId is null for item "
                        + emailToDelete);
            }
        }

        for (EmailMessage itemToChange : syncContent.getChanged()) {
            // Items also queued for deletion are not sent as changes.
            if (!syncContent.isInDeleted(itemToChange)) {
                // Only read changes, and favorite changes when not in 2003 mode, produce a change
                // element; other edits are not sent here.
                if (itemToChange.isReadChanged()
                        || (itemToChange.isFavoriteChanged() 
                                && !mVersion2003)) {

                	String serverId = itemToChange.getServerId();
                    if (serverId != null) {
                        s.start(8)
                                .data(13, serverId)
                                .start(29);
                        if (itemToChange.isReadChanged()) {
                            // Written as "1" or "0", matching EmailParser, which reads a value of
                            // 1 as read.
                            s.data(149, itemToChange.isReadFlag() ? "1" : "0");
                        }
                        if (!mVersion2003 && itemToChange.isFavoriteChanged()) {
                            // A favorite is sent with status "2", the value EmailParser's
                            // flagParser reads as set, plus a "FollowUp" entry. An unfavorite is
                            // sent as an empty 186 element through tag().
                            if (itemToChange.isFavorite()) {
                                s.start(186)
                                    .data(187, "2");
                                s.data(189, "FollowUp");
                                s.end();
                            } else {
                                s.tag(186);
                            }
                        }
                        s.end().end(); // ApplicationData,Change
                    } else {
                        EasLogger.getDefaultLogger().e(TAG, "CHANGE: ServerId is null for item "
                                + itemToChange);
                    }
                }
            }
        }
        s.end(); // Commands
    }

    /**
     * Parses responses after sync&Commands requests have been sent to server
     * 
     * @deprecated
     */
    @Deprecated
    @Override
    public void responsesParser(EasSyncResponse<EmailMessage> syncResponse)
            throws EasException, IOException, ParseException {
        // Each 10 or 1286 element is read with a new EmailParser that has no attachment path
        // calculator, and its result is dropped; everything else is skipped.
        while (nextTag(6) != 3) {
            switch (tag) {
                case 10:
                case 1286:
                    new EmailParser(this).readEmail(tag);
                    break;

                default:
                    skipTag();
            }
        }
    }

}
