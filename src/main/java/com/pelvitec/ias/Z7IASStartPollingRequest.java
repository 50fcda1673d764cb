package com.pelvitec.ias;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

public class Z7IASStartPollingRequest extends IntArrayMap {

	/***
	* Default constructor
	*****/
	public Z7IASStartPollingRequest() {
	}
	
	public Z7IASStartPollingRequest(IntArrayMap obj) {
		super(obj);
	}

	/***
	 * Adds a folder to the list of folders to poll.
	 * 
	 * @param folderId the folder id to add
	 ***/
	public Z7Result addFolder(String folderId) {

		List folders = getList(Z7Constants.Z7_KEY_IAS_FOLDER_LIST);
			
		if (folders == null) {
			// The list is created on first use, sized for two ids. It is stored under the folder
			// list key before the first id is appended.
			folders = new ArrayList(2);
			put(Z7Constants.Z7_KEY_IAS_FOLDER_LIST, folders);
		}

		folders.add(folderId);

		return Z7Result.Z7_OK;
	}

  /*** 
  * Returns true if the folder list field has been initialized, otherwise
  * false.
  ***/
  public boolean hasFolder() {
		// This is true once addFolder has been called at least once.
		return containsKey(Z7Constants.Z7_KEY_IAS_FOLDER_LIST);
	}

	/*** 
  * Returns the number of folders specified 
  ***/
	public int getNumberOfFolder() {

		List folders = getList(Z7Constants.Z7_KEY_IAS_FOLDER_LIST);

		// A missing list counts as zero folders.
		return (folders == null) ? 0 : folders.size();
	}

	/***
	* Returns a folder ID, given a particular index.
	* 
	* @param which 0-based index into list of folders.
	**/
	public String getFolderId(int which) {

		List folders = getList(Z7Constants.Z7_KEY_IAS_FOLDER_LIST);

		// This returns null when no folder was ever added. An index outside the list makes
		// List.get throw IndexOutOfBoundsException.
		return (folders == null) ? null : (String) folders.get(which);
	}
  
  /***
   * Returns the list of folders provided.  This method is used to get
   * a list of folders that have been specified using one or more
   * calls to addFolder().
   *
   ***/
  public List getFolder() {
    return (List) getList(Z7Constants.Z7_KEY_IAS_FOLDER_LIST);
  }
}
