package com.pelvitec.Z7.service.persistence;

/**
 * Thrown when a data type is not supported.
 */
public class NotSupportedTypeException extends Exception 
{

	/**
	 * Package-private constructor, so only this package can create the exception.
	 */
	NotSupportedTypeException (String msg)
	{
		super (msg);
	}
}
