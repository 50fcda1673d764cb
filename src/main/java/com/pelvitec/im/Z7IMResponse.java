package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;

/**
 * {@link Z7IMResponse} contain details of IM response and implements properties
 * and common operations of the IM response.
 * 
 */
public class Z7IMResponse extends IntArrayMap {

	/**
	 * Constructs a new {@link Z7IMResponse}.
	 */
    public Z7IMResponse(){
        super();
    }
    
	/**
	 * Constructs a new {@link Z7IMResponse} with initial list of keys/value
	 * pairs from source arrays
	 * 
	 * @param map
	 *            The {@link IntArrayMap} to initialize values.
	 */
    public Z7IMResponse(IntArrayMap map){
        super(map);
    }
    
	/**
	 * Returns {@link Z7Error}
	 * 
	 * @return the error.
	 */
    public Z7Error getError(){
    	// Delegates to the keyed getError of IntArrayMap using the shared IM error key.
    	return getError(Z7Constants.Z7_KEY_IM_ERROR);
    }
    
	/**
	 * Sets {@link Z7Error}.
	 * 
	 * @param error
	 *            the error.
	 */
    public void setError(Z7Error error){
    	put(Z7Constants.Z7_KEY_IM_ERROR, error);
    }
    
	/**
	 * Check if response has error.
	 * 
	 * @return true if response have an error, false otherwise.
	 */
    public boolean hasError(){
    	// True as soon as the key is present, whatever error value it holds.
    	return containsKey(Z7Constants.Z7_KEY_IM_ERROR);
    }
}
