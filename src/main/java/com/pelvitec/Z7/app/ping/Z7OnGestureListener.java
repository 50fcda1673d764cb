/*
 * Turns wide, fast horizontal flings into a direction code, 1 for left to right and 2 for right to
 * left, and passes it to an optional callback whose answer decides the result.
 */
package com.pelvitec.Z7.app.ping;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

public class Z7OnGestureListener extends
		GestureDetector.SimpleOnGestureListener {

	public static final String TAG = "Z7OnGestureListener";

	private static final int FLING_SPEED_THRESHOLD = 800;
	private static final int FLING_THRESHOLD = 100;

	private IZ7OnGestureCallback mCallback;

	public Z7OnGestureListener(IZ7OnGestureCallback callback) {
		super();
		mCallback = callback;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2,
			float velocityX, float velocityY) {
		boolean retVal = false;
		int absDiffX = Math.abs((int) event2.getX() - (int) event1.getX());
		int absDiffY = Math.abs((int) event2.getY() - (int) event1.getY());

		// Ignored unless at least 100 px horizontal travel, more than vertical, and 800 px/s in X;
		// e.g. dx 150, dy 40, vx -900 gives direction 2.
		if ((absDiffX < FLING_THRESHOLD) || (absDiffX < absDiffY)
				|| (Math.abs(velocityX) < FLING_SPEED_THRESHOLD)) {
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, TAG, "Fling too small ");
			}
			
		} else {
			int flingDirection = 0;

			if (velocityX > 0)
				// left to right
				flingDirection = 1;
			else
				// right to left
				flingDirection = 2;

			// Without a callback, the base class's false is returned; with one, true only if it
			// accepts.
			if (mCallback == null || mCallback.onFling(flingDirection)) {
				retVal = mCallback != null
						|| super.onFling(event1, event2, velocityX, velocityY);
			}
		}

		return retVal;
	}

	public void setCallback(IZ7OnGestureCallback callback) {
		mCallback = callback;
	}

}
