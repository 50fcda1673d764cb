// Stands in for the SlidingMenu library's SlidingMenu (not served here): a menu view behind the content, shown by sliding the content aside.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private int mMode;
    private int mTouchModeAbove;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mBehind.setVisibility(View.GONE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        layoutMenu();
    }

    public void showContent() {
        mMenuShowing = false;
        mAbove.setTranslationX(0);
        mBehind.setVisibility(View.GONE);
        invalidate();
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** 0 slides the menu in from the left, 1 from the right. */
    public void setMode(int mode) {
        mMode = mode;
        layoutMenu();
    }

    /** 0 opens by a swipe from the left margin, 1 from anywhere on the content, 2 by no swipe. */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
    }

    public void setFadeEnabled(boolean enabled) {
    }

    private void layoutMenu() {
        LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
        lp.leftMargin = mMode == 1 ? mBehindOffset : 0;
        lp.rightMargin = mMode == 1 ? 0 : mBehindOffset;
        mBehind.setLayoutParams(lp);
        if (mMenuShowing) {
            int shift = Math.max(getWidth() - mBehindOffset, 0);
            mAbove.setTranslationX(mMode == 1 ? -shift : shift);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // A touch on the content beside an open menu closes the menu.
                return mMenuShowing && isOnContent(mDownX);
            case MotionEvent.ACTION_MOVE:
                float dx = mMode == 1 ? mDownX - ev.getX() : ev.getX() - mDownX;
                if (!mSlidingEnabled || Math.abs(dx) < mTouchSlop || Math.abs(dx) < Math.abs(ev.getY() - mDownY)) {
                    return false;
                }
                if (dx > 0 && !mMenuShowing && canOpenFrom(mDownX)) {
                    showMenu();
                    return true;
                }
                if (dx < 0 && mMenuShowing) {
                    showContent();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && mMenuShowing && isOnContent(mDownX)) {
            showContent();
        }
        return true;
    }

    private boolean isOnContent(float x) {
        return mMode == 1 ? x < mBehindOffset : x > getWidth() - mBehindOffset;
    }

    private boolean canOpenFrom(float x) {
        if (mTouchModeAbove == 1) {
            return true;
        }
        float margin = getWidth() / 10f;
        return mTouchModeAbove == 0 && (mMode == 1 ? x > getWidth() - margin : x < margin);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadow != null && mShadowWidth > 0) {
            int edge = (int) (mAbove.getLeft() + mAbove.getTranslationX());
            if (mMode == 1) {
                edge += mAbove.getWidth();
                mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
            } else {
                mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            }
            mShadow.draw(canvas);
        }
    }
}
