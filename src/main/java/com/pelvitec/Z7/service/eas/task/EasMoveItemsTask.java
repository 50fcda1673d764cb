/*
 * Performs a batch item move on the ActiveSync service and passes the server responses, together
 * with the requested moves, to a response handler. The move list is copied at construction, so
 * later changes to the caller's list do not alter the request. execute wraps an IOException in an
 * EasException and otherwise always returns null.
 */
package com.pelvitec.Z7.service.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.MoveItemDTO;
import com.pelvitec.eas.protocol.entity.MoveItemResponse;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasMoveItemsResponseHandler;
import com.pelvitec.eas.task.EASTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * MoveItemsTask wraps the moveItems call of {@link IActiveSyncService}.
 */
public class EasMoveItemsTask extends EASTask {

    private static final String TAG = "EasMoveItemTask";

    private final List<MoveItemDTO> mMoveItems;

    private IEasMoveItemsResponseHandler mResponseHandler;

    private IActiveSyncService mService;
    

    public EasMoveItemsTask(final IActiveSyncService service,
            final IEasMoveItemsResponseHandler responseHandler, final List<MoveItemDTO> items) {
        mService = service;
        mMoveItems = new ArrayList<MoveItemDTO>(items);
        mResponseHandler = responseHandler;
    }

    @Override
    public Object execute() throws EasException {
        log().d(TAG, "executing EasMoveItemTask");
        try {
            List<MoveItemResponse> response = mService.moveItems(mMoveItems, this);
            // The handler receives the same copied list that was sent, so it can match the
            // responses against the requested moves.
            mResponseHandler.handleEasReponse(response, mMoveItems);
        } catch (IOException e) {
            log().d(TAG, "task failed: " + e.getMessage());
            throw new EasException(10, e);
        }
        return null;
    }

    @Override
    public String getTag() {
        return TAG;
    }

}
