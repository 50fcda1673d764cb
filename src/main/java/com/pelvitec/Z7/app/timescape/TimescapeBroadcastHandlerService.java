/*
 * Marks one PIM item read or unread on a worker thread, acting on EVENT_PIVOT_ITEM_UPDATED intents
 * such as those TimescapeBroadcastReceiver forwards after TimescapeProvider.update broadcasts
 * them.
 */
package com.pelvitec.Z7.app.timescape;

import android.app.IntentService;
import android.content.Intent;

import com.pelvitec.Z7.api.pim.PIMItem;
import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.app.ClientApplication;

public class TimescapeBroadcastHandlerService extends IntentService {

    /** Yeah we need a log tag */
    public static final String TAG = "TimescapeBroadcastHandlerService";

    public TimescapeBroadcastHandlerService() {
        super("TimescapeBroadcastHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (TimescapeConst.EVENT_PIVOT_ITEM_UPDATED.equals(action)) {
                handlePivotItemUpdated(intent);
            }
        }
    }

    private void handlePivotItemUpdated(Intent intent) {
        int messageId = intent.getIntExtra("message_id", 0);
        int accountId = intent.getIntExtra("account_id", 0);
        int folderId = intent.getIntExtra("folder_id", 0);

        // Zero is the default for a missing extra, so a missing or non-positive id skips the
        // update; for example, account_id 0 from a failed lookup in TimescapeProvider.update
        // leaves the item unchanged.
        if (messageId > 0 && accountId > 0 && folderId > 0) {
            // Initialize API and get the PIMItem
            ClientApplication app = (ClientApplication) this.getApplication();
            PIMItem item = app.getApiResolver(this).getPIMItem(new PIMItemId(messageId,
                    folderId, accountId));

            // An absent is_read extra defaults to false, so the item is then marked unread.
            boolean isRead = intent.getBooleanExtra("is_read", false);
            if (isRead) {
                item.markAsRead();
            } else {
                item.markAsUnread();
            }
        }
    }
}
