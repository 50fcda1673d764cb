/*
 * Holds the three child views shared by the To, Cc and Bcc recipient rows: a hint label, a
 * multi-address input and a more-contacts button. The base constructors inflate nothing and leave
 * these fields null. Subclasses inflate their own layout and assign them, so setHintText and the
 * getters work only after that.
 */
package com.pelvitec.Z7.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

public class CustomEmailBaseRecipientField extends LinearLayout {
    public TextView hintTextView;
    public MultiAutoCompleteTextView recipientInputView;
    public ImageButton moreContactButton; // For showing 'more contcts' dialog

    public TextView getHintTextView() {
        return hintTextView;
    }

    public MultiAutoCompleteTextView getRecipientInputView() {
        return recipientInputView;
    }

    public ImageButton getMoreContactButton() {
        return moreContactButton;
    }

    public CustomEmailBaseRecipientField(Context context) {
        this(context, null);
    }

    public CustomEmailBaseRecipientField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHintText(String text) {
        hintTextView.setText(text);
    }
}
