/*
 * Opens a single message for another app, taking the message id from the "message_id" extra or
 * else from the last path segment of the Intent's data. It stores the id back into the activity's
 * intent, builds the item navigator around that message and shows it. Any missing id, unknown item
 * or failed display finishes the activity.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;

import com.pelvitec.Z7.api.pim.PIMItemId;
import com.pelvitec.Z7.shared.Z7Logger;

/**
 * An Activity to be used as an entry point from external applications
 */
public class ExternalMailViewer extends EmailViewer {

    public static final String TAG = "ExternalMailViewer";

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // -1 marks a missing extra, and then the data path is used instead.
        long messageIdFromOrigin = intent.getLongExtra("message_id", -1L);
        PIMItemId newItem = null;
        if (messageIdFromOrigin == -1L) {
            try {
                // With no data the argument is null, which Long.parseLong rejects with
                // NumberFormatException, so that case also finishes.
                messageIdFromOrigin = Long.parseLong(intent.getData() == null
                        ? null : intent.getData().getLastPathSegment());
            } catch (NumberFormatException e) {
                Z7Logger.w(TAG, "No valid message id in the Intent");
                this.finish();
                return;
            }
            Z7Logger.i(TAG, "Received message id " + messageIdFromOrigin
                    + " from the Intent's data path.");
        } else {
            Z7Logger.i(TAG, "Received message id " + messageIdFromOrigin + " from the Intent extra.");
        }

        // Written back so later code reading the activity's intent sees the resolved id.
        getIntent().putExtra("message_id", messageIdFromOrigin);

        newItem = queryPIMItemId(messageIdFromOrigin);

        try {
            startNavigatorConstruction(intent.getExtras(), null, newItem);
            mNavigatorConstructed = true;
        } catch (ItemNavigator.NotFoundException e) {
            Z7Logger.w(TAG, newItem + " not found");
            this.finish();
            return;
        }

        if (!showCurrentMessage(null, null)) {
            this.finish();
        }
    }
}
