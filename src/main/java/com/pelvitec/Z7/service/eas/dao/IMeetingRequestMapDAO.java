/*
 * Persistence contract for meeting request map items, keyed by UID string; the meeting response
 * handler removes entries through delete.
 */
package com.pelvitec.Z7.service.eas.dao;

import com.pelvitec.Z7.service.eas.entity.MeetingRequestMapItem;

public interface IMeetingRequestMapDAO {

    public MeetingRequestMapItem findById(String uid);

    public void create(MeetingRequestMapItem item);

    public void update(MeetingRequestMapItem item);

    public void delete(String uid);

}
