package com.pelvitec.Z7.common.util;

// Immutable object used as source of data.
public class ImmutableSource<T> implements Source<T>
{
    private final T instance;
    
    public ImmutableSource(T input)
    {
        this.instance = input;
    }
    
    @Override
    public T get()
    {
        return instance;
    }
	
}
