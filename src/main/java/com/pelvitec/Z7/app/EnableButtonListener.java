package com.pelvitec.Z7.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps a button enabled only while every watched text field is non-empty.
 */
public class EnableButtonListener implements TextWatcher {

    private final View mButton;
    private final TextView[] mFields;

    private EnableButtonListener(View button, TextView[] fields) {
        mButton = button;
        mFields = fields;
    }

    public static void setListener(View button, TextView[] fields) {
        EnableButtonListener listener = new EnableButtonListener(button, fields);
        for (TextView field : fields) {
            field.addTextChangedListener(listener);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean enabled = true;
        for (TextView field : mFields) {
            enabled &= field.getText().length() > 0;
        }
        mButton.setEnabled(enabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
