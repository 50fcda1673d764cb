/*
 * Sends a user's reply to a meeting request through the service and passes the server's answer to
 * a handler. The handler also receives the original reply, the meeting UID, and an opaque caller
 * object. The task itself is passed into the service call.
 */
package com.pelvitec.eas.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.service.IActiveSyncService;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;

import java.io.IOException;

public class EasMeetingResponseTask extends EASTask {
    private static final String TAG = "EasMeetingResponseTask";

    private IActiveSyncService mService;
    private EasMeetingResponse mUserResponse;
    private IEasMeetingResponseHandler mResponseHandler;
    private String mMeetingUid;
    /**
     * Caller-supplied object handed back to the handler untouched.
     */
    private Object mUserData;

    public EasMeetingResponseTask(IActiveSyncService service, IEasMeetingResponseHandler responseHandler, String meetingUid, Object message, EasMeetingResponse response) {
        super();
        mService = service;
        mResponseHandler = responseHandler;
        mUserResponse = response;
        mMeetingUid = meetingUid;
        mUserData = message;
    }

    /**
     * Returns null because the outcome reaches the caller only through the handler. An IOException
     * from either call is rethrown with the parse-error code.
     */
    @Override
    public Object execute() throws EasException {
        log().d(TAG, "executing EasMeetingResponseTask");
        try {
            EasMeetingResponseResponse serverResponse = mService.sendMeetingResponse(mUserResponse, this);
            mResponseHandler.handleMeetingResponseResponse(serverResponse, mUserResponse, mMeetingUid, mUserData);
            return null;
        } catch (IOException e) {
            throw new EasException(EasException.CODE_PARSE_RESPONSE_IO_EXCEPTION, "Failed to parse MeetingResponse response", e);
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
