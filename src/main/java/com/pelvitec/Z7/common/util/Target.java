package com.pelvitec.Z7.common.util;

// The target part of ab IO pipe. This allows setting a value to a intermediate client/server
// that uses a pipe to communicate with another client/server
public interface Target<T>
{
	public void set(T result);

}
