package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;

import java.util.Date;

/**
 * One row of a chat history (layout im_new_message_item): the message text, its time and, in
 * selection mode, a check box.
 */
public class MessageView extends LinearLayout {

    private TextView mMessage;
    private TextView mTimestamp;
    private CheckBox mSelection;

    public MessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMessage = (TextView) findViewById(R.id.message);
        mTimestamp = (TextView) findViewById(R.id.timestamp);
        mSelection = (CheckBox) findViewById(R.id.checkbox);
    }

    public void bindIncomingMessage(String contact, String body, Date date, Markup markup,
            boolean scrolling) {
        // The sender is named only where several people write in one history.
        String text = contact != null ? contact + ": " + body : body;
        bind(Gravity.LEFT, scrolling ? text : markup.markup(text), date);
    }

    public void bindOutgoingMessage(String body, Date date, Markup markup, boolean scrolling) {
        bind(Gravity.RIGHT, scrolling ? body : markup.markup(body), date);
    }

    public void bindErrorMessage(int errCode) {
        bind(Gravity.RIGHT, getContext().getString(R.string.im_chat_sending_failed_message), null);
    }

    /** System rows carry the contact's new presence code as their type. */
    public void bindPresenceMessage(String contact, int type, boolean scrolling) {
        bind(Gravity.CENTER_HORIZONTAL, contact + ": "
                + getContext().getString(IMUtils.getPresenceTextResource(type)), null);
    }

    public void bindSelection(boolean checked) {
        mSelection.setVisibility(View.VISIBLE);
        mSelection.setChecked(checked);
    }

    public URLSpan[] getMessageLinks() {
        return mMessage.getUrls();
    }

    private void bind(int gravity, CharSequence text, Date date) {
        setGravity(gravity);
        mMessage.setText(text);
        mSelection.setVisibility(View.GONE);
        if (date != null) {
            mTimestamp.setText(DateFormat.getTimeFormat(getContext()).format(date));
            mTimestamp.setVisibility(View.VISIBLE);
        } else {
            mTimestamp.setVisibility(View.GONE);
        }
    }
}
