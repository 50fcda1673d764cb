package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.app.widget.ProgressAnimation;

/**
 * AlertDialog built by its own Builder, which adds buttons that leave the dialog open when
 * clicked and an optional progress animation next to the title.
 */
public class CustomAlertDialog extends AlertDialog {

    private final boolean[] mKeepOpen = new boolean[3];
    private final DialogInterface.OnClickListener[] mListeners = new DialogInterface.OnClickListener[3];

    protected CustomAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog's own button handling always dismisses; buttons kept open get a direct handler.
        for (int i = 0; i < 3; i++) {
            final int which = -1 - i;
            Button button = getButton(which);
            if (mKeepOpen[i] && button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListeners[-1 - which] != null) {
                            mListeners[-1 - which].onClick(CustomAlertDialog.this, which);
                        }
                    }
                });
            }
        }
    }

    private void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, boolean dismiss) {
        setButton(which, text, listener);
        mKeepOpen[-1 - which] = !dismiss;
        mListeners[-1 - which] = listener;
    }

    public static class Builder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mCustomTitle;
        private View mView;
        private int mIconId;
        private Drawable mIcon;
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private final CharSequence[] mButtonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
        private final boolean[] mButtonDismiss = {true, true, true};
        private boolean mHasProgressAnimation;
        private ProgressAnimation mProgressAnimation;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mCustomTitle = customTitleView;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setIcon(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            mIcon = icon;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        private Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener, boolean dismiss) {
            mButtonTexts[-1 - which] = text;
            mButtonListeners[-1 - which] = listener;
            mButtonDismiss[-1 - which] = dismiss;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, mContext.getText(textId), listener, true);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_POSITIVE, text, listener, true);
        }

        /**
         * @param dismiss false leaves the dialog open after the click; the listener dismisses it
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener, boolean dismiss) {
            return setButton(BUTTON_POSITIVE, mContext.getText(textId), listener, dismiss);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, mContext.getText(textId), listener, true);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, text, listener, true);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, mContext.getText(textId), listener, true);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, text, listener, true);
        }

        /**
         * Shows a progress animation beside the title until {@link #stopProgressAnimation()}.
         */
        public Builder setHasProgressAnimation(boolean hasProgressAnimation) {
            mHasProgressAnimation = hasProgressAnimation;
            return this;
        }

        public void stopProgressAnimation() {
            if (mProgressAnimation != null) {
                mProgressAnimation.stopSyncAnimation();
                mProgressAnimation.setVisibility(View.GONE);
            }
        }

        public CustomAlertDialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
            View customTitle = mCustomTitle;
            mProgressAnimation = null;
            if (mHasProgressAnimation && customTitle == null) {
                LinearLayout titleBar = new LinearLayout(mContext);
                titleBar.setGravity(Gravity.CENTER_VERTICAL);
                int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
                titleBar.setPadding(pad, pad, pad, pad);
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTextAppearance(mContext, android.R.style.TextAppearance_Large);
                titleBar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                mProgressAnimation = new ProgressAnimation(mContext);
                titleBar.addView(mProgressAnimation);
                customTitle = titleBar;
            }
            if (customTitle != null) {
                dialog.setCustomTitle(customTitle);
            } else {
                dialog.setTitle(mTitle);
            }
            if (mIcon != null) {
                dialog.setIcon(mIcon);
            } else if (mIconId != 0) {
                dialog.setIcon(mIconId);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            for (int i = 0; i < 3; i++) {
                if (mButtonTexts[i] != null) {
                    dialog.setButton(-1 - i, mButtonTexts[i], mButtonListeners[i], mButtonDismiss[i]);
                }
            }
            dialog.setCancelable(mCancelable);
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            if (mProgressAnimation != null) {
                final ProgressAnimation animation = mProgressAnimation;
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        animation.startSyncAnimation();
                    }
                });
            }
            return dialog;
        }

        public CustomAlertDialog show() {
            CustomAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
