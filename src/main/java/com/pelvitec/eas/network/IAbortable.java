/*
 * The cancellation contract. EasRequest implements it and forwards abort to another instance.
 */
package com.pelvitec.eas.network;

public interface IAbortable {
    public void abort();
}
