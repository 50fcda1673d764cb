/*
 * Declares storage keyed by string handles, with get and put taking either whole objects or Java
 * I/O streams, plus remove.
 */
package com.pelvitec.sync;

import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.io.OutputStream;

public interface Z7Store {
	Object get(String pstrHandle);
	Z7Result get(String pstrHandle, OutputStream poos);

	Z7Result put(String pstrHandle, Object pobj);
	Z7Result put(String pstrHandle, InputStream pios);

	Z7Result remove(String pstrHandle);
}
