/*
 * Mutable holder for a mail search result: status codes, range string, total count and the list of
 * matched messages, appended one at a time through addMail.
 */
package com.pelvitec.eas.protocol.entity;

import java.util.ArrayList;

public class SearchMailResponse {
    /**
     * Both statuses start at -1 and the range at null until a caller sets them.
     */
    protected int searchStatus = -1;
    protected int storeStatus = -1;
    protected String range = null;
    protected int total = 0;
    protected ArrayList<EmailMessage> mailList = new ArrayList<EmailMessage>();

    public int getSearchStatus() {
        return searchStatus;
    }

    public void setSearchStatus(int searchStatus) {
        this.searchStatus = searchStatus;
    }

    public int getStoreStatus() {
        return storeStatus;
    }

    public void setStoreStatus(int storeStatus) {
        this.storeStatus = storeStatus;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public ArrayList<EmailMessage> getMailList() {
        return mailList;
    }

    /**
     * Replaces the list instance, so later addMail calls append to the list passed here.
     */
    public void setMailList(ArrayList<EmailMessage> mailList) {
        this.mailList = mailList;
    }

    public void addMail(EmailMessage mail) {
        mailList.add(mail);
    }
}
