/*
 * Holds a phone number's libphonenumber type, a validity flag and its digits without a leading
 * '+'. The constructor sets all three fields, and toString joins them into one line.
 */
package com.pelvitec.Z7.common.ping.shared;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class NormalizedPhoneNumber {
    public PhoneNumberUtil.PhoneNumberType type;
    public boolean isValid;
    public String e164PhoneNumber;

    public NormalizedPhoneNumber(PhoneNumberUtil.PhoneNumberType t, String nationalOrE164Number, boolean valid) {
        type = t;
        // Strip leading '+' if present
        e164PhoneNumber = (nationalOrE164Number.startsWith("+") ? nationalOrE164Number.substring(1) : nationalOrE164Number);
        isValid = valid;
    }

    @Override
    public String toString() {
        return e164PhoneNumber + " type=" + type + ", valid=" + isValid;
    }
}
