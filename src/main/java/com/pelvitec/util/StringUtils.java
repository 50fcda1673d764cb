package com.pelvitec.util;

import java.util.Arrays;

import com.pelvitec.Z7.util.TextUtil;

public class StringUtils {

    /** True when both arrays hold the same bytes (two nulls are equal). */
    public static boolean compareByteArrays(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static String toHexString(byte[] data) {
        return TextUtil.toHex(data);
    }
}
