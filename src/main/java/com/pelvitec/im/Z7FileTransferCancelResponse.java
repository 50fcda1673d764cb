package com.pelvitec.im;

import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer cancel response.
 */
public class Z7FileTransferCancelResponse extends Z7IMResponse
{
    /**
     * Adds no fields of its own; everything comes from Z7IMResponse.
     */
    public Z7FileTransferCancelResponse()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferCancelResponse object from an IntArrayMap object
     */
    public Z7FileTransferCancelResponse(IntArrayMap map)
    {
        super(map);
    }
}
