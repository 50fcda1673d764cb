package com.pelvitec.Z7.common.util;

import com.pelvitec.Z7.shared.Z7Logger;

// A source implementation that acts like a Future. It will wait until its
// target has delivered a value.
public class FutureSource<T> implements Source<T>, Target<T>
{
	private static final String TAG = "FutureSource";
	private FutureResponse<T> future = new FutureResponse<T>();
	
	@Override
	public T get() 
	{
		T result = null;
		
		try 
		{
			result = future.get();
		} 
		catch (InterruptedException e) 
		{
			Z7Logger.e(TAG, "Getting future response failed", e);
			Thread.currentThread().interrupt();
		}
		
		return result;
	}

	@Override
	public void set(T value) 
	{
		future.setResult(value);	
	}

}
