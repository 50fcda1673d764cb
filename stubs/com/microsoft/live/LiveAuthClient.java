// Stands in for the Live SDK's LiveAuthClient (not served here): signs in locally; its dialog takes the user's address.
package com.microsoft.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

public class LiveAuthClient {

    private String mRefreshToken;
    private LiveConnectSession mSession;

    public LiveAuthClient(Context context, String clientId) {
    }

    /** Seeds the refresh token that refresh() renews. */
    public void initialize(Iterable<String> scopes, LiveAuthListener listener, String refreshToken, Object userState) {
        mRefreshToken = refreshToken;
    }

    /** Renews the session from the seeded refresh token; false when it is not one this service issued. */
    public boolean refresh() {
        LiveConnectSession session = LiveConnectSession.fromRefreshToken(mRefreshToken);
        if (session != null) {
            mSession = session;
            mRefreshToken = session.getRefreshToken();
        }
        return session != null;
    }

    public LiveConnectSession getSession() {
        return mSession;
    }

    public void logout(LiveAuthListener listener) {
        mSession = null;
        mRefreshToken = null;
        if (listener != null) {
            listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
        }
    }

    /** Shows and returns the sign-in dialog; the listener hears the outcome. */
    public Dialog login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
        final EditText address = new EditText(activity);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        address.setHint("someone@example.com");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(address)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String user = address.getText().toString().trim();
                        int at = user.indexOf('@');
                        if (at <= 0 || at == user.length() - 1 || user.indexOf(':') >= 0) {
                            listener.onAuthError(new LiveAuthException("invalid_request",
                                    "The address " + user + " is not valid."), null);
                            return;
                        }
                        mSession = new LiveConnectSession(user);
                        mRefreshToken = mSession.getRefreshToken();
                        listener.onAuthProgressUpdate(new LiveAuthProgressUpdate(
                                LiveAuthProgressUpdate.PROGRESS_CODE_END_URI_PAGE, ""));
                        listener.onAuthComplete(LiveStatus.CONNECTED, mSession, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.onAuthError(new LiveAuthException("err_cancelled",
                                "The user cancelled the login operation."), null);
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
