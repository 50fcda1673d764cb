package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * {@link Z7IMOperationModeChangeRequest} contain details about properties of IM operation mode change
 * request.
 * 
 */
public class Z7IMOperationModeChangeRequest extends IntArrayMap {

	/**
	 * Constructs a new {@link Z7IMOperationModeChangeRequest}.
	 */
    public Z7IMOperationModeChangeRequest(){
        super();
    }
    
	/**
	 * Constructs a new {@link Z7IMOperationModeChangeRequest} with list of
	 * keys/value pairs from source arrays
	 * 
	 * @param map
	 *            The {@link IntArrayMap} to initialize values.
	 */
    public Z7IMOperationModeChangeRequest(IntArrayMap map){
        super(map);
    }
    
	/**
	 * Returns the operation mode.
	 * 
	 * @return the operation mode.
	 */
    public int getOperationMode(){
    	// An absent mode reads as 0, which is Z7_IM_MODE_OFFLINE. Use hasOperationMode to tell a
    	// missing mode from an explicit offline request.
    	return getInt(Z7Constants.Z7_KEY_IM_OPERATION_MODE, 0);
    }
    
	/**
	 * Sets the operation mode.
	 * 
	 * @param operationMode
	 *            the operation mode
	 */
    public void setOperationMode(int operationMode){
    	// Stored boxed under the shared operation-mode key, which getInt reads back.
    	put(Z7Constants.Z7_KEY_IM_OPERATION_MODE, new Integer(operationMode));
    }
    
	/**
	 * Checks if {@link Z7IMOperationModeChangeRequest} has operation mode.
	 * 
	 * @return true if it has operation mode of false otherwise.
	 */
    public boolean hasOperationMode(){
    	return containsKey(Z7Constants.Z7_KEY_IM_OPERATION_MODE);
    }
    
	/**
	 * Returns the state reset flag.
	 * 
	 * @return
	 *            the state reset flag, false if it is not set.
	 */
    public boolean isStateReset(){
    	// A missing flag reads as false, the same as an explicit false. Only hasStateReset can
    	// tell the two apart.
    	return getBoolean(Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG, false);
    }
    
	/**
	 * Sets the state reset flag.
	 * 
	 * @param stateReset
	 *            the state reset flag.
	 */
    public void setStateReset(boolean stateReset){
    	put(Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG, new Boolean(stateReset));
    }
    
	/**
	 * Checks if {@link Z7IMOperationModeChangeRequest} has state reset.
	 * 
	 * @return
	 *            true if {@link Z7IMOperationModeChangeRequest} has state reset
	 *            , false otherwise.
	 */
    public boolean hasStateReset(){
    	return containsKey(Z7Constants.Z7_KEY_IM_STATE_RESET_FLAG);
    }
    
	/**
	 * Returns the version.
	 * 
	 * @return the version.
	 */
    public String getVersion(){
    	// Uses the same key as Z7IMOperationModeChangeResponse.getVersion, so both sides read the
    	// version from one entry. Check hasVersion before relying on it.
    	return getString(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION);
    }
    
	/**
	 * Sets the version.
	 * 
	 * @param version
	 *            version.
	 */
    public void setVersion(String version){
    	put(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION, version);
    }
    
	/**
	 * Checks if {@link Z7IMOperationModeChangeRequest} has version.
	 * 
	 * @return true if it has version, false otherwise.
	 */
    public boolean hasVersion(){
    	return containsKey(Z7Constants.Z7_KEY_IM_PROTOCOL_VERSION);
    }
}
