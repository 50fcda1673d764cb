/*
 * Holds the read, reply, forward, importance, read-receipt and follow-up state of a mail item and
 * converts it to and from one decimal string. getSerializedValue packs importance into the low
 * byte, follow-up status into the next byte and each boolean into its own bit from 16 to 20, then
 * prints the int in base 10; the String constructor parses that int and unpacks it with the same
 * masks, so the two are inverses while both numbers fit in a byte. The shorter constructors
 * delegate to the seven-argument one with defaults of false, importance 5 and follow-up 0, and
 * equals and hashCode use all seven fields.
 */
package com.pelvitec.sync;

import java.io.Serializable;

/**
 * Contains flags for marking mail. The serialized value packs the flags as
 * specified below, starting from the lowest bit (bit 0).
 *<ul>
 *<li> Bits 0 through 7   - Importance
 *<li> Bits 8 through 15  - Follow-up Status
 *<li> Bit 16             - Unread
 *<li> Bit 17             - Replied
 *<li> Bit 18             - Replied All
 *<li> Bit 19             - Forwarded
 *<li> Bit 20             - Read Receipt Requested
 *</ul>
 */
public class Z7MailFlags implements Serializable {
    /**
     * Kept fixed so that Java serialization still accepts stored instances after the class is
     * recompiled, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 2285962683655625677L;

    /**
     * Reads the decimal text written by getSerializedValue; Integer.parseInt throws
     * NumberFormatException on null or non-numeric input. Example: "66053" is 65536 + 512 + 5, so
     * unread is true, follow-up is (66053 & 0xFF00) >> 8 = 2 and importance is 66053 & 0xFF = 5.
     */
    public Z7MailFlags(String serializedValue) {
        // The masks are instance fields declared further down, but their initializers run before
        // this constructor body, so they already hold their values here.
        int   combinedValues = Integer.parseInt(serializedValue);

        m_unread            =  ((combinedValues & FLAG_UNREAD_VAL) != 0);
        m_replied           =  ((combinedValues & FLAG_REPLIED_VAL) != 0);
        m_repliedAll        =  ((combinedValues & FLAG_REPLIED_ALL_VAL) != 0);
        m_forwarded         =  ((combinedValues & FLAG_FORWARDED_VAL) != 0);
        m_importance        =  (short) (combinedValues & MASK_IMPORTANCE);
        m_readReceiptRequest=  ((combinedValues & FLAG_READ_RECEIPT_REQUEST_VAL) != 0);
        m_followupStatus    =  (short) ((combinedValues & MASK_FOLLOWUP) >> 8);
    }

    /**
     * Every constructor except the String one ends up here, either directly or through the
     * six-argument form, which passes a follow-up status of 0.
     */
    public Z7MailFlags(boolean unread, boolean replied, boolean repliedAll,
            boolean forwarded, short importance, boolean readReceiptRequest, short followUpStatus) {
        m_unread = unread;
        m_replied = replied;
        m_repliedAll = repliedAll;
        m_forwarded = forwarded;
        m_importance = importance;
        m_readReceiptRequest = readReceiptRequest;
        m_followupStatus = followUpStatus;
    }

    public Z7MailFlags(boolean unread, boolean replied, boolean repliedAll,
            boolean forwarded, short importance, boolean readReceiptRequest) {
            this (unread,replied,repliedAll,forwarded,importance,readReceiptRequest, (short)0);
    }

    /**
     * Importance 5 equals Z7_MSG_IMPORTANCE_NORMAL.
     */
    public Z7MailFlags(boolean unread) {
        this(unread, false, false, false, (short)5, false);
    }

    public Z7MailFlags(boolean unread, short importance) {
            this (unread,false,false,false,importance,false);
    }

    public Z7MailFlags(boolean unread, short importance, boolean readReceiptRequest) {
            this (unread,false,false,false,importance,readReceiptRequest);
    }

    /**
     * Unread is always false in this form, and no read receipt is requested.
     */
    public Z7MailFlags(boolean replied, boolean repliedAll,
            boolean forwarded, short importance) {
        this (false,replied,repliedAll, forwarded,importance,false);
    }

    public Z7MailFlags() {
        this(false, false, false, false, (short)5, false, (short)0);
    }

    /**
     * Importance is added unmasked and follow-up is only shifted by 8, so both must be 0..255 to
     * round-trip; a larger value, or a negative short that sign-extends, sets bits that belong to
     * other fields. Example: unread, importance 5 and follow-up 2 give 5 | 512 | 65536 = 66053.
     */
    public String getSerializedValue() {
        int   combinedValues;

        combinedValues = m_importance;
        combinedValues |= (m_followupStatus << 8);

        if(m_unread){
            combinedValues |= FLAG_UNREAD_VAL;
        }

        if(m_replied){
            combinedValues |= FLAG_REPLIED_VAL;
        }

        if(m_repliedAll){
            combinedValues |= FLAG_REPLIED_ALL_VAL;
        }

        if(m_forwarded){
            combinedValues |= FLAG_FORWARDED_VAL;
        }

        if(m_readReceiptRequest){
            combinedValues |= FLAG_READ_RECEIPT_REQUEST_VAL;
        }

        return Integer.toString(combinedValues);
    }

    public boolean getUnread() {
        return m_unread;
    }

    public void setUnread(boolean unread) {
        m_unread = unread;
    }

    public boolean getReplied() {
        return m_replied;
    }

    public void setReplied(boolean replied) {
        m_replied = replied;
    }

    public boolean getRepliedAll() {
        return m_repliedAll;
    }

    public void setRepliedAll(boolean repliedAll) {
        m_repliedAll = repliedAll;
    }

    public boolean getForwarded() {
        return m_forwarded;
    }

    public void setForwarded(boolean forwarded) {
        m_forwarded = forwarded;
    }

    public void setImportance(short importance)
    {
       m_importance = importance;
    }

    public short getImportance() 
    {
        return m_importance;
    }

    public boolean getReadReceiptRequest()
    {
        return m_readReceiptRequest;
    }

    public void setReadReceiptRequest(boolean readReceiptRequest)
    {
        m_readReceiptRequest = readReceiptRequest;
    }

    public short getFollowUpStatus() 
    {
        return m_followupStatus;
    }

    public void setFollowUpStatus(short followUpStatus)
    {
        m_followupStatus = followUpStatus;
    }

    /**
     * Adds a fixed weight for each set boolean plus the two shorts; because it reads the same
     * seven fields as equals, equal flags always hash alike, while different flags may still
     * collide.
     */
    @Override
    public int hashCode() {
        int sum = 0;

        sum += m_unread ? 0x01 : 0;
        sum += m_replied ? 0x0d : 0;
        sum += m_repliedAll ? 0x1f : 0;
        sum += m_forwarded ? 0x2b : 0;
        sum += m_importance;
        sum += m_readReceiptRequest ? 0x59 : 0;
        sum += m_followupStatus;

        return sum;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // instanceof is false for null, so equals(null) returns false.
        if (o instanceof Z7MailFlags) {
            Z7MailFlags obj = (Z7MailFlags)o;

            result = ((m_unread == obj.m_unread) && (m_replied == obj.m_replied)
                    && (m_repliedAll == obj.m_repliedAll) && (m_forwarded == obj.m_forwarded)
                    && (m_importance == obj.m_importance) && (m_readReceiptRequest == obj.m_readReceiptRequest)
                    && (m_followupStatus == obj.m_followupStatus));
        }

        return result;
    }

    @Override
    public String toString() {
        String s = "Flags:";

        s = s + " UNREAD[" + (m_unread ? "1]" : "0]");
        s = s + " REPLIED[" + (m_replied ? "1]" : "0]");
        s = s + " REPLIEDALL[" + (m_repliedAll ? "1]" : "0]");
        s = s + " FORWARDED[" + (m_forwarded ? "1]" : "0]");
        s = s + " IMPORTANCE[" + m_importance + "]";
        s = s + " READRECEIPTREQUEST[" + (m_readReceiptRequest ? "1]" : "0]");
        s = s + " FOLLOWUP[" + m_followupStatus + "]";

        return s;
    }

    /**
     * Every construction path overwrites these initial values, since each constructor assigns all
     * seven fields, either directly or through the seven-argument one.
     */
    boolean m_unread = false;
    boolean m_replied = false;
    boolean m_repliedAll = false;
    boolean m_forwarded = false;
    short   m_importance = 5;
    boolean m_readReceiptRequest = false;
    short   m_followupStatus = 0;

    
    /**
     * Below are bit flags for working with mail flags as a serialized value.
     */
    
    // unread
    public final int FLAG_UNREAD_VAL  = 1  << 16;
    
    // replied
    public final int FLAG_REPLIED_VAL = 1 << 17;

    // replied to all
    public final int FLAG_REPLIED_ALL_VAL = 1 << 18;

    // forwarded
    public final int FLAG_FORWARDED_VAL = 1 << 19;

    // importance
    public final int MASK_IMPORTANCE = 0xFF;

    // followup_status
    public final int MASK_FOLLOWUP = (0xFF << 8);

    // read receipts
    public final int FLAG_READ_RECEIPT_REQUEST_VAL = 1 << 20;

}
