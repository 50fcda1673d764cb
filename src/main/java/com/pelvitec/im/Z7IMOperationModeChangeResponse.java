package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * {@link Z7IMOperationModeChangeResponse} contain details about operation mode
 * change response.
 * 
 */
public class Z7IMOperationModeChangeResponse extends Z7IMResponse {

    /**
     * Constructs a new {@link Z7IMOperationModeChangeResponse}.
     */
    public Z7IMOperationModeChangeResponse(){
        super();
    }
    
    /**
     * Constructs a new {@link Z7IMOperationModeChangeResponse} with list of
     * keys/value pairs from source arrays
     * 
     * @param map
     *            The {@link IntArrayMap} to initialize values.
     */
    public Z7IMOperationModeChangeResponse(IntArrayMap map){
        // Error accessors come from Z7IMResponse. This class adds the version and the previous
        // mode.
        super(map);
    }
    
	/**
	 * Returns the IM protocol version.
	 * 
	 * @return the IM protocol version.
	 */
    public String getVersion(){
    	// Same protocol-version key as the request, so the version is kept under one entry on both
    	// sides.
    	return getString(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION);
    }
    
	/**
	 * Sets the IM protocol version.
	 * 
	 * @param version
	 *            the IM protocol version.
	 */
    public void setVersion(String version){
    	put(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION, version);
    }
    
	/**
	 * Checks if the {@link Z7IMOperationModeChangeResponse} has IM protocol
	 * version.
	 * 
	 * @return
	 *            true if it has IM protocol version, false otherwise.
	 */
    public boolean hasVersion(){
    	return containsKey(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION);
    }
    
	/**
	 * Returns the previous operation mode.
	 * 
	 * @return the previous operation mode.
	 */
    public int getPreviousOperationMode(){
    	// An absent previous mode reads as 0, which is Z7_IM_MODE_OFFLINE. Call
    	// hasPreviousOperationMode to tell the two apart.
    	return getInt(Z7Constants.Z7_KEY_IM_PREV_OPERATION_MODE, 0);
    }
    
	/**
	 * Sets the previous operation mode.
	 * 
	 * @param previousOperationMode
	 *            the previous operation mode.
	 */
    public void setPreviousOperationMode(int previousOperationMode){
    	// Values are expected from the Z7_IM_MODE_* constants. No range check is done.
    	put(Z7Constants.Z7_KEY_IM_PREV_OPERATION_MODE, new Integer(previousOperationMode));
    }
    
	/**
	 * Checks if the {@link Z7IMOperationModeChangeResponse} has previous
	 * operation mode.
	 * 
	 * @return true if it has previous operation mode, false otherwise.
	 */
    public boolean hasPreviousOperationMode(){
    	return containsKey(Z7Constants.Z7_KEY_IM_PREV_OPERATION_MODE);
    }
}
