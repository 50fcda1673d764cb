package com.pelvitec.sync;

/**
 * An interface that specifies a method for merging the changes made to an addressable item (a synthetic item id).  An implementer of 
 * this interface wishing specify how certain types of changes are to be merged (for example, Email Y0399 being read followed by Email 
 * Y0399 being updated with contact information) should override the behavior of the default implementation of Z7LogChangeMerger which provides
 * basic behavior.
 */
public interface  Z7LogChangeMerger
{
	Z7SyncItem doMerge(Z7SyncItem oldVal, Z7SyncItem newVal);
	/**
	 * Implementations write the combined change into retMergedObj[0], so the array needs at least
	 * one slot. The return value tells whether the two changes were combined.
	 */
	boolean merge(short nContentId, Z7SyncItem oldChangeObj, Z7SyncItem newChangeObj, Z7SyncItem[] retMergedObj,boolean fInitMerge);
}
