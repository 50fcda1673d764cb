/*
 * Shows a full-window splash that cannot be cancelled and removes it after three seconds. The
 * timer is posted in onCreate and cleared in onDestroy. When it fires while the dialog is visible,
 * it notifies the host activity, which onAttach requires to implement DismissListener, then
 * removes the fragment while allowing state loss.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.Z7.R;

/**
 * Non-cancelable splash screen that dismisses itself after a timeout.
 */
public class SplashScreenDialog extends DialogFragment {
	/**
	 * Delay in milliseconds before the self-dismiss runs.
	 */
	private static final long DEFAULT_SPLASH_SCREEN_DIALOG_TIMEOUT = 3000;
	
	public interface DismissListener {
		public void onDialogDismissed(String tag);
	}
	
	private Handler mDismissHandler;
	
	private DismissListener mListener;
	
	public SplashScreenDialog() {
		// Not cancelable, so Back cannot close it; only the timer removes it.
		setCancelable(false);
		mDismissHandler = new Handler();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDismissHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the dialog is not visible when the timer fires, nothing happens and the
				// listener is never told.
				if (isVisible()) {
					mListener.onDialogDismissed(getTag());
					getFragmentManager().beginTransaction().remove(SplashScreenDialog.this).commitAllowingStateLoss();
				}
			}
		}, DEFAULT_SPLASH_SCREEN_DIALOG_TIMEOUT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mDismissHandler != null) {
			// A null token removes every pending callback, so the removal never runs on a
			// destroyed fragment.
			mDismissHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A failed cast is rethrown with a message naming the activity.
			mListener = (DismissListener) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement DismissListener!");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.email_outlook_splash_screen, container, false);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), android.R.style.Theme_NoTitleBar);
	}
}
