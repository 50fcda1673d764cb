/*
 * Adds an out-of-band invite flag to Z7IMResponse and stores it as a boxed Boolean under its own
 * key.
 */
package com.pelvitec.im;

import com.pelvitec.app.Z7Constants;

public class Z7RosterUpdateResponse extends Z7IMResponse
{

    /*
     * Constructors
     */

    public Z7RosterUpdateResponse()
    {
        super();
    }

    /*
     * Public methods
     */

    public boolean isInviteOutBand()
    {
        // Reads false both when the flag is absent and when it was set to false; hasInviteOutBand
        // separates the two cases.
        return getBoolean(Z7Constants.Z7_KEY_IM_INVITE_OUT_BAND, false);
    }

    public void setInviteOutBand(boolean outBand)
    {
        put(Z7Constants.Z7_KEY_IM_INVITE_OUT_BAND, new Boolean(outBand));
    }

    public boolean hasInviteOutBand()
    {
        return containsKey(Z7Constants.Z7_KEY_IM_INVITE_OUT_BAND);
    }
}
