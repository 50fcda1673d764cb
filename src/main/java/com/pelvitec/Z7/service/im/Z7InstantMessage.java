/*
 * Holds one instant message as keyed entries in the map inherited from Z7SyncItemData, using the
 * Z7Constants IM keys. Each field has a getter that reads its key, a setter that puts it, and a
 * has-method that tests whether the key is present at all. The internal id is the one value kept
 * as a plain Java field outside that map. Printing goes through SensitiveDataPrinter, so string
 * output is masked rather than showing raw message fields.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.client.util.SensitiveDataPrinter;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.util.IntArrayMap;

import java.util.Date;

public class Z7InstantMessage extends Z7SyncItemData {

	  public static final int Z7_IM_SETTING_CONTEXT = 0;
	  public static final int Z7_IM_SETTING_ANNOUNCE_WHEN_I_JOIN = 1;

	/**
	 * Kept outside the keyed map, so the IntArrayMap constructor never fills it and the key-based
	 * accessors never see it; it starts at 0 until setInternalId is called.
	 */
	private int internalId;

	public Z7InstantMessage () {
		super();
	}
	
	/**
	 * Wraps an already populated map, so every keyed field is read from the entries it already
	 * holds.
	 */
	public Z7InstantMessage (IntArrayMap map) {
		super(map);
	}

	public int getInstantMessageType() {
		// Passes 0 as the fallback, so a missing type and a stored 0 read the same; use
		// hasInstantMessageType to tell them apart.
		return getInt (Z7Constants.Z7_KEY_IM_MESSAGE_TYPE, 0);
	}
	
	public void setInstantMessageType (int type) {
		put (Z7Constants.Z7_KEY_IM_MESSAGE_TYPE, type);
	}
	
	/**
	 * The has-methods test key presence only, so they separate an unset field from one explicitly
	 * stored, even when that stored value is null or empty.
	 */
	public boolean hasInstantMessageType() {
		return containsKey(Z7Constants.Z7_KEY_IM_MESSAGE_TYPE);
	}
	
	/**
	 * 
	 * @return the user id string of the message sender
	 */
	public String getFromUserId () {
		return getString (Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}
	
	public void setFromUserId (String userId) {
		put (Z7Constants.Z7_KEY_IM_FROM_USER_ID, userId);
	}

	public boolean hasFromUserId() {
		return containsKey(Z7Constants.Z7_KEY_IM_FROM_USER_ID);
	}
	
	public String getFromResource() {
		return getString (Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}

	public void setFromResource(String resource) {
		put (Z7Constants.Z7_KEY_IM_FROM_RESOURCE, resource);
	}

	public boolean hasFromResource() {
		return containsKey(Z7Constants.Z7_KEY_IM_FROM_RESOURCE);
	}

	public String getToUserId() {
		return getString (Z7Constants.Z7_KEY_IM_TO_USER_ID);
	}
	
	public void setToUserId(String userId) {
		put (Z7Constants.Z7_KEY_IM_TO_USER_ID, userId);
	}

	public boolean hasToUserId() {
		return containsKey(Z7Constants.Z7_KEY_IM_TO_USER_ID);
	}

	public String getToResource() {
		return getString (Z7Constants.Z7_KEY_IM_TO_RESOURCE);
	}

	public void setToResource(String resource) {
		put (Z7Constants.Z7_KEY_IM_TO_RESOURCE, resource);
	}

	public boolean hasToResource() {
		return containsKey(Z7Constants.Z7_KEY_IM_TO_RESOURCE);
	}
	
	/**
	 * Read through getDate, so the value must have been stored as a date under this key, as
	 * setTimestamp does.
	 */
	public Date getTimestamp() {
		return getDate (Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}
	
	public void setTimestamp (Date timestamp) {
		put (Z7Constants.Z7_KEY_IM_TIMESTAMP, timestamp);
	}

	public boolean hasTimestamp() {
		return containsKey(Z7Constants.Z7_KEY_IM_TIMESTAMP);
	}
	
	public String getThreadId () {
		return getString (Z7Constants.Z7_KEY_IM_THREAD_ID);
	}
	
	public void setThreadId (String threadId) {
		put (Z7Constants.Z7_KEY_IM_THREAD_ID, threadId);
	}

	public boolean hasThreadId () {
		return containsKey(Z7Constants.Z7_KEY_IM_THREAD_ID);
	}

	public String getContentType () {
		return getString (Z7Constants.Z7_KEY_IM_CONTENT_TYPE);
	}
	
	public void setContentType (String contentType) {
		put (Z7Constants.Z7_KEY_IM_CONTENT_TYPE, contentType);
	}

	public boolean hasContentType () {
		return containsKey(Z7Constants.Z7_KEY_IM_CONTENT_TYPE);
	}
	
	public String getSubject() {
		return getString (Z7Constants.Z7_KEY_IM_SUBJECT);
	}
	
	public void setSubject (String subject) {
		put (Z7Constants.Z7_KEY_IM_SUBJECT, subject);
	}

	public boolean hasSubject() {
		return containsKey(Z7Constants.Z7_KEY_IM_SUBJECT);
	}

	public String getBody () {
		return getString (Z7Constants.Z7_KEY_IM_BODY);
	}
	
	public void setBody (String body) {
		put (Z7Constants.Z7_KEY_IM_BODY, body);
	}

	public boolean hasBody () {
		return containsKey(Z7Constants.Z7_KEY_IM_BODY);
	}

	/**
	 * Package-private, so only classes in this IM package can read or change the flag; false is
	 * passed as the fallback when the key is absent.
	 */
	boolean isStateReset() {
		return getBoolean (Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG, false);
	}
	
	void setStateReset(boolean stateReset) {
		put (Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG, stateReset);
	}

	boolean hasStateReset() {
		return containsKey(Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG);
	}


	/**
	 * @return the internalId
	 */
	public int getInternalId() {
		return internalId;
	}

	/**
	 * @param internalId the internalId to set
	 */
	public void setInternalId(int internalId) {
		this.internalId = internalId;
	}

    /**
     * Delegates to the masked printer instead of appending field values, so message text and user
     * ids are not written out as they stand.
     */
    @Override
    public void toString(StringBuffer buf) {
        SensitiveDataPrinter.appendMasked(this, buf);
    }
	
}
