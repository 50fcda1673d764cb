/*
 * A translucent, untitled dialog fragment that shows a message with optional grant and cancel
 * buttons and reports the user's choice to the hosting activity through DismissListener. Text can
 * be given as resource ids or as strings. Ids are resolved to strings in onCreate and then
 * cleared, so after that only the string fields count, and they are what onSaveInstanceState
 * writes. A null button text hides that button. The cancel button and a cancel of the dialog
 * itself both end in onDialogCancel.
 */
package com.pelvitec.Z7.app.provisioning.eas;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.widget.MyCustomFontButton;
import com.pelvitec.Z7.app.widget.MyCustomFontTextView;

public class OutlookLogoDialog extends DialogFragment
{
    /**
     * Must be implemented by the activity the fragment attaches to, because onAttach casts the
     * activity to this type.
     */
    public interface DismissListener {
        void onDialogCancel();
        void onDialogGrant();
    }

    /**
     * Set only in onAttach and null before that, which is why every callback checks it.
     */
    private DismissListener mListener;
    private String mMessage;
    private String mGrantButtonText;
    private String mCancelButtonText;
    /**
     * A non-zero id overrides the matching string field. onCreate replaces it with the resolved
     * string and sets it back to 0, and 0 means no id.
     */
    private int mMessageId;
    private int mGrantButtonTextId;
    private int mCancelButtonTextId;

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_GRANT_TEXT = "grant_text";
    private static final String KEY_CANCEL_TEXT = "cancel_text";

    /**
     * The framework uses this constructor when it re-creates the fragment. In that case the text
     * comes only from the saved bundle.
     */
    public OutlookLogoDialog()
    {
    }

    /**
     * Only the ids are stored here. getResources needs an attached fragment, so onCreate resolves
     * them.
     */
    public OutlookLogoDialog(int messageId, int grantButtonTextId, int cancelButtonTextId)
    {
        mMessageId = messageId;
        mGrantButtonTextId = grantButtonTextId;
        mCancelButtonTextId = cancelButtonTextId;
    }

    public OutlookLogoDialog(String message, String grantButtonText, String cancelButtonText)
    {
        mMessage = message;
        mGrantButtonText = grantButtonText;
        mCancelButtonText = cancelButtonText;
    }

    public void setMessage(String message)
    {
        // Clearing the id keeps onCreate from overwriting this string with a resource lookup.
        mMessageId = 0;
        mMessage = message;
    }

    public void setGrantText(String grantButtonText)
    {
        mGrantButtonTextId = 0;
        mGrantButtonText = grantButtonText;
    }

    public void setCancelText(String cancelButtonText)
    {
        mCancelButtonTextId = 0;
        mCancelButtonText = cancelButtonText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A re-created fragment has zero ids, so the restored strings stand. On first creation, a
        // non-zero id below replaces its string.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_MESSAGE);
            mGrantButtonText = savedInstanceState.getString(KEY_GRANT_TEXT);
            mCancelButtonText = savedInstanceState.getString(KEY_CANCEL_TEXT);
        }
        if (mMessageId != 0) {
            mMessage = getResources().getString(mMessageId);
            mMessageId = 0;
        }
        if (mGrantButtonTextId != 0) {
            mGrantButtonText = getResources().getString(mGrantButtonTextId);
            mGrantButtonTextId = 0;
        }
        if (mCancelButtonTextId != 0) {
            mCancelButtonText = getResources().getString(mCancelButtonTextId);
            mCancelButtonTextId = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_MESSAGE, mMessage);
        outState.putString(KEY_GRANT_TEXT, mGrantButtonText);
        outState.putString(KEY_CANCEL_TEXT, mCancelButtonText);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.email_outlook_logo_dialog, container, false);

        MyCustomFontTextView message = (MyCustomFontTextView)view.findViewById(R.id.logo_dialog_message);
        message.setText(mMessage);

        MyCustomFontButton button = (MyCustomFontButton)view.findViewById(R.id.button_grant);
        // A null text hides the button instead of showing an empty one. For example, passing null
        // as cancelButtonText leaves only the grant button.
        if (mGrantButtonText == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(mGrantButtonText);
            button.setOnClickListener(new OnGrantClickListener());
        }

        button = (MyCustomFontButton)view.findViewById(R.id.button_cancel);
        if (mCancelButtonText == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(mCancelButtonText);
            button.setOnClickListener(new OnCancelClickListener());
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mListener = (DismissListener)activity;

        } catch (ClassCastException e) {
            // Rethrows with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString() + " must implement DismissListener!");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling the dialog, for example with back, is reported the same way as the cancel
        // button.
        if (mListener != null)
            mListener.onDialogCancel();
    }

    private class OnGrantClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (mListener != null)
                mListener.onDialogGrant();
        }
    }

    private class OnCancelClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (mListener != null)
                mListener.onDialogCancel();
        }
    }

}
