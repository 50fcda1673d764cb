/*
 * Watches an activity's touch events and, when a short tap lands outside a centered content
 * layout, plays a fade-and-scale-out animation on that layout and finishes the activity once it
 * ends. The owning activity passes every event to processTouchEvent from its dispatchTouchEvent
 * and consumes the event when the call returns true. A down event records its raw screen position,
 * and the following up event is judged against it, so both must pass through this object. Once
 * hiding starts, every later event is reported as handled.
 */
package com.pelvitec.Z7.app.ping;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.pelvitec.Z7.R;

public class ActivityFadeInOut {
	
	/**
	 * Set once the fade-out starts and never cleared, so input is swallowed until the activity
	 * finishes.
	 */
	private boolean mIsHiding = false;
	private Activity mParentActivity;
    private ViewGroup mLayout;
    private Point motionDownPoint;
	private static final int MAX_ALLOWED_DISTANCE_BETWEEN_TAP_UP_AND_DOWN = 10; 

	
    public ActivityFadeInOut(Activity parentActivity, ViewGroup layout) {
    	mLayout = layout;
    	mParentActivity = parentActivity;
    }
    
    public boolean processTouchEvent(MotionEvent event)
    {
        boolean isHideEvent = false;
        
        if (mIsHiding)
           return true;
        
        // hide activity when tapping outside the layout bounds
        if (event.getAction() == MotionEvent.ACTION_UP) {               
            if (motionDownPoint != null) {
                // Euclidean distance in raw screen pixels between down and up; for example, down
                // at (100,100) and up at (106,108) gives exactly 10, which is not below the limit,
                // so that gesture does not count as a tap.
                double distance = Math.sqrt(Math.pow((motionDownPoint.x - event.getRawX()), 2) + Math.pow((motionDownPoint.y - event.getRawY()), 2));
                
                if (distance < MAX_ALLOWED_DISTANCE_BETWEEN_TAP_UP_AND_DOWN) {  
                    Rect layoutBounds = new Rect();
                    mLayout.getHitRect(layoutBounds);
                    
                    // layout is assumed to be centered on the display
                    Display display = mParentActivity.getWindowManager().getDefaultDisplay();
                    final int sw = display.getWidth();
                    final int sh = display.getHeight();
                    final int lw = mLayout.getWidth();
                    final int lh = mLayout.getHeight();
                    // With a 480-pixel display and a 400-pixel layout, lxb is 40, so taps with raw
                    // x from 40 to 440 count as inside.
                    final int lxb = (sw - lw) / 2;
                    final int lyb =  (sh - lh) / 2;
                    
                    if (event.getRawX() >= lxb && event.getRawX() <= sw - lxb && 
                        event.getRawY() >= lyb && event.getRawY() <= sh - lyb) {
                        /// tap was inside boundaries
                    }
                    else {
                        // tapped outside of boundaries
                        isHideEvent = true;
                    }
                }
            }          
         } else if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
            // Overwritten on each down, so the up is always compared with the most recent press.
            motionDownPoint = new Point((int)event.getRawX(), (int)event.getRawY());
         } 
        
        if (isHideEvent) {
            System.out.println("HIDING");
            mIsHiding = true;
            fadeoutAndFinish();
        }
        return isHideEvent;
    }
    
    private void fadeoutAndFinish() {
        Animation anim1 = AnimationUtils.loadAnimation(mParentActivity, R.anim.fade_and_scale_out);
        
        anim1.setAnimationListener(new AnimationListener() {          
            @Override
            public void onAnimationStart(Animation animation) {
            }
        
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        
            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only after the animation has ended, so the layout stays on screen while it
                // plays.
                mParentActivity.finish();
            }
        });       
        
        mLayout.startAnimation(anim1);
     }
}
