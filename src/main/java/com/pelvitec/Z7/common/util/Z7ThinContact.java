package com.pelvitec.Z7.common.util;

import com.pelvitec.util.IntArrayMap;

import java.util.List;

/**
 * A contact as found by a contact search: the contact's field map (0 formatted name, 1 name,
 * 4 phones, 5 emails...), each field a list alternating parameter map and value.
 */
public class Z7ThinContact extends IntArrayMap {

    public Z7ThinContact() {
    }

    public Z7ThinContact(IntArrayMap map) {
        super(map);
    }

    /** The display name, "" when the contact has none. */
    public String getContactName() {
        return getContactName(this, false);
    }

    /**
     * The formatted name (field 0) if set, otherwise prefix, given, middle and family name and
     * suffix from the name map (field 1: 0 family, 1 given, 2 middle, 3 prefix, 4 suffix); with
     * reverse, family name first.
     */
    public static String getContactName(IntArrayMap contact, boolean reverse) {
        Object formatted = firstValue(contact.getList(0));
        if (formatted instanceof String && ((String) formatted).trim().length() > 0) {
            return (String) formatted;
        }
        Object value = firstValue(contact.getList(1));
        if (!(value instanceof IntArrayMap)) {
            return "";
        }
        IntArrayMap names = (IntArrayMap) value;
        StringBuilder sb = new StringBuilder();
        for (int field : reverse ? new int[] { 3, 1, 2, 4 } : new int[] { 3, 1, 2, 0, 4 }) {
            String part = names.getString(field);
            if (part != null && part.trim().length() > 0) {
                sb.append(sb.length() > 0 ? " " : "").append(part.trim());
            }
        }
        String family = names.getString(0);
        if (reverse && family != null && family.trim().length() > 0) {
            return sb.length() > 0 ? family.trim() + ", " + sb : family.trim();
        }
        return sb.toString();
    }

    private static Object firstValue(List list) {
        return list != null && list.size() > 1 ? list.get(1) : null;
    }
}
