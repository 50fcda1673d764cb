package com.pelvitec.Z7.common.util;

// A non-mutable source. Its data is set once at construction time and never
// modified again. Useful when using generic methods requiring a Source.
public class StaticSource<T> implements Source<T>
{
	private final T obj;
	
	public StaticSource(T obj) 
	{
		this.obj = obj;
	}

	// Return the object given at construction. This behavior is thread safe since
	// the obj is shared but not modified after initialization.
	@Override
	public T get() 
	{
		return obj;
	}

}
