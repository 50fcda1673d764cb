/*
 * Wires three login option rows, each a container view with a label and a check box, so that
 * tapping a row toggles its box, the label color follows focus and touch, and the boxes stay
 * consistent: clearing save-password clears auto sign-in, and checking auto sign-in checks
 * save-password. The hosting activity builds it after setting its layout and reads the choices
 * back through the three is...Enabled getters. When MSN alerts are on, it has the activity show
 * dialog 29, 30 or 31. Rows absent from the layout are skipped, and their getters report false.
 */
package com.pelvitec.Z7.app.im;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.common.account.FeatureVerifier;

/**
 * Helper that toggles login settings.
 */
public class ImLoginSettingsHelper implements View.OnClickListener, View.OnFocusChangeListener, 
    android.view.View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    // A touch that moves at most this many pixels outside the view
    // keeps the pressed text color.
    private static final int DISPERSION_WIDTH = 25;

    private Z7AppBaseActivity mActivity;
    private View mSavePasswordContainer;
    private CheckBox mSavePassword;
    private View mAutoSignInContainer;
    private CheckBox mAutoSignIn;
    private View mInvisibleSignInContainer;
    private CheckBox mInvisibleSignIn;
    /**
     * When true, checking save-password or auto sign-in asks the activity to show one of dialogs
     * 29, 30 or 31.
     */
    private boolean mShowMsnAlerts;

    /**
     * Constructs the helper that takes care of the login settings.
     */
    public ImLoginSettingsHelper(Z7AppBaseActivity activity, boolean showMsnAlerts, FeatureVerifier verifier) {
        // Defaults come from the MSN flag: with showMsnAlerts false, save-password and auto
        // sign-in both start checked; with it true, both start cleared. Invisible sign-in always
        // starts cleared.
        this(activity, showMsnAlerts, 
                !showMsnAlerts, // saved password
                !showMsnAlerts, // auto-login
                false, verifier); // invisible sign in
    }
    
    public ImLoginSettingsHelper(Z7AppBaseActivity activity, boolean showMsnAlerts,
            boolean defaultSavePassword, boolean defaultAutoLogin, boolean defaultInvisibleSignIn, FeatureVerifier verifier) {
        mActivity = activity;
        mShowMsnAlerts = showMsnAlerts;

        // Any of these lookups may return null when the layout lacks that row, which is why the
        // setup steps below check each view first.
        mSavePasswordContainer = activity.findViewById(R.id.save_password_container);
        mAutoSignInContainer = activity.findViewById(R.id.auto_signin_container);
        mSavePassword = (CheckBox) activity.findViewById(R.id.save_password);
        mAutoSignIn = (CheckBox) activity.findViewById(R.id.auto_signin);
        mInvisibleSignInContainer = activity.findViewById(R.id.signin_invisible_container);
        mInvisibleSignIn = (CheckBox) activity.findViewById(R.id.signin_invisible);

        if (mSavePasswordContainer != null) {
            mSavePasswordContainer.setOnClickListener(this);
            mSavePasswordContainer.setOnTouchListener(this);
            mSavePasswordContainer.setOnFocusChangeListener(this);
        }
        if (mSavePassword != null) {
            // Each default is applied before the listener is attached, so setting it neither
            // triggers the save-password/auto sign-in coupling nor shows a dialog; auto sign-in
            // true with save-password false is kept as given.
            mSavePassword.setChecked(defaultSavePassword);
            mSavePassword.setOnCheckedChangeListener(this);
            // A direct tap on the box toggles it by itself; onClick only acts on container ids, so
            // this registration adds no second toggle.
            mSavePassword.setOnClickListener(this);
        }
        if (mAutoSignInContainer != null) {
            mAutoSignInContainer.setOnClickListener(this);
            mAutoSignInContainer.setOnTouchListener(this);
            mAutoSignInContainer.setOnFocusChangeListener(this);
        }
        if (mAutoSignIn != null) {
            mAutoSignIn.setChecked(defaultAutoLogin);
            mAutoSignIn.setOnCheckedChangeListener(this);
            mAutoSignIn.setOnClickListener(this);
        }
        if (mInvisibleSignInContainer != null) {
            mInvisibleSignInContainer.setOnClickListener(this);
            mInvisibleSignInContainer.setOnTouchListener(this);
            mInvisibleSignInContainer.setOnFocusChangeListener(this);
        }        
        // The invisible row keeps the layout's own visibility unless the verifier reports the
        // invisible-sign-in feature; only then are its default and listeners applied.
        if (mInvisibleSignIn != null && verifier.isFeatureSupported("invisible-sign-in")) {
            activity.findViewById(R.id.signin_invisible_text).setVisibility(View.VISIBLE);
            mInvisibleSignInContainer.setVisibility(View.VISIBLE);
            
            mInvisibleSignIn.setVisibility(View.VISIBLE);            
            mInvisibleSignIn.setChecked(defaultInvisibleSignIn);
            mInvisibleSignIn.setOnCheckedChangeListener(this);
            mInvisibleSignIn.setOnClickListener(this);
        }
    }

    /** Returns true if user opted to save password */
    public boolean isSavePasswordEnabled() {
        return ((mSavePassword != null) ? mSavePassword.isChecked() : false);
    }

    /** Returns true if user opted to sign in automatically */
    public boolean isAutoSignInEnabled() {
        return ((mAutoSignIn != null) ? mAutoSignIn.isChecked() : false);
    }
    
    /** Returns true if user opted to sign in invisible */    
    public boolean isInvisibleSignInEnabled() {
        return ((mInvisibleSignIn != null) ? mInvisibleSignIn.isChecked() : false); 
    }    

    // implementation of OnClickListener

    public void onClick(View v) {
        // A tap anywhere on a row toggles its box, and the toggle goes through onCheckedChanged,
        // so the coupling rules and dialogs apply as for a tap on the box itself.
        switch (v.getId()) {
            case R.id.save_password_container :
                mSavePassword.toggle();
                break;
            case R.id.auto_signin_container :
                mAutoSignIn.toggle();
                break;
            case R.id.signin_invisible_container :
                mInvisibleSignIn.toggle();
                break;
        }
    }

    // Implementation of OnCheckedChangeListener

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean savePasswordWasPreviouslyChecked;
        
        // Only save-password and auto sign-in are coupled; changing invisible sign-in, or clearing
        // auto sign-in, causes nothing further here.
        if (buttonView == mSavePassword) {
            if (isChecked) {
                if (mShowMsnAlerts) {
                    mActivity.showDialog(29);
                }
            } else {
                // Unchecking savePassword also unchecks autoLogin
                setCheckBoxStateSilently(mAutoSignIn, false);
            }
        } else if (buttonView == mAutoSignIn) {
            // Checking autoLogin also checks savePassword
            if (isChecked) {
                // Forcing save-password on with its listener detached avoids re-entering this
                // method. The returned prior state picks the dialog: already on gives 30, off
                // gives 31.
                savePasswordWasPreviouslyChecked = setCheckBoxStateSilently(mSavePassword, true);
                
                if (mShowMsnAlerts) {
                    if (savePasswordWasPreviouslyChecked) {
                        mActivity.showDialog(30);
                    } else {
                        mActivity.showDialog(31);
                    }
                }    
            }
        } 
    }

    // implementation of OnFocusChangeListener

    public void onFocusChange(View v, boolean hasFocus) {
        // A focused row's label uses color2 and an unfocused one color1; views other than the
        // three containers have no label and are ignored.
        TextView tv = findTextInContainer(v);
        if (tv != null) {
            tv.setTextColor(hasFocus ? mActivity.getResources().getColor(R.color.color2) : mActivity
                    .getResources().getColor(R.color.color1));
        }
    }

    // implementation of OnTouchListener

    public boolean onTouch(View v, MotionEvent event) {
        TextView text = findTextInContainer(v);
        if (text != null) {
            // Imitate focus change behavior
            int action = event.getAction();
            // Starts at color1, which is kept for up, cancel and any other action not listed, so
            // lifting the finger restores the unfocused color.
            int textColor = mActivity.getResources().getColor(R.color.color1);

            switch (action) {
                case MotionEvent.ACTION_DOWN :
                    textColor = mActivity.getResources().getColor(R.color.color2);
                    break;
                case MotionEvent.ACTION_MOVE :
                    int pointerIndex = event.getPointerCount() - 1;
                    float currentX = event.getX(event.getPointerId(pointerIndex));
                    float currentY = event.getY(event.getPointerId(pointerIndex));
                    // The pressed color holds while the touch stays within DISPERSION_WIDTH pixels
                    // of the view's bounds, bounds excluded. For a 200 by 60 view, x must lie in
                    // (-25, 225) and y in (-25, 85); at x = 230 the label reverts to color1.
                    if (currentX > -DISPERSION_WIDTH && currentX < v.getMeasuredWidth() + DISPERSION_WIDTH
                            && currentY > -DISPERSION_WIDTH && currentY < v.getMeasuredHeight() + DISPERSION_WIDTH) {
                        textColor = mActivity.getResources().getColor(R.color.color2);
                    } else {
                        textColor = mActivity.getResources().getColor(R.color.color1);
                    }
                    break;
            }
            text.setTextColor(textColor);
        }
        // Returning false leaves the event unconsumed, so the view's normal press handling and the
        // click that reaches onClick still happen.
        return false;
    }

    /*
     * private methods
     */
    private TextView findTextInContainer(View container) {
        TextView text = null;
        if (container == mSavePasswordContainer) {
            text = (TextView) container.findViewById(R.id.save_password_text);
        } else if (container == mAutoSignInContainer) {
            text = (TextView) container.findViewById(R.id.auto_signin_text);
        } else if (container == mInvisibleSignInContainer) {
            text = (TextView) container.findViewById(R.id.signin_invisible_text);
        }
        return text;
    }

    /**
     * Sets cb without notifying onCheckedChanged and returns its state from before the call; a
     * null box is left alone and yields false. Example: forcing save-password on when it was off
     * checks it and returns false; when it was already on, it is untouched and true is returned.
     */
    private boolean setCheckBoxStateSilently(CheckBox cb, boolean newValue) {
        boolean oldValue = false;
        
        if (cb != null) {
            oldValue = cb.isChecked();
            if (newValue != oldValue) {
                // Detaching the listener keeps this change from re-running the coupling rules or
                // showing dialogs; it is reattached right after.
                cb.setOnCheckedChangeListener(null);

                cb.setChecked(newValue);

                cb.setOnCheckedChangeListener(this);
            }
        }

        // Return the old value -- the state before this method was called
        return oldValue;
    }    
}
