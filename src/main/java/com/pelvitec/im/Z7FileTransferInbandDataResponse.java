package com.pelvitec.im;

import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer inband data response.
 */
public class Z7FileTransferInbandDataResponse extends Z7IMResponse
{

    /**
     * Carries nothing beyond what Z7IMResponse provides.
     */
    public Z7FileTransferInbandDataResponse()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferInbandDataResponse object from an IntArrayMap object
     */
    public Z7FileTransferInbandDataResponse(IntArrayMap map)
    {
        super(map);
    }
}
