package com.pelvitec.Z7.app.im;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;

/**
 * Hosts a ChatView for com.selnorel.Z7.ACTION_IM_CHAT: the chat with the contact in the "chatId"
 * extra or, without one, the friend request of "from" on account "accountId".
 */
public class ChatActivity extends Z7AppBaseActivity {

    private ChatView mChatView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChatView = (ChatView) getLayoutInflater().inflate(R.layout.im_chat_view, null);
        setContentView(mChatView);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        long chatId = intent.getLongExtra("chatId", -1);
        if (chatId != -1) {
            mChatView.bindChat(chatId);
        } else {
            mChatView.bindSubscription(intent.getIntExtra("accountId", 0), intent.getStringExtra("from"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mChatView.onResume();
    }

    @Override
    protected void onPause() {
        mChatView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mChatView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return id == R.id.smiley_button ? mChatView.showSmileyDialog() : super.onCreateDialog(id);
    }
}
