package com.pelvitec.eas.protocol.sync;

import com.pelvitec.eas.protocol.parser.Serializer;

import java.io.IOException;

public class SyncPropertiesSerializer {
	/**
	 * Day constants from EAS specification 
	 */
    private static final int[] EAS_FILTER_DAY_CONSTANTS = new int[] {
    	0, 1, 3, 7, 14, 30
    };

    /**
     * Truncation size constants from EAS specification 
     */
    private final int [] EAS_2003_SIZE_CONSTANTS = new int[] {
    	0, 4096, 5 * 1024, 7 * 1024, 10 * 1024, 20 * 1024, 50 * 1024, 100 * 1024
    };

    public static final String BODY_PREFERENCE_TEXT = "1";
	public static final String BODY_PREFERENCE_HTML = "2";
	public static final String BODY_PREFERENCE_MIME = "4";

	public static final int TRUNCATE_ALL = 0;
	public static final int NO_TRUNCATION = 8;
	
	public static final int MAX_TRUNCATION_SIZE = 100 * 1024; 
	public static final int MAX_WINDOW_SIZE = 512;
	public static final int DEFAULT_WINDOW_SIZE = 10;
	public static final int WINDOW_SIZE_FOR_INITIAL_PACKET = 10;
	private static final int MAX_FILTER_DAYS = 30;
	/**
	 * Properties to use
	 */
	private SyncProperties mProperties;
	/**
	 * Flag for the current protocol version - this specific version keeps a special 
	 * format of request for Exchange-2003
	 */
	private boolean mIsEasVersion2003;
    private boolean mIsEasVersion2010;
    private boolean mSupportsMime;
    /**
     * Counts every serialize call, including the first packet.
     */
    private int requestCount = 0;

    public SyncPropertiesSerializer(SyncProperties properties, boolean isEasVersion2003, boolean isEasVersion2010, boolean supportsMime) {
		super();
		this.mProperties = properties;
		this.mIsEasVersion2003 = isEasVersion2003;
        this.mIsEasVersion2010 = isEasVersion2010;
        this.mSupportsMime = supportsMime;
	}
    
    public void serialize(Serializer s, boolean isFirstSyncPacket) throws IOException {
        // After the first packet the window grows by 10 for each earlier call, up to
        // MAX_WINDOW_SIZE. With a window of 10, successive calls give 10, 20, 30.
        int windowSize = mProperties.getWindowSize();
        if(!isFirstSyncPacket) {
            windowSize += (requestCount*DEFAULT_WINDOW_SIZE);
        }
        if (windowSize > MAX_WINDOW_SIZE) {
            windowSize = MAX_WINDOW_SIZE;
        }
        requestCount++;
		if (mProperties.isGetChanges()) {
			// GetChanges: an empty tag before EAS 14.0, with an explicit value since
			if (!mIsEasVersion2010) {
				s.tag(19);
			} else {
				s.data(19, 1);
			}
			// WindowSize
			s.data(21, windowSize);
		}
		// Options
		s.start(23);
		s.data(27, 1);
		// FilterType
		s.data(24, convertDaysToNearConstant(mProperties.getFilterDays()));
		// Truncation
		int truncation = mProperties.getTruncationSize();
		// Negative or over-limit sizes fall back to 102400 bytes.
		if (truncation < TRUNCATE_ALL || truncation > MAX_TRUNCATION_SIZE) {
			truncation = MAX_TRUNCATION_SIZE;
		}
		int bodyPreview = mProperties.getBodyPreviewSize();
		// Body preview is capped at 255; zero or less leaves it out below.
		if (bodyPreview > 255) {
			bodyPreview = 255;
		}
        if (mIsEasVersion2003) {
			// Exchange 2003 takes a table index rather than a byte size.
			String truncationSize = String.valueOf(convertSizeToConstant(truncation));
			if (mProperties.getContentType().isHtml() && mSupportsMime) {
                // With EAS 2003, HTML content is requested as MIME with MIME truncation
                s.data(34, 2);
                s.data(35, truncationSize);
            } else {
                // Set plain truncation
                s.data(25, truncationSize);
            }
		} else {
			// EAS 12.0 and above use the body preference section instead
			s.start(1093);
			s.data(1094, getBodyTextType());
			// For all or none
			if (mProperties.isAllOrNone() && truncation > TRUNCATE_ALL) {
				s.data(1096, "1");
			}
			s.data(1095, truncation);
			if (bodyPreview > 0) {
				s.data(1112, bodyPreview);
			}
			s.end();
		}
		s.end();
	}
    
    /**
	 * Returns the value for the BODY_PREFERENCE type
	 * @return "1" for text, "2" for HTML, "4" for MIME
	 */
	private String getBodyTextType() {
		String type;
		switch(mProperties.getContentType()) {
			case TEXT:
				type = BODY_PREFERENCE_TEXT;
				break;
			case HTML:
				type = BODY_PREFERENCE_HTML;
				break;
			case MIME:
				type = BODY_PREFERENCE_MIME;
				break;
			default:
				type = BODY_PREFERENCE_TEXT;
				break;
		}
		return type;
	}
	
	/**
	 * Converts size to protocol-dependent constant
	 * @param size size to convert 
	 * @return constant
	 */
    private int convertSizeToConstant(int size) {
		int constant;
		// Picks the highest index whose midpoint with the entry below is exceeded. For example,
		// 6000 bytes exceeds 4608, the midpoint of 5120 and 4096, so it gives index 2.
		for (constant = EAS_2003_SIZE_CONSTANTS.length - 1; constant > 0; constant--) {
			int size2003 = (EAS_2003_SIZE_CONSTANTS[constant] + EAS_2003_SIZE_CONSTANTS[constant-1])/2;
			if (size > size2003) {
				return constant;
			}
		}
		// Sizes from 1 to 2048 still map to index 1; only 0 gives 0.
		constant = (size == TRUNCATE_ALL) ? TRUNCATE_ALL : 1;
		return constant;

	}

    /**
     * The number of days is converted into proper EAS constant from the protocol specification
     * @param days Days to convert.
     * @return value defined by the EAS protocol specification
     */
    private int convertDaysToNearConstant(int days) {
    	// Days outside 1..30 give 0. Otherwise the index of the nearest table entry is returned,
    	// with ties going to the larger entry: 10 days gives index 3 (7 days), and 5 days also
    	// gives index 3.
    	if (days <= 0 || days > MAX_FILTER_DAYS) {
    		return 0;
    	}
    	final int[] allowedValues = EAS_FILTER_DAY_CONSTANTS;
        for (int i = 1; i < allowedValues.length; i++) {
        	if (days > allowedValues[i]) {
        		continue;
        	} else if (days == allowedValues[i]) {
        		return i;
        	} else {
        		if (days - allowedValues[i - 1] < allowedValues[i] - days) {
        			return i - 1;
        		} else {
        			return i;
        		}
        	}
        }
        
        return 0;
    }

}
