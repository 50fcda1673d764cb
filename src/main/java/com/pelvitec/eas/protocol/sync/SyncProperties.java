package com.pelvitec.eas.protocol.sync;

/**
 * This class contains all settings and preferences for synchronization process.
 */
public class SyncProperties {
	
    /**
     * Time units are in milliseconds. WEEKS is 604,800,000, which still fits in an int.
     */
    public static final int SECONDS = 1000;
    public static final int MINUTES = SECONDS * 60;
    public static final int HOURS = MINUTES * 60;
    public static final int DAYS = HOURS * 24;
    public static final int WEEKS = DAYS * 7;
    /**
     * 100 KB, i.e. 102400 bytes, the same limit the serializer clamps truncation to.
     */
    public static final int MAX_TRUNCATION_SIZE = 100 * 1024;

    /**
     * 14 days, which the serializer maps exactly to one of its filter constants.
     */
    private static final int DEFAULT_DAYS_FILTER   = 2 * 7;
    private static final int DEFAULT_WINDOW_SIZE   = 10;
    
    /**
     * Flag to specify either filtering should be 'all or none'
     */
    private boolean mAllOrNone;
    /**
     * Days to filter 
     */
    private int mFilteredDays;
    /**
     * Email content type in the message body
     */
    private EmailBodyContentType mContentType = EmailBodyContentType.TEXT;
    /**
     * Size of synchronization package
     */
    private int mSyncWindowSize;
    /**
     * Truncation size to use in synchronization
     */
    private int mTruncationSize;
    /**
     * Body preview length
     */
    private int mBodyPreviewSize;
    /**
     * Flag for getting changes within sync package
     */
    private boolean mGetChanges = true;
    
    /**
     * Values are stored as given, and no setter checks ranges. The serializer clamps truncation
     * and body preview when writing.
     */
    public SyncProperties(int filteredDays, int truncationSize, int windowSize, int bodyPreviewSize) {
    	this.mFilteredDays = filteredDays;
    	setTruncationSize(truncationSize);
    	setWindowSize(windowSize);
    	setBodyPreviewSize(bodyPreviewSize);
    }

	public boolean isGetChanges() {
		return mGetChanges;
	}
    
	public void setGetChanges(boolean getChanges) {
		this.mGetChanges = getChanges;
	}
	
	public boolean isHtmlContent() {
		return mContentType.isHtml();
	}
	
	/**
	 * Defaults are 14 days, 100 KB truncation, a window of 10 and no body preview, with text
	 * content and changes requested.
	 */
	public SyncProperties() {
		this(DEFAULT_DAYS_FILTER, MAX_TRUNCATION_SIZE, DEFAULT_WINDOW_SIZE, 0);
	}
	
	public SyncProperties(int filteredDays, int truncationSize, int bodyPreviewSize) {
		this(filteredDays, truncationSize, DEFAULT_WINDOW_SIZE, bodyPreviewSize);
	}

	/**
	 * Sets the content type that shall be used for message body.
	 * @param contentType appropriate content type.
	 * @return this object for easy chaining.
	 */
	public SyncProperties setContentType(EmailBodyContentType contentType) {
		this.mContentType = contentType;
		return this;
	}

	public EmailBodyContentType getContentType() {
		return mContentType;
	}

	public SyncProperties setAllOrNone(boolean allOrNone) {
		this.mAllOrNone = allOrNone;
		return this;
	}
	
	public SyncProperties setBodyPreviewSize(int bodyPreviewSize) {
		this.mBodyPreviewSize = bodyPreviewSize;
		return this;
	}
	
	public SyncProperties setTruncationSize(int truncationSize) {
		this.mTruncationSize = truncationSize;
		return this;
	}
	
	public SyncProperties setWindowSize(int windowSize) {
		this.mSyncWindowSize = windowSize;
		return this;
	}
	
	public boolean isAllOrNone() {
		return mAllOrNone;
	}

	public int getWindowSize() {
		return mSyncWindowSize;
	}

	public int getFilterDays() {
		return mFilteredDays;
	}
	
	public void setFilterDays(int days) {
		this.mFilteredDays = days;
	}
	
	/**
	 * Copies every field, including those set only through setters, so later changes to the copy
	 * leave this object's values unchanged.
	 */
	public SyncProperties copy() {
		SyncProperties p = new SyncProperties(mFilteredDays, mTruncationSize, mSyncWindowSize, mBodyPreviewSize);
		p.mContentType = mContentType;
		p.mAllOrNone = mAllOrNone;
		p.mGetChanges = mGetChanges;
		return p;
	}
	
	public int getTruncationSize() {
		return mTruncationSize;
	}
	
	public int getBodyPreviewSize() {
		return mBodyPreviewSize;
	}

	@Override
	public String toString() {
		return "SyncProperties [mAllOrNone=" + mAllOrNone + ", mFilteredDays="
				+ mFilteredDays + ", mContentType=" + mContentType
				+ ", mSyncWindowSize=" + mSyncWindowSize
				+ ", mTruncationSize=" + mTruncationSize + ", mBodyPreviewSize="
				+ mBodyPreviewSize + ", mGetChanges=" + mGetChanges + "]";
	}
}
