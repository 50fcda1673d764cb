/*
 * Keeps the list of registered descriptor and key pairs for push messages, one IntArrayMap per
 * pair holding keys 20 and 15. The list is loaded lazily from the shared preferences of account
 * 252 into a static cache. The add and remove methods change it in place, and each change writes
 * the whole list back as a Base64 string of its Marshaller encoding. Once the cache is set, stored
 * preferences are not read again while the class stays loaded.
 */
package com.pelvitec.Z7.service.pushnotifications;

import android.content.Context;

import com.pelvitec.Z7.common.util.Base64;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Utility class to track Application-Ping Registrations.
 */
public class Z7ClientPushRegistrationsTracker {

	public static final String TAG = "Z7ClientPingTracker";
	public static final String KEY_PING_SVC_LIST = "ping_svc_list";
	
	/**
	 * This is null until the first load and never reset to null afterwards, so the cache and the
	 * stored preferences stay in step only if they are changed through these methods.
	 */
	private static ArrayList cachedPingList = null;

	private Z7ClientPushRegistrationsTracker() {
	}

	public static synchronized boolean isRegistered(Context context,
			String svcDescriptor, String svcKey) {
		ArrayList savedPingList = getPingList(context);
		return (getServiceIndex(savedPingList, svcDescriptor, svcKey) != -1);
	}

	public static synchronized void saveToPingList(Context context,
			String svcDescriptor, String svcKey) {
		ArrayList pingList = getPingList(context);
		int index = getServiceIndex(pingList, svcDescriptor, svcKey);
		// Saving a pair that is already present does nothing, so this method never adds
		// duplicates.
		if (index == -1) {
			IntArrayMap tmpEntry = new IntArrayMap();
			tmpEntry.put(20, svcDescriptor);
			tmpEntry.put(15, svcKey);
			pingList.add(tmpEntry);
			savePingList(context, pingList);
		}
	}

	public static synchronized void removeFromPingList(Context context,
			String svcDescriptor, String svcKey) {
		ArrayList pingList = getPingList(context);
		int remIndex = getServiceIndex(pingList, svcDescriptor, svcKey);
		// Removing a pair that is absent writes nothing.
		if (remIndex != -1) {
			pingList.remove(remIndex);
			savePingList(context, pingList);
		}
	}

	public static synchronized void wipeData(Context context) {
		// Replacing the cache with a fresh empty list and saving it clears both memory and
		// storage.
		cachedPingList = new ArrayList();
		savePingList(context, cachedPingList);
	}

	/**
	 * This method is not synchronized itself, but getPingList is, so the size is read from the
	 * loaded list.
	 */
	public static int getPingListSize(Context context) {
		return getPingList(context).size();
	}
	
	public static boolean hasRegistrations(Context context) {
		return getPingList(context).size() > 0;
	}

	@SuppressWarnings("unchecked")
	private static synchronized int getServiceIndex(List list, String svcDescriptor, String svcKey) {
        for (int i = 0; i < list.size(); i++) {
			IntArrayMap tmpMap = (IntArrayMap) list.get(i);
			String tmpSvcDescriptor = tmpMap.getString(20);
			String tmpSvcKey = tmpMap.getString(15);
            // Matching is exact on both values; the same descriptor with a different key counts as
            // a separate registration.
            if (svcDescriptor.equals(tmpSvcDescriptor)
					&& svcKey.equals(tmpSvcKey)) {
				return i;
			}
		}
		return -1;
	}

	private static synchronized ArrayList getPingList(Context context) {
		if (cachedPingList != null) {
			return cachedPingList;
		}

		String decodedStr = Z7DBSharedPreferenceCache
				.getAccountSharedPreferences(context,
						PushNotifyUtils.DEFAULT_ACCOUNT_ID)
				.getString(KEY_PING_SVC_LIST, "");
		// With no stored value the result is an empty list, cached so that later calls skip the
		// preference lookup.
		if (decodedStr.equals("")) {
			cachedPingList = new ArrayList();
			return cachedPingList;
		} else {
			try {
				byte[] storedBytes = Base64.decode(decodedStr);
				cachedPingList = (ArrayList) Marshaller.decode(storedBytes);
			} catch (IOException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.log(Level.SEVERE, TAG,
							"Error Decoding Ping Registration List", e);
				}
				// Undecodable stored data is replaced by an empty list in memory only; the stored
				// string stays until the next save overwrites it.
				cachedPingList = new ArrayList();
			}
			return cachedPingList;
		}
	}

	@SuppressWarnings("unchecked")
	private static synchronized void savePingList(Context context,
			ArrayList listToSave) {
		try {
			byte[] marshalledArr = Marshaller.encode(listToSave);
			byte[] encodedArr = Base64.encode(marshalledArr);
			String encodedStr = new String(encodedArr);
			Z7DBSharedPreferenceCache
					.getAccountSharedPreferences(context,
							PushNotifyUtils.DEFAULT_ACCOUNT_ID)
					.edit().putString(KEY_PING_SVC_LIST, encodedStr).commit();
		} catch (IOException e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, TAG,
						"Error Saving Ping Registration List", e);
			}
		}
	}
}
