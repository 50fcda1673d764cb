/*
 * Builds the subject row of the compose screen: the constructor inflates its layout into this
 * LinearLayout and binds the hint label, subject edit box and priority icon. The label and the
 * icon share one touch listener, and a touch-down on either focuses the subject box and requests
 * the soft keyboard. Unlike the recipient rows, the one-argument constructor also inflates, since
 * it delegates to this one.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;

public class CustomEmailSubjectField extends LinearLayout {
    public TextView hintTextView;
    public EditText subjectEditTextView;
    public ImageView priorityImageView;

    public TextView getHintTextView() {
        return hintTextView;
    }

    public EditText getSubjectEditTextView() {
        return subjectEditTextView;
    }

    public ImageView getPriorityImageView() {
        return priorityImageView;
    }

    public void setHintText(String text) {
        hintTextView.setText(text);
    }

    public CustomEmailSubjectField(Context context) {
        this(context, null);
    }

    public CustomEmailSubjectField(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater l = LayoutInflater.from(context);
        // Attaching to this view is what lets the findViewById calls below resolve the subject
        // ids.
        l.inflate(R.layout.custom_subject_field, this, true);

        hintTextView = (TextView) this.findViewById(R.id.subject_hint_txt);
        subjectEditTextView = (EditText) this.findViewById(R.id.subject_input_txt);
        priorityImageView = (ImageView) this.findViewById(R.id.priority_icon);

        final InputMethodManager inputMgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        OnTouchListener myOnTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    subjectEditTextView.requestFocus();
                    inputMgr.showSoftInput(
                            subjectEditTextView,
                            InputMethodManager.SHOW_IMPLICIT);
                    break;
                }
                default:
                    // Non-down actions return false so they reach each view's default touch
                    // handling; only the touch-down is consumed.
                    return false;
                }
                return true;
            }
        };

        hintTextView.setOnTouchListener(myOnTouchListener);
        priorityImageView.setOnTouchListener(myOnTouchListener);
    }
}
