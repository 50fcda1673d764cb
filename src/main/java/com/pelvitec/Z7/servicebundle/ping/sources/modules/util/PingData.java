/*
 * Holds one decoded item of a ping payload: a notification id, a type code from the DATATYPE
 * constants, a MIME type, a chunk id and the text. PingParser builds it with one of the two
 * constructors, depending on how many fields the item carries, and the setters let callers change
 * any field afterwards.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.modules.util;

public class PingData {
	
	public static final int DATATYPE_TEXT_SENDER=0;
	public static final int DATATYPE_IMAGE_SENDER=1;
	public static final int DATATYPE_TEXT_TITLE=2;
	public static final int DATATYPE_TEXT_BODY=3;
	public static final int DATATYPE_TEXT_URL=4;
	public static final int DATATYPE_TEXT_URI=5;
	public static final int DATATYPE_TEXT_IMAGE=6;
	public static final int DATATYPE_TEXT_AUDIO=7;
	public static final int DATATYPE_TEXT_VIDEO=8;
	public static final int DATATYPE_TEXT_PHONE=9;
	public static final int DATATYPE_TEXT_EMAIL=10;
	public static final int DATATYPE_BINARY_IMAGE=11;
	public static final int DATATYPE_BINARY_AUDIO=12;
	public static final int DATATYPE_BINARY_VIDEO=13;
	
	/**
	 * Stays null when the three-argument constructor is used, as does mChunkId.
	 */
	private String mNotificationID = null;
	private int    mType = 0;
	private String mMimeType = null;
	private String mChunkId = null;
	private String mText = null;
	
	public String getmNotificationID() {
		return mNotificationID;
	}

	public int getmType() {
		return mType;
	}

	public String getmMimeType() {
		return mMimeType;
	}

	public String getmChunkId() {
		return mChunkId;
	}

	public String getmText() {
		return mText;
	}

	/**
	 * The appid argument is stored as the notification id.
	 */
	public  void setmNotificationID(String  appid) {
		
		 mNotificationID = appid;
	}

	public void setmType(int type) {
		mType = type;
	}

	public void setmMimeType(String mimetype) {
		mMimeType = mimetype;
	}

	public void setmChunkId(String chunkid) {
		mChunkId = chunkid;
	}

	public void setmText(String text) {
		mText = text;
	}

	/**
	 * Short form: the notification id and the chunk id are set to null, so callers must allow for
	 * null there.
	 */
	public PingData(int type, String mimetype, String text)
	{
		mNotificationID = null;
		mType = type;
		mMimeType = mimetype;
		mChunkId = null;
		mText = text;
	}

	public PingData(String notiId, int type, String mimetype, String chunkid, String text)
	{
		mNotificationID = notiId;
		mType = type;
		mMimeType = mimetype;
		mChunkId = chunkid;
		mText = text;
	}
}
