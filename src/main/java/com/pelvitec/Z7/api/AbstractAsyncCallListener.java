/*
 * Empty defaults let subclasses override only the events they need.
 */
package com.pelvitec.Z7.api;

public abstract class AbstractAsyncCallListener<T> implements AsyncCallListener<T>
{
    public void onCancel() { }

    public void onComplete(T result) { };

    public void onStart() { }
}
