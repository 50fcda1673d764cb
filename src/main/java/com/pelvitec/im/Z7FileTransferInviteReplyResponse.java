package com.pelvitec.im;

import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer invite reply response.
 */
public class Z7FileTransferInviteReplyResponse extends Z7IMResponse
{
    /**
     * Adds no fields of its own; everything comes from Z7IMResponse.
     */
    public Z7FileTransferInviteReplyResponse()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferInviteReplyResponse object from an IntArrayMap object
     */
    public Z7FileTransferInviteReplyResponse(IntArrayMap map)
    {
        super(map);
    }
}
