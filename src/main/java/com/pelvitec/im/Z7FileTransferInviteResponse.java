package com.pelvitec.im;

import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer invite response.
 */
public class Z7FileTransferInviteResponse extends Z7IMResponse
{
	/**
	 * Adds no fields beyond Z7IMResponse.
	 */
	public Z7FileTransferInviteResponse() {
    	super();
	}
    
    public Z7FileTransferInviteResponse(IntArrayMap map) {
    	super(map);
    }
    
    
}
