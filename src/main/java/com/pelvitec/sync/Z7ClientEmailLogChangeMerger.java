/*
 * Email change merger. It runs the base merge and then copies from the old item every data key
 * that the merged result lacks, so fields seen only in an earlier change survive a later partial
 * one.
 */
package com.pelvitec.sync;

class Z7ClientEmailLogChangeMerger extends Z7LogChangeMergerImpl {

	@Override
	public Z7SyncItem doMerge(Z7SyncItem oldItem, Z7SyncItem newItem) {
		Z7SyncItem retval = super.doMerge(oldItem,newItem);
		Z7SyncItemData oldData = oldItem.getItemData();
		Z7SyncItemData newData = retval.getItemData();
		// Keys present in the merged data always win. Old data that is null or empty adds nothing,
		// and merged data that is null takes the old data whole.
		if(oldData != null && !oldData.isEmpty()){
			if(newData == null){
				retval.setItemData(oldData);
			}
			else{
				int [] oldKeys = oldData.getKeys();
				for(int key : oldKeys){
					if(!newData.containsKey(key)){
						newData.put(key,oldData.get(key));
					}
				}
			}
		}
		return retval;
	}
}
