/*
 * Declares integer constants for email state: single-bit meeting flags in bits 0 to 9, grouped by
 * masks that OR related bits together, then small sequential codes for load state and action type,
 * which are plain values rather than bits.
 */
package com.pelvitec.eas.protocol.entity;

public interface EmailFlags {
    public static final int FLAG_INCOMING_MEETING_INVITE = 1 << 0;
    public static final int FLAG_INCOMING_MEETING_CANCEL = 1 << 1;
    /**
     * 1 | 2 = 3, so a bitwise AND with this mask is non-zero for an incoming invite, a cancel or
     * both.
     */
    public static final int FLAG_INCOMING_MEETING_MASK
            = FLAG_INCOMING_MEETING_INVITE | FLAG_INCOMING_MEETING_CANCEL;

    public static final int FLAG_OUTGOING_MEETING_INVITE = 1 << 2;
    public static final int FLAG_OUTGOING_MEETING_CANCEL = 1 << 3;
    public static final int FLAG_OUTGOING_MEETING_REQUEST_MASK
            = FLAG_OUTGOING_MEETING_INVITE | FLAG_OUTGOING_MEETING_CANCEL;
    public static final int FLAG_OUTGOING_MEETING_ACCEPT = 1 << 4;
    public static final int FLAG_OUTGOING_MEETING_DECLINE = 1 << 5;
    public static final int FLAG_OUTGOING_MEETING_TENTATIVE = 1 << 6;
    public static final int FLAG_OUTGOING_MEETING_RESPONSE_MASK
            = FLAG_OUTGOING_MEETING_ACCEPT | FLAG_OUTGOING_MEETING_DECLINE
            | FLAG_OUTGOING_MEETING_TENTATIVE;

    /**
     * Joins the request and response masks to cover bits 2 to 6: 4 + 8 + 16 + 32 + 64 = 124.
     */
    public static final int FLAG_OUTGOING_MEETING_MASK
            = FLAG_OUTGOING_MEETING_REQUEST_MASK | FLAG_OUTGOING_MEETING_RESPONSE_MASK;

    public static final int FLAG_RESPONSE_MEETING_ACCEPT
            = 1 << 7;
    public static final int FLAG_RESPONSE_MEETING_DECLINE
            = 1 << 8;
    public static final int FLAG_RESPONSE_MEETING_TENTATIVE
            = 1 << 9;
    /**
     * Bits 7, 8 and 9 give 128 + 256 + 512 = 896.
     */
    public static final int FLAG_RESPONSE_MEETING_MASK
            = FLAG_RESPONSE_MEETING_ACCEPT | FLAG_RESPONSE_MEETING_DECLINE
            | FLAG_RESPONSE_MEETING_TENTATIVE;

    /**
     * The load codes run 0 to 3 and are compared as whole values; 0 has no bit, so a bitwise test
     * never finds it.
     */
    public static final int FLAG_LOADED_UNLOADED = 0;

    public static final int FLAG_LOADED_COMPLETE = 1;

    public static final int FLAG_LOADED_PARTIAL = 2;

    public static final int FLAG_LOADED_DELETED = 3;

    /**
     * EmailMessage.getActionType returns 0, the original code, when no action type was set.
     */
    public static final int ACTION_TYPE_ORIGINAL = 0;
    public static final int ACTION_TYPE_REPLY = 1;
    public static final int ACTION_TYPE_REPLY_ALL = 2;
    public static final int ACTION_TYPE_FORWARD = 3;
}
