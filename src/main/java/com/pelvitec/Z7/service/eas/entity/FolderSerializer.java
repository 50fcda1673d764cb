/*
 * Persists an account's folder list in a preferences store and keeps an in-memory cache of it.
 * Each folder is written as display name, server id, parent id, type and syncable flag,
 * Base64-encoded, and stored under the string form of its hashCode. restore decodes every stored
 * record into mFolders. update writes new and changed folders, removes deleted ones and
 * unsubscribes them from ping scheduling, then drops and rebuilds the cache. Each restore
 * reapplies the calendar and contact service settings to the syncable flags.
 */
package com.pelvitec.Z7.service.eas.entity;

import com.pelvitec.Z7.service.eas.EASAccount;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.Z7.shared.Z7DBPreference;
import com.pelvitec.Z7.shared.Z7DBPrefsEditor;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.eas.protocol.entity.ExchangeSyncContent;
import com.pelvitec.eas.protocol.entity.Folder;
import com.pelvitec.eas.task.ExchangeSyncTask;
import com.pelvitec.eas.util.Base64;
import com.pelvitec.eas.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FolderSerializer {

    private static final String TAG = "FolderSerializer";

    private Z7DBSharedPreferences mPreferences;

    private KeyMapper mKeyMapper;

    private EASAccount mAccount;

    /**
     * A null value means the next restore rebuilds the list from preferences; update and resetData
     * clear it.
     */
    private List<Folder> mFolders;

    public FolderSerializer(Z7DBSharedPreferences preferences, KeyMapper mapper, EASAccount easAccount) {
        mPreferences = preferences;
        mKeyMapper = mapper;
        mAccount = easAccount;
    }

    /**
     * Does nothing for null input or content without changes.
     */
    public void update(ExchangeSyncContent<Folder> foldersList) {
        if (foldersList != null && foldersList.hasChanges()) {
            Z7DBPrefsEditor editor = mPreferences.edit();
            // Store each new and changed folder
            for (Folder folder : foldersList.getNewItems()) {
                storeFolder(folder, editor);
            }

            for (Folder folder : foldersList.getChanged()) {
                storeFolder(folder,editor);
            }

            for (Folder folder : foldersList.getDeleted()) {
                // Deletions are found in the cached list by server id. The key removed is that
                // folder's hashCode, so it must equal the key the folder was stored under. Unknown
                // ids are ignored.
                Folder f = getFolder(folder.getServerId());
                if (f != null) {
                    editor.remove(String.valueOf(f.hashCode()));

                    // unsubscribe from ping scheduler
                    mAccount.getEasService().getPingController().unsubscribe(f);
                }
            }

            // The commit comes before the cache is dropped, so the rebuild that follows reads the
            // updated records.
            editor.commit();

            mFolders = null;

            restore();
        }
    }

    /**
     * Writes the flag immediately but leaves the cache alone. The next restore still forces
     * calendar folders to false while the calendar service is off, and resets contact folders to
     * the contacts service state.
     */
    public void setFolderSyncMode(Folder folder, boolean syncable) {
        if (folder != null) {
            folder.setSyncable(syncable);

            Z7DBPrefsEditor editor = mPreferences.edit();
            storeFolder(folder, editor);
            editor.commit();
        }
    }

    public void resetData() {
        mFolders = null;
    }

    /**
     * Writes every folder, then adopts the given list as the cache instead of rereading it.
     */
    private void save(List<Folder> folders) {
        Z7DBPrefsEditor editor = mPreferences.edit();

        for (Folder f : folders) {
            storeFolder(f, editor);
        }

        editor.commit();

        mFolders = folders;
    }

    private void storeFolder(Folder f, Z7DBPrefsEditor editor) {
        // A record's key depends only on hashCode, so folders with equal hashes overwrite each
        // other.
        byte[] encode = Base64.encode(getData(f), 0);
        try {
            String s = new String(encode, 0, encode.length, "UTF-8");
            editor.putString(String.valueOf(f.hashCode()), s);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this branch only logs.
            Z7Logger.w(TAG, "", e);
        }
    }

    /**
     * Scans the restored list in order and returns the first folder with that server id, after
     * reapplying its syncable rule, or null if none matches.
     */
    public Folder getFolder(String serverKey) {
        for (Folder f : restore()) {
            if (f.getServerId().equals(serverKey)) {
                return setFolderSyncable(f);
            }
        }

        return null;
    }

    public List<Folder> getFoldersByContentTarget(ExchangeSyncTask.SyncTarget contentTarget) {
        // A fresh list is built on each call, so callers can change it without touching the cache.
        List<Folder> folders = new LinkedList<Folder>();
        for (Folder folder : restore()) {
            if (folder.getContentTarget() == contentTarget) {
                folders.add(folder);
            }
        }

        return folders;
    }

    /**
     * Every preference record is treated as a folder. Records that fail to parse are skipped, and
     * the order follows the map's iteration. The cached list itself is returned, not a copy.
     */
    public List<Folder> restore() {
        if (mFolders == null) {
            LinkedList<Folder> data = new LinkedList<Folder>();
            Map<String, Z7DBPreference> records = mPreferences.getAllPreferences();
            for (Z7DBPreference value : records.values()) {
                byte[] decode = Base64.decode(value.toString(), 0);
                Folder folder = restoreFolder(decode);
                if (folder != null) {
                    data.add(folder);
                }
            }

            mFolders = data;
        }

        // This runs even on a cache hit, so changes to service enablement show up on the next
        // call.
        updateSyncableFlag();

        return mFolders;
    }

    private void updateSyncableFlag() {
        if (mFolders != null) {
            for (Folder folder : mFolders) {
                setFolderSyncable(folder);
            }
        }
    }

    /**
     * Fields must be read in exactly the order getData writes them. Truncated data throws an
     * IOException, which is logged and yields null.
     */
    private Folder restoreFolder(byte[] data) {
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Folder folder = new Folder();
            try {
                folder.setDisplayName(readString(dis));
                folder.setServerId(readString(dis));
                folder.setParentId(readString(dis));
                folder.setType(dis.readInt());

                // older records have no syncable flag
                if (dis.available() > 0) {
                    folder.setSyncable(dis.readBoolean());
                }

                return folder;
            } catch (IOException e) {
                Z7Logger.w(TAG, "", e);
            } finally {
                IOUtils.closeQuietly(dis);
            }
        }

        return null;
    }

    /**
     * Null strings are written as the text "null". If writeUTF fails on a string longer than 65535
     * encoded bytes, the exception is logged and null is returned.
     */
    private byte[] getData(Folder folder) {
        if (folder != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                writeString(dos, folder.getDisplayName());

                writeString(dos, folder.getServerId());

                writeString(dos, folder.getParentId());

                dos.writeInt(folder.getType());

                dos.writeBoolean(folder.isSyncable());

                return baos.toByteArray();
            } catch (IOException e) {
                Z7Logger.w(TAG, "", e);
            } finally {
                IOUtils.closeQuietly(dos);
            }
        }

        return null;
    }

    /**
     * The text "null" maps back to a null field, so a real value spelled "null" also comes back as
     * null.
     */
    private String readString(DataInputStream dis) throws IOException {
        String key = dis.readUTF();
        if ("null".equals(key)) {
            key = null;
        }

        return key;
    }

    private void writeString(DataOutputStream dos, String key) throws IOException {
        dos.writeUTF(getStringValue(key));
    }

    private String getStringValue(String key) {
        return (key == null ? "null" : key);
    }

    /**
     * Calendar folders can only be switched off, when the calendar service is disabled. Contact
     * folders take the contacts service state, so they can also be switched on. Other targets are
     * left unchanged.
     */
    private Folder setFolderSyncable(Folder folder) {
        ExchangeSyncTask.SyncTarget target = folder.getContentTarget();
        switch (target) {
        case Calendar:
            boolean hasCalendarService = mAccount.isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CALENDAR);
            if (!hasCalendarService) {
                folder.setSyncable(false);
            }
            break;
        case Contacts:
            folder.setSyncable(mAccount.isServiceEnabled(Z7Constants.Z7_CONTENT_ID_CONTACTS));
            break;
        default:
            break;
        }
        return folder;
    }
}
