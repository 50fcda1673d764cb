package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that hands the touches it receives to another view, in that view's coordinates.
 */
public class TouchDispatcher extends View {

    private View mTarget;

    public TouchDispatcher(Context context) {
        super(context);
    }

    public TouchDispatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDispatchTouchTo(View target) {
        mTarget = target;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTarget == null) {
            return super.onTouchEvent(event);
        }
        int[] from = new int[2];
        int[] to = new int[2];
        getLocationOnScreen(from);
        mTarget.getLocationOnScreen(to);
        MotionEvent moved = MotionEvent.obtain(event);
        moved.offsetLocation(from[0] - to[0], from[1] - to[1]);
        boolean handled = mTarget.dispatchTouchEvent(moved);
        moved.recycle();
        return handled;
    }
}
