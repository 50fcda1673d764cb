/*
 * Sets up the To address row the same way as the Cc and Bcc rows, but with the To layout and ids.
 * The more-contacts button's visibility follows focus: shown while the input or the button is
 * focused, gone otherwise. A touch-down on the hint label focuses the input and requests the soft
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

public class CustomEmailRecipientToField extends CustomEmailBaseRecipientField {
    public CustomEmailRecipientToField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater l = LayoutInflater.from(context);
        l.inflate(R.layout.custom_recipient_to_field, this, true);
        hintTextView = (TextView) this.findViewById(R.id.to_hint_txt);
        // This cast assumes the To layout declares a MyMultiAutoCompleteTextView; any other view
        // type fails here with a ClassCastException.
        recipientInputView = (MyMultiAutoCompleteTextView) this
                .findViewById(R.id.to_input_txt);
        // For showing 'more contcts' dialog
        moreContactButton = (ImageButton) this
                .findViewById(R.id.to_plus_flag_icon);

        final InputMethodManager inputMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        recipientInputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Reads focus from the views rather than from the hasFocus argument; the else
                // branch keeps the button visible if focus has just passed to it.
                if (recipientInputView.hasFocus()) {
                    moreContactButton.setVisibility(View.VISIBLE);
                } else {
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
                // Losing focus always hides the button, including when focus returns to the input,
                // whose listener then shows it again.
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
                // Reached only after a touch-down, which claims that event; every other action has
                // already returned false above.
                return true;
            }
        });
    }
}
