/*
 * Shows a looping progress animation of five identical sync images. Construction first computes
 * the constants of a piecewise easing curve and then adds the image views. startSyncAnimation
 * gives each view the same loaded animation, with start offsets 230 ms apart and an interpolator
 * built from that curve. Each view becomes visible while animating and invisible when done. When
 * the last view finishes while mSyncRunning is still set, the whole staggered cycle starts again,
 * until stopSyncAnimation clears the flag.
 */
package com.microsoft.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.microsoft.live.R;

import java.util.ArrayList;

public class ProvProgressAnimation extends FrameLayout {
    
    
    private static final String SYNC_IMAGE_TAG = "sync_image_";
    
    private final Context mContext;
    /**
     * Delay between successive views: item n starts n × 230 ms late, so the five views start at 0,
     * 230, 460, 690 and 920 ms.
     */
    private static final long DEFAULT_ANIMATION_START_OFFSET = 230;
    
    private static final int DEFAULT_CHILD_COUNT = 5;
    private ArrayList<ImageView> mViews = new ArrayList<ImageView>(DEFAULT_CHILD_COUNT);
    private boolean mSyncRunning;
    
    private double mLinearEndY;
    private double mLinearStartY;
    private double mLinearStartX;
    private double mAcceleratorCurveStart;
    private double mAcceleratorCurveEnd;
    private double mLinearEndX;
    
    private static final float LINEAR_SLOPE = 0.4f;
    private static final float CURVE_COEFFICIENT = 2.0f;
    
    private static final String TAG = ProvProgressAnimation.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    public ProvProgressAnimation(final Context context) {
        super(context);
        mContext = context;
        initVariables();
        addViews();
    }
    
    public ProvProgressAnimation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initVariables();
        addViews();
    }
    
    /**
     * Starts the sync animation with hardcoded values
     */
    public void startSyncAnimation() {
        mSyncRunning = true;
        for (int item = 0; item < mViews.size(); item++) {
            final View view = mViews.get(item);
            view.startAnimation(getAnimation(item * DEFAULT_ANIMATION_START_OFFSET, view));
        }
    }
    
    /**
     * Stops the sync animation.
     */
    public void stopSyncAnimation() {
        // The flag is cleared before the animations, so an end callback that follows cannot
        // restart the cycle.
        mSyncRunning = false;
        for (int item = 0; item < mViews.size(); item++) {
            final View view = mViews.get(item);
            view.clearAnimation();
        }
    }
    
    private void addViews() {
        for (int item = 0; item < DEFAULT_CHILD_COUNT; ++item) {
            final ImageView imageView = getImageView(item);
            mViews.add(imageView);
            addView(imageView);
        }
    }
    
    /**
     * Initalize the variables which will be used to calculate the interpolation values
     */
    private void initVariables() {
        // the linear part starts where the slope of the cubic curve equals LINEAR_SLOPE
        mLinearStartX = -Math.sqrt(LINEAR_SLOPE / (3 * CURVE_COEFFICIENT));
        mLinearEndX = +Math.sqrt(LINEAR_SLOPE / (3 * CURVE_COEFFICIENT));
        
        // With slope 0.4 and coefficient 2, the bounds are x = ±sqrt(0.4 / 6) ≈ ±0.258, which
        // gives linear y values of about ±0.103.
        mLinearStartY = mLinearStartX * LINEAR_SLOPE;
        mLinearEndY = mLinearEndX * LINEAR_SLOPE;
        
        // The offsets shift the cubic 2x³ so it meets the line at the bounds: 2·(-0.258)³ ≈
        // -0.034, so the start offset is -0.103 + 0.034 ≈ -0.069 and the end offset is ≈ +0.069.
        // Since the cubic's slope 6x² also equals 0.4 there, the curve joins the line without a
        // corner.
        mAcceleratorCurveStart = mLinearStartY + (CURVE_COEFFICIENT * Math.abs(Math.pow(mLinearStartX, 3)));
        mAcceleratorCurveEnd = mLinearEndY - (CURVE_COEFFICIENT * Math.abs(Math.pow(mLinearEndX, 3)));
        
        printDebug();
    }
    
    private ImageView getImageView(final int item) {
        final ImageView view = new ImageView(mContext);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setImageResource(R.drawable.livesdk_syncing_animation);
        // Tags run from sync_image_1 to sync_image_5; the listener restarts the cycle only from
        // the view tagged with the last number.
        view.setTag(new String(SYNC_IMAGE_TAG + (item + 1)));
        return view;
    }
    
    private Animation getAnimation(final long startOffSet, final View view) {
        final Animation animation = AnimationUtils.loadAnimation(mContext,
                R.anim.livesdk_sync);
        animation.setStartOffset(startOffSet);
        animation.setInterpolator(new AccelerateDecelerateInterpolator() {
            
            @Override
            public float getInterpolation(final float input) {
                final float finalValue;
                // Maps the animation fraction 0..1 onto -1..1. The result y of the chosen piece is
                // mapped back with (y + 1) / 2, so input 0.5 returns 0.5.
                final float timeScale = (2.0f * input) - 1.0f;
                if (timeScale < mLinearStartX) {
                    finalValue = getAccelerationInterpolationStart(timeScale);
                }
                else if ((timeScale > mLinearStartX) && (timeScale < mLinearEndX)) {
                    finalValue = getLinearInterpolation(timeScale);
                }
                else {
                    finalValue = getAccelerationInterpolationEnd(timeScale);
                }
                return finalValue;
            }
        });
        animation.setAnimationListener(new MyAnimationListener(view));
        return animation;
    }
    
    private float getAccelerationInterpolationStart(final float timeScale) {
        // At input 0 (timeScale -1) this gives (2·(-1) - 0.069 + 1) / 2 ≈ -0.53, and the end piece
        // gives ≈ 1.53 at input 1, so the outer pieces reach beyond 0 and 1.
        return ((float) ((CURVE_COEFFICIENT * Math.pow(timeScale, 3)) + mAcceleratorCurveStart) + 1) * 0.5f;
    }
    
    private float getAccelerationInterpolationEnd(final float timeScale) {
        return ((float) ((CURVE_COEFFICIENT * Math.pow(timeScale, 3)) + mAcceleratorCurveEnd) + 1) * 0.5f;
    }
    
    private float getLinearInterpolation(final float timeScale) {
        return ((timeScale * LINEAR_SLOPE) + 1) * 0.5f;
    }
    
    private class MyAnimationListener implements Animation.AnimationListener {
        
        private View mView;
        
        public MyAnimationListener(final View view) {
            mView = view;
        }
        
        @Override
        public void onAnimationStart(final Animation animation) {
            mView.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(final Animation animation) {
            mView.setVisibility(View.INVISIBLE);
            // Only the last view triggers the restart. All views load the same animation and it
            // starts latest, so the other four have already ended when the next cycle begins.
            if (mSyncRunning && mView.getTag().equals(SYNC_IMAGE_TAG + DEFAULT_CHILD_COUNT)) {
                startSyncAnimation();
            }
        }
    }
    
    private void printDebug() {
    }
}
