/*
 * Contract for an object that can reset its client on request.
 */
package com.pelvitec.client;

public interface ClientReset
{
    public void resetClient();
}
