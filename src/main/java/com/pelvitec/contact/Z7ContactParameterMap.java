/*
 * Stores contact parameter sets under int keys in list form, converting with toList on write and
 * wrapping the list in a new Z7ContactParameter on each read.
 */
package com.pelvitec.contact;

import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.List;

public class Z7ContactParameterMap extends IntArrayMap {

	public Z7ContactParameterMap() {
		super();
	}
	
	public Z7ContactParameterMap(IntArrayMap map) {
		super(map);
	}

	public Z7Result setParameter(int key, Z7ContactParameter value) {
		put(key, value.toList());
		return Z7Result.Z7_OK;
	}
	
	/**
	 * Registers an empty list for a missing key first, so the key exists after the call and a
	 * parameter object is always returned.
	 */
	public Z7ContactParameter accessParameter(int key) {
		if (!hasParameter(key)) {
			put(key, new ArrayList());
		}
		return getParameter(key);
	}
	
	public Z7ContactParameter getParameter(int key) {
		return new Z7ContactParameter((List)get(key));
	}
	
	public boolean hasParameter(int key) {
		return containsKey(key);
	}
	
	/**
	 * Returns false when the key is missing.
	 */
	public boolean hasParameterWithValue(int key, String value) {
		return (hasParameter(key) ? getParameter(key).hasValue(value) : false);
	}
}
