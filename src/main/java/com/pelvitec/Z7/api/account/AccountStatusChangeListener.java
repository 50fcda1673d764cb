package com.pelvitec.Z7.api.account;

/**
 * Listener notified when the status of an account changes.
 */
public interface AccountStatusChangeListener {
    /**
     * Designates that the account status for a particular account has changed. 
     * @param id of account whose status changed.
     */
    public void accountStatusChanged(int id);
}
