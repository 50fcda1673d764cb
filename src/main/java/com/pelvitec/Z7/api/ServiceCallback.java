/*
 * A single-method callback that delivers one asynchronous result of type T.
 */
package com.pelvitec.Z7.api;

public interface ServiceCallback<T> {

    void onComplete(T result);
}
