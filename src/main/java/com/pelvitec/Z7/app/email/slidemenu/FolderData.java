package com.pelvitec.Z7.app.email.slidemenu;

import com.pelvitec.Z7.util.FixedFolderSorting;
import com.pelvitec.Z7.util.FolderComparable;
import com.pelvitec.Z7.util.FolderSorting;

/**
 * {@code FolderData} is a data access object for storing the
 * values for the each Email Folder.
 */
public class FolderData implements Comparable<FolderData>, FolderComparable {

	/** Unique identifier of folder. */
	private int mId;
	/** Unique identifier of account. */
	private int mAccountId;
	/** Name of the folder. */
	private String mName;
	/** Parent folder Id. */
	private int mParentFolderId;
	/** Special folder Id. */
	private int mSpecialFolderId;
	/** Folder depth. */
	private int mFolderDepth;
	/** Unread count for the folder. */
	private int mUnreadCount;
	/** Mail count for the folder. */
	private int mCount;
	/** Sync state of the folder. */
	private boolean mIsSynced = false;
	/** Sync stack activation state of the folder. */
	private boolean mIsSyncable = false;

	/** Folder sorting implementation class. */
	private FolderSorting mFolderSortingImpl;

	/**
	 * Constructor for the class which sets the account Id, folder Id,
	 * name, parent folder Id, special folder Id & sync status .
	 * Sets the folder depth as the default folder depth.
	 * <p> 
	 * Initializes the Folder sorting to 
	 * FixedFolderSorting implementation.
	 * @param id
	 *            Folder id.
	 * @param accountId
	 *            Account id.
	 * @param name
	 *            Folder name.
	 * @param parentId
	 *            Parent Folder id.
	 * @param specialId
	 *            Special Folder id.
	 * @param isSynced
	 *            Sync status of the folder.
	 * @param isSyncable
	 *            Sync stack activation state of the folder.
	 * @see FixedFolderSorting
	 */
	public FolderData(int id, int accountId, String name,
			int parentId, int specialId, boolean isSynced, boolean isSyncable) {
		mId = id;
		mAccountId = accountId;
		mName = name;
		mParentFolderId = parentId;
		mSpecialFolderId = specialId;
		mIsSynced = isSynced;
		mIsSyncable = isSyncable;
		// Defaults to 1. FolderTree.getFolderData overwrites it with the tree level, so top-level
		// folders end up at 1.
		mFolderDepth = 1;
		// Counts start at zero until the setters are called.
		mUnreadCount = 0;
		mCount = 0;

		// Each instance has its own sorter. compareTo uses the left-hand folder's sorter to order
		// the pair.
		mFolderSortingImpl = new FixedFolderSorting();
	}

	/**
	 * Constructor for the class which sets the account Id, folder Id, name,
	 * parent folder Id, special folder Id & sync status Sets the folder depth
	 * as the default folder depth. The folder is not syncable.
	 * <p>
	 * Initializes the Folder sorting to FixedFolderSorting implementation.
	 * @param id
	 *            Folder id.
	 * @param accountId
	 *            Account id.
	 * @param name
	 *            Folder name.
	 * @param parentId
	 *            Parent Folder id.
	 * @param specialId
	 *            Special Folder id.
	 * @param isSynced
	 *            Sync status of the folder.
	 * @see FixedFolderSorting
	 */
	public FolderData(int id, int accountId, String name, int parentId,
			int specialId, boolean isSynced) {

		// Folders built with this constructor are never syncable.
		this(id, accountId, name, parentId, specialId, isSynced, false);
	}

	/**
	 * Returns the Folder Id.
	 * @return Folder Id.
	 */
	public int getId() {
		return mId;
	}

	/**
	 * Returns the Account Id.
	 * @return Account Id.
	 */
	public int getAccountId() {
		return mAccountId;
	}

	/**
	 * Returns the Folder Name.
	 * @return Folder Name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns the Parent Folder Id.
	 * @return Parent Folder Id.
	 */
	public int getParentFolderId() {
		return mParentFolderId;
	}

	/**
	 * Returns the Special Folder Id.
	 * @return Special Folder Id.
	 */
	public int getSpecialFolderId() {
		return mSpecialFolderId;
	}

	/**
	 * Returns the Folder Depth.
	 * @return Folder Depth.
	 */
	public int getFolderDepth() {
		return mFolderDepth;
	}

	/**
	 * Sets the Folder Depth.
	 * @param depth
	 *            new folder depth.
	 */
	public void setFolderDepth(int depth) {
		// Set by FolderTree while it flattens the tree. FolderTreeAdapter indents rows by this
		// value.
		mFolderDepth = depth;
	}

	/**
	 * Returns the Unread Count.
	 * @return Unread Count.
	 */
	public int getUnreadCount() {
		return mUnreadCount;
	}

	/**
	 * Sets the Unread Count.
	 * @param unreadCount
	 *            New Unread count.
	 */
	public void setUnreadCount(int unreadCount) {
		mUnreadCount = unreadCount;
	}

	/**
	 * Returns the Mail Count.
	 * @return Mail Count.
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * Sets the Mail Count.
	 * @param count
	 *            New Mail count.
	 */
	public void setCount(int count) {
		mCount = count;
	}

	/**
	 * Returns the Server Sync Status of the folder.
	 * @return Sync Status of the folder.
	 */
	public boolean isSynced() {
		// FolderTreeAdapter hides the unread count of an unsynced folder.
		return mIsSynced;
	}


	/**
	 * Returns the sync stack activation state of the folder.
	 * @return Sync stack activation state of the folder.
	 */
	public boolean isSyncable() {
		// FolderTreeAdapter enables a row by this flag when mail counts are hidden.
		return mIsSyncable;
	}


	/**
	 * Compares the given folder with the current folder. Uses the
	 * {@code FolderSorting} algorithm specified to identify the order.
	 * @param data
	 *            Folder which needs to be compared with the current.
	 * @return Result of the {@code FolderSorting} comparison.
	 */
	@Override
	public int compareTo(FolderData data) {
		// The ordering comes entirely from FolderSorting through the FolderComparable getters
		// below.
		return mFolderSortingImpl.compareFolder(this, data);
	}

	/* (non-Javadoc)
	 * @see com.pelvitec.Z7.util.FolderComparable#getFolderName()
	 */
	@Override
	public String getFolderName() {
		// Exposes the name to FolderSorting.
		return getName();
	}

	/* (non-Javadoc)
	 * @see com.pelvitec.Z7.util.FolderComparable#getSpecialId()
	 */
	@Override
	public int getSpecialId() {
		// Exposes the special folder id to FolderSorting.
		return getSpecialFolderId();
	}
}
