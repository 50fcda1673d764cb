/*
 * Request map answering a file transfer invite. It carries the session ID, a second ISP session
 * ID, a reply code and an option code. Both codes are boxed into Integer on write and read back
 * through getInt with 0 as the default.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;

/**
 * Implements the data structure for a file transfer invite reply request.
 */
public class Z7FileTransferInviteReplyRequest extends IntArrayMap
{
    public Z7FileTransferInviteReplyRequest()
    {
        super();
    }
    
    /**
     *  Create a Z7FileTransferInviteReplyRequest object from an IntArrayMap object
     */
    public Z7FileTransferInviteReplyRequest(IntArrayMap map)
    {
        super(map);
    }
    
    // File Transfer session ID
    public String getSessionId()
    {
        return this.getString(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
    }

    public void setSessionId(String sessionId)
    {
        this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID, sessionId);
    }

    public boolean hasSessionId()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_SESSION_ID);
    }
    
    // File Transfer ISP session ID
    public String getIspSessionId()
    {
        // Kept under a key separate from the session ID, so both IDs can be present together.
        return this.getString(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_ISP_SESSION_ID);
    }

    public void setIspSessionId(String sessionId)
    {
        this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_ISP_SESSION_ID, sessionId);
    }

    public boolean hasIspSessionId()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_ISP_SESSION_ID);
    }
    
    public int getReply()
    {
        // 0 is passed to getInt as the default, and a stored reply of 0 reads the same way. Use
        // hasReply to tell the two apart.
        return this.getInt(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_INVITE_REPLY, 0);
    }

    public void setReply(int reply)
    {
        // Boxed with new Integer so the int can be held in the object map.
        this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_INVITE_REPLY, new Integer(reply));
    }

    public boolean hasReply()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_INVITE_REPLY);
    }

    public int getOption()
    {
        // Same default of 0 as getReply; hasOption separates an unset option from a stored 0.
        return this.getInt(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_OPTION, 0);
    }

    public void setOption(int option)
    {
        this.put(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_OPTION, new Integer(option));
    }

    public boolean hasOption()
    {
        return this.containsKey(Z7Constants.Z7_KEY_IM_FILE_TRANSFER_OPTION);
    }
}
