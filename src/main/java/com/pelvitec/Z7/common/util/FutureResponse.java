/*
 * A one-shot Future whose waiters are released by a single latch count, reached either by
 * supplying a result or by cancelling.
 */
package com.pelvitec.Z7.common.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureResponse<T> implements Future<T> 
{
    private T result;
    private CountDownLatch hasResponse;
    private boolean isCancelled;

    public FutureResponse() 
    {
        hasResponse = new CountDownLatch(1);
        isCancelled = false;
    }

    public void setResult(T result) 
    {
        // The result is stored before the latch is released, so threads returning from await see
        // it.
        this.result = result;
        hasResponse.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) 
    {
        isCancelled = true;
        // Cancelling also releases waiters; get then returns whatever result was set, which is
        // null if none was.
        hasResponse.countDown();
        return isCancelled;
    }

    @Override
    public T get() throws InterruptedException 
    {
        hasResponse.await();
        return result;
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException 
    {
        // Throws TimeoutException when neither a result nor a cancel arrives within the timeout.
        if (!hasResponse.await(timeout, unit))
        {
            throw new TimeoutException();
        }
        return result;
    }

    @Override
    public boolean isCancelled() 
    {
        return isCancelled;
    }

    @Override
    public boolean isDone() 
    {
        // True after either setResult or cancel, since both bring the count to zero.
        return hasResponse.getCount() == 0;
    }
};
