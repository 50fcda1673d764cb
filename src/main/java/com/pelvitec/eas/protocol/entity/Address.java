package com.pelvitec.eas.protocol.entity;

import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * An email address with an optional display name (personal part).
 */
public class Address {

    private static EmailAddressHelper sAddressHelper;

    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    public static void setAddressHelper(EmailAddressHelper helper) {
        sAddressHelper = helper;
    }

    /**
     * Splits a comma-separated address list with the helper set by setAddressHelper.
     */
    public static Address[] parse(String addressList) {
        return sAddressHelper.parse(addressList);
    }

    /**
     * The display name, or the address when there is none.
     */
    public String toFriendly() {
        return (mPersonal != null && mPersonal.length() > 0) ? mPersonal : mAddress;
    }

    /**
     * The list as a header value, e.g. "Name <a@b.c>, d@e.f", with display names quoted or
     * encoded as RFC 2047 words where needed.
     */
    public static String toHeader(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (a.mPersonal != null && a.mPersonal.length() > 0) {
                sb.append(EncoderUtil.encodeAddressDisplayName(a.mPersonal)).append(" <").append(a.mAddress).append('>');
            } else {
                sb.append(a.mAddress);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toHeader(new Address[] { this });
    }
}
