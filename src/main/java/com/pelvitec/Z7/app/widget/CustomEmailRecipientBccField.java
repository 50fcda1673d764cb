/*
 * Builds the Bcc address row by inflating its layout into itself and filling the inherited hint,
 * input and button fields. The more-contacts button is shown while the input or the button holds
 * focus and hidden otherwise. Touching the hint moves focus to the input and requests the soft
 * keyboard.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvitec.Z7.R;

public class CustomEmailRecipientBccField extends CustomEmailBaseRecipientField {
    public CustomEmailRecipientBccField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater l = LayoutInflater.from(context);
        // attachToRoot true makes the inflated views children of this layout, which is what lets
        // the lookups below find them.
        l.inflate(R.layout.custom_recipient_bcc_field, this, true);

        hintTextView = (TextView) this.findViewById(R.id.bcc_hint_txt);
        // The layout's input must be a MyMultiAutoCompleteTextView, or this cast throws during
        // construction.
        recipientInputView = (MyMultiAutoCompleteTextView) this
                .findViewById(R.id.bcc_input_txt);
        moreContactButton = (ImageButton) this
                .findViewById(R.id.bcc_plus_flag_icon);

        final InputMethodManager inputMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        recipientInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (recipientInputView.hasFocus()) {
                    moreContactButton.setVisibility(View.VISIBLE);
                } else {
                    // When the input loses focus, the button stays visible only if focus is now on
                    // the button itself, so focus can move onto it without it vanishing.
                    if (moreContactButton.isFocused()) {
                        moreContactButton.setVisibility(View.VISIBLE);
                    } else {
                        moreContactButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The button hides on any focus loss, even when focus goes back to the input; the input's
        // listener then shows it again.
        moreContactButton.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (moreContactButton.hasFocus()) {
                    moreContactButton.setVisibility(View.VISIBLE);
                } else {
                    moreContactButton.setVisibility(View.GONE);
                }
            }
        });

        hintTextView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    recipientInputView.requestFocus();
                    inputMgr.showSoftInput(recipientInputView,
                            InputMethodManager.SHOW_IMPLICIT);
                    break;
                }
                default:
                    return false;
                }
                return true;
            }
        });
    }

}
