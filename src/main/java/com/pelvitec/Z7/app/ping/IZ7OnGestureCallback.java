/*
 * Callback receiving a fling direction as one of two constants.
 */
package com.pelvitec.Z7.app.ping;

public interface IZ7OnGestureCallback {
	public static final int FLING_RTL = 2;
	public static final int FLING_LTR = 1;
	boolean onFling(int direction);
}
