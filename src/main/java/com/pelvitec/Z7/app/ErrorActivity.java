package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Set;

/**
 * Displays dialog that shows the information about an error depending
 * on passed parameters.
 */
public class ErrorActivity extends Z7AppBaseActivity implements DialogInterface.OnDismissListener {
    /** constants */
    public static final String TAG = "ErrorActivity";

    /** extra names used to retrieve data from the intent */
    public static final String EXTRA_DIALOG_TYPE = "EXTRA_DIALOG_TYPE"; // Integer
    public static final String EXTRA_IS_APP_LOCKABLE = "EXTRA_IS_APP_LOCKABLE"; //boolean

    /** internal members */
    private Bundle mData;
    private int mId; //dialog's id
    private ResourceHelper mResourceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isAppLockable = getIntent().getBooleanExtra(EXTRA_IS_APP_LOCKABLE, false);

        mData = getIntent().getExtras();
        // With no extras nothing is shown and finish is not called here.
        if (mData == null) {
            Z7Logger.e(TAG, "Bundle contains no data.");
        } else {
            // Log content of bundle.
            Set<String> keys = mData.keySet();
            for (String key : keys) {
                Z7Logger.v(TAG, "ErrorBundle: key="
                          + key + ", value=" + mData.get(key));
            }

            // Get dialog type
            int id = 1; //default dialog type
            // Without EXTRA_DIALOG_TYPE the provisioning dialog, type 1, is shown.
            if (mData.containsKey(EXTRA_DIALOG_TYPE)) {
                id = mData.getInt(EXTRA_DIALOG_TYPE);
            }
            // Kept so onDismiss removes the same managed dialog id it was shown under.
            mId = id;

            mResourceHelper = new ResourceHelper(getResources());

            //showDialog(int) will trigger onCreateDialog(int)
            showDialog(id);
         }
     }

    /** This screen's own dialogs, not the base class's bundle-built error dialog (showDialog(id) passes no bundle). */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alert = null;
        //Generic Dialog
        String title = null;
        String text = null;
        int iconId = android.R.drawable.ic_dialog_alert; //default icon

        switch (id) {
        case 1: //PROVISION_DIALOG:
            // An "err_code" entry takes precedence over "subject" and "message"; it must be an
            // Integer for the cast to succeed.
            Object errObj = mData.get("err_code");
            if (errObj != null) {
                int err_code = ((Integer) errObj).intValue();
                String isp = mData.getString("isp");
               // Get error text depending on error code.
                title = mResourceHelper.getErrorTitle(err_code);
                // A non-empty "isp" is passed into the error text; otherwise the plain text for
                // the code is used.
                if (isp != null && isp.length() > 0) {
                   text = mResourceHelper.getErrorText(err_code, null, isp);
                } else {
                   text = mResourceHelper.getErrorText(err_code);
                }
             } else {
                 //get data from extra instead of error code
                 title = mData.getString("subject");
                 text = mData.getString("message");
            }

            // A missing or empty title or text falls back to the generic error strings, so this
            // dialog is never blank.
            if ( (title == null) || (title.length() == 0)) {
                title = getString(R.string.general_error_text);
            }

            if ( (text == null) || (text.length() == 0)) {
                text = getString(R.string.general_unknown_error_msg_text);
            }
            alert = getDialog(iconId, title, text);

            break;
        case 36: //INFORMATIONAL_DIALOG:
            title = mData.getString("subject");
            // Only a null subject is replaced, by a single space; an empty subject is kept, and
            // the message may stay null.
            if (title == null) {
                title = " ";
            }
            text = mData.getString("message");
            iconId = android.R.drawable.ic_dialog_info;
            alert = getDialog(iconId, title, text);
            break;
        // Unknown types return null, so showDialog shows nothing and nothing here finishes the
        // activity.
        default:
            //unknown dialog
            break;
        }
        return alert;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Removing the managed dialog stops it from being restored later; the activity finishes on
        // every dismissal, whether by OK or by cancel.
        removeDialog( mId );
        Z7Logger.i(TAG, "onDismiss: finishing error activity");
        finish();

    }

    /** build dialog
     *@param iconId icon resource id
     *@param title dialog title
     *@param text dialog message
     */
     private Dialog getDialog(int iconId, String title, String text) {
        // Show error or warning
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.prov_error, null);
        TextView textTextView = (TextView) view.findViewById(R.id.text);
        textTextView.setText(text);

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this).
                                        setIcon(iconId).
                                        setTitle(title).
                                        setView(view).setCancelable(true);

        builder.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Z7Logger.i(TAG, "onClick: finishing error activity");
                            // Dismissing leads to onDismiss, which finishes the activity.
                            dialog.dismiss();
                        }
                    });
        final CustomAlertDialog alert = builder.create();
        alert.setOnDismissListener(this);
        return alert;

    }
}
