/*
 * Declares a single no-argument wipeData operation for implementing classes.
 */
package com.pelvitec.client;

public interface DataWipe {
	public void wipeData();
}
