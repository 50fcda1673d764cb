package com.pelvitec.feed;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7Result;

import java.util.List;

/**
 * Each field is a map entry. The has* methods tell an unset field apart from one explicitly set to
 * the getter's default.
 */
public class Z7FeedSearchResponse extends IntArrayMap {
	public Z7FeedSearchResponse() {
	}
	
	public Z7FeedSearchResponse(IntArrayMap obj) {
		super(obj);
	}
	
	/*** 
	 * Sets list of search results.   ***/
	public Z7Result setResultList(List resultList) {
		put(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_LIST, resultList);
		
		// Always reports success.
		return Z7Result.Z7_OK;
	}
	
	/*** 
	 * Returns list of search results.   ***/
	public List getResultList() {
		return getList(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_LIST);
	}

	/*** 
	 * Returns true if search results exist.
	 ***/
	public boolean hasResultList() {
		return containsKey(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_LIST);
	}

	
	/*** 
	 * Sets result count.
	 ***/
	public Z7Result setResultCount(int resultCount) {
		put(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_COUNT, new Integer(resultCount));
	
		return Z7Result.Z7_OK;
	}
	
	/*** 
	 * Returns result count, or 0 if it is not set.
	 ***/
	public int getResultCount() {
		// An unset count reads as 0, the same as an explicit 0. Call hasResultCount to tell the
		// two apart.
		return getInt(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_COUNT, 0);
	}
	
	/*** 
	 * Returns true if result count exists.
	 ***/
	public boolean hasResultCount() {
		return containsKey(Z7Constants.Z7_KEY_FEED_SEARCH_RESULT_COUNT);
	}

	/*** Set response start index  ***/
	public Z7Result setStartIndex(int startIndex) {
		put(Z7Constants.Z7_KEY_FEED_SEARCH_RESPONSE_START_INDEX, new Integer(startIndex));
		
		return Z7Result.Z7_OK;
	}
	
	/*** Returns response start index ***/
	public int getStartIndex() {
		// An unset start index reads as 0, which is also a valid index. Use hasStartIndex to tell
		// them apart.
		return getInt(Z7Constants.Z7_KEY_FEED_SEARCH_RESPONSE_START_INDEX, 0);
	}
	
	/*** 
	 * Returns true if the response start index exists.
	 ***/
	public boolean hasStartIndex() {
		return containsKey(Z7Constants.Z7_KEY_FEED_SEARCH_RESPONSE_START_INDEX);
	}
	
	/*** Sets response error ***/
	public Z7Result setError(Z7Error error) {
		put(Z7Constants.Z7_KEY_FEED_RESPONSE_ERROR, error);
	
		return Z7Result.Z7_OK;
	}
	
	/*** Returns response error ***/
	public Z7Error getError() {
		return (Z7Error) get(Z7Constants.Z7_KEY_FEED_RESPONSE_ERROR);
	}

}
