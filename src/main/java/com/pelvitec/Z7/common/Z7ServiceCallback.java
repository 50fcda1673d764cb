/*
 * Carries one event or response from the service as a single Bundle that can cross process
 * boundaries as a Parcelable. The event id sits in the Bundle under "what", beside an optional
 * account id, token id, result code, error code, date and Parcelable object. Each of these has
 * put, has or get methods working on that same Bundle. Parceling writes the Bundle whole and the
 * private Parcel constructor reads it back, so anything put in survives the trip.
 */
package com.pelvitec.Z7.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.Z7.shared.EmailServiceConstants;
import com.pelvitec.Z7.shared.ImServiceConstants;
import com.pelvitec.Z7.shared.Z7IDLCallbackType;
import com.pelvitec.Z7.shared.Z7ServiceConstants;

/**
 * A data structure representing an event/response sent by the service. Similar to Message in that the event id is
 * stored as <b>what</b>.
 */
public class Z7ServiceCallback<T extends Parcelable> implements Parcelable {

	private static final String TAG = "Z7ServiceCallback";

	public static final Parcelable.Creator<Z7ServiceCallback> CREATOR = new Parcelable.Creator<Z7ServiceCallback>() {
		public Z7ServiceCallback createFromParcel(Parcel in) {
			return new Z7ServiceCallback(in);
		}
		public Z7ServiceCallback[] newArray(int size) {
			return new Z7ServiceCallback[size];
		}
	};

	protected static final String KEY_ACCOUNT_ID = "account_id";
	protected static final String KEY_TOKEN_ID = "token_id";
	protected static final String KEY_RESULT_CODE = "result_code";
	protected static final String KEY_ERROR_CODE = "error_code";
	protected static final String KEY_OBJ = "obj";
	private static final String KEY_DATE = "date";
	protected static final String KEY_WHAT = "what";
	protected static final String KEY_ERROR_TEXT = "error_text";
	
	private static final String KEY_DISCONNECTED_REASON = "disconnected_reason";
	private static final String KEY_CONNECT_STATE = "connect_state";
	
	Bundle params;

	public Z7ServiceCallback(Z7IDLCallbackType paramInt) {
		this(paramInt.getEventId(), new Bundle());
	}

	/**
	 * A null Bundle is replaced by a fresh one; a non-null one is kept rather than copied, so the
	 * caller's Bundle receives the "what" key and every later put.
	 */
	public Z7ServiceCallback(int eventId, Bundle data) {
		if (data == null) {
			this.params = new Bundle();
		} else {
			this.params = data;
		}

		this.params.putInt(KEY_WHAT, eventId);
	}

	protected Z7ServiceCallback(int eventId, Bundle data, int resultCode, int reserved, T obj) {
		this(eventId, data);
		params.putInt(KEY_RESULT_CODE, resultCode);		
		// The reserved value goes under the literal key "arg2", which has no getter here; only
		// getInt("arg2") reads it back.
		params.putInt("arg2", reserved);	
		params.putParcelable(KEY_OBJ, obj);
	}

	public void putObject(T obj) {
		params.putParcelable(KEY_OBJ, obj);
	}

	private Z7ServiceCallback(Parcel in) {
		// Passing this class's loader lets the Bundle rebuild the Parcelable stored under "obj"
		// when it is read.
		params = in.readBundle(getClass().getClassLoader());
	}

	public Z7ServiceCallback(Z7ServiceConstants.SystemCallbackType systemCallbackType, Integer accountId) {
		// The cast selects the single-argument constructor, which takes the id from getEventId; a
		// null accountId leaves the key absent, so hasAccountId then returns false.
		this((Z7IDLCallbackType)systemCallbackType);
		if (accountId != null)
			putAccountId(accountId);
	}

	/**
	 * Returns an optional object parameter
	 * 
	 * @return A parcelable object giving more information about the event
	 */
	public T getObject() {
		return params.getParcelable(KEY_OBJ);
	}

	public void putAccountId(int accountId) {
		params.putInt(KEY_ACCOUNT_ID, accountId);
	}

	public boolean hasAccountId() {
		return params.containsKey(KEY_ACCOUNT_ID);
	}

	/**
	 * getInt yields 0 for a missing key, so call hasAccountId first to tell an absent id from a
	 * real 0; the same holds for the error, token and result getters.
	 */
	public int getAccountId() {
		return params.getInt(KEY_ACCOUNT_ID);
	}

	public void putErrorCode(int errorCode) {
		params.putInt(KEY_ERROR_CODE, errorCode);
	}

	public boolean hasErrorCode() {
		return params.containsKey(KEY_ERROR_CODE);
	}

	public int getErrorCode() {
		return params.getInt(KEY_ERROR_CODE);
	}

	public void putTokenId(int tokenId) {
		params.putInt(KEY_TOKEN_ID, tokenId);
	}

	public boolean hasTokenId() {
		return params.containsKey(KEY_TOKEN_ID);
	}

	public int getTokenId() {		
		return params.getInt(KEY_TOKEN_ID);
	}
	
	public void putResultCode(int resultCode) {
		params.putInt(KEY_RESULT_CODE, resultCode);
	}
	
	public boolean hasResultCode() {
		return params.containsKey(KEY_RESULT_CODE);
	}

	public int getResultCode() {		
		return params.getInt(KEY_RESULT_CODE);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(params);
	}

	/**
	 * Gets the id of the event (see {@link Z7ServiceConstants.SystemCallbackType
	 * SystemCallbackType}, {@link EmailServiceConstants.EmailCallbackType EmailCallbackType}, and
	 * {@link ImServiceConstants.ImCallbackType ImCallbackType} This is akin to {@code Message.what}
	 * 
	 * @return Event id
	 */
	public int getEventId() {
		return params.getInt(KEY_WHAT);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// No separator follows the id: event 5 with token 9 prints as [5tokenId:9], and without a
		// token as [5].
		sb.append('[').append(params.getInt(KEY_WHAT));

		if (hasTokenId())
			sb.append("tokenId:").append(getTokenId());
		
		sb.append(']');
		return sb.toString();
	}

	public Z7ServiceConstants.SystemCallbackType getSystemCallbackType() {
		// The three type getters read the same int and look it up in different enums; the caller
		// picks the one that fits the event's family.
		return Z7ServiceConstants.SystemCallbackType.fromId(params.getInt(KEY_WHAT));
	}

	public EmailServiceConstants.EmailCallbackType getEmailCallbackType() {
		return EmailServiceConstants.EmailCallbackType.fromId(params.getInt(KEY_WHAT));
	}

	public ImServiceConstants.ImCallbackType getImCallbackType() {
		return ImServiceConstants.ImCallbackType.fromId(params.getInt(KEY_WHAT));
	}

	public boolean hasDate() {
		return params.containsKey(KEY_DATE);
	}

	public long getDate() {
		return params.getLong(KEY_DATE);
	}

	public void putDate(long date) {
		params.putLong(KEY_DATE, date);
	}
	
	/**
	 * These generic accessors share keys with the fixed ones, so putInt("what", n) replaces the
	 * event id.
	 */
	public int getInt(String key){
		return params.getInt(key);
	}
	
	public String getString(String key){
		return params.getString(key);
	}

	public void putInt(String key, int value){
		params.putInt(key, value);
	}
	
	public void putString(String key, String value){
		params.putString(key, value);
	}

}
