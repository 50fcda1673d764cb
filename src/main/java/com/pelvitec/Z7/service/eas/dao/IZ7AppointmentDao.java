/*
 * Appointment lookup contract: find by sync item identifier, optionally with attachments, which
 * may throw EasException, or find a deleted item by account and UID.
 */
package com.pelvitec.Z7.service.eas.dao;

import com.pelvitec.Z7.service.persistence.Z7Account;
import com.pelvitec.eas.EasException;
import com.pelvitec.sync.Z7Appointment;
import com.pelvitec.sync.Z7SyncItemIdentifier;

public interface IZ7AppointmentDao {
    Z7Appointment findById(Z7SyncItemIdentifier id, boolean withAttachments) throws EasException;
    Z7Appointment findDeletedItem(Z7Account account, String uid);
}
