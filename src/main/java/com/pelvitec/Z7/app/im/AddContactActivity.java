package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ServiceCallback;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * Asks for a buddy's address and sends the friend request through the IM service of the account
 * in the "accountId" extra; "from" is the account's own user name.
 */
public class AddContactActivity extends Z7AppBaseActivity {
    public static final String TAG = "AddContactActivity";
    private static final int DIALOG_ADD_CONTACT = 1001;

    private int mAccountId;
    private String mFrom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountId = getIntent().getIntExtra("accountId", 0);
        mFrom = getIntent().getStringExtra("from");
        showDialog(DIALOG_ADD_CONTACT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_ADD_CONTACT) {
            return super.onCreateDialog(id);
        }
        final EditText address = new EditText(this);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        address.setSingleLine();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.im_contacts_invite_contact)
                .setView(address)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        String buddy = address.getText().toString().trim();
                        if (TextUtils.isEmpty(buddy)) {
                            finish();
                            return;
                        }
                        Z7Logger.d(TAG, "Inviting '" + buddy + "' to the contacts of " + mFrom);
                        mApi.getInstantMessagingService(mAccountId).getBuddy(buddy)
                                .invite(new ServiceCallback<Void>() {
                                    @Override
                                    public void onComplete(Void result) {
                                        finish();
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        return dialog;
    }
}
