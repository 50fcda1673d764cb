/*
 * Collects, for one collection id, the items a sync adds, deletes and updates as three lists.
 * addChanges and removeChanges merge another instance's lists into this one or subtract them, and
 * each list helper treats this object's own list specially: adding it is skipped and removing it
 * clears it. The getters return the live lists, so callers change this object's state through
 * them.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.LinkedList;
import java.util.List;

public class ExchangeSyncContent<T extends SyncCollection> {
	private String mCollectionId;

	private List<T> mNewItems = new LinkedList<T>();

	private List<T> mDeletedItems = new LinkedList<T>();

	private List<T> mUpdatedItems = new LinkedList<T>();

	public String getCollectionId() {
		return this.mCollectionId;
	}

	public void setCollectionId(String collectionId) {
		mCollectionId = collectionId;
	}

	public boolean hasChanges() {
		return !(this.mNewItems.isEmpty() && this.mDeletedItems.isEmpty() && this.mUpdatedItems
				.isEmpty());
	}

	public void addChanges(ExchangeSyncContent<T> changes) {
		// Merging an instance into itself is skipped, so its entries are not doubled.
		if (changes == null || changes == this) {
			return;
		}
		addNewItems(changes.getNewItems());
		addDeleted(changes.getDeleted());
		addUpdates(changes.getChanged());
	}

	public void removeChanges(ExchangeSyncContent<T> changes) {
		if (changes == null) {
			return;
		}
		// Subtracting itself empties all three lists, which is the path removeAllChanges takes.
		if (changes != this) {
			removeNewItems(changes.getNewItems());
			removeDeleted(changes.getDeleted());
			removeUpdates(changes.getChanged());
		} else {
			this.mNewItems.clear();
			this.mDeletedItems.clear();
			this.mUpdatedItems.clear();
		}
	}

	public void addNewItem(T msg) {
		this.mNewItems.add(msg);
	}

	public void removeNewItem(T msg) {
		this.mNewItems.remove(msg);
	}

	public void addNewItems(List<T> msgs) {
		if (msgs == null || msgs == this.mNewItems) {
			return;
		}
		this.mNewItems.addAll(msgs);
	}

	public void removeNewItems(List<T> msgs) {
		if (msgs == null) {
			return;
		}
		// removeAll matches by equals of T and drops every equal entry, while removeNewItem drops
		// only the first.
		if (msgs != this.mNewItems)
			this.mNewItems.removeAll(msgs);
		else
			this.mNewItems.clear();
	}

	public List<T> getNewItems() {
		return this.mNewItems;
	}

	public void addDeleted(T deletedItem) {
		this.mDeletedItems.add(deletedItem);
	}

	public void removeDeleted(T deletedItem) {
		this.mDeletedItems.remove(deletedItem);
	}

	public void addDeleted(List<T> items) {
		if (items == null || items == this.mDeletedItems) {
			return;
		}
		this.mDeletedItems.addAll(items);
	}

	public void removeDeleted(List<T> items) {
		if (items == null) {
			return;
		}
		if (items != this.mDeletedItems)
			this.mDeletedItems.removeAll(items);
		else
			this.mDeletedItems.clear();
	}

	public List<T> getDeleted() {
		return this.mDeletedItems;
	}

	public List<T> getChanged() {
		return this.mUpdatedItems;
	}

	public void addUpdate(T changedItem) {
		this.mUpdatedItems.add(changedItem);
	}

	public void removeUpdate(T changedItem) {
		this.mUpdatedItems.remove(changedItem);
	}

	public void addUpdates(List<T> items) {
		if (items == null || items == this.mUpdatedItems) {
			return;
		}
		this.mUpdatedItems.addAll(items);
	}

	public void removeUpdates(List<T> items) {
		if (items == null) {
			return;
		}
		if (items != this.mUpdatedItems)
			this.mUpdatedItems.removeAll(items);
		else
			this.mUpdatedItems.clear();
	}

	/**
	 * Matches by identity or by equal server id; item and its server id must be non-null whenever
	 * a deleted entry is not the same object, or a NullPointerException follows.
	 */
	public boolean isInDeleted(T item) {
		for (T delete : this.mDeletedItems) {
			if ((item == delete)
					|| (item.getServerId().equals(delete.getServerId()))) {
				return true;
			}
		}
		return false;
	}

	public void removeAllChanges() {
		removeChanges(this);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("===============START ExchangeSyncContent Content===============\n");
		sb.append("=============== NEW ITEMS                       ===============\n");
		// The output lists new, then updated, then deleted items, each through its own toString.
		for (SyncCollection items : mNewItems) {
			sb.append(items.toString()).append('\n');
		}
		sb.append("=============== UPDATED ITEMS                   ===============\n");
		for (SyncCollection items : mUpdatedItems) {
			sb.append(items.toString()).append('\n');
		}
		sb.append("=============== DELETED ITEMS                   ===============\n");
		for (SyncItem items : mDeletedItems) {
			sb.append(items.toString()).append('\n');
		}
		sb.append("===============ExchangeSyncContent Content END ===============\n");
		return sb.toString();
	}

}
