package com.pelvitec.Z7.common.util;

// The source part of an IO pipe. This allows getting a value from this class with
// a standardized method.
public interface Source<T>
{
	public T get();
}
