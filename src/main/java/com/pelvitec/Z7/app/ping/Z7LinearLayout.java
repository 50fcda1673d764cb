/*
 * A LinearLayout that lets a gesture detector, built around a caller-supplied callback, claim
 * down, move and up touches before they reach its children.
 */
package com.pelvitec.Z7.app.ping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class Z7LinearLayout extends LinearLayout {

	GestureDetector mGestureDetector;

	public Z7LinearLayout(Context context) {
		super(context);
	}

	public Z7LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setupGestureDetector(IZ7OnGestureCallback callback) {
		mGestureDetector = new GestureDetector(getContext(),
				new Z7OnGestureListener(callback));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean retVal;
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			// setupGestureDetector must run before touches arrive; a consumed event returns true,
			// hiding it from children, otherwise control falls through to default.
			if (mGestureDetector.onTouchEvent(event)) {
				retVal = true;
				break;
			}
		default:
			retVal = super.dispatchTouchEvent(event);
			break;

		}

		return retVal;
	}
}
