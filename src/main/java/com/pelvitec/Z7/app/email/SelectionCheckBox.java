package com.pelvitec.Z7.app.email;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SelectionCheckBox extends CheckBox {
	public SelectionCheckBox(Context context) {
		super(context);
	}

	public SelectionCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectionCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Holds at most one listener. Setting a new one replaces the old.
	 */
	private ConversationChildStateListener mChildStateListener;

	/**
	 * Set the child check state listener. When a child check state changes, a
	 * callback is passed.
	 * 
	 * @param listener
	 */
	public void setChildCheckStateListener(ConversationChildStateListener listener) {
		mChildStateListener = listener;
	}

	/**
	 * Removes the child check state listener. No callback will be called.
	 */
	public void removeChildCheckStateListener() {
		mChildStateListener = null;
	}

	/**
	 * Notify the listener that the "All Selected" state has changed.
	 * 
	 * @see ConversationChildStateListener
	 * @param selected
	 */
	public void notifyChildStateChange(boolean selected) {
		// Does nothing when no listener is set, for example after removeChildCheckStateListener().
		if (mChildStateListener != null) {
			mChildStateListener.onChildStateChanged(selected);
		}
	}
}
