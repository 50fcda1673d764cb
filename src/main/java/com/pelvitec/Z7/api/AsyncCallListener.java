package com.pelvitec.Z7.api;

/**
 * Optional listener to track the start, completion and cancellation
 * of an async call.
 */
public interface AsyncCallListener<T> extends ServiceCallback<T>
{
   /**
    * Called when the call starts.
    */
   public void onStart();

   /**
    * Called if the async call is cancelled.
    */
   public void onCancel();
}
