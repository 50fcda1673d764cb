package com.pelvitec.Z7.common;

/**
 * Type codes of preference values sent to the engine: 1 int, 2 long, 3 String, 4 boolean, 0 for
 * anything else.
 */
public class Z7Preference {

	public static int getType(Object value) {
		if (value instanceof Integer) return 1;
		if (value instanceof Long) return 2;
		if (value instanceof String) return 3;
		if (value instanceof Boolean) return 4;
		return 0;
	}
}
