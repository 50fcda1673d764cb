package com.microsoft.live;

/**
 * The progress of login.
 */
public class LiveAuthProgressUpdate {

    /**
     * ProgressCode - the page we are currently showing is the username/password page.
     */
	public static final int PROGRESS_CODE_USERNAME_PASSWD_PAGE  = 1;
	
    /**
     * ProgressCode - the page we are currently showing is the permission confirm page.
     */
	public static final int PROGRESS_CODE_PERMISSION_CONFIRM_PAGE = PROGRESS_CODE_USERNAME_PASSWD_PAGE + 1;
	
    /**
     * ProgressCode - the page we are currently showing is the end url page
     */
	public static final int PROGRESS_CODE_END_URI_PAGE = PROGRESS_CODE_PERMISSION_CONFIRM_PAGE + 1;

    /**
     * A code for the progress.
     * 
     */
    private final int progressCode;
    
    /**
     * A message describing the progress.
     * 
     */
    private final String progressMsg;
    
    
    /**
     * Creates a new progress update.
     */
    @SuppressWarnings("unused")
	LiveAuthProgressUpdate () {
    	// Defaults to the end URI page code, the only code OAuthManager forwards to its login
    	// listener, with an empty message.
    	this(PROGRESS_CODE_END_URI_PAGE, "");
    }
    
    
    /**
     * Creates a new progress update with the given <code>progCode</code>.
     * 
     * @param progCode The progress code.
     */
    @SuppressWarnings("unused")
    LiveAuthProgressUpdate (int progCode) {
    	// The message defaults to empty rather than null.
    	this(progCode, "");
    }
    
    /**
     * Creates a new progress update with the given <code>progCode and progMsg</code>.
     * 
     * @param progCode The progress code.
     * @param progMsg The message describing the progress.
     */
    LiveAuthProgressUpdate (int progCode, String progMsg) {
    	// progMsg is stored as given, so it can be null only when passed through this constructor.
    	progressCode = progCode;
    	progressMsg = progMsg;
    }
    
    
    /**
     * Retrieves the received progress code.
     * 
     * @return The received progress code.
     */
    public int getProgressCode() {
    	return progressCode;
    }
    
    
    /**
     * Retrieves the received progress message.
     * 
     * @return The received progress message.
     */
    public String getProgressMsg() {
    	return progressMsg;
    }
    
    
    @Override
    public String toString() {
        // The message is printed as is, so a null message appears as "null".
        return "LiveAuthProgressUpdate - progressCode = " + progressCode + ", progressMsg = " + progressMsg;
    }
}
