/*
 * Lays out the Cc address row: its constructor inflates the Cc layout into this view and binds the
 * inherited hint, input and more-contacts button. Two focus listeners keep the button visible only
 * while the input or the button is focused. A touch on the hint sends focus and the soft keyboard
 * to the input.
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

public class CustomEmailRecipientCcField extends CustomEmailBaseRecipientField {
    public CustomEmailRecipientCcField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater l = LayoutInflater.from(context);
        // Inflated children are attached to this view, so findViewById on this finds the Cc ids.
        l.inflate(R.layout.custom_recipient_cc_field, this, true);

        hintTextView = (TextView) this.findViewById(R.id.cc_hint_txt);
        recipientInputView = (MyMultiAutoCompleteTextView) this
                .findViewById(R.id.cc_input_txt);
        moreContactButton = (ImageButton) this
                .findViewById(R.id.cc_plus_flag_icon);

        final InputMethodManager inputMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        recipientInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (recipientInputView.hasFocus()) {
                    moreContactButton.setVisibility(View.VISIBLE);
                } else {
                    // When the input loses focus, the button's own focus state decides its
                    // visibility, keeping it on screen if focus just moved to it.
                    if (moreContactButton.isFocused()) {
                        moreContactButton.setVisibility(View.VISIBLE);
                    } else {
                        moreContactButton.setVisibility(View.GONE);
                    }
                }
            }
        });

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
                // Only ACTION_DOWN is consumed; every other action returns false and falls through
                // to the label's default touch handling.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    recipientInputView.requestFocus();
                    // SHOW_IMPLICIT marks the keyboard request as implicit rather than forced by
                    // the user.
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
