package com.pelvitec.Z7.service.persistence;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Rfc822Token;

import com.pelvitec.Z7.common.Z7EmailId;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.util.CachedRfc822Tokenizer;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7ClientFolderChangeKey;
import com.pelvitec.sync.Z7ClientMailChangeKey;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7Mail;
import com.pelvitec.sync.Z7MailAddress;
import com.pelvitec.sync.Z7MailFolderIdentifier;
import com.pelvitec.sync.Z7PartialSyncDataInfo;
import com.pelvitec.sync.Z7SyncAttachment;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMapItem;
import com.pelvitec.sync.pim.Z7EmailData;
import com.pelvitec.sync.pim.Z7MeetingRequestData;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Mail store (content 256) over the provider's emails, attachments, meetings and folders tables.
 * Local folder ids are folders._id; the special folders 1 inbox, 2 outbox, 3 trash, 4 drafts and
 * 5 sent exist for every account. The whole mail map, without its body, is kept in the "bb"
 * column; the columns hold what the UI reads and changes, and win when a mail is read back.
 */
public class Z7ClientMailSyncDataStore extends Z7ClientSyncDataStore {

    public static final String TAG = "Z7ClientMailSyncDataStore";

    private static final String[] SPECIAL_FOLDER_NAMES = { null, "Inbox", "Outbox", "Trash", "Drafts", "Sent Items" };
    private static final String ACCOUNT_ID_WHERE = "account_id=? AND _id=?";

    private final ContentResolver m_resolver;
    /** Set when server changes were written; notifySyncDataProcessed then tells the UI once. */
    private volatile boolean m_serverChangesPending;

    public Z7ClientMailSyncDataStore(ClientContext context, AccountDataCache cache) {
        super(context, cache, Z7Constants.Z7_CONTENT_ID_MAIL);
        m_resolver = context.getContext().getContentResolver();
    }

    @Override
    protected void initialize() {
        if (!m_isInitialized) {
            super.initialize();
            createSpecialFolders();
        }
    }

    private void createSpecialFolders() {
        for (int special = 1; special < SPECIAL_FOLDER_NAMES.length; special++) {
            if (getSpecialFolderLocalId(special) == null) {
                addFolder(new Z7EmailFolder(m_accountId, SPECIAL_FOLDER_NAMES[special],
                        Z7EmailFolder.LOCAL_PARENT_FOLDER_ID_NONE, special, special == 1));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Folders
    // -----------------------------------------------------------------------

    public void addFolder(Z7EmailFolder folder) {
        try {
            folder.m_localId = m_context.getStore(1, m_accountId).setRecord(-1, folder);
        } catch (Exception e) {
            Z7Logger.e(TAG, "addFolder failed for " + folder.m_folderName, e);
        }
    }

    /** Local id of the account's folder with this special id, or null. */
    public Integer getSpecialFolderLocalId(int specialId) {
        Cursor c = m_resolver.query(Z7Content.Folders.CONTENT_URI, new String[] { "_id" },
                "account_id=? AND special_id=?", args(m_accountId, specialId), null);
        try {
            return c != null && c.moveToFirst() ? Integer.valueOf(c.getInt(0)) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Special id of a local folder, 0 for an ordinary or unknown folder. */
    public int getSpecialId(int folderId) {
        Z7EmailFolder folder = (Z7EmailFolder) m_context.getStore(1, m_accountId).getRecord(folderId);
        return folder != null ? folder.m_specialFolderId : 0;
    }

    @Override
    public Z7Result getSpecialFolderIdentifier(int id, Z7SyncFolderIdentifier[] folderIdentifier) {
        Integer localId = getSpecialFolderLocalId(id);
        if (localId == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        folderIdentifier[0] = new Z7MailFolderIdentifier(localId, id);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getSyncSpecialFolderIdentifier(Z7SyncFolderIdentifier folderIdentifier, int[] outId) {
        outId[0] = ((Z7MailFolderIdentifier) folderIdentifier).getSpecialFolderId();
        return outId[0] != 0 ? Z7Result.Z7_OK : Z7Result.Z7_E_NOT_FOUND;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder[] outItemData) {
        Z7EmailFolder folder = (Z7EmailFolder) m_context.getStore(1, m_accountId)
                .getRecord(((Z7MailFolderIdentifier) folderIdentifier).getId());
        if (folder == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        outItemData[0] = new Z7Folder();
        outItemData[0].setFolderName(folder.m_folderName);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        int parent = parentFolderIdentifier != null ? ((Z7MailFolderIdentifier) parentFolderIdentifier).getId()
                : Z7EmailFolder.LOCAL_PARENT_FOLDER_ID_NONE;
        Z7EmailFolder folder = new Z7EmailFolder(m_accountId, itemData.getFolderName(), parent, 0, false);
        addFolder(folder);
        if (folder.m_localId < 0) {
            return Z7Result.Z7_E_FAIL;
        }
        newFolderIdentifier[0] = new Z7MailFolderIdentifier(folder.m_localId, 0);
        newChangeKey[0] = new Z7ClientFolderChangeKey(parent, folder.m_folderName);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier folderIdentifier, Z7Folder itemData,
            Z7SyncFolderIdentifier[] newParentFolderIdentifier, Z7SyncFolderIdentifier[] newFolderIdentifier,
            Z7SyncItemChangeKey[] newChangeKey) {
        int localId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        Z7EmailFolder folder = (Z7EmailFolder) m_context.getStore(1, m_accountId).getRecord(localId);
        if (folder == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        Z7SyncFolderIdentifier parent = newParentFolderIdentifier != null ? newParentFolderIdentifier[0] : null;
        folder.m_localParentFolderId = parent != null ? ((Z7MailFolderIdentifier) parent).getId()
                : Z7EmailFolder.LOCAL_PARENT_FOLDER_ID_NONE;
        if (itemData != null && itemData.hasFolderName()) {
            folder.m_folderName = itemData.getFolderName();
        }
        try {
            m_context.getStore(1, m_accountId).setRecord(localId, folder);
        } catch (Exception e) {
            Z7Logger.e(TAG, "updateFolder failed", e);
            return Z7Result.Z7_E_FAIL;
        }
        newFolderIdentifier[0] = folderIdentifier;
        newChangeKey[0] = new Z7ClientFolderChangeKey(folder.m_localParentFolderId, folder.m_folderName);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier folderIdentifier) {
        int localId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        purgeFolderContents(folderIdentifier);
        m_context.getStore(1, m_accountId).removeRecord(localId);
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result purgeFolderContents(Z7SyncFolderIdentifier folderIdentifier) {
        m_resolver.delete(serverUri(), "account_id=? AND folder_id=?",
                args(m_accountId, ((Z7MailFolderIdentifier) folderIdentifier).getId()));
        m_serverChangesPending = true;
        return Z7Result.Z7_OK;
    }

    // -----------------------------------------------------------------------
    // Mails
    // -----------------------------------------------------------------------

    public Z7ClientMailChangeKey createChangeKey(Z7SyncItemData itemData) {
        return new Z7ClientMailChangeKey();
    }

    public SDSyncItemIdentifier getNativeId(Z7EmailData mail) {
        return new SDSyncItemIdentifier(mail.getId(), mail.getFolderId(), Z7Constants.Z7_CONTENT_ID_MAIL, m_accountId);
    }

    public Z7SyncMapItem getMapItem(Z7EmailId email) {
        return getMapItem(new SDSyncItemIdentifier((int) email.getId(), email.getFolderId(), Z7Constants.Z7_CONTENT_ID_MAIL,
                email.getAccountId()));
    }

    /** Reads a stored mail of this account, null when there is none. */
    public Z7EmailData getMail(int mailId) {
        Cursor c = m_resolver.query(localUri(), null, ACCOUNT_ID_WHERE, args(m_accountId, mailId), null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? readMail(c, mailId) : null;
        } finally {
            c.close();
        }
    }

    private Z7EmailData readMail(Cursor c, int id) {
        Z7Mail mail = null;
        byte[] bb = c.getBlob(c.getColumnIndex("bb"));
        if (bb != null && bb.length > 1) {
            try {
                mail = new Z7Mail((IntArrayMap) Marshaller.decode(bb));
            } catch (Exception e) {
                Z7Logger.w(TAG, "Failed to decode mail " + id, e);
            }
        }
        if (mail == null) {
            mail = new Z7Mail();
        }
        String subject = str(c, "subject");
        if (subject != null) mail.setSubject(subject);
        String html = str(c, "html_body");
        String body = html != null ? html : str(c, "body");
        if (body != null) mail.setBody(body);
        if (html != null) mail.setContentType("text/html");
        else if (str(c, "message_content_type") != null) mail.setContentType(str(c, "message_content_type"));
        mail.setUnread(c.getInt(c.getColumnIndex("is_unread")) != 0);
        mail.setFollowUpStatus(c.getInt(c.getColumnIndex("followup_status")));
        mail.setImportance(c.getShort(c.getColumnIndex("importance")));
        mail.setSyncFlag(c.getInt(c.getColumnIndex("sync_flag")));
        if (!mail.hasDeliveryTime()) mail.setDeliveryTime(new Date(c.getLong(c.getColumnIndex("delivery_time"))));
        if (!mail.hasOriginalMessageId() && !c.isNull(c.getColumnIndex("org_id"))) {
            Z7SyncMapItem org = getMapItem(new SDSyncItemIdentifier(c.getInt(c.getColumnIndex("org_id")), 0, Z7Constants.Z7_CONTENT_ID_MAIL, m_accountId));
            mail.setOriginalMessageId(org != null ? org.getItemId() : 0);
            mail.setOriginalMessageAction(c.getInt(c.getColumnIndex("org_action")));
        }
        if (!mail.hasSender()) {
            for (Z7MailAddress a : parseAddresses(str(c, str(c, "_from") != null ? "_from" : "_from_email"))) mail.setSender(a);
        }
        if (!mail.hasRecipients()) {
            String[] columns = { "_to", "cc", "bcc" };
            for (int type = 0; type < 3; type++) {
                for (Z7MailAddress a : parseAddresses(str(c, columns[type]))) mail.addRecipient(type, a);
            }
        }
        if (!mail.hasReplyToAddress()) {
            for (Z7MailAddress a : parseAddresses(str(c, "reply_to"))) mail.addReplyToAddress(a);
        }
        if (mail.getAttachmentList() == null) {
            readAttachments(id, mail);
        }
        Z7MeetingRequestData meeting = null;
        if (c.getInt(c.getColumnIndex("meet_state")) != -1) {
            Cursor m = m_resolver.query(Z7Content.Meetings.CONTENT_URI, Z7MeetingRequestData.PROJECTION_WITH_APPOINTMENT,
                    "_id=?", args(id), null);
            if (m != null) {
                try {
                    meeting = m.moveToFirst() ? new Z7MeetingRequestData(m) : null;
                } finally {
                    m.close();
                }
            }
        }
        return new Z7EmailData(id, c.getInt(c.getColumnIndex("folder_id")), str(c, "_from"), mail, meeting);
    }

    private void readAttachments(int mailId, Z7Mail mail) {
        Cursor c = m_resolver.query(Z7Content.Attachment.CONTENT_URI,
                new String[] { "file_name", "size", "est_size", "mime_type", "display_name", "uri", "content_id" },
                "email_id=?", args(mailId), "pos ASC");
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Z7SyncAttachment att = new Z7SyncAttachment(c.getString(0), c.getInt(1),
                        c.isNull(2) ? -1 : c.getInt(2), c.getString(3), c.getString(4));
                if (c.getString(5) != null) att.setContentUri(c.getString(5));
                if (c.getString(6) != null) att.setContentId(c.getString(6));
                mail.addAttachment(att);
            }
        } finally {
            c.close();
        }
    }

    /** Column values of a mail; only the attributes the mail carries are written. */
    private ContentValues toValues(Z7Mail mail, int folderId) {
        ContentValues cv = new ContentValues();
        cv.put("account_id", m_accountId);
        cv.put("folder_id", folderId);
        cv.put("modified", System.currentTimeMillis());
        if (mail.hasSubject()) cv.put("subject", mail.getSubject());
        if (mail.hasSender()) cv.put("_from", format(mail.getSender()));
        if (mail.hasAgentSender()) cv.put("sender", format(mail.getAgentSender()));
        String[] columns = { "_to", "cc", "bcc" };
        for (int type = 0; type < 3; type++) {
            List<Z7MailAddress> list = new ArrayList<Z7MailAddress>();
            for (int i = 0; i < mail.getRecipientCount(type); i++) list.add(mail.getRecipient(type, i));
            if (!list.isEmpty()) cv.put(columns[type], format(list.toArray(new Z7MailAddress[list.size()])));
        }
        if (mail.getReplyToAddressCount() > 0) {
            Z7MailAddress[] replyTo = new Z7MailAddress[mail.getReplyToAddressCount()];
            for (int i = 0; i < replyTo.length; i++) replyTo[i] = mail.getReplyToAddress(i);
            cv.put("reply_to", format(replyTo));
        }
        if (mail.hasDeliveryTime()) cv.put("delivery_time", mail.getDeliveryTime().getTime());
        boolean html = "text/html".equalsIgnoreCase(mail.getContentType());
        if (mail.hasContentType()) cv.put("message_content_type", mail.getContentType());
        if (mail.hasBody()) {
            cv.put(html ? "html_body" : "body", mail.getBody());
            Z7PartialSyncDataInfo info = mail.getBodyInfo();
            if (info != null && info.hasFullSize()) {
                cv.put(html ? "missing_html_body" : "missing_body",
                        Math.max(0, info.getFullSize() - 2 * mail.getBody().length()));
            }
        }
        if (mail.hasUnread()) cv.put("is_unread", mail.getUnread());
        if (mail.hasImportance()) cv.put("importance", mail.getImportance());
        Z7SyncMapItem[] org = new Z7SyncMapItem[1];
        if (mail.hasOriginalMessageId() && getMapItem(mail.getOriginalMessageId(), org) == Z7Result.Z7_OK) {
            cv.put("org_id", Integer.parseInt(org[0].getNativeId().toNativeId()));
        }
        if (mail.hasOriginalMessageAction()) cv.put("org_action", mail.getOriginalMessageAction());
        if (mail.hasFollowUpStatus()) cv.put("followup_status", mail.getFollowUpStatus());
        if (mail.hasReadReceiptPending()) cv.put("is_receipt_pending", mail.getReadReceiptPending());
        if (mail.hasOmitReadReceipt()) cv.put("is_omit_receipt", mail.omitReadRceipt());
        if (mail.hasMessageType()) cv.put("mesage_type", mail.getMessageType());
        if (mail.hasConversationId()) cv.put("conversation_id", mail.getConversationId());
        if (mail.hasConversationIndex()) cv.put("conversation_index", mail.getConversationIndex());
        if (mail.hasPreview()) cv.put("preview", mail.getPreview());
        if (mail.hasSyncFlag()) cv.put("sync_flag", mail.getSyncFlag());
        cv.put("has_attachments", mail.hasAttachments() ? mail.getAttachmentList().size() : 0);
        Z7Mail blob = new Z7Mail(mail);
        blob.remove(Z7Constants.Z7_KEY_MAIL_BODY);
        try {
            cv.put("bb", Marshaller.encode(blob));
        } catch (Exception e) {
            Z7Logger.e(TAG, "serialize failed,", e);
        }
        return cv;
    }

    @Override
    public Z7Result addItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemData itemData,
            Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        Z7Mail mail = new Z7Mail(itemData);
        int folderId = ((Z7MailFolderIdentifier) folderIdentifier).getId();
        ContentValues cv = toValues(mail, folderId);
        cv.put("created", System.currentTimeMillis());
        IntArrayMap appt = mail.getIntArrayMap(Z7Constants.Z7_KEY_MAIL_MEETING_DATA);
        Z7MeetingRequestData meeting = appt != null ? new Z7MeetingRequestData(-1, new Z7Appointment(appt)) : null;
        if (meeting != null) cv.put("meet_state", meeting.getStatus());
        Uri uri = m_resolver.insert(serverUri(), cv);
        if (uri == null) {
            return Z7Result.Z7_E_FAIL;
        }
        int mailId = (int) ContentUris.parseId(uri);
        if (meeting != null) {
            m_resolver.insert(Z7Content.Meetings.CONTENT_URI,
                    new Z7MeetingRequestData(mailId, new Z7Appointment(appt)).asContentValues());
        }
        List attachments = mail.getAttachmentList();
        for (int pos = 0; attachments != null && pos < attachments.size(); pos++) {
            Z7SyncAttachment att = new Z7SyncAttachment((IntArrayMap) attachments.get(pos));
            ContentValues a = new ContentValues();
            a.put("email_id", mailId);
            a.put("pos", pos);
            a.put("file_name", att.getFilename());
            a.put("display_name", att.getDisplayName());
            a.put("mime_type", att.getContentType());
            Z7PartialSyncDataInfo info = att.getDataInfo();
            if (info != null && info.hasFullSize()) a.put("size", info.getFullSize());
            if (info != null && info.hasEstSize()) a.put("est_size", info.getEstSize());
            a.put("content_id", att.getContentId());
            a.put("uri", att.getContentUri());
            a.put("remote_location", att.getContentLocation());
            if (att.hasCanDownload()) a.put("can_download", att.getCanDownload());
            a.put("created", System.currentTimeMillis());
            m_resolver.insert(Z7Content.Attachment.CONTENT_URI, a);
        }
        newIdentifier[0] = new SDSyncItemIdentifier(mailId, folderId, Z7Constants.Z7_CONTENT_ID_MAIL, m_accountId);
        newChangeKey[0] = createChangeKey(mail);
        m_serverChangesPending = true;
        Intent intent = mailEvent("com.selnorel.Z7.EMAIL_RECEIVED", mailId, folderId);
        intent.putExtra("is_read", mail.hasUnread() && !mail.getUnread());
        intent.putExtra("subject", mail.getSubject());
        if (mail.hasSender()) {
            intent.putExtra("sender_displayname", mail.getSender().getDisplayName());
            intent.putExtra("email", mail.getSender().getAddress());
        }
        m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier,
            Z7SyncItemData[] outItemData) {
        Z7EmailData mail = getMail(((SDSyncItemIdentifier) identifier).getIntId());
        if (mail == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        outItemData[0] = mail.asZ7Mail();
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier,
            Z7SyncItemData itemData, Z7SyncFolderIdentifier newFolderIdentifier,
            Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        int mailId = ((SDSyncItemIdentifier) identifier).getIntId();
        Z7EmailData old = getMail(mailId);
        if (old == null) {
            return Z7Result.Z7_E_NOT_FOUND;
        }
        Z7Mail mail = old.asZ7Mail();
        boolean wasUnread = mail.getUnread();
        if (itemData != null) {
            mail.putAll(itemData);
        }
        int folderId = newFolderIdentifier != null ? ((Z7MailFolderIdentifier) newFolderIdentifier).getId()
                : old.getFolderId();
        m_resolver.update(serverUri(), toValues(mail, folderId), ACCOUNT_ID_WHERE, args(m_accountId, mailId));
        if (folderId != old.getFolderId()) {
            newIdentifier[0] = new SDSyncItemIdentifier(mailId, folderId, Z7Constants.Z7_CONTENT_ID_MAIL, m_accountId);
        }
        newChangeKey[0] = createChangeKey(mail);
        m_serverChangesPending = true;
        if (wasUnread != mail.getUnread()) {
            Intent intent = mailEvent("com.selnorel.Z7.EMAIL_UPDATED", mailId, folderId);
            intent.putExtra("is_read", !mail.getUnread());
            m_context.getEventBroadcaster().broadcastEvent(intent, m_account.getClientId());
        }
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier) {
        SDSyncItemIdentifier id = (SDSyncItemIdentifier) identifier;
        m_serverChangesPending = true;
        return deleteMailLocal(id.getParentFolderId(), id.getIntId(), true) ? Z7Result.Z7_OK : Z7Result.Z7_E_NOT_FOUND;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, Z7SyncItemIdentifier identifier,
            boolean moveToTrash) {
        return deleteItem(folderIdentifier, identifier);
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, String sourceNativeId) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier folderIdentifier, String sourceNativeId, boolean itemDestroyed) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier folderIdentifier, String itemSourceNativeId,
            Z7SyncItemData itemData, Z7SyncItemIdentifier[] newIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result updateFolder(String folderSourceNativeId, Z7Folder folder, Z7SyncFolderIdentifier[] newParent,
            Z7SyncFolderIdentifier[] newFolderIdentifier, Z7SyncItemChangeKey[] newChangeKey) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result deleteFolder(String folderNativeId) {
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier folderIdentifier,
            Z7SyncItemIdentifier identifier, Z7SyncItem item, Z7Result result) {
        // A failed delivery asks for the item to be resent.
        return result == null || !Z7Result.Z7_FAILED(result);
    }

    @Override
    public void packageDataDeliveryNotification(short contentId, Object token, Z7Result result) {
        Z7Logger.v(TAG, "packageDataDeliveryNotification " + contentId + " " + token + " " + result);
    }

    @Override
    public Z7Result resetData() {
        return deleteDataStore();
    }

    @Override
    Z7Result deleteDataStore() {
        m_resolver.delete(serverUri(), "account_id=?", args(m_accountId));
        m_resolver.delete(Z7Content.Folders.CONTENT_URI, "account_id=?", args(m_accountId));
        createSpecialFolders();
        m_serverChangesPending = true;
        return Z7Result.Z7_OK;
    }

    // -----------------------------------------------------------------------
    // Local changes made by the engine for the UI
    // -----------------------------------------------------------------------

    /** Reports a mail that the UI wrote (outbox or drafts) to the sync engine as a local add. */
    public void saveNewMail(int mailId) {
        Z7EmailData mail = getMail(mailId);
        if (mail == null) {
            Z7Logger.e(TAG, "saveNewMail: no mail " + mailId);
            return;
        }
        m_cache.itemAdded(Z7Constants.Z7_CONTENT_ID_MAIL, new Z7MailFolderIdentifier(mail.getFolderId(), getSpecialId(mail.getFolderId())),
                getNativeId(mail), createChangeKey(mail.asZ7Mail()));
    }

    /** Moves mails to a local folder and returns the ids of the moved mails in that folder. */
    public List<Z7EmailId> moveEmailsLocally(Collection<Z7EmailId> emails, int folderId) {
        List<Z7EmailId> moved = new ArrayList<Z7EmailId>();
        ContentValues cv = new ContentValues();
        cv.put("folder_id", folderId);
        for (Z7EmailId email : emails) {
            if (m_resolver.update(localUri(), cv, ACCOUNT_ID_WHERE, args(m_accountId, email.getId())) == 1) {
                moved.add(new Z7EmailId(email.getAccountId(), folderId, email.getId()));
            }
        }
        return moved;
    }

    public List<Z7EmailId> moveEmailsLocallyToSpecialFolder(Collection<Z7EmailId> emails, int specialId) {
        Integer folderId = getSpecialFolderLocalId(specialId);
        return folderId != null ? moveEmailsLocally(emails, folderId) : new ArrayList<Z7EmailId>();
    }

    public void deleteEmailsLocally(Collection<Z7EmailId> emails, boolean broadcast) {
        for (Z7EmailId email : emails) {
            deleteMailLocal(email.getFolderId(), (int) email.getId(), broadcast);
        }
    }

    /** Deletes one mail; with broadcast the UI gets EMAIL_REMOVED. Returns whether it existed. */
    public boolean deleteMailLocal(int folderId, int mailId, boolean broadcast) {
        boolean deleted = m_resolver.delete(localUri(), ACCOUNT_ID_WHERE, args(m_accountId, mailId)) > 0;
        if (deleted && broadcast) {
            m_context.getEventBroadcaster().broadcastEvent(mailEvent("com.selnorel.Z7.EMAIL_REMOVED", mailId, folderId),
                    m_account.getClientId());
        }
        return deleted;
    }

    /** Applies the read and follow-up flags of flags to the mails. */
    public void markEmailsFlagedLocally(List<Z7EmailId> emails, Z7Mail flags) {
        ContentValues cv = new ContentValues();
        if (flags.hasUnread()) cv.put("is_unread", flags.getUnread());
        if (flags.hasFollowUpStatus()) cv.put("followup_status", flags.getFollowUpStatus());
        if (cv.size() == 0) {
            return;
        }
        for (Z7EmailId email : emails) {
            m_resolver.update(localUri(), cv, ACCOUNT_ID_WHERE, args(m_accountId, email.getId()));
        }
    }

    /** After a sync package: lets the UI reload once for all server changes written meanwhile. */
    public void notifySyncDataProcessed() {
        if (m_serverChangesPending) {
            m_serverChangesPending = false;
            m_resolver.notifyChange(Uri.withAppendedPath(Z7Content.Emails.CONTENT_URI_EMAILS_PROCESSED,
                    String.valueOf(m_accountId)), null);
            m_resolver.notifyChange(Uri.withAppendedPath(Z7Content.Folders.CONTENT_URI_UPDATED_WITH_EMAILS_PROCESSED,
                    String.valueOf(m_accountId)), null);
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private Uri localUri() {
        return Z7Content.Emails.getUri(m_account.getClientId(), m_accountId);
    }

    /** Writes of server changes; the provider then leaves the UI notification to notifySyncDataProcessed. */
    private Uri serverUri() {
        return localUri().buildUpon().appendQueryParameter("data_change_is_from_server", "true").build();
    }

    private Intent mailEvent(String action, int mailId, int folderId) {
        Intent intent = new Intent(action);
        intent.putExtra("account_id", m_accountId);
        intent.putExtra("message_id", mailId);
        intent.putExtra("folder_special_id", getSpecialId(folderId));
        intent.putExtra("account_name", m_account.m_username);
        Account amAccount = m_account.getAccount();
        if (amAccount != null) {
            intent.putExtra("am_account_name", amAccount.name);
            intent.putExtra("am_account_type", amAccount.type);
        }
        return intent;
    }

    private static String[] args(Object... values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
        return result;
    }

    private static String str(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 ? c.getString(index) : null;
    }

    private static String format(Z7MailAddress... addresses) {
        StringBuilder sb = new StringBuilder();
        for (Z7MailAddress a : addresses) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(new Rfc822Token(a.getDisplayName(), a.getAddress(), null).toString());
        }
        return sb.toString();
    }

    private static List<Z7MailAddress> parseAddresses(String addresses) {
        List<Z7MailAddress> result = new ArrayList<Z7MailAddress>();
        if (!TextUtils.isEmpty(addresses)) {
            for (Rfc822Token token : CachedRfc822Tokenizer.tokenize(addresses)) {
                if (TextUtils.isEmpty(token.getAddress())) continue;
                Z7MailAddress a = new Z7MailAddress();
                a.setAddress(token.getAddress());
                if (!TextUtils.isEmpty(token.getName())) a.setDisplayName(token.getName());
                result.add(a);
            }
        }
        return result;
    }
}
