/*
 * Handles the server's answer to a meeting response the user sent. It logs the status, and on
 * status 1 asks the key mapper to link the returned server id, the caller's Integer userData and
 * the meeting UID, unless the user declined. It then deletes the stored meeting request for that
 * UID, whatever the status was. The key mapper and the meeting request DAO are injected through
 * the constructor.
 */
package com.pelvitec.Z7.service.eas;

import com.pelvitec.Z7.service.eas.dao.IMeetingRequestMapDAO;
import com.pelvitec.Z7.service.eas.keymapping.KeyMapper;
import com.pelvitec.eas.log.EasLogger;
import com.pelvitec.eas.protocol.entity.EasMeetingResponse;
import com.pelvitec.eas.protocol.entity.EasMeetingResponseResponse;
import com.pelvitec.eas.service.response.IEasMeetingResponseHandler;

public class Z7EasMeetingResponseHandler implements IEasMeetingResponseHandler {

    private static final String TAG = "Z7EasMeetingResponseHandler";

    private KeyMapper mKeyMapper;

    private IMeetingRequestMapDAO mMeetingRequestDao;

    public Z7EasMeetingResponseHandler(KeyMapper keyMapper, IMeetingRequestMapDAO meetingRequestDao) {
        mKeyMapper = keyMapper;
        mMeetingRequestDao = meetingRequestDao;
    }

    @Override
    public void handleMeetingResponseResponse(EasMeetingResponseResponse response, EasMeetingResponse easMeetingResponse, String meetingUid,
            Object userData) {
        Integer status = response.getStatus();
        logStatus(status, meetingUid);
        // A null status skips the switch but still falls through to the delete below.
        if (status != null) {
            switch (status) {
            case 1:
                // no error
                String requestId = response.getRequestId();
                // save key mapping
                if (easMeetingResponse.getUserResponse() != EasMeetingResponse.UserResponse.DECLINED
                        && (userData instanceof Integer)) {
                    mKeyMapper.mapKeys(response.getServerId(), (Integer) userData, meetingUid);
                }
                break;

            // These statuses are only logged here; the mapped request is removed by the delete
            // that follows the switch.
            case 2:
            case 3:
            case 4: {
                // unrecoverable error
                EasLogger.getDefaultLogger().e(TAG,
                        "Unrecoverable error -> deleting mapped meeting request");
            }
            break;

            }
        }
        
        // This runs after success, known errors, unknown codes and a null status alike, so the
        // pending request entry never outlives a server reply.
        mMeetingRequestDao.delete(meetingUid);
    }

    private static void logStatus(Integer status, String meetingUid) {
        StringBuilder sb = new StringBuilder();
        sb.append("Received server status ");
        sb.append(status == null ? "NULL" : status.toString());
        sb.append(" for meeting response to request (UID: ");
        sb.append(meetingUid);
        sb.append(")");
        EasLogger.getDefaultLogger().i(TAG, sb.toString());
    }

}
