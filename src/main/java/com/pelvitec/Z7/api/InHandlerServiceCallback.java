/*
 * Wraps a ServiceCallback so that its result is delivered on a given Looper's thread: onComplete
 * posts the nested call to a Handler instead of running it on the caller's thread.
 */
package com.pelvitec.Z7.api;

import android.os.Handler;
import android.os.Looper;

public class InHandlerServiceCallback<T> implements ServiceCallback<T>{

    private final Handler handler;
    private final ServiceCallback<T> nested;

    public InHandlerServiceCallback(Looper looper, ServiceCallback<T> callback){
        this.handler = new Handler(looper);
        this.nested = callback;
    }

    @Override
    public void onComplete(final T result) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                nested.onComplete(result);
            }
        });
    }

}
