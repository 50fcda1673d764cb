package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * A dialog preference whose dialog is a {@link CustomAlertDialog}. Reads the android dialogTitle,
 * dialogMessage, dialogIcon, positiveButtonText, negativeButtonText and dialogLayout attributes.
 */
public abstract class CustomDialogPreference extends Preference implements
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private static final int[] DIALOG_ATTRS = {android.R.attr.dialogTitle, android.R.attr.dialogMessage,
            android.R.attr.dialogIcon, android.R.attr.positiveButtonText,
            android.R.attr.negativeButtonText, android.R.attr.dialogLayout};

    private CharSequence mDialogTitle;
    private CharSequence mDialogMessage;
    private Drawable mDialogIcon;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private int mDialogLayoutResId;

    private CustomAlertDialog.Builder mBuilder;
    private Dialog mDialog;

    /** The button that closed the dialog; negative unless the positive button was clicked. */
    protected int mWhichButtonClicked;

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, DIALOG_ATTRS);
        mDialogTitle = a.getString(0);
        if (mDialogTitle == null) {
            mDialogTitle = getTitle();
        }
        mDialogMessage = a.getString(1);
        mDialogIcon = a.getDrawable(2);
        mPositiveButtonText = a.getString(3);
        mNegativeButtonText = a.getString(4);
        mDialogLayoutResId = a.getResourceId(5, 0);
        a.recycle();
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public CharSequence getDialogTitle() {
        return mDialogTitle;
    }

    public void setDialogTitle(CharSequence dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public CharSequence getDialogMessage() {
        return mDialogMessage;
    }

    /** The builder of the dialog last shown, or null before the first. */
    protected CustomAlertDialog.Builder getCustomAlertDialgBuilder() {
        return mBuilder;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /** Hook to set buttons, items or views on the builder before the dialog is created. */
    protected void onPrepareDialogBuilder(CustomAlertDialog.Builder builder) {
    }

    @Override
    protected void onClick() {
        if (mDialog == null || !mDialog.isShowing()) {
            showDialog(null);
        }
    }

    protected void showDialog(Bundle state) {
        Context context = getContext();
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        mBuilder = new CustomAlertDialog.Builder(context).setTitle(mDialogTitle).setIcon(mDialogIcon)
                .setPositiveButton(mPositiveButtonText, this).setNegativeButton(mNegativeButtonText, this);
        View contentView = onCreateDialogView();
        onBindDialogView(contentView);
        if (contentView != null) {
            mBuilder.setView(contentView);
        } else {
            mBuilder.setMessage(mDialogMessage);
        }
        onPrepareDialogBuilder(mBuilder);

        final Dialog dialog = mDialog = mBuilder.create();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        if (needInputMethod()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /** Whether the dialog asks for the soft keyboard when shown. */
    protected boolean needInputMethod() {
        return false;
    }

    /** Inflates the android:dialogLayout view, or returns null if there is none. */
    protected View onCreateDialogView() {
        if (mDialogLayoutResId == 0) {
            return null;
        }
        return LayoutInflater.from(getContext()).inflate(mDialogLayoutResId, null);
    }

    /** Binds data to the dialog's content view; the view is null without a dialog layout. */
    protected void onBindDialogView(View view) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mDialog = null;
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    /** Called when the dialog is dismissed; positiveResult tells whether it was confirmed. */
    protected void onDialogClosed(boolean positiveResult) {
    }
}
