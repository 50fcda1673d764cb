/*
 * Holds the views for one account row in the IM list and can swap its presence icon for a spinning
 * progress indicator. startProgressAnimation sets a flag, spins and disables the presence view,
 * and posts a timeout message. On that timeout the handler calls stopProgressAnimation, which
 * removes any pending timeout and restores the presence background and the icon chosen from the
 * presence field. Both methods are synchronized on the instance around the animInProgress flag.
 * presenceView must be assigned before either method is called.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

public class AccountViewHolder {
    
    protected static final String TAG = "AccountViewHolder";
    
    private static final int SPINNER_ANIMATION_DURATION = 1500;
    private static final int CANCEL_PROGRESS_DIALOG = 1;
    
    /**
     * Created by the no-argument constructor, so it runs on the looper of the thread that builds
     * this holder.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CANCEL_PROGRESS_DIALOG) {
                Z7Logger.i(TAG, "Canceling progress dialog on timeout");
                stopProgressAnimation();
            }
            super.handleMessage(msg);
        }
    };
    
    protected int presence;
    protected String statusText;
    protected int accountId;
    protected TextView textView;
    protected ImageView iconView;
    protected ImageView presenceView;
    protected TextView presenceTextView;
    protected Runnable pendingContinuation;
    protected String acountNameId;
    
    private Animation spinAnimation;
    private Context context;
    
    /**
     * Makes repeated start or stop calls no-ops while already in that state.
     */
    private boolean animInProgress;
    
    public AccountViewHolder(Context context) {
        this.context = context;
    }

    /**
     * Is animation shown ?
     */
    public synchronized boolean isAnimationInProgress() {
        return animInProgress;
    }
    
    /**
     * Sets progress spinner animation in place of a presence icon.
     * This methods also starts a delayed message to cancel this animation after a timeout.
     */
    public synchronized void startProgressAnimation() {
        if (!animInProgress) {
            animInProgress = true;
            // Loaded on first use and then reused.
            if (spinAnimation == null) {
                spinAnimation = AnimationUtils.loadAnimation(context.getApplicationContext(),
                        R.anim.spinner_anim);
            }
            presenceView.setImageResource(R.drawable.spinner_black_20);
            presenceView.setBackgroundDrawable(null);
            // Duration and infinite repeat are set again on each start because
            // stopProgressAnimation sets both to zero.
            spinAnimation.setDuration(SPINNER_ANIMATION_DURATION);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            presenceView.startAnimation(spinAnimation);
            presenceView.setEnabled(false);
            // 90 × 1000 gives a timeout of 90,000 ms.
            mHandler.sendEmptyMessageDelayed(CANCEL_PROGRESS_DIALOG, 90 * DateUtils.SECOND_IN_MILLIS);
        }
    }
    
    /**
     * Stops the animation of presence spinner.
     */
    public synchronized void stopProgressAnimation() {
        if (animInProgress) {
            // Clearing the timeout here keeps a stale message from cutting short a later
            // animation.
            if (mHandler.hasMessages(CANCEL_PROGRESS_DIALOG)) {
                mHandler.removeMessages(CANCEL_PROGRESS_DIALOG);
            }
            animInProgress = false;
            // Never null here, because the flag is only true after startProgressAnimation has
            // loaded the animation.
            spinAnimation.reset();
            spinAnimation.setDuration(0);
            spinAnimation.setRepeatCount(0);
            presenceView.setEnabled(true);
            presenceView.setBackgroundDrawable(context.getResources().getDrawable(
                    R.drawable.btn_presence));
            final int iconPresenceIndex = IMUtils.getPresenceIconResource(presence);
            presenceView.setImageResource(iconPresenceIndex);
        }
    }
}
