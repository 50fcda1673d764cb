/*
 * Declares a response type that adds no fields to Z7IMResponse.
 */
package com.pelvitec.im;

public class Z7SubscribeNetworkChangeResponse extends Z7IMResponse
{

    /*
     * Constructors
     */

    public Z7SubscribeNetworkChangeResponse()
    {
        super();
    }

}
