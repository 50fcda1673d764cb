/*
 * Keeps a local copy of subscribed feed channels and their items in step with the server, and
 * sends subscribe, unsubscribe and search commands to it. Outgoing commands go through
 * sendCommandRequest, and their replies come back through processCommandResponse. Each subscribe
 * or unsubscribe that is sent is tracked in a pending set with a 30-second timer, and the first of
 * the reply or the timer to remove the entry decides which status gets reported. The sync engine
 * calls the folder and item overrides, which write channels and items into two record stores and
 * derive change keys from publication dates or content hashes. Item changes raise a pending flag,
 * and sendSyncNotification turns that flag into a single broadcast.
 */
package com.pelvitec.Z7.service.persistence;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelvitec.Z7.common.UnsharedCommon;
import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.feed.FeedUtils;
import com.pelvitec.Z7.service.feed.Z7ClientFeedService;
import com.pelvitec.Z7.service.feed.Z7FeedContent;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.ClientContext;
import com.pelvitec.client.endpoint.EndpointDataTransferListener;
import com.pelvitec.client.endpoint.Packet;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.feed.Z7FeedSearchResponse;
import com.pelvitec.feed.Z7FeedSubscribeResponse;
import com.pelvitec.feed.Z7FeedUnsubscribeResponse;
import com.pelvitec.sync.SDSyncItemIdentifier;
import com.pelvitec.sync.Z7ClientFeedFolderChangeKey;
import com.pelvitec.sync.Z7ClientFeedItemChangeKey;
import com.pelvitec.sync.Z7FeedFolderIdentifier;
import com.pelvitec.sync.Z7Folder;
import com.pelvitec.sync.Z7SyncCommon;
import com.pelvitec.sync.Z7SyncContentHandler;
import com.pelvitec.sync.Z7SyncFolderIdentifier;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemChangeKey;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.sync.Z7SyncItemIdentifier;
import com.pelvitec.sync.Z7SyncMap;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Z7ClientFeedSyncDataStore extends Z7ClientSyncDataStore {
    public static final String TAG = "Z7ClientFeedSyncDataStore";

	/**
	 * Guards mNotifPending, so several item writes before a notification result in one broadcast,
	 * not one per write.
	 */
	private Object mNotifLock = new Object();
	/**
	 * Set by addItem, updateItem and deleteItem; cleared only after sendSyncNotification has
	 * broadcast.
	 */
	private boolean mNotifPending;

	/**
	 * Static and shared by every instance, and reassigned by each constructor;
	 * getLocalFeedProvider can only be used after at least one instance has been built.
	 */
	private static ContentProviderClient mContentProviderClient;
	private ContentResolver mContentResolver;

	/**
	 * Read from the cache in initialize; methods that dereference it assume initialize has already
	 * run.
	 */
	Z7Account m_account;

	/**
	 * URLs whose subscribe request was sent and whose reply has not yet arrived; guarded by
	 * synchronizing on the set itself, because timer threads and the response path both change it.
	 */
	protected HashSet<String> mSubPendingList = new HashSet<String>();
	/**
	 * Channel ids whose unsubscribe request was sent and is still waiting for a reply; guarded the
	 * same way as mSubPendingList.
	 */
	protected HashSet<Integer> mUnsubPendingList = new HashSet<Integer>();

	public Z7ClientFeedSyncDataStore(ClientContext context, AccountDataCache cache) {
		super(context, cache, Z7Constants.Z7_CONTENT_ID_FEED);

		mContentResolver = context.getContext().getContentResolver();
		// Acquires a client for the feed provider authority; getLocalFeedProvider later casts its
		// local provider, so the provider must run in this process.
		mContentProviderClient = mContentResolver.acquireContentProviderClient("com.selnorel.Z7.provider.feed");
	}

	@Override
    protected void initialize() {
		// Runs only once until deleteDataStore clears m_isInitialized, after which the next call
		// sets up the account again.
		if(!m_isInitialized) {
		    super.initialize();
		    m_account = m_cache.getAccount();
		    Z7Logger.d(TAG, m_account.m_name+" FeedStore init done");
		}
    }

	public static Z7FeedContentProvider getLocalFeedProvider() {
		// Throws ClassCastException or NullPointerException if the provider is not local or no
		// client was acquired.
		return (Z7FeedContentProvider) mContentProviderClient.getLocalContentProvider();
	}

	/**
	 * Broadcasts the processed-package event and notifies observers of the feed item URI, but only
	 * when an item write has happened since the last broadcast; otherwise it does nothing.
	 */
	public void sendSyncNotification() {
		synchronized(mNotifLock) {
			if(mNotifPending) {
		    	Intent syncEvent = new Intent("com.selnorel.Z7.FEED_SYNC_PACKAGE_PROCESSED");
		    	Z7Logger.w(TAG, "[Feed]  Action: com.selnorel.Z7.FEED_SYNC_PACKAGE_PROCESSED");
		    	m_context.getEventBroadcaster().broadcastEvent(syncEvent, m_account.getClientId());

		    	mContentResolver.notifyChange(Z7FeedContent.FeedItem.CONTENT_URI, null);

				// The nested lock on the same monitor is reentrant, so clearing the flag here
				// stays atomic with the check above.
				resetNotifPending();
			}
		}
	}

	public void setNotifPending() {
		synchronized(mNotifLock) {
			mNotifPending = true;
		}
	}

	private void resetNotifPending() {
		synchronized(mNotifLock) {
			mNotifPending = false;
		}
	}

	/**
	 * Validates and trims the URL, rejects it if it is already subscribed, then sends command
	 * 1001. A sent request only means the send was queued; the outcome arrives later through
	 * SubscribeDeliveryObserver and processCommandResponse.
	 */
	public void subscribeChannel(String URL, long pubDate) throws Z7Error {
		// Validation runs on the untrimmed URL, and the duplicate check and request use the
		// trimmed form.
		if (!FeedUtils.isValidURL(URL)) throw FeedUtils.Z7ERR_BAD_REQUEST;

		String mURL = URL.trim();
		if (isAlreadySubscribed(mURL)) throw FeedUtils.Z7ERR_DUPLICATE_SUBSCRIBE;

		IntArrayMap params = new IntArrayMap(1);
		params.put(Z7Constants.Z7_KEY_FEED_HREF, mURL);

		SubscribeDeliveryObserver observer = new SubscribeDeliveryObserver(mURL);
		if (Z7Result.Z7_FAILED(sendCommandRequest((short) 1001, params, observer))){
			throw FeedUtils.Z7ERR_SEND_FAILED;
	 	}
	}

	/**
	 * Checks that the channel exists, maps its id to the server sync id, and sends command 1003
	 * carrying that sync id.
	 */
	public void unsubscribeChannel(long channelId) throws Z7Error {
		if (!isChannelValid(channelId)) {
			Z7Logger.e(TAG, "[Feed] Invalid ChannelId - "+channelId);
			throw FeedUtils.Z7ERR_INVALID_FEED_ID;
		}

		int[] pOutSyncId = new int[1];
		Z7Result res = getSyncIdFromChannelId((int)channelId, pOutSyncId);
		// The channel exists locally but the sync map has no entry for it. The code then requests
		// a full item refresh, resets m_lastSync to 0 and broadcasts a full-refresh event before
		// failing the call.
		if (Z7Result.Z7_FAILED(res)) {
			Z7SyncContentHandler handler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_FEED);
			Z7Logger.e(TAG, "Error Folder Not Found! Feed SyncMap Mismatch. Doing Full Refresh.");
			handler.requestFullItemRefresh();
			m_account.m_lastSync = 0;

			Intent refreshIntent = new Intent("com.selnorel.Z7.FEED_DATA_FULL_REFRESH");
	        m_context.getEventBroadcaster().broadcastEvent(refreshIntent, m_account.getClientId());
			throw FeedUtils.Z7ERR_INTERNAL;
	    }

	    IntArrayMap params = new IntArrayMap(1);
		params.put(Z7Constants.Z7_KEY_SYNC_ID, pOutSyncId[0]);

		if (Z7Result.Z7_FAILED(sendCommandRequest((short) 1003, params, new UnsubscribeDeliveryObserver(channelId)))) {
			throw FeedUtils.Z7ERR_SEND_FAILED;
	 	}
	}

	/**
	 * Wraps the channel id in a folder identifier with an empty name and asks the sync map for the
	 * server sync id. It returns Z7_E_FAIL if the handler or the map is absent, and pOutSyncId is
	 * then left unset.
	 */
	private Z7Result getSyncIdFromChannelId(long ChannelId, int[] pOutSyncId) {
		Z7Result res = Z7Result.Z7_E_FAIL;
		Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_FEED);
		if (syncContentHandler != null) {
			Z7SyncMap syncMap = syncContentHandler.getSyncMap();
			if (syncMap != null) {
				Z7FeedFolderIdentifier nativeIdentifier = new Z7FeedFolderIdentifier((int)ChannelId, "");
				res = syncMap.getSyncFolderIdFromNativeFolderId(nativeIdentifier, pOutSyncId);
			}
		}
		return res;
	}

	/**
	 * Reverse of getSyncIdFromChannelId: the sync map writes the native folder identifier into
	 * ppOutIdentifier[0].
	 */
	private Z7Result getFolderIdentifierFromSyncId(int syncId, Z7SyncFolderIdentifier[] ppOutIdentifier) {
		Z7Result res = Z7Result.Z7_E_FAIL;
		Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_FEED);
		if (syncContentHandler != null) {
			Z7SyncMap syncMap = syncContentHandler.getSyncMap();
			if (syncMap != null) {
				res = syncMap.getNativeFolderIdFromSyncFolderId(syncId, ppOutIdentifier);
			}
		}
		return res;
	}

	/**
	 * A null query is sent as an empty term. The request asks for up to 25 results starting at
	 * index 0.
	 */
	public void searchChannels(String query) throws Z7Error {
		String searchTerm = query == null ? "" : query;

		// Earlier results are cleared before sending, so a failed search leaves the provider with
		// no results instead of stale ones.
		getLocalFeedProvider().deleteSearchResults();

		IntArrayMap params = new IntArrayMap();
		params.put(Z7Constants.Z7_KEY_FEED_SEARCH_TERM, searchTerm);
		params.put(Z7Constants.Z7_KEY_FEED_SEARCH_RESPONSE_START_INDEX, 0);
		params.put(Z7Constants.Z7_KEY_FEED_SEARCH_RESPONSE_MAX_RESULT, 25);

		// This listener only reports send failures and timeouts; results arrive separately as a
		// 1002 response.
		Z7Result res = sendCommandRequest((short) 1002, params, new EndpointDataTransferListener() {
			private void reportError(String reason, Z7Error code) {
				Z7Logger.e(TAG, "[Feed]  Search -> "+reason);
				Z7ClientFeedService.reportFeedSearchStatus(m_context.getServiceHandler(), Z7Result.Z7_E_FAIL, code, 0);
			}

			@Override
			public void onDataEvent(Result result,  Object tag, byte errorCode) {
				switch(result) {
					case FAILED:  reportError("Send Failed - "+errorCode, FeedUtils.Z7ERR_SEND_FAILED); break;
					case TIMEOUT: reportError("Send Timed Out", FeedUtils.Z7ERR_SEND_TIMEDOUT);         break;
					default:      Z7Logger.v(TAG, "[Feed] Search -> Send Suceeded ");                   break;
				}
			}
		});

		if (Z7Result.Z7_FAILED(res)) throw FeedUtils.Z7ERR_SEND_FAILED;
	}

	/**
	 * Marshals the parameters into a feed packet with tag 0 and hands it to the account
	 * connection. Any exception, including one from encoding, is logged and returned as Z7_E_FAIL,
	 * so callers only ever see a result code.
	 */
	private Z7Result sendCommandRequest(short reqType, IntArrayMap params, EndpointDataTransferListener delObserver) {
		Z7Result result = Z7Result.Z7_OK;

		try {
			byte[] enc_data = Marshaller.encode(params);

			Packet pkt = new Packet(Z7Constants.Z7_CONTENT_ID_FEED,
									reqType,
									enc_data,
									Integer.valueOf(0));

			result = getAccount().getConnection().request(pkt, delObserver);
		} catch (Exception e) {
			Z7Logger.e(TAG, "[Feed]  Request ["+reqType+"] Failed. ", e);
			result = Z7Result.Z7_E_FAIL;
		}

		return result;
	}

	/**
	 * Dispatches on response type: 1001 for subscribe, 1003 for unsubscribe and 1002 for search.
	 * Any other type returns Z7_S_NOTHING_TO_DO. A decode IOException becomes Z7_E_FAIL.
	 */
	@Override
	public Z7Result processCommandResponse(short rspType, InputStream data) {
		Z7Result result = Z7Result.Z7_OK;

		if (rspType == 1001) {
			try {
				IntArrayMap params = (IntArrayMap) Marshaller.decode(data);
				Z7FeedSubscribeResponse response = new Z7FeedSubscribeResponse(params);

				// Concatenating with an empty string means a null URL becomes the text "null" and
				// never a null reference.
				String URL = "" + response.getSubscriptionURL();
				synchronized (mSubPendingList) {
					// Removing the URL here makes the pending timer find nothing, so no
					// server-busy status is reported after a real reply.
					mSubPendingList.remove(URL);
				}

				Z7Result res = Z7Result.Z7_OK;
				Z7Error err = null;

				if (response.hasError()) {
					res = Z7Result.Z7_E_FAIL;
					err = response.getError();
					Z7Logger.e(TAG, "[Feed]  Subscribe Failed : "+err);
				} else {
					// Only a successful subscribe connects the endpoint; deleteLocalFeedFolder
					// disconnects it once no channels remain.
					getAccount().getEndpointState().connect();
				}

				// The status is reported for both success and failure, and the response counts as
				// handled either way.
				Z7ClientFeedService.reportFeedSubscribeStatus(m_context.getServiceHandler(), URL, res, err);
				result = Z7Result.Z7_OK;
			} catch (IOException e) {
				result = Z7Result.Z7_E_FAIL;
			}
		} else if (rspType == 1003) {
			try {
				IntArrayMap responseData = (IntArrayMap) Marshaller.decode(data);

				Z7FeedUnsubscribeResponse response = new Z7FeedUnsubscribeResponse(responseData);

				Z7Result res = Z7Result.Z7_OK;
				Z7Error err = null;
				Z7SyncFolderIdentifier[] ppOutIdentifier;

				Integer syncIdVal = response.getSyncId();
				// A missing sync id is mapped to -1, which goes to the error branch below.
				int syncId = syncIdVal != null ? syncIdVal : -1;
				int channelId= -1;

				if (syncId != -1) {
					ppOutIdentifier = new Z7SyncFolderIdentifier[]{null};
					res = getFolderIdentifierFromSyncId(syncId, ppOutIdentifier);
					if(!Z7Result.Z7_FAILED(res)) {
						// The native folder identifier holds the local channel id, so the same id
						// the timer tracks is removed from the pending set here.
						channelId = ((Z7FeedFolderIdentifier)ppOutIdentifier[0]).getId();

						synchronized (mUnsubPendingList) {
							mUnsubPendingList.remove(channelId);
						}
						if (response.hasError()) {
							res = Z7Result.Z7_E_FAIL;
							err = response.getError();
						}
					} else err = new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, res, "");
				} else {
					res = Z7Result.Z7_E_FAIL;
					err = new Z7Error(Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, res, "");
				}

				if (Z7Result.Z7_FAILED(res)) Z7Logger.e(TAG, "[Feed]  Unsubscribe Failed : "+err);

				// A successful unsubscribe reports nothing here. The OK status in this class is
				// reported from deleteFolder once the channel is removed.
				if (err != null) {
					Z7ClientFeedService.reportFeedUnsubscribeStatus(m_context.getServiceHandler(), channelId, res, err);
				}
				result = Z7Result.Z7_OK;
			} catch (IOException e) {
				result = Z7Result.Z7_E_FAIL;
			}
		} else if (rspType == 1002) {
			try {
				IntArrayMap responseData = (IntArrayMap) Marshaller.decode(data);
				Z7FeedSearchResponse response = new Z7FeedSearchResponse(responseData);

				if (response.getError() != null) {
					Z7Logger.e(TAG, "[Feed]  Search Failed : "+response.getError());
					Z7ClientFeedService.reportFeedSearchStatus(m_context.getServiceHandler(),
																Z7Result.Z7_E_FAIL,
																response.getError(),
																0);
					result = Z7Result.Z7_E_FAIL;
				} else {
					// Stores the returned items in the provider and reports how many there were; a
					// null list reports a total of 0.
					List sItemList = response.getResultList();
					int total = 0;

					if (sItemList != null) {
						getLocalFeedProvider().addSearchItems(sItemList);
						total = sItemList.size();
					}

					Z7ClientFeedService.reportFeedSearchStatus(m_context.getServiceHandler(), Z7Result.Z7_OK, null, total);
					result = Z7Result.Z7_OK;
				}
			} catch (IOException e) {
				result = Z7Result.Z7_E_FAIL;
			}
		} else {
			result = Z7Result.Z7_S_NOTHING_TO_DO;
		}

		return result;
	}

	/**
	 * "*" prunes every item of the channel; otherwise the comma-separated ids are parsed. A null
	 * result from parsing also falls through to the prune-all path.
	 */
	public void pruneFeedItems(String delItemList, long channelId) {
		ArrayList<Integer> idList = null;
		if (!delItemList.equals("*"))
			idList = Utils.getIDArrayList(delItemList, ",");

		if(idList == null)
			pruneAllFeedItems(channelId);
		else
			pruneFeedItems(idList, channelId);
	}

	/**
	 * Matches feedLink without regard to case, so URLs that differ only in letter case count as
	 * the same subscription. The cursor is closed on every path.
	 */
	private boolean isAlreadySubscribed(String feedURL) {
		Cursor c = null;
		try {
			c = mContentResolver.query(Z7FeedContent.FeedChannel.CONTENT_URI, new String[]{"_id"},
									   "feedLink = ? COLLATE NOCASE", new String[]{feedURL}, null);

			if (c == null || c.getCount() <= 0)
				return false;
		} finally {
			if (c != null)
				c.close();
		}

		return true;
	}

	/**
	 * True when a channel row with this _id exists; the id is written straight into the selection.
	 */
	private boolean isChannelValid(long channelId) {
		Cursor c = null;

		try {
			c = mContentResolver.query(Z7FeedContent.FeedChannel.CONTENT_URI, new String[]{"_id"},
									   "_id = "+ channelId, null, null);

			if (c == null || c.getCount() <= 0)
				return false;
		} finally {
			if (c != null)
				c.close();
		}

		return true;
	}

	/**
	 * Queries which of the given ids really belong to the channel and calls itemPruned for each of
	 * those, then deletes the listed ids scoped to that channel. For example, with ids [4, 9]
	 * where only 4 is in the channel, one itemPruned call is made and the delete removes only item
	 * 4. Nothing is deleted if no row matches, and an empty list does nothing at all.
	 */
	private void pruneFeedItems(ArrayList<Integer> idList, long nativeFolderId) {
		if(idList.size() > 0) {
			String where = "channel_id="+nativeFolderId+" AND _id IN " + Utils.createINClause(idList);

			Cursor c = null;
			try {
				c = mContentResolver.query(Z7FeedContent.FeedItem.CONTENT_URI, new String[]{"_id"}, where, null, null);
				if (c != null && c.moveToFirst()) {
				    Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_FEED);
				    
				    int id = (int) nativeFolderId;
					// Each item is reported to the sync handler before the rows are deleted, while
					// their ids can still be read.
					while (!c.isAfterLast()) {
						int itemId = c.getInt(0);
				    	Z7FeedFolderIdentifier pFolderIdentifier = new Z7FeedFolderIdentifier(id, "");
						SDSyncItemIdentifier pItemIdentifier = new SDSyncItemIdentifier(itemId, id, Z7Constants.Z7_CONTENT_ID_FEED, m_accountId);
						syncContentHandler.itemPruned(pFolderIdentifier, pItemIdentifier, (short) 0);
						
						c.moveToNext();
					}

					getLocalFeedProvider().deleteFeedItems(idList, nativeFolderId);
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Same steps as the list version but over every item of the channel; passing null to
	 * deleteFeedItems removes all of them.
	 */
	private void pruneAllFeedItems(long nativeFolderId){
		Cursor c = null;
		try {
			c = mContentResolver.query(Z7FeedContent.FeedItem.CONTENT_URI, new String[]{"_id"},
									   "channel_id=" + nativeFolderId, null, null);

			if (c != null && c.moveToFirst()) {
			    Z7SyncContentHandler syncContentHandler = m_account.getSyncContentHandler(Z7Constants.Z7_CONTENT_ID_FEED);
                
			    int id = (int) nativeFolderId;
                while (!c.isAfterLast()) {
                    int itemId = c.getInt(0);
                    Z7FeedFolderIdentifier pFolderIdentifier = new Z7FeedFolderIdentifier(id, "");
                    SDSyncItemIdentifier pItemIdentifier = new SDSyncItemIdentifier(itemId, id, Z7Constants.Z7_CONTENT_ID_FEED, m_accountId);
                    syncContentHandler.itemPruned(pFolderIdentifier, pItemIdentifier, (short) 0);
                    
                    c.moveToNext();
                }

                getLocalFeedProvider().deleteFeedItems(null, nativeFolderId);
			}
		} finally {
			if (c != null)
				c.close();
		}
	}

    /**
     * Writes the folder to the folder store and returns its record id, or -1 on error. An existing
     * local id makes setRecord update that record; -1 is passed when there is none. The resulting
     * id is written back into the folder.
     */
    public int saveFolder(Z7FeedFolder folder) {
        Z7Logger.v(TAG, "FeedDataStore->saveFolder()");
        
        int folderLocalId = -1;
        
        if(getLocalFolderId(folder) != -1) {
            folderLocalId = getLocalFolderId(folder);
            Z7Logger.v(TAG, "found FeedFolder id:"+getLocalFolderId(folder));
        }
        
        try {
            folderLocalId = m_context.getStore(19, m_account.m_id).setRecord(folderLocalId, folder);
        } catch (Exception e) {
           Z7Logger.d(TAG, "Unable to Save Folder: "+folder);
           return -1;
        }
        
        Z7Logger.d(TAG, "Folder Saved to : "+folderLocalId);
        setLocalFolderId(folder, folderLocalId);
        return folderLocalId;
    }
    
    /**
     * Succeeds only when setRecord returns 1 for the folder's existing local id; any other value
     * or an exception gives false.
     */
    public boolean updateFeedFolder(Z7FeedFolder folder) {
        boolean done = true;
        try {
            int res = m_context.getStore(19, m_account.m_id).setRecord(getLocalFolderId(folder), folder);
            if(res != 1) done = false;
        } catch (Exception e1) {
            Z7Logger.e(TAG, "Couldn't updateFeedFolder", e1);
            done = false;
        }
        
        return done;
    }
    
	/**
	 * Deletes the channel through the provider and disconnects the endpoint once no subscribed
	 * channel remains. Any exception turns the result into false.
	 */
	public boolean deleteLocalFeedFolder(long channelId) {
		boolean done = true; 
		try {
			done = getLocalFeedProvider().deleteFeedChannel(channelId);
			if (!hasSubscribedFeeds(m_context.getContext())) {
				getAccount().getEndpointState().disconnect(true);
			}
		} catch (Exception e) {
			done = false;
		}

		return done;
	}
    
	/**
	 * Reads the folder record and stamps its local id into it, so a later update writes back to
	 * the same record. It returns null when the record is absent or the read throws.
	 */
	public Z7FeedFolder getFeedFolder(int folderLocalId) {
	    Z7FeedFolder folder = null;
	    Z7Logger.d(TAG, "Getting Folder with id " + folderLocalId);
	    try {
            folder = (Z7FeedFolder)m_context.getStore(19, m_account.m_id).getRecord(folderLocalId);
        
            if(folder == null) {
                Z7Logger.e(TAG, "error. could not fetch folder with id "+folderLocalId);
            } else {
                setLocalFolderId(folder, folderLocalId);
            }
        } catch (Exception e1) {
            Z7Logger.e(TAG, "Couldn't get folder from records localId=" + folderLocalId, e1);
        }
	    
	    return folder;
	}
    
	/**
	 * The local record id is kept inside the map itself under Z7_KEY_SYNC_LOCAL_DATA, with -1
	 * meaning it has never been saved.
	 */
	public static int getLocalFolderId(Z7FeedFolder f) {
		return f.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1);
	}
    
	public static void setLocalFolderId(Z7FeedFolder f, int localId) {
	    f.put(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, localId);
	}
	
	/**
	 * Called before change keys are computed, so the hash does not depend on the local id.
	 */
	public static void removeLocalFolderId(Z7FeedFolder itemData) {
	    itemData.remove(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA);
	}

	
    /**
     * Same save-or-update steps as saveFolder but against the item store. The id is not written
     * back into the item; addItem uses the returned value instead.
     */
    public int saveFeedItem(Z7FeedItem item) {
        Z7Logger.v(TAG, "FeedDataStore->saveFeedItem()");
        
        int itemLocalId = -1;
        
        if(getLocalItemId(item) != -1) {
            itemLocalId = getLocalItemId(item);
            Z7Logger.v(TAG, "found FeedItem id:"+getLocalItemId(item));
        }
        
        try {
            itemLocalId = m_context.getStore(20, m_account.m_id).setRecord(itemLocalId, item);
        } catch (Exception e1) {
           Z7Logger.d(TAG, "Unable to Save Feed Item: "+item);
           return -1;
        }
        
        Z7Logger.d(TAG, "Feed Item Saved to : "+itemLocalId);
        return itemLocalId;
    }
    
    /**
     * Updates the record named by the item's local id; success needs a setRecord result of exactly
     * 1.
     */
    public boolean updateFeedItem(Z7FeedItem item) {
        boolean done = true;
        try {
            int res = m_context.getStore(20, m_account.m_id).setRecord(getLocalItemId(item), item);
            if(res != 1) done = false;
        } catch (Exception e) {
            Z7Logger.e(TAG, "Couldn't updateFeedItem", e);
            done = false;
        }
        
        return done;
    }
    
    /**
     * Only the item's record id is used to remove it. The folder id does not limit the delete.
     */
    public boolean deleteFeedItem(int folderLocalId, int itemLocalId) {
        boolean done = true;
        try {
            m_context.getStore(20, m_account.m_id).removeRecord(itemLocalId);
        } catch (Exception e) {
            Z7Logger.e(TAG, "Couldn't updateFeedItem", e);
            done = false;
        }
        
        return done;
    }
    
    public static int getLocalItemId(Z7FeedItem item) {
        return item.getInt(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, -1);
    }
    
    public static void setLocalItemId(Z7FeedItem item, int localId) {
        item.put(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA, localId);
    }
    
    public static void removeLocalItemId(Z7FeedItem itemData) {
        itemData.remove(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA);
    }
    
    /**
     * Hashes the marshalled bytes of the map, starting from 5381. One byte of value 1 gives 1 +
     * 5381 * 65599 = 352988220. Bytes are signed, so values of 0x80 and above add negatives, and
     * the long wraps on overflow. If encoding throws, the seed 5381 is returned.
     */
    public static long getIMapHash(IntArrayMap map) {
        long h = 5381;
        
        try {
            byte[] s = Marshaller.encode(map);
            
            for(int i=0; i<s.length; i++) {
                h = s[i] + (h<<6) + (h<<16) - h; // hash * 65599 without using IMUL
            }    
        } catch (Exception e) {
            Z7Logger.e(TAG, "While hashing IntArrayMap " + map + ":" + e);
        }
     
        return h;
    }
       
    /*
     * The Sync Datastore Implementation
     */
    
    @Override
    public Z7Result addFolder(Z7SyncFolderIdentifier parentFolderIdentifier, Z7Folder	itemData,  Z7SyncFolderIdentifier[] pOutFolderIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        // A null itemData skips straight to the failure return.
        if(itemData != null) {
            Z7FeedFolder folder = new Z7FeedFolder(itemData);
            
            /*
             * The local record id is used as the native folder ID.
             */
            
            if(saveFolder(folder) != -1) {
                // The id saveFolder wrote into the folder becomes the native folder identifier.
                pOutFolderIdentifier[0] = new Z7FeedFolderIdentifier(getLocalFolderId(folder), folder.getFolderName());
                // Removed before hashing, so the change key from a content hash matches the one
                // updateFolder computes for the same data.
                removeLocalFolderId(folder);
                // Uses the publication time in milliseconds when present and the content hash
                // otherwise.
                pOutChangeKey[0] = new Z7ClientFeedFolderChangeKey(folder.getPublicationDate() != null ? folder.getPublicationDate().getTime() : getIMapHash(folder));
                Z7Logger.w(TAG, "[Feed]  addFolder Suceeded.");
                return Z7Result.Z7_OK;
                
            }
        }
        
        Z7Logger.e(TAG, "[Feed]  addFolder returning Z7_E_FAIL");

        return Z7Result.Z7_E_FAIL;
    }

    @Override
    public Z7Result updateFolder(Z7SyncFolderIdentifier pFolderIdentifier, Z7Folder itemData, Z7SyncFolderIdentifier[] pOutParentFolderIdentifier, Z7SyncFolderIdentifier[] pOutFolderIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        // The identifier is echoed back unchanged; a null itemData returns OK without writing
        // anything.
        pOutFolderIdentifier[0] = pFolderIdentifier;
        if(itemData != null) {
            // The native folder id is the local record id, so the update targets the record
            // created by addFolder.
            int localId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
            Z7FeedFolder folder = new Z7FeedFolder(itemData);
            setLocalFolderId(folder, localId);

            try {
                if(!updateFeedFolder(folder)) {
                    Z7Logger.e(TAG, "[Feed.updateFolder] cannot update feed folder, returning Z7_E_FAIL");
                    return Z7Result.Z7_E_FAIL;
                }
                removeLocalFolderId(folder);
                pOutChangeKey[0] = new Z7ClientFeedFolderChangeKey(folder.getPublicationDate() != null ? folder.getPublicationDate().getTime() : getIMapHash(folder));
            } catch (Exception e) {
                Z7Logger.e(TAG, "[Feed.updateFolder] returning Z7_E_FAIL", e);
                return Z7Result.Z7_E_FAIL;
            }
        }
        
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier pFolderIdentifier,	Z7Folder[] pOutItemData) {
        // Resolves the folder by local record id; a missing record gives Z7_E_NOT_FOUND.
        int localId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
        Z7FeedFolder folder = getFeedFolder(localId);
    
        if(folder == null) return Z7Result.Z7_E_NOT_FOUND;
        pOutItemData[0] = folder;

        return Z7Result.Z7_OK;
    }
     
    /**
     * Accepts the string-identifier variant without acting on it and reports success.
     */
    @Override
    public Z7Result updateFolder(String pParentFolderIdentifier, Z7Folder itemData, Z7SyncFolderIdentifier[] pOutParentFolderIdentifier, Z7SyncFolderIdentifier[] pOutFolderIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        Z7Logger.d(TAG, "Feed -> updateFolder");
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteFolder(String pFolderIdentifier) {
        Z7Logger.d(TAG, "Feed -> deleteFolder");
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteFolder(Z7SyncFolderIdentifier pFolderIdentifier) {
        Z7Logger.i(TAG, "[Feed] Deleting Folder.");
        int channelId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
        boolean res = deleteLocalFeedFolder(channelId);
        Z7Result sRes = null;

        // Fails only when the delete failed and the channel still exists; a failed delete of a
        // channel that is already gone still counts as done.
        if (!res && isChannelValid(channelId)) {
            sRes = Z7Result.Z7_E_FAIL;
        } else {
        	Z7ClientFeedService.reportFeedUnsubscribeStatus(m_context.getServiceHandler(), channelId, Z7Result.Z7_OK, null);
            sRes = Z7Result.Z7_OK;
        }

        return sRes;
    }

    @Override
    public Z7Result getFolder(Z7SyncFolderIdentifier pFolderIdentifier, Z7Folder[] pOutItemData, Z7Folder pRequestedTemplate) {
        Z7Logger.d(TAG, "Feed -> getFolder(folderIdentifier, outItemData, requestedTemplate)");
        return super.getFolder(pFolderIdentifier, pOutItemData, pRequestedTemplate);
    }
    
    @Override
    public Z7ClientFeedItemChangeKey createChangeKey(Z7SyncItemData itemData) {
        if(itemData == null) return null;
        Z7FeedItem feedItem =  (itemData instanceof Z7FeedItem) ? (Z7FeedItem) itemData : new Z7FeedItem(itemData);
        return new Z7ClientFeedItemChangeKey(feedItem.getPublicationDate() != null ? feedItem.getPublicationDate().getTime() : getIMapHash(feedItem));
    }
    
    @Override
    public Z7Result addItem(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemData itemData, Z7SyncItemIdentifier[] pOutIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        Z7Logger.d(TAG, "Feed -> addItem");

        if(itemData != null) {
            int channelId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
            if (!isChannelValid(channelId)) {
                Z7Logger.e(TAG, "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                return Z7Result.Z7_E_FAIL;
            }

            Z7FeedItem feedItem = new Z7FeedItem(itemData);
            // The parent folder id is set only for storage; it is removed again before the change
            // key is computed.
            feedItem.setParentFolderId(channelId);
            try {
                int nativeId = saveFeedItem(feedItem);
                if(nativeId == -1) {
                    Z7Logger.e(TAG, "[Feed.addItem] cannot save feed item, returning Z7_E_FAIL");
                    return Z7Result.Z7_E_FAIL;
                }

                // Marks a pending notification so the next sendSyncNotification broadcasts the
                // change.
                setNotifPending();
                // Strips the local and parent keys so the hash matches createChangeKey on the
                // server's form of the item.
                removeLocalItemId(feedItem);
                feedItem.remove(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID);
                pOutChangeKey[0] = createChangeKey(feedItem);
                pOutIdentifier[0] = new SDSyncItemIdentifier(nativeId, channelId, Z7Constants.Z7_CONTENT_ID_FEED, m_accountId);
            } catch (Exception e) {
                Z7Logger.e(TAG, "[Feed.addItem] returning Z7_E_FAIL", e);
                return Z7Result.Z7_E_FAIL;
            }
        }
        
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemIdentifier pIdentifier, Z7SyncItemData itemData, Z7SyncFolderIdentifier pNewFolderIdentifier, Z7SyncItemIdentifier[] pOutIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        pOutIdentifier[0] = pIdentifier;
        if(itemData != null) {
            int channelId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
            if (!isChannelValid(channelId)) {
                Z7Logger.e(TAG, "[Feed.addItem] Invalid FolderId, returning Z7_E_FAIL");
                return Z7Result.Z7_E_FAIL;
            }

            int nativeId = ((SDSyncItemIdentifier)pIdentifier).getId();
            Z7FeedItem feedItem = new Z7FeedItem(itemData);
            feedItem.setParentFolderId(channelId);
            setLocalItemId(feedItem, nativeId);
            try {
                if(!updateFeedItem(feedItem)) {
                    Z7Logger.e(TAG, "[Feed.updateItem] cannot update feed item, returning Z7_E_FAIL");
                    return Z7Result.Z7_E_FAIL;
                }

                setNotifPending();
                // Removes the same keys as addItem, so an unchanged item keeps the same hash-based
                // change key.
                feedItem.remove(Z7Constants.Z7_KEY_SYNC_LOCAL_DATA);
                feedItem.remove(Z7Constants.Z7_KEY_SYNC_PARENT_FOLDER_ID);
                pOutChangeKey[0] = createChangeKey(feedItem);
            } catch (Exception e) {
                Z7Logger.e(TAG, "[Feed.updateItem] returning Z7_E_FAIL", e);
                return Z7Result.Z7_E_FAIL;
            }
        }
       
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemIdentifier pIdentifier, boolean pMoveToTrash) {
        return deleteItem(pFolderIdentifier, pIdentifier);
    }
    
    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemIdentifier pIdentifier) {
        Z7Logger.d(TAG, "Feed -> deleteItem");
        int folderId = ((Z7FeedFolderIdentifier)pFolderIdentifier).getId();
        int itemId = ((SDSyncItemIdentifier)pIdentifier).getId();
        
        if(!deleteFeedItem(folderId, itemId)) {
            Z7Logger.e(TAG, "[Feed.deleteItem] cannot delete feed item, returning Z7_E_FAIL");
            return Z7Result.Z7_E_FAIL;
        }

        setNotifPending();
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result updateItem(Z7SyncFolderIdentifier pFolderIdentifier, String pIdentifier, Z7SyncItemData itemData, Z7SyncItemIdentifier[] pOutIdentifier, Z7SyncItemChangeKey[] pOutChangeKey) {
        Z7Logger.d(TAG, "Feed -> updateItem (String identifier)");
        return Z7Result.Z7_OK;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier pFolderIdentifier, String pIdentifier) {
        Z7Logger.d(TAG, "Feed -> deleteItem( , String)");
        return Z7Result.Z7_OK;
    }
    
    @Override
    public Z7Result getItem(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemIdentifier pIdentifier, Z7SyncItemData[] pOutItemData) {
        Z7Logger.d(TAG, "Feed -> getItem");
        return Z7Result.Z7_OK;
    }
    
    @Override
    public boolean itemDataDeliveryNotification(Z7SyncFolderIdentifier pFolderIdentifier, Z7SyncItemIdentifier pIdentifier, Z7SyncItem pItem, Z7Result res) {
        if(Z7Result.Z7_FAILED(res) && Z7Result.Z7_IS_TEMPORARY_DATA_ERROR(res)) {
            Z7Logger.d(TAG, "Feed -> itemDataDeliveryNotif: Return false");
            return false;
        }
        
        Z7Logger.d(TAG, "Feed -> itemDataDeliveryNotif: Return true.");
        return true;
    }
    
    @Override
    public void packageDataDeliveryNotification(short segment, Object pTag, Z7Result res) {
        Z7Logger.d(TAG, "Feed -> packageDataDeliveryNotification. Pkg ["+segment+"] Res: "+res);
    }

    @Override
    public Z7Result resetData() {
        Z7Logger.d(TAG, "Feed -> ResetData");
        Z7Logger.v(TAG, "Z7ClientFeedSyncDataStore.deleteDataStore");
        getLocalFeedProvider().destroyAll();

        return Z7Result.Z7_OK;
    }
     
    @Override
    Z7Result deleteDataStore() {
        Z7Logger.v(TAG, "Feed -> deleteDataStore");
        getLocalFeedProvider().destroyAll();
        m_isInitialized = false;
           
        return Z7Result.Z7_OK;
    }

    /**
     * True only when a feed account id above 0 exists and the provider holds at least one channel
     * row.
     */
    public static boolean hasSubscribedFeeds(Context context) {
        if (UnsharedCommon.getFeedAccountId(context) <= 0) return false;

        Cursor c = null;
        try {
            c = context.getContentResolver().query(Z7FeedContent.FeedChannel.CONTENT_URI, new String[]{"_id"},
                                                   null, null, null);
            if (c == null || c.getCount() <= 0) {
                return false;
            }
        } finally {
            if (c != null) c.close();
        }

        return true;
    }

    @Override
    public Z7Result deleteItem(Z7SyncFolderIdentifier pFolderIdentifier, String pIdentifierHash, boolean pMoveToTrash) {
        return deleteItem(pFolderIdentifier, pIdentifierHash);
    }
   
    @Override
    public boolean isHighPriority(int pType) {
        return super.isHighPriority(pType) && 
                (pType != Z7SyncCommon.Z7_SYNC_OP_UPDATE) && 
                (pType != Z7SyncCommon.Z7_SYNC_OP_DELETE);
    }
    
	/**
	 * Reports send failures at once. On a successful send it waits up to 30 seconds for the 1003
	 * reply before reporting the server as busy.
	 */
	class UnsubscribeDeliveryObserver implements EndpointDataTransferListener {
		private final long mChannelId;

		public UnsubscribeDeliveryObserver(long channelId) {
			mChannelId = channelId;
		}

		public void sendFailed(String reason, Z7Error code) {
			Z7Logger.e(TAG, "[Feed]  Unsubscribe -> "+reason);
			Z7ClientFeedService.reportFeedUnsubscribeStatus(m_context.getServiceHandler(), mChannelId, Z7Result.Z7_E_FAIL, code);
		}

		public void sendSucceeded() {
			Z7Logger.v(TAG, "[Feed]  Unsubscribe -> Send Succeeded ");

			// Narrowed to int so it matches the Integer that processCommandResponse removes from
			// mUnsubPendingList.
			final Integer folderId = (int)mChannelId;
			synchronized (mUnsubPendingList) {
				mUnsubPendingList.add(folderId);
			}
			final Timer rspTimer = new Timer();
			rspTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Cancelling the timer from its only task ends its background thread after
					// this one run.
					rspTimer.cancel();
					boolean pending;
					synchronized (mUnsubPendingList) {
						// remove returns false if the response path already took the id, which
						// keeps a second status from being reported.
						pending = mUnsubPendingList.remove(folderId);
					}
					if (pending) {
						Z7ClientFeedService.reportFeedUnsubscribeStatus(m_context.getServiceHandler(), mChannelId, Z7Result.Z7_E_FAIL,
																		 FeedUtils.Z7ERR_SERVER_BUSY);
					}
				}
			}, 30000L);
		}

		@Override
		public void onDataEvent(Result result,  Object tag, byte errorCode) {
			switch(result) {
				case FAILED:  sendFailed("Send Failed - "+errorCode, FeedUtils.Z7ERR_SEND_FAILED); break;
				case TIMEOUT: sendFailed("Send Timed Out", FeedUtils.Z7ERR_SEND_TIMEDOUT);         break;
				// Any result other than FAILED or TIMEOUT counts as a successful send.
				default:      sendSucceeded();
			}
		}
	}

	/**
	 * Same send-and-wait steps as the unsubscribe observer, keyed by the trimmed URL that
	 * subscribeChannel sent.
	 */
	class SubscribeDeliveryObserver implements EndpointDataTransferListener {
		private final String mURL;

		public SubscribeDeliveryObserver(String forURL) {
			mURL = forURL;
		}

		private void sendFailed(String reason, Z7Error code) {
			Z7Logger.e(TAG, "[Feed]  Subscribe -> "+reason);
			Z7ClientFeedService.reportFeedSubscribeStatus(m_context.getServiceHandler(), mURL, Z7Result.Z7_E_FAIL, code);
		}

		private void sendSucceeded() {
			Z7Logger.v(TAG, "[Feed]  Subscribe -> Send Succeeded ");
			synchronized (mSubPendingList) {
				mSubPendingList.add(mURL);
			}
			final Timer rspTimer = new Timer();
			rspTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					rspTimer.cancel();
					boolean pending;
					synchronized (mSubPendingList) {
						// False when the 1001 reply has already removed this URL, so only a reply
						// that never arrived produces the server-busy status.
						pending = mSubPendingList.remove(mURL);
					}
					if (pending) {
						Z7ClientFeedService.reportFeedSubscribeStatus(m_context.getServiceHandler(), mURL, Z7Result.Z7_E_FAIL,
																	   FeedUtils.Z7ERR_SERVER_BUSY);
					}
				}
			}, 30000L);
		}

		@Override
		public void onDataEvent(Result result,  Object tag, byte errorCode) {
			switch (result) {
				case FAILED:  sendFailed("Send Failed - "+errorCode, FeedUtils.Z7ERR_SEND_FAILED); break;
				case TIMEOUT: sendFailed("Send Timed Out", FeedUtils.Z7ERR_SEND_TIMEDOUT);         break;
				// Any result other than FAILED or TIMEOUT starts the 30-second wait for a reply.
				default:      sendSucceeded();
			}
		}
	}
}
