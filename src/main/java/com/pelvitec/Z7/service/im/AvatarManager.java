/*
 * Keeps locally stored contact avatars in step with the avatar hashes reported for contacts, and
 * fetches at most three images from the server at a time. The entry points avatarHashReceived,
 * avatarReceived and contactDeleted only post messages or runnables to a Handler, so
 * mReceivedHashes and mActiveRequests are touched only on the looper thread given to the
 * constructor. A received hash is queued when it differs from the hash of the active request or
 * the stored hash. A WHAT_PROCESS_PENDING pass then starts work for one queued contact. Each
 * completion, timeout or removal posts another pass, which drains the queue.
 */
package com.pelvitec.Z7.service.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.im.Z7AvatarDataRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvatarManager implements Handler.Callback {
    public static final String TAG = "AvatarManager";
    /**
     * Caps the size of mActiveRequests; doProcessPending returns at once while this many requests
     * are still waiting for responses.
     */
    private static final int MAX_OUTGOING_REQUESTS = 3;
    /**
     * Delay in milliseconds (60 seconds) before an unanswered request is dropped through a
     * WHAT_REQUEST_TIMEOUT message.
     */
    private static final int TIMEOUT = 60000;
    private Handler mHandler;
    private static final int WHAT_CONTACT_DELETED = 4;
    private static final int WHAT_REQUEST_TIMEOUT = 3;
    private static final int WHAT_PROCESS_PENDING = 2;
    private static final int WHAT_AVATAR_HASH_RECEIVED = 1;
    private static final String ARG_USERNAME = "username";
    private static final String ARG_HASH = "hash";

    private Context mContext;
    private Z7ClientInstantMessagingService mImService;
    /**
     * Queue of contacts whose latest hash still needs handling; a null value means the stored
     * avatar should be removed. Insertion order is kept, and doProcessReceivedHash removes before
     * it puts, so a contact that reports a new hash moves to the end of the queue.
     */
    private LinkedHashMap<String, String> mReceivedHashes = new LinkedHashMap<String, String>();
    /**
     * Requests that were sent but not yet answered, keyed by contact username. Each entry has a
     * pending delayed timeout message whose obj is the same ActiveRequest instance, so that
     * message can be cancelled exactly.
     */
    private HashMap<String, ActiveRequest> mActiveRequests = new HashMap<String, ActiveRequest>();
    /**
     * When false, the three entry methods do nothing, so no messages are ever queued.
     */
    private boolean mAvatarsEnabled;
    private Z7Account mAccount;
    private AvatarStorage mStorage;

    public AvatarManager(Context context, Looper looper, boolean avatarsEnabled, Z7Account account,
            Z7ClientInstantMessagingService imService) {
        super();
        mContext = context;
        mImService = imService;
        mAccount = account;
        // Every map access happens in handleMessage or in posted runnables on this looper's
        // thread, so the maps need no locking.
        mHandler = new Handler(looper, this);
        mStorage = new AvatarStorage(mContext, mAccount.m_id);

        mAvatarsEnabled = avatarsEnabled;
        Z7Logger.i(TAG, "Avatar loading enabled: " + mAvatarsEnabled);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Z7Logger.v(TAG, "handling message, what=" + msg.what);
        switch (msg.what) {
        case WHAT_AVATAR_HASH_RECEIVED: {
            String username = msg.getData().getString(ARG_USERNAME);
            String hash = msg.getData().getString(ARG_HASH);
            doProcessReceivedHash(username, hash);
            break;
        }
        case WHAT_PROCESS_PENDING: {
            doProcessPending();
            break;
        }
        case WHAT_REQUEST_TIMEOUT: {
            ActiveRequest req = (ActiveRequest) msg.obj;
            // Dropping the timed-out request frees its slot. A late avatarReceived for this user
            // then finds no request, is logged and is ignored.
            Z7Logger.w(TAG, "Avatar request timed out for " + req.username);
            // drop the request and continue with the pending ones
            mActiveRequests.remove(req.username);
            mHandler.sendEmptyMessage(WHAT_PROCESS_PENDING);
            break;
        }
        case WHAT_CONTACT_DELETED: {
            String username = (String) msg.obj;
            // Drops the queued hash and any active request, and cancels that request's timeout by
            // matching the same ActiveRequest object, so no later pass fetches or stores this
            // contact's avatar again.
            mReceivedHashes.remove(username);
            ActiveRequest req = mActiveRequests.remove(username);
            if(req != null){
                mHandler.removeMessages(WHAT_REQUEST_TIMEOUT, req);
            }
            mStorage.removeAvatar(username);
            break;
        }
        default:
        {
            Z7Logger.w(TAG, "Unknown message type: " + msg.what);
            return false;
        }
        }
        return true;
    }

    private void doProcessReceivedHash(String username, String hash) {
        boolean needsToBeQueued = false;

        // Any older queued hash for this user is discarded first, so the queue only ever holds the
        // newest hash for each contact.
        mReceivedHashes.remove(username);
        if(mActiveRequests.containsKey(username)){
            ActiveRequest req = mActiveRequests.get(username);
            // no need to add already active requests
            needsToBeQueued = !req.hash.equals(hash);
        } else {
            // With no request running, the new hash is compared with the stored one. No stored
            // avatar and a null hash means there is nothing to do. Any other difference, including
            // null against a stored avatar that should be removed, is queued.
            String storedHash = mStorage.getHash(username);
            if(storedHash == null){
                needsToBeQueued = (hash != null);
            } else {
                needsToBeQueued = !storedHash.equals(hash);
            }
        }

        if(needsToBeQueued){
            mReceivedHashes.put(username, hash);
            mHandler.sendEmptyMessage(WHAT_PROCESS_PENDING);
        }
    }

    private void doProcessPending() {
        Z7Logger.d(TAG, "processPending, pending=" + mReceivedHashes.size() + ", active=" + mActiveRequests.size());
        if(mActiveRequests.size() >= MAX_OUTGOING_REQUESTS){
            // nothing to do
            return;
        }

        // Walks the queue oldest first. Contacts with an active request stay queued until that
        // request ends; the first contact without one is taken off the queue.
        Iterator<Map.Entry<String, String>> entries = mReceivedHashes.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            String username = entry.getKey();
            String hash = entry.getValue();

            if(!mActiveRequests.containsKey(username)){
                entries.remove();
                // no active request for this user, start one
                String storedHash = mStorage.getHash(username);

                // Storage is checked again here, because an avatar stored after queuing (for
                // example by a response carrying the same hash) makes the entry redundant; such
                // entries are dropped and the walk goes on.
                if(((hash == null) && (storedHash == null))
                        || ((hash != null) && hash.equals(storedHash))){
                    continue;
                }

                Z7Logger.d(TAG, "doProcessPending, username=" + username + ", hash=" + hash +
                        ", storedHash=" + storedHash);
                doProcess(username, hash);
                // At most one request starts per call. When the hash is non-null no new pass is
                // posted, so the rest of the queue waits for the next response, timeout or
                // received hash.
                break;
            }
        }
    }

    private void doProcess(String username, String hash) {
        // A null hash means the contact no longer has an avatar. The stored image is deleted
        // without contacting the server, and another pass is posted because no request slot was
        // used.
        if(hash == null){
            // remove any stored avatar
            mStorage.removeAvatar(username);
            mHandler.sendEmptyMessage(WHAT_PROCESS_PENDING);
        } else {
            ActiveRequest req = new ActiveRequest(username, hash);
            // obj is the request itself, so avatarReceived or a contact deletion can cancel
            // exactly this timeout.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(WHAT_REQUEST_TIMEOUT, req), TIMEOUT);
            mActiveRequests.put(username, req);

            sendAvatarRequest(username);
        }
    }

    protected void avatarHashReceived(String username, String receivedHash) {
        if(mAvatarsEnabled) {
            Z7Logger.d(TAG, "Received hash for user " + username + ", hash="+receivedHash);
            Message msg = mHandler.obtainMessage(WHAT_AVATAR_HASH_RECEIVED);
            Bundle b = new Bundle();
            b.putString(ARG_USERNAME, username);
            // Empty strings become null, so an empty hash is treated the same as having no avatar.
            b.putString(ARG_HASH,  receivedHash == null || receivedHash.length() == 0 ? null : receivedHash);
            msg.setData(b);
            msg.sendToTarget();
        }
    }

    /**
     * A new avatar was received. It is ignored when avatars are disabled.
     *
     * @param username
     *            username of the **contact**, NOT the logged-in user.
     * @param imageData
     *            binary data of the avatar
     * @param imageType
     *            mime type of the avatar
     */
    protected void avatarReceived(final String username, final byte[] imageData,
            final String imageType) {
        if(mAvatarsEnabled){
            Z7Logger.i(TAG, "Avatar received for user " + username);
            // store the avatar on the handler's thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The response is matched by username only. The image is stored with the hash
                    // recorded in the request, not with a hash taken from the response.
                    ActiveRequest req = mActiveRequests.remove(username);
                    if(req == null){
                        Z7Logger.w(TAG, "No matching request found for received avatar response for " + username);
                    } else {
                        mHandler.removeMessages(WHAT_REQUEST_TIMEOUT, req);
                        mStorage.storeAvatar(username, imageData, imageType, req.hash);
                        mHandler.sendEmptyMessage(WHAT_PROCESS_PENDING);
                    }
                }
            });
        }
    }

    protected void contactDeleted(String username) {
        // Null usernames are ignored, so the handler never sees a null obj for a deletion.
        if(mAvatarsEnabled && username != null) {
            Z7Logger.i(TAG, "Contact deleted, removing avatar of user="+username);
            mHandler.obtainMessage(WHAT_CONTACT_DELETED, username).sendToTarget();
        }
    }

    /**
     * Only the username is sent; the response is paired with its ActiveRequest by that username in
     * avatarReceived.
     */
    private void sendAvatarRequest(String username){
        Z7Logger.d(TAG, "Sending avatar request for user " + username);
        Z7AvatarDataRequest request = new Z7AvatarDataRequest();
        request.setUserId(username);
        mImService.sendRequest((short) 17,
                request, null);
    }

    /**
     * Reads and writes rows of the Avatars content provider, each scoped to one contact and to the
     * account id given at construction; the hash column is what the manager compares.
     */
    private static class AvatarStorage {
        private static final String[] PROJECTION_HASH = new String[]{"hash"};
        private static final String AVATAR_WHERE = "contact=? AND account_id=?";

        private Context mContext;
        private final int mAccountId;

        private AvatarStorage(Context context, int accountId) {
            super();
            mContext = context;
            mAccountId = accountId;
        }

        /**
         * @param username username of the **contact**, NOT the logged-in user.
         * @return hash of the locally stored avatar, or null if there is no avatar in local storage
         *      or the query failed.
         */
        private String getHash(String username){
            String hash = null;
            ContentResolver cr = mContext.getContentResolver();
            // The values fill the two placeholders of AVATAR_WHERE in order: contact first, then
            // account id.
            String[] where = new String[] {username, Integer.toString(mAccountId)};
            Cursor c = cr.query(Z7ImContent.Avatars.CONTENT_URI, PROJECTION_HASH, AVATAR_WHERE, where, null);
            if(c != null){
                try {
                    // If several rows match, only the first row's hash is used; an empty result
                    // leaves null.
                    if(c.moveToFirst()){
                        hash = c.getString(c.getColumnIndexOrThrow("hash"));
                    }
                } finally {
                    c.close();
                }
            }

            return hash;
        }

        /**
         * @param username username of the **contact**, NOT the logged-in user.
         */
        private void storeAvatar(String username, byte[] imageData, String imageType, String hash) {
            ContentValues cv = new ContentValues();
            cv.put("account_id", mAccountId);
            cv.put("contact", username);
            cv.put("data", imageData);
            cv.put("hash", hash);
            String[] where = new String[] {username, Integer.toString(mAccountId)};
            // Update and then insert acts as an upsert. If the update changes zero rows, no row
            // exists for this contact and account, so one is inserted with the same values.
            int c = mContext.getContentResolver().update(Z7ImContent.Avatars.CONTENT_URI, cv, AVATAR_WHERE, where);
            Z7Logger.d(TAG, "Updating avatar in db, changed " + c + " rows");
            if(c < 1){
                Z7Logger.d(TAG, "Nothing to update, inserting new avatar in db");
                mContext.getContentResolver().insert(Z7ImContent.Avatars.CONTENT_URI, cv);
            }
        }

        private void removeAvatar(String username) {
            Z7Logger.d(TAG, "Removing avatar for user " + username);
            ContentResolver cr = mContext.getContentResolver();
            String[] where = new String[] {username, Integer.toString(mAccountId)};
            int c = cr.delete(Z7ImContent.Avatars.CONTENT_URI, AVATAR_WHERE, where);
            Z7Logger.d(TAG, "removed " + c + " avatars");
        }

    }

    /**
     * Object encapsulating an active avatar request to server, before response is
     * received.
     */
    private static class ActiveRequest {
        String username;
        String hash;

        public ActiveRequest(String username, String hash) {
            super();
            this.username = username;
            this.hash = hash;
        }

    }
}
